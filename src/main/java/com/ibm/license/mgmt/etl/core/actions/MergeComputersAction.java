package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * @brief Action that calls the corresponding merge computers action from blue master.
 */
public class MergeComputersAction extends AbstractEtlReadUncommitedAction {

	/* constants */
	public static final String CLASSNAME = MergeComputersAction.class.getName();
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = -1691215527104926993L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.license.mgmt.etl.core.actions.AbstractEtlAction#doAction()
	 */
	@SuppressWarnings("nls")
	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";
		LT.enter(CLASSNAME, METHOD);

		try {
			// refresh the database creation day
			SlmSystem.getInstance().refreshDbCreationDay();
			//commit before running the merge
			commit();
			//run merge computers action from blue master
			com.ibm.ilmt.core.etl.core.actions.MergeComputersAction blueAction = new 
					com.ibm.ilmt.core.etl.core.actions.MergeComputersAction();
			// Fully qualified because the called action has the same simple name as this class.
			blueAction.execute();
		} catch (IBMSlmException e) {
			// Only IBMSlmException is wrapped here. An SlmException from the refresh or the commit
			// propagates unchanged and adds nothing to the service errors.
			LT.error(e.getLocalizedMessage());
			myService.getErrors().add(e.getLocalizedMessage());
			// The original exception is kept as the cause.
			throw new SlmException("Some error occured when processing Merge computer action.", e);
		}

		LT.exit(CLASSNAME, METHOD);
	}
}
