/*
 * Imports the disconnected scan files of one datasource, given by the datasourceId and sequence
 * parameters. execute checks both, takes the current import time, and resets the shared statistics
 * and import cache. processDisconnectedScanners then confirms the datasource is file-system based
 * with an existing directory, collects new scans through the dispatcher, and runs one
 * ImportDisconnectedComputerTask per group on a thread pool. After the tasks finish it refreshes
 * table statistics; execute then prints the counters and runs the decommission of inactive
 * computers with the same import time. The cache is cleared and inProgress reset even when
 * something fails.
 */
package com.ibm.license.mgmt.etl.core.actions.disconnected;

import com.ibm.license.mgmt.bl.bigfix.DatasourceDatabaseBO;
import com.ibm.license.mgmt.bl.dbo.ImportsBO;
import com.ibm.license.mgmt.dao.bigfix.DatasourceDatabaseType;
import com.ibm.license.mgmt.dao.util.DatabaseTransaction;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.etl.core.actions.AbstractNoTransactionEtlAction;
import com.ibm.license.mgmt.etl.core.actions.bigfix.GetBigFixConnectionSettingsAction;
import com.ibm.license.mgmt.etl.core.actions.disconnected.task.DisconnectedImportCache;
import com.ibm.license.mgmt.etl.core.actions.disconnected.task.ImportDisconnectedComputerTask;
import com.ibm.license.mgmt.scheduler.SchedulerService;
import com.ibm.license.mgmt.scheduler.impl.SchedulerServiceImpl;
import com.ibm.license.mgmt.scheduler.parallel.ParallelUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

/**
 * This is the main class for performing disconnected scanner import step
 */
public class DisconnectedScannerStep extends AbstractNoTransactionEtlAction {

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static final String CLASSNAME = DisconnectedScannerStep.class.getName();

    private static final long serialVersionUID = 5095138282151223238L;

    private static final String DATASOURCE_ID_PARAM_NAME = "datasourceId";

    private static final String SEQUENCE_PARAM_NAME = "sequence";

    /**
     * Set only by setParameters; it stays null when the parameter is missing or not a number, and
     * execute then throws.
     */
    private Long datasourceId = null;

    private Long sequence = null;

    @Override
    public void execute() throws SlmException {
        final String METHOD = "execute";
        LT.enter(CLASSNAME, METHOD);
        inProgress = true;
        try {

            if (datasourceId == null) {
                LT.error("Datasource ID was not passed for the DisconnectedScannerStep step execution - it should never happen.");
                throw new SlmException("Datasource ID not present");
            }
            if (sequence == null) {
                LT.error("Sequence was not passed for the DisconnectedScannerStep step execution - it should never happen.");
                throw new SlmException("Sequence not present");
            }
            // Null when the lookup failed (the error is logged there); the value is passed on as
            // is to the tasks and the decommission action.
            Timestamp currentImportTime = getCurrentImportTime();
            // Statistics and cache are static and shared by all tasks, so they are reset before
            // any task is submitted.
            DisconnectedScannerProcessingStatistics.cleanupStatistics();
            DisconnectedImportCache.initCache();          
            
            processDisconnectedScanners(currentImportTime);            
            
            DisconnectedScannerProcessingStatistics.printStatistics();
            DecommisionInactiveDisconnectedComputersAction decommisionAction = new DecommisionInactiveDisconnectedComputersAction();
            decommisionAction.setDatasourceId(datasourceId);
            decommisionAction.setImportTime(currentImportTime);
            // Uses the same import time as the tasks, so the inactivity cutoff is measured from
            // this import.
            decommisionAction.execute();
        } finally {
            // Clearing the cache in finally releases it even when the import or decommission
            // throws.
            DisconnectedImportCache.cleanupCache();          
            inProgress = false;
        }
        LT.exit(CLASSNAME, METHOD);
    }

    /**
     * The method induces processing disconnected scanners
     */
    private void processDisconnectedScanners(Timestamp currentImportTime) throws SlmException {
        final String METHOD = "processSharedDisks";

        // Load connection settings of the datasource
        GetBigFixConnectionSettingsAction conSettingsAction = new GetBigFixConnectionSettingsAction();
        conSettingsAction.setDatasourceId(datasourceId);
        conSettingsAction.execute();
        DatasourceDatabaseBO datasource = conSettingsAction.getDatasourceDatabase();
        // Each failed check throws SlmException: no settings found, a datasource type other than
        // filesystem, or a missing directory.
        if (datasource == null) {
            LT.error(CLASSNAME + "::" + METHOD + ": There are no settings for datasource " + datasourceId + ".");
            throw new SlmException("Datasource ID not present");
            // Check is datasource is disconnected
        } else if (datasource.getDatabaseType() != DatasourceDatabaseType.filesystem) {
            LT.info(CLASSNAME + "::" + METHOD + ": Datasource " + datasourceId + " is not disconnected and will be skipped.");
            throw new SlmException("Only disconnected datasources are supported");
        } else {
            // Ok, this is disconnected datasource. Let's check if its directory exists
            File disconnectedDirectory = new File(datasource.getDatabase());
            if (!disconnectedDirectory.exists()) {
                LT.error(CLASSNAME + "::" + METHOD + ": Disconnected datasource (id=" + datasourceId + ") directory does not exists ("
                        + disconnectedDirectory + ")");
                throw new SlmException("Disconnected datasource directory does not exists!");
            } else {

                DisconnectedScansFilesDispatcher.setupDispatcher(datasourceId, disconnectedDirectory);
                // One task is submitted per map key, each receiving that key's ordered set of scan
                // infos.
                Map<String, TreeSet<ProcessingScanInfo>> mapToProcess = DisconnectedScansFilesDispatcher.processNewScans();
                SchedulerService sc = new SchedulerServiceImpl(ParallelUtils.getNumberOrMergerThreads(32), "ImportDisconnectedScanners");
                sc.onlyRunOnceActions(true);
                for (Map.Entry<String, TreeSet<ProcessingScanInfo>> entry : mapToProcess.entrySet()) {
                    sc.submitTask(new ImportDisconnectedComputerTask(currentImportTime, datasourceId, sequence, entry.getKey(), entry.getValue()));
                }

                sc.waitForAllTasksToFinish();
                // Failed tasks only produce a warning; the step still refreshes statistics and
                // proceeds to decommission.
                if (!sc.allTasksCompletedSucessfully()) {
                    LT.warning("Import of some of the disconnected scanner output files failed.");
                }
                sc.shutdown();
                // The map reference is dropped before the collection request, so the map can be
                // reclaimed; any exception from the request is ignored.
                mapToProcess = null;
                try {
                    System.gc();                    
                } catch (Exception e) {                   
                }
                // Refresh table statistics after the import
                runstats();
            }
        }
    }

    /**
     * Refreshes statistics on five tables in a transaction of its own. A TransactionException
     * rolls back and is rethrown as SlmException with a message code, and end is always called.
     */
    private void runstats() throws SlmException {
        ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
        try {
            tx_mgr.begin();
            DatabaseTransaction tr = (DatabaseTransaction) tx_mgr.getTransaction();
            Connection con = tr.getConnection();
            DBUtility.runRunstatsOnTable(con, "dbo." + "standalone_computers");
            DBUtility.runRunstatsOnTable(con, "dbo." + "computers_persistent");
            DBUtility.runRunstatsOnTable(con, "dbo." + "computers_scd");
            DBUtility.runRunstatsOnTable(con, "sam." + "computer_healths_scd");
            DBUtility.runRunstatsOnTable(con, "sam." + "computer_healths_persistent");
            tx_mgr.commit();
        } catch (TransactionException e) {
            tx_mgr.rollback();
            LT.error("runstats", e);
            throw new SlmException("CODDB2005E");
        } finally {
            tx_mgr.end();
        }
    }

    @Override
    public void setParameters(Hashtable<String, String> parms) {
        super.setParameters(parms);
        if (parms != null) {
            if (parms.containsKey(DATASOURCE_ID_PARAM_NAME)) {
                String id = parms.get(DATASOURCE_ID_PARAM_NAME);
                try {
                    datasourceId = Long.parseLong(id);
                } catch (final Exception e) {
                    // Invalid value is ignored
                }
            }
            if (parms.containsKey(SEQUENCE_PARAM_NAME)) {
                String id = parms.get(SEQUENCE_PARAM_NAME);
                try {
                    sequence = Long.parseLong(id);
                } catch (final Exception e) {
                    // Invalid value is ignored
                }
            }
        }
    }

    /**
     * This method gets the time of the current import. If no import record
     * exists, the current time is used.
     * 
     * @return current import time, or null if it could not be determined
     */
    private static Timestamp getCurrentImportTime() {
        ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
        ITransaction tr = null;
        Timestamp result = null;
        try {
            tr = tx_mgr.getTransaction();
            if (tr == null) {
                tx_mgr.begin();
            }
            // With no import record the current local time is used instead, and a warning is
            // logged.
            result = ImportsBO.current().orElseGet(() -> {
                Timestamp now = Timestamp.valueOf(LocalDateTime.now());
                LT.warning(CLASSNAME, "getCurrentImportTime", "No import's record found in DB. The current time '" + now
                        + "' will be used as last execution time.");
                return now;
            });

            if (tr == null) {
                tx_mgr.commit();
            }
        } catch (Exception e) {
            LT.error("Some error occured when determining last allowed date for disconnected scanners packages.", e);
        } finally {
            if (tr == null) {
                tx_mgr.end();
            }
        }
        return result;
    }

}
