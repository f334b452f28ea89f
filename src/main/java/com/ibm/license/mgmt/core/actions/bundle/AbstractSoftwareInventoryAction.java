package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;

/**
 * Base of the software inventory actions that work on a period (start and end day) on behalf of a
 * user: {@link #doAction()} checks the period and then runs {@link #doValidatedAction()}.
 */
public abstract class AbstractSoftwareInventoryAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = AbstractSoftwareInventoryAction.class.getName();

	/**
	 * The user on whose behalf the action runs (null: the system).
	 */
	protected Long userId;

	private Date start;

	private Date end;

	/**
	 * The work of the action, once the period has been checked.
	 */
	protected abstract void doValidatedAction() throws SlmException;

	/**
	 * Checks the period and runs {@link #doValidatedAction()}.
	 *
	 * @throws SlmException CODIF8157E without a start day, CODIF8158E without an end day,
	 *         CODIF8156E when the end day comes before the start day
	 */
	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");
		// The period is checked before the subclass work, and a failed check throws. So
		// doValidatedAction never runs with a null start, a null end or an end before the start.
		validatePeriod();
		doValidatedAction();
		LT.exit(CLASSNAME, "doAction");
	}

	private void validatePeriod() throws SlmException {
		// Checked in this order: a missing start is reported even when the end is missing too.
		if (start == null) {
			LT.error(CLASSNAME, "validatePeriod", "No start date given.");
			throw new SlmException("CODIF8157E", new Object[] { "startDate" });
		}
		if (end == null) {
			LT.error(CLASSNAME, "validatePeriod", "No end date given.");
			throw new SlmException("CODIF8158E", new Object[] { "endDate" });
		}
		// Start and end on the same day are accepted; only an end strictly before the start fails.
		if (end.before(start)) {
			LT.error(CLASSNAME, "validatePeriod", "The end date " + end + " is before the start date " + start + ".");
			throw new SlmException("CODIF8156E", new Object[] { start, end });
		}
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Date getStart() {
		// Date is mutable. The getters and setters copy, so callers cannot change the stored
		// period after it was set or read.
		return start == null ? null : new Date(start.getTime());
	}

	public void setStart(Date start) {
		this.start = start == null ? null : new Date(start.getTime());
	}

	public Date getEnd() {
		return end == null ? null : new Date(end.getTime());
	}

	public void setEnd(Date end) {
		this.end = end == null ? null : new Date(end.getTime());
	}
}
