package com.ibm.ilmt.core;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.etl.core.actions.hwscan.AbstractHwScan;
import com.ibm.ilmt.core.etl.core.actions.hwscan.ReaggregateLateHardwareDataUtils;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.CapacityScanFileHandlerAction;
import com.ibm.license.mgmt.dao.util.DatabaseTransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;

/**
 * The <code>ILMTCoreCapacityScan</code> class frames the import of the capacity (hardware) scan
 * archives: CapacityScanFileHandlerAction imports each archive, this class prepares and ends the
 * batch and keeps the statistics of the tables it fills current.
 */
public class ILMTCoreCapacityScan {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The className.
	 */
	public static final String CLASSNAME = ILMTCoreCapacityScan.class.getName();

	/** the tables each archive writes to */
	private static final String[] SCAN_TABLES = new String[] { "adm.computer_hw", "adm.node", "adm.vm",
			"adm.agt_vm_rel", "adm.measure" };

	/** the tables written once per node or archive */
	private static final String[] STEP_TABLES = new String[] { "adm.server_coretype_rel_current",
			"sam.last_imported_scan" };

	/**
	 * Prepares the import: the dates up to which late hardware data can be aggregated again, the
	 * counts of imported and failed scans and the cache of the batch.
	 */
	public static void initializeCapacityScanImport() throws IBMSlmException {
		ReaggregateLateHardwareDataUtils.prepare();
		CapacityScanFileHandlerAction.prepareImport();
	}

	/**
	 * Runs runstats on the tables each scan writes to, when scans were imported.
	 */
	public static void runstats() throws IBMSlmException {
		// Skipped when nothing was imported, since the tables are then unchanged.
		if (CapacityScanFileHandlerAction.getNumberOfImportedFiles() > 0) {
			runstats(SCAN_TABLES);
		}
	}

	/**
	 * Runs runstats on the tables written once per node or archive, when scans were imported.
	 */
	public static void runstatsAfterEntireStep() throws IBMSlmException {
		if (CapacityScanFileHandlerAction.getNumberOfImportedFiles() > 0) {
			runstats(STEP_TABLES);
		}
	}

	/**
	 * Ends the import: the cache and the locks of the nodes are dropped and, when scans were
	 * imported, the aggregation is moved back to the first day late hardware data changed.
	 */
	public static void finalizeCapacityScanImport() throws IBMSlmException {
		// Logged first, before cleanupImport ends the batch.
		LT.info(CLASSNAME, "finalizeCapacityScanImport", "STATISTICS: "
				+ CapacityScanFileHandlerAction.getNumberOfImportedFiles() + " capacity scans imported, "
				+ CapacityScanFileHandlerAction.getNumberOfFailedFiles() + " failed");
		CapacityScanFileHandlerAction.cleanupImport();
		// Cleared while holding the map's own monitor, so it is not cleared in the middle of
		// another holder's use.
		synchronized (AbstractHwScan.mapToSynchronized) {
			AbstractHwScan.mapToSynchronized.clear();
		}
		// Aggregation is moved back only when scans were imported; a batch with only failed files
		// leaves it as it is.
		if (CapacityScanFileHandlerAction.getNumberOfImportedFiles() > 0) {
			ReaggregateLateHardwareDataUtils.moveBackTheFirstToAggregateDates();
		}
	}

	private static void runstats(String[] tables) throws IBMSlmException {
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		// All tables run in one transaction. A TransactionException, from runstats or from commit,
		// rolls it back, and end is always called.
		try {
			tx_mgr.begin();
			Connection con = ((DatabaseTransaction) tx_mgr.getTransaction()).getConnection();
			for (String table : tables) {
				DBUtility.runRunstatsOnTable(con, table);
			}
			tx_mgr.commit();
		} catch (TransactionException e) {
			tx_mgr.rollback();
			LT.error("runstats", e);
			throw new IBMSlmException("CODDB2005E");
		} finally {
			tx_mgr.end();
		}
	}
}
