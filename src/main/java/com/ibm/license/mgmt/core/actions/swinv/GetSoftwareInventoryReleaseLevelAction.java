package com.ibm.license.mgmt.core.actions.swinv;

import com.ibm.license.mgmt.beans.swinv.SoftwareInventoryReleaseLevelBean;
import com.ibm.license.mgmt.bl.swinv.SoftwareInventoryReleaseLevelBO;
import com.ibm.license.mgmt.core.actions.bundle.AbstractSoftwareInventoryAction;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Retrieves data used to fill releases tree level.
 * 
 */
public class GetSoftwareInventoryReleaseLevelAction extends AbstractSoftwareInventoryAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Class name used for logging.
	 */
	public static final String CLASSNAME = GetSoftwareInventoryReleaseLevelAction.class.getName();

	/**
	 * Product ID.
	 */
	private long productId;
	
	/**
	 * Filters.
	 */
	private SoftwareInventoryDetailsFilters filters;

	/**
	 * Result beans.
	 */
	private SoftwareInventoryReleaseLevelBean[] beans;

	/*
	 * (non-Javadoc)
	 * @see com.ibm.license.mgmt.core.actions.bundle.AbstractSoftwareInventoryAction#doAction()
	 */
	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");

		// The product must exist before the superclass flow runs. A missing product and an
		// SQLException both end in CODDB2002E with "product" and the id.
		try {
			if (!DBUtility.checkIfRecordsExists("sam.software_titles_persistent", productId)) {
				LT.warning("Product with id " + productId + " was not found in software catalog in database.");
				throw new SlmException("CODDB2002E", new Object[] {"product", Long.toString(productId)});
			}
		} catch (SQLException e) {
			LT.error(CLASSNAME, "doAction()", "An error occured while loading product with ID = " + productId + ", exception message: " + e.getMessage());
			throw new SlmException("CODDB2002E", new Object[] {"product", Long.toString(productId)});
		}

		// Reached only after the product check has passed.
		super.doAction();

		LT.exit(CLASSNAME, "doAction");
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.license.mgmt.core.actions.bundle.AbstractSoftwareInventoryAction#doValidatedAction()
	 */
	@Override
	protected void doValidatedAction() throws SlmException {
		LT.enter(CLASSNAME, "doValidatedAction");

		// When this property equals "true" in any case, free components are excluded. A filter set
		// is created if none was given. Otherwise the filter is added to the caller's instance.
		String name = SlmSystem.getInstance().getProperty("excludeFreeComponentsOnISC");
		if (name != null && name.toLowerCase(Locale.US).equals("true")) {
			if (filters == null) {
				filters = new SoftwareInventoryDetailsFilters();
			}
			filters.addFilter("exclude_free_filter", "true");
		}

		List<SoftwareInventoryReleaseLevelBO> list;
		// Releases are read for this product and the current user, within the window from getStart
		// and getEnd.
		list = SoftwareInventoryReleaseLevelBO.findReleases(getStart(), getEnd(), productId, filters, userId);
		// The result is stored through the public setter, which callers can also use to replace
		// it.
		setBeans(translateBoListToBeans(list));

		LT.exit(CLASSNAME, "doValidatedAction");
	}

	/**
	 * Translates BO objects to bean objects list. (no additional logic involved - just translation)
	 * @param list List of objects.
	 * @return Array of beans.
	 */
	private SoftwareInventoryReleaseLevelBean[] translateBoListToBeans(List<SoftwareInventoryReleaseLevelBO> list) {

		// An empty result gives an empty array, never null.
		List<SoftwareInventoryReleaseLevelBean> beanList = new ArrayList<>();
		
		for (SoftwareInventoryReleaseLevelBO softwareInventoryBO: list) {
			beanList.add(translateBoToBean(softwareInventoryBO, list.size()));
		}

		return beanList.toArray(new SoftwareInventoryReleaseLevelBean[0]);
	}

	/**
	 * Translates BO object to bean object. (no additional logic involved - just translation)
	 * @param bo BO object (one).
	 * @param nmbOfAllRows Number of all rows (not used; the value is taken from the BO object).
	 * @return Bean.
	 */
	private SoftwareInventoryReleaseLevelBean translateBoToBean(SoftwareInventoryReleaseLevelBO bo, int nmbOfAllRows) {
		SoftwareInventoryReleaseLevelBean bean = new SoftwareInventoryReleaseLevelBean();

		bean.setDisplayName(bo.getDisplayName());
		bean.setReleaseId(bo.getReleaseId());
		bean.setConfirmed(bo.isConfirmed());
		bean.setConfidence(bo.getConfidence());
		bean.setHasInstances(bo.isHasInstances());
		// This is the instance count for the release. It is separate from the total row count on
		// the next line, and both are copied as they come from the BO.
		bean.setNumberOfAllInstances(bo.getNumberOfAllInstances());
		bean.setNmbOfAllRows(bo.getNmbOfAllRows());

		return bean;
	}

	/**
	 * @return the productId
	 */
	public long getProductId() {
		return productId;
	}

	/**
	 * @param productId the productId to set
	 */
	public void setProductId(long productId) {
		// Set this before the action runs. The default of 0 goes through the same existence check
		// as any other id.
		this.productId = productId;
	}

	/**
	 * Sets action result.
	 * @param beans Array of beans.
	 */
	public void setBeans(SoftwareInventoryReleaseLevelBean[] beans) {
		this.beans = beans;
	}

	/**
	 * Gets result of this action.
	 * @return Array of beans.
	 */
	public SoftwareInventoryReleaseLevelBean[] getBeans() {
		return beans;
	}

	/**
	 * Sets filters for retrieving data.
	 * @param filters New list of filters.
	 */
	public void setFilters(SoftwareInventoryDetailsFilters filters) {
		this.filters = filters;
	}
}
