package com.ibm.license.mgmt.core.actions;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ImportsDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * Checks whether a data import is in progress: the last import in dbo.imports has no result yet.
 * Changes to the software classification wait for the import, so the action can fail then.
 */
public class IsImportRunningAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = IsImportRunningAction.class.getName();

	private final boolean failIfRunning;

	private boolean running;

	/**
	 * @param failIfRunning whether the action fails with CODIF2002E when an import is in progress
	 */
	public IsImportRunningAction(boolean failIfRunning) {
		this.failIfRunning = failIfRunning;
	}

	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");
		ImportsDAO.ImportsVO last = DAOFactory.getOrCreate(ImportsDAO.class).loadLast();
		// Without any import in dbo.imports nothing counts as running. The last import counts as
		// running only while its success is still null.
		running = last != null && last.getSuccess() == null;
		// running is set before the throw, so isRunning() gives true even when the action fails
		// with CODIF2002E.
		if (running && failIfRunning) {
			LT.error(CLASSNAME, "doAction", "The import started at " + last.getCreatedAt() + " is in progress.");
			throw new SlmException("CODIF2002E");
		}
		LT.exit(CLASSNAME, "doAction");
	}

	/**
	 * Whether an import was in progress when the action ran.
	 */
	public boolean isRunning() {
		// False until doAction has run.
		return running;
	}
}
