package com.ibm.license.mgmt.core.actions.swinv;

import com.ibm.license.mgmt.beans.swinv.SoftwareInventoryProductLevelBean;
import com.ibm.license.mgmt.bl.swinv.SoftwareInventoryProductLevelBO;
import com.ibm.license.mgmt.core.actions.bundle.AbstractSoftwareInventoryAction;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gets software inventory product level data (products).
 *
 */
public class GetSoftwareInventoryProductLevelAction extends AbstractSoftwareInventoryAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Class name (used for logging purposes).
	 */
	public static final String CLASSNAME = GetSoftwareInventoryProductLevelAction.class.getName();

	/**
	 * Result of this operation.
	 */
	private SoftwareInventoryProductLevelBean[] beans;
	
	/**
	 * Filters.
	 */
	private SoftwareInventoryDetailsFilters filters;

	/**
	 * Getter for beans.
	 * @return List of beans.
	 */
	public SoftwareInventoryProductLevelBean[] getBeans() {
		return beans;
	}

	/**
	 * Setter for filters.
	 * @param filters New value of filters.
	 */
	public void setFilters(SoftwareInventoryDetailsFilters filters) {
		this.filters = filters;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.license.mgmt.core.actions.bundle.AbstractSoftwareInventoryAction#doValidatedAction()
	 */
	@Override
	protected void doValidatedAction() throws SlmException {
		LT.enter(CLASSNAME, "doValidatedAction");

		// Products are limited to the computer group of the current user, which is looked up
		// before the query. The release and instance levels pass userId to their queries instead.
		Long computerGroupId = SlmSystem.getInstance().getComputerGroupId(userId);

		// When this property equals "true" in any case, free components are excluded. A missing
		// filter set is created first. An existing one is changed in place, including the instance
		// passed to setFilters.
		String name = SlmSystem.getInstance().getProperty("excludeFreeComponentsOnISC");
		if (name != null && name.toLowerCase(Locale.US).equals("true")) {
			if (filters == null) {
				filters = new SoftwareInventoryDetailsFilters();
			}
			filters.addFilter("exclude_free_filter", "true");
		}

		List<SoftwareInventoryProductLevelBO> list;
		list = SoftwareInventoryProductLevelBO.findProducts(getStart(), getEnd(), filters, computerGroupId);
		beans = translateBoListToBeans(list);

		LT.exit(CLASSNAME, "doValidatedAction");
	}

	/**
	 * Translates list of BO objects to bean objects.
	 * @param list List of objects to translate.
	 * @return Array of beans.
	 */
	private SoftwareInventoryProductLevelBean[] translateBoListToBeans(List<SoftwareInventoryProductLevelBO> list) {
		// An empty result gives an empty array, never null.
		List<SoftwareInventoryProductLevelBean> beanList = new ArrayList<>();

		for (SoftwareInventoryProductLevelBO softwareInventoryBO : list) {
			beanList.add(translateBoToBean(softwareInventoryBO));
		}

		return beanList.toArray(new SoftwareInventoryProductLevelBean[0]);
	}

	/**
	 * Translates BO object to bean.
	 * @param bo BO object to be translated.
	 * @return Bean.
	 */
	private SoftwareInventoryProductLevelBean translateBoToBean(SoftwareInventoryProductLevelBO bo) {
		SoftwareInventoryProductLevelBean bean;
		bean = new SoftwareInventoryProductLevelBean();

		bean.setDisplayName(bo.getDisplayName());
		bean.setProductId(bo.getProductId());
		bean.setHasInstances(bo.isHasInstances());
		bean.setPartNumbers(bo.getPartNumber());
		bean.setConfirmed(bo.isConfirmed());
		bean.setConfidence(bo.getConfidence());
		bean.setVendor(bo.getVendor());
		// Every row carries the same total row count, which is used for paging.
		bean.setNmbOfAllRows(bo.getNmbOfAllRows());
		bean.setLicenseType(bo.getLicenseType());

		return bean;
	}
}
