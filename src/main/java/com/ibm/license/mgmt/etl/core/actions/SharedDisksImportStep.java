/*
 * Imports shared disks for one datasource. execute checks datasourceId, then calls
 * processSharedDisks. That method loads the datasource's connection settings and rejects a missing
 * datasource or a filesystem-type one. It then fetches all known shared disks, imports them
 * together with the datasource and the application site name, and post-processes the datasource.
 * Any failure in those three actions is logged and rethrown as SlmException with a fixed message
 * code.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.bl.bigfix.DatasourceDatabaseBO;
import com.ibm.license.mgmt.dao.bigfix.DatasourceDatabaseType;
import com.ibm.license.mgmt.dao.sam.SharedDiskDAO.SharedDiskVO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.bigfix.GetBigFixConnectionSettingsAction;
import com.ibm.license.mgmt.etl.core.actions.bigfix.shareddisks.GetAllSharedDisksAction;
import com.ibm.license.mgmt.etl.core.actions.bigfix.shareddisks.ImportSharedDisksAction;
import com.ibm.license.mgmt.etl.core.actions.bigfix.shareddisks.PostProcessSharedDisksAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Hashtable;
import java.util.Map;

public class SharedDisksImportStep extends AbstractNoTransactionEtlAction{

	private static final long serialVersionUID = -818088345738456923L;
	public static final String CLASSNAME = SharedDisksImportStep.class.getName();
	private static final String DATASOURCE_ID_PARAM_NAME = "datasourceId";
	/**
	 * Set by setParameters; null when the parameter is absent or not a valid long.
	 */
	private Long datasourceId = null;
	
	@Override
	public void execute() throws SlmException {
		final String METHOD = "execute";
		LT.enter(CLASSNAME, METHOD);
		
		inProgress = true;
		
		try {
			if (datasourceId == null) {
				LT.error("Datasource ID was not passed for the " + SharedDisksImportStep.class.getSimpleName() + 
						" step execution - it should never happen.");
				throw new SlmException("Datasource ID not present");
			}
			
			processSharedDisks();

		} finally {
			// Reset in finally, so a failed run does not leave the step marked as in progress.
			inProgress = false;
		}
		
		LT.exit(CLASSNAME, METHOD);
	}
	
	private void processSharedDisks() throws SlmException {
		final String METHOD = CLASSNAME + "::" + "processSharedDisks";
		GetBigFixConnectionSettingsAction conSettingsAction = new GetBigFixConnectionSettingsAction();
		conSettingsAction.setDatasourceId(datasourceId);
		conSettingsAction.execute();
		// Null means no settings exist for this datasource id.
		DatasourceDatabaseBO datasource = conSettingsAction.getDatasourceDatabase();
		
		if (datasource == null) {
			LT.error(METHOD + ": There are no settings for datasource " + datasourceId + ".");
			throw new SlmException("Datasource ID not present");
		}
		
		// A filesystem datasource is treated as disconnected, and the step reports it by throwing,
		// so the caller sees the step fail.
		if (datasource.getDatabaseType() == DatasourceDatabaseType.filesystem) {
			LT.info(METHOD + ": Datasource " + datasourceId + " is disconnected and will be skipped.");
			throw new SlmException("Disconnected Datasource not supported");
		}

		try {
			
			GetAllSharedDisksAction allSharedAction = new GetAllSharedDisksAction();
			allSharedAction.execute();
			
			// Map of all shared disks keyed by string, passed whole to the import action.
			Map<String, SharedDiskVO> allShares = allSharedAction.getSharedDisks();
			
			
			ImportSharedDisksAction importAction = new ImportSharedDisksAction(datasource, SlmSystem.getInstance().getApplicationSiteName(), allShares);
			importAction.execute();
			
			// Post-processing runs only after a successful import, because any exception above
			// jumps to the catch blocks.
			PostProcessSharedDisksAction action = new PostProcessSharedDisksAction(datasourceId);
			action.execute();
			
		} catch (Exception e) {
			// Every Exception, Error or other Throwable is logged with its stack trace and
			// replaced by an SlmException carrying only CODDB2102E, without the original cause
			// attached.
			LT.error("execute failed - unexpected exception", e);
			throw new SlmException("CODDB2102E");
		} catch (Error e) {
			LT.error("execute failed - unexpected error", e);
			throw new SlmException("CODDB2102E");
		} catch (Throwable e) {
			LT.error("execute failed - unexpected throwable", e);
			throw new SlmException("CODDB2102E");
		}
		
	}
	
	@Override
	public void setParameters(Hashtable<String, String> parms) {
		super.setParameters(parms);
		if (parms != null && parms.containsKey(DATASOURCE_ID_PARAM_NAME)) {
			String id = parms.get(DATASOURCE_ID_PARAM_NAME);
			try {
				// For example, "7" gives 7L. A non-numeric value is ignored here, leaving
				// datasourceId as it was, so execute fails if it was never set.
				datasourceId = Long.parseLong(id);
			} catch (Exception ex) {
				// do nothing, it will be error in execute()
			} 
		}
	}
	
	
	

}
