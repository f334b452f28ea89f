/*
 * Removes scan files that are no longer needed from computer reconciliation data for one
 * datasource, then commits the change. setParameters must supply datasourceId first; if it is
 * missing or not a valid number, doAction throws SlmException. The cutoff time is the current
 * import's timestamp, or the present time when no import record exists.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.bl.dbo.ImportsBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.bigfix.reconciliation.ComputerReconciliationDAO;
import com.ibm.license.mgmt.dao.util.TransactionUtil;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Hashtable;

public class ScanFileClearImportStep extends AbstractEtlAction{

	private static final long serialVersionUID = 2868624597601530501L;
	public static final String CLASSNAME = ScanFileClearImportStep.class.getName();
	private static final String DATASOURCE_ID_PARAM_NAME = "datasourceId";
	
	/**
	 * Stays null when the parameter is absent or cannot be parsed as a long; doAction treats null
	 * as an error.
	 */
	private Long datasourceId = null;
	
	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "execute";
		LT.enter(CLASSNAME, METHOD);
		inProgress = true;
		
		try {
			if (datasourceId == null) {
				LT.error("Datasource ID was not passed for the " + ScanFileClearImportStep.class.getSimpleName() + 
						" step execution - it should never happen.");
				throw new SlmException("Datasource ID not present");
			}
			
			
			ComputerReconciliationDAO rDAO = DAOFactory.getOrCreate(ComputerReconciliationDAO.class);
			
			// Rows are chosen by the import time and the datasource, and the commit follows so the
			// removal is persisted before the step ends.
			rDAO.removeNoLongerNeededScanFilesFromComputersReconciliation(getCurrentImportTime(), datasourceId);
			TransactionUtil.commitData();
			
		} finally {
			inProgress = false;
		}
		
		LT.exit(CLASSNAME, METHOD);
	}
	
	private static Timestamp getCurrentImportTime() throws SlmException {
		// The fallback lambda runs only when ImportsBO.current() is empty, and it logs the time it
		// chose.
		return ImportsBO.current().orElseGet(() -> {
			// no import record found: fall back to the current time
			final Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			LT.warning(CLASSNAME, "getCurrentImportTime","No import's record found in DB. The current time '" + now + "' will be used as last execution time.");
			return now;
		});
	}
	
	@Override
	public void setParameters(Hashtable<String, String> parms) {
		super.setParameters(parms);
		if (parms != null && parms.containsKey(DATASOURCE_ID_PARAM_NAME)) {
			String id = parms.get(DATASOURCE_ID_PARAM_NAME);
			try {
				// For example, "42" gives 42L. "abc" throws NumberFormatException, which is
				// swallowed and leaves the field unchanged.
				datasourceId = Long.parseLong(id);
			} catch (Exception ex) {
				// do nothing, it will be error in execute()
			}
		}
	}

}
