/*
 * Deletes one threshold through ThresholdDAO, identified by computer group, product, metric type
 * and bundle. The key is fixed in final fields at construction, so each instance targets a single
 * threshold. doAction only wraps the DAO call in enter and exit tracing.
 */
package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.reports.ThresholdDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

public class DeleteThresholdAction extends AbstractAction {

	static public final String COPYRIGHT = Copyright.COPYRIGHT;

	static public final String CLASS_NAME = DeleteThresholdAction.class
			.getName();

	private final long computerGroupId;
	private final long productId;
	private final long bundleId;
	private final short metricTypeId;

	/**
	 * Constructor accepting 4 parameters
	 * 
	 * @param computerGroupId
	 * @param productId
	 * @param metricTypeId
	 * @param bundleId
	 */
	public DeleteThresholdAction(final long computerGroupId,
			final long productId, short metricTypeId, long bundleId) {
		// The constructor takes metricTypeId before bundleId, in the same order
		// ThresholdDAO.delete receives them: group, product, metric type, then bundle.
		this.computerGroupId = computerGroupId;
		this.productId = productId;
		this.metricTypeId = metricTypeId;
		this.bundleId = bundleId;
	}

	/**
	 * Deletes the threshold
	 * 
	 * @throws SlmException
	 *             throws if any problem occurs
	 */
	protected void doAction() throws SlmException {
		LT.enter(CLASS_NAME, "doAction()");

		ThresholdDAO dao = DAOFactory.getOrCreate(ThresholdDAO.class);
		dao.delete(computerGroupId, productId, metricTypeId, bundleId);

		LT.exit(CLASS_NAME, "doAction()");
	}

}
