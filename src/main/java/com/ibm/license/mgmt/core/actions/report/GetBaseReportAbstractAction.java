package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.etl.core.actions.AbstractReportAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.ReportFilter;

import java.util.Date;

/**
 * 
 * Abstract action used by all reports as base class.
 *
 */
public abstract class GetBaseReportAbstractAction extends
		AbstractReportAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Null until setFilters is called; subclasses read it without a null check, so it must be set
	 * before execution.
	 */
	protected ReportFilter asf = null;

	// Period of time for which aggregation is requested
	protected Date startDate = null;

	protected Date endDate = null;
	
	/**
	 * Sets filter attributes
	 * 
	 * @param asf
	 *            Attributes to filter the result returned
	 */
	public void setFilters(ReportFilter asf) {
		this.asf = asf;
	}

	/**
	 * Gets filter attributes
	 *
	 * @return Filter
	 */
	public ReportFilter getFilters() {
		return this.asf;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	/**
	 * Executes the action by delegating to doValidatedAction.
	 * 
	 * @throws SlmException
	 */
	protected void doAction() throws SlmException {
		// The only step here: subclasses implement doValidatedAction and inherit this doAction
		// unchanged.
		doValidatedAction();
	}
	
	/**
	 * Executes the report specific logic.
	 * 
	 * @throws SlmException
	 */
	protected abstract void doValidatedAction() throws SlmException;
}
