/*
 * ETL step that asks whether reaggregation is pending for one computer group since a start date,
 * inside the transaction of the inherited execute(). Callers set the group and date before
 * process(), then read isReaggregationNeeded() afterwards.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;

/**
 * <p>
 * Checks whether reaggregation is pending for a computer group since a start date.
 */
public class CheckReaggregationAction extends AbstractEtlAction {

	public static final String CLASSNAME = CheckReaggregationAction.class.getName();

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = -1691215527104926993L;

	private long computerGroupId;

	private Date startDate;

	/**
	 * False until a run sets it; keeps its previous value when the check throws.
	 */
	private boolean reaggregationNeeded = false;

	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";

		LT.enter(CLASSNAME, METHOD);

		try {
			reaggregationNeeded = AggrPendingBO.checkExistence(startDate, computerGroupId);
		} catch (SlmException e) {
			String msg = "" + CLASSNAME + "::" + METHOD + " -- Caught exception " + e.getLocalizedMessage();
			LT.error(msg);
			// Rethrown unchanged so the base execute() rolls back and logs it again.
			throw e;
		}

		LT.exit(CLASSNAME, METHOD);
	}

	public void setComputerGroupId(long computerGroupId) {
		this.computerGroupId = computerGroupId;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public boolean isReaggregationNeeded() {
		return reaggregationNeeded;
	}
}
