/*
 * Rebuilds computer system records by running four DAO steps in order: populating helper data,
 * marking all rows not current, inserting rows from current systems and merging data, followed by
 * revalidating database views.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.hwinventory.ComputerSystemDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

public class UpdateComputerSystemsAction extends AbstractEtlReadUncommitedAction{

	public static final String CLASSNAME = UpdateComputerSystemsAction.class.getName();
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = -1691215527104926993L;

	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";
		LT.enter(CLASSNAME, METHOD);
		ControlBO.enablePerformanceLogs();
		try {
			final ComputerSystemDAO dao = (ComputerSystemDAO) DAOFactory.getOrCreate(ComputerSystemDAO.class);
			// Each step's integer result is only logged, never checked, so the sequence continues
			// whatever it returns.
			int returnCode = dao.populateComputerSystemsHelpers();
			LT.performanceInfo("UpdateComputerSystemsAction: return code of populateComputerSystemsHelpers is "+returnCode);
			returnCode = dao.setAllToNotCurrent();
			LT.performanceInfo("UpdateComputerSystemsAction: return code of setAllToNotCurrent is "+returnCode);
			returnCode = dao.insertNewRowsFromCurrentCompuerSystems();
			LT.performanceInfo("UpdateComputerSystemsAction: return code of insertNewRowsFromCurrentCompuerSystems is "+returnCode);
			returnCode = dao.mergeComputerSystemData();
			LT.performanceInfo("UpdateComputerSystemsAction: return code of mergeComputerSystemData is "+returnCode);
			dao.revalidateDatabaseViews();
		} catch (SlmException e) {
			// An SlmException from any step stops the sequence, is added to the service error
			// list, and is rethrown; LT.exit is skipped on this path.
			LT.error(e.getLocalizedMessage());
			myService.getErrors().add(e.getLocalizedMessage());
			throw e;
		}
		LT.exit(CLASSNAME, METHOD);
	}
}
