package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.bl.swinventory.CustomBundlingBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitlesDAO;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.ExtendedProductInventoryVO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * Adds a bundling option chosen by the user (a custom branch): the component of the given software
 * instance, in the release it is discovered as, may be bundled with the given product. The
 * instance itself keeps its bundle; the new option shows among its bundling targets.
 */
public class AddCustomBundlingAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = AddCustomBundlingAction.class.getName();

	private final long prodInvId;

	private final long productId;

	private final boolean charged;

	private final Long userId;

	/** The metric of the new option; null: the default metric of the product. */
	private final Short metricId;

	public AddCustomBundlingAction(long prodInvId, long productId, boolean charged, Long userId, Short metricId) {
		this.prodInvId = prodInvId;
		this.productId = productId;
		this.charged = charged;
		this.userId = userId;
		this.metricId = metricId;
	}

	/**
	 * @throws SlmException CODDB2002E when the instance or the product is not known
	 */
	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");

		ExtendedProductInventoryVO prodInv;
		// Any SlmException of the load is reported as CODDB2002E for the instance.
		try {
			prodInv = DAOFactory.getOrCreate(ExtendedProductInventoryDAO.class).load(prodInvId);
		} catch (SlmException e) {
			LT.error(CLASSNAME, "doAction", "The instance with ID=" + prodInvId + " was not found in DB.");
			throw new SlmException("CODDB2002E", new Object[] { "prodInv", String.valueOf(prodInvId) });
		}
		// The product is checked before anything is written, so an unknown product adds no option
		// at all.
		if (DAOFactory.getOrCreate(SoftwareTitlesDAO.class).findProductForGivenId(productId) == null) {
			LT.error(CLASSNAME, "doAction", "The product with ID=" + productId + " was not found in the catalog.");
			throw new SlmException("CODDB2002E", new Object[] { "product", String.valueOf(productId) });
		}

		// The release comes from the stored instance, not from the caller. The option is for the
		// component in the release it is discovered as.
		CustomBundlingBO.addCustomBundling(prodInvId, prodInv.getReleaseId(), productId, charged, userId, metricId);

		// the new option may turn simple instances into complex ones: recount the bundling status
		BundlingStatusDAO.clearCache();

		LT.exit(CLASSNAME, "doAction");
	}
}
