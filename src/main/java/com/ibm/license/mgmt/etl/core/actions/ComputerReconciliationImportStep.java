/*
 * Reconciles computers one datasource at a time. run() fetches the datasource ids. For each id,
 * processSingleDatasource loads the connection settings and picks a reader by database type: the
 * file-system reader for disconnected computers, or the BigFix reader. It then passes the
 * resulting list to the mapping action. A failure on one datasource is logged and the loop goes on
 * to the next; a failure while listing datasources is logged and not rethrown.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.bl.bigfix.DatasourceDatabaseBO;
import com.ibm.license.mgmt.dao.bigfix.reconciliation.ComputerReconciliationDAO;
import com.ibm.license.mgmt.etl.core.actions.bigfix.GetBigFixConnectionSettingsAction;
import com.ibm.license.mgmt.etl.core.actions.bigfix.reconciliation.ComputerReconciliationGetBigFixComputersAction;
import com.ibm.license.mgmt.etl.core.actions.bigfix.reconciliation.ComputerReconciliationGetDatasourcesAction;
import com.ibm.license.mgmt.etl.core.actions.bigfix.reconciliation.ComputerReconciliationMappingAction;
import com.ibm.license.mgmt.etl.core.actions.disconnected.reconciliation.ComputerReconciliationGetDisconnectedComputersAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;

/**
 * This class performs gathering computers from BigFix systems and WLT-files. Then the mapping is done between computers gathered from datasources and
 * Disconnected computers already presented in DB. Use following actions to gather computer lists: - For data from BigFix systems:
 * ComputerReconciliationGetBigFixComputersAction - For data from WLT:
 * ComputerReconciliationGetDisconnectedComputersAction
 *
 */

public class ComputerReconciliationImportStep{

	public static final String CLASSNAME = ComputerReconciliationImportStep.class.getName();

	public void run() throws SlmException {
		String originalThreadName = Thread.currentThread().getName();
		// The thread is renamed so log lines from this step show the step name; the original name
		// saved above is set back after the exit log.
		Thread.currentThread().setName("Import" + CLASSNAME);
		final String METHOD = "execute"; //$NON-NLS-1$
		LT.enter(CLASSNAME, METHOD);
		try {
			LT.debug("Starting processing ComputerReconciliationImportStep - getting datasources to process.");
			ComputerReconciliationGetDatasourcesAction action = new ComputerReconciliationGetDatasourcesAction();
			action.execute();

			// Each datasource gets its own try/catch inside the lambda. A checked SlmException
			// cannot leave a forEach lambda, and catching it here keeps one failing datasource
			// from stopping the rest.
			action.getDatasources().forEach(datasourceId -> {
				try {
					processSingleDatasource(datasourceId);
				} catch (SlmException e) {
					LT.error("Processing Computer Reconciliation failed for datasourceId = " + datasourceId);
					LT.error(CLASSNAME, METHOD, e);
				}
			});
		} catch (SlmException e) {
			// Only logged: run() still returns normally, so callers are not told that the
			// datasource list could not be read.
			LT.error(CLASSNAME, METHOD, "ComputerReconciliationImportStep step failed.");
		}

		LT.exit(CLASSNAME, METHOD);
		Thread.currentThread().setName(originalThreadName);
	}

	/**
	 * All three actions are created fresh per datasource. The mapping step runs only after a
	 * computer list has been fetched without an exception.
	 */
	private void processSingleDatasource(Long datasourceId) throws SlmException {
		final String METHOD = "processSingleDatasource"; //$NON-NLS-1$
		GetBigFixConnectionSettingsAction conSettingsAction = new GetBigFixConnectionSettingsAction();
		conSettingsAction.setDatasourceId(datasourceId);
		conSettingsAction.execute();
		DatasourceDatabaseBO datasource = conSettingsAction.getDatasourceDatabase();
		// Missing settings end work on this datasource alone. The exception thrown below is caught
		// by the per-datasource handler in run().
		if (datasource == null) {
			LT.error(CLASSNAME + "::" + METHOD
					+ ": There are no settings for datasource " + datasourceId+".");
			throw new SlmException("Datasource ID not present");
		}

		List<ComputerReconciliationDAO.ComputerReconciliationVO> dsComputers;
		// Only the filesystem type goes to the disconnected reader; every other database type is
		// treated as a BigFix source.
		switch (datasource.getDatabaseType()) {
		case filesystem:
			dsComputers = getDisconnectedDatasourceComputers(datasource, datasourceId);
			break;
		default:
			dsComputers = getBigFixDatasourceComputers(datasource, datasourceId);
			break;
		}

		LT.debug("Starting processing Computer Reconsiliation - mapping new computers from datasource id = " + datasourceId);
		// Each setter is called before execute(). The datasource type is passed along with the
		// computer list and the id.
		ComputerReconciliationMappingAction mappingAction = new ComputerReconciliationMappingAction();
		mappingAction.setDsComputers(dsComputers);
		mappingAction.setDatasourceId(datasourceId);
		mappingAction.setDatasourceType(datasource.getDatabaseType());
		mappingAction.execute();
		LT.debug("Finish processing Computer Reconciliation - mapping new computers from datasource id = " + datasourceId);
	}

	/**
	 * Public and static, so it can be called without an instance; it needs only the settings
	 * object and the id, which is used for logging.
	 */
	public static List<ComputerReconciliationDAO.ComputerReconciliationVO> getDisconnectedDatasourceComputers(DatasourceDatabaseBO datasource, Long datasourceId)
			throws SlmException {
		final String METHOD = "getDisconnectedDatasourceComputers"; //$NON-NLS-1$
		try {
			LT.debug("Starting processing Computer Reconciliation - getting Disconnected computers for datasource id = " + datasourceId);
			ComputerReconciliationGetDisconnectedComputersAction getDisconnectedComputersAction = new ComputerReconciliationGetDisconnectedComputersAction(
					datasource);
			getDisconnectedComputersAction.execute();
			LT.debug("Finish processing Computer Reconciliation - getting Disconnected computers for datasource id = " + datasourceId);
			return getDisconnectedComputersAction.getComputers();
		} catch (SlmException e) {
			e.printStackTrace();
			LT.error(CLASSNAME, METHOD, e);
			// The cause is logged but not attached. The new exception carries only the code
			// CODDB2102E, the same code the BigFix getter throws, so the code alone does not show
			// which reader failed.
			throw new SlmException("CODDB2102E");
		}
	}

	public static List<ComputerReconciliationDAO.ComputerReconciliationVO> getBigFixDatasourceComputers(DatasourceDatabaseBO datasource, Long datasourceId) throws SlmException {
		final String METHOD = "getBigFixDatasourceComputers"; //$NON-NLS-1$
		try {
			LT.debug("Starting processing Computer Reconciliation - getting BigFix computers for datasource id = " + datasourceId);
			ComputerReconciliationGetBigFixComputersAction getBigFixComputersAction = new ComputerReconciliationGetBigFixComputersAction(
					datasource);
			getBigFixComputersAction.execute();
			LT.debug("Finish processing Computer Reconciliation - getting BigFix computers for datasource id = " + datasourceId);
			return getBigFixComputersAction.getComputers();
		} catch (SlmException e) {
			LT.error(CLASSNAME, METHOD, e);
			// Same wrapping as the disconnected getter, without the stack trace printout.
			throw new SlmException("CODDB2102E");
		}
	}
}
