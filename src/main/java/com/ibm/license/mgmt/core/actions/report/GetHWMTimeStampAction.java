package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.bl.report.ReportBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractReportAction;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Timestamp;
import java.util.Date;

/**
 * This action returns the HWM timestamp of a product (bundle).
 */
public class GetHWMTimeStampAction extends AbstractReportAction {

	private long productId = 0;

	private long bundleId = 0;

	private int quantity = 0;

	private MetricType metricType;
	
	// Period of time for which aggregation is requested
	private Date startDate;

	private Date endDate;
			
	// Return value of action
	private Timestamp hwm = null;

	/**
	 * 
	 * @see com.ibm.license.mgmt.etl.core.actions.AbstractAction#doAction()
	 */
	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");

		// Get the peak day first
		Date hwmDate = ReportBO.getPeakDay(startDate, endDate,
				computerGroupId, productId, metricType, bundleId, quantity);

		// Get the actual peak timestamp
		if (null != hwmDate) {
			hwm = ReportBO.getPeakTimeStamp(computerGroupId, productId,
					metricType, bundleId, hwmDate);
		}
		LT.exit(CLASSNAME, "doAction");
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public void setBundleId(long bundleId) {
		this.bundleId = bundleId;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	public void setMetricType(MetricType metricType) {
		this.metricType = metricType;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Timestamp getHwmTimestamp() {
		return this.hwm;
	}
}
