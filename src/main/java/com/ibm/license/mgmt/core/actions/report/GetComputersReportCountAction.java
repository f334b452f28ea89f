package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.bl.report.ReportBO;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.util.exceptions.EntityNotFoundException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
* This action returns integer count of computers
* on which product (bundle) aggregated data was measured.
*/
public class GetComputersReportCountAction extends GetBaseReportAbstractAction {


	private long productId = 0;

	private long bundleId = 0;

	private long nodeId = 0;

	private int quantity = 0;

	private MetricType metricType;

	// Return value of action
	private int count = 0;

	/**
	 * Executes the action
	 * 
	 * @throws SlmException
	 *             – thrown when executing the SQL query or accessing the DB
	 *             failed
	 */
	@Override
	protected void doValidatedAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");

		// Check if there is data available for this filter.
		if (metricType == MetricType.PVU_SUB_CAP || metricType == MetricType.PVU_FULL_CAP) {
			// Missing aggregated data for the period raises EntityNotFoundException instead of
			// yielding a count of 0.
			if (!ReportBO.checkExistence(startDate, endDate, computerGroupId,
					productId, metricType, bundleId)) {
				LT.error("There is no aggregated data for the product "
						+ productId + " in given period of time.");
				throw new EntityNotFoundException("CODDB2002E", new Object[] {
						"product", Long.toString(productId) });
			}	
		} else {
		    if (!ReportBO.checkExistence(startDate, endDate, computerGroupId,
				productId, metricType, bundleId)) {
			LT.error("There is no aggregated data for the product "
					+ productId + " in given period of time.");
			throw new EntityNotFoundException("CODDB2002E", new Object[] {
					"product", Long.toString(productId) });
		    }
		}
		// The sorted columns in asf are passed as given here; no column renaming happens in this
		// action.
		count = ReportBO.getComputersReportCount(startDate, endDate, computerGroupId,
				productId, bundleId, nodeId, quantity, metricType, asf);
		LT.exit(CLASSNAME, "doAction");
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public void setBundleId(long bundleId) {
		this.bundleId = bundleId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setMetricType(MetricType metricType) {
		this.metricType = metricType;
	}

	public int getCount() {
		return count;
	}
}
