/*
 * Finishes disconnected scan imports that were processed successfully, one datasource at a time.
 * For each such datasource it opens the directory stored as the datasource's database, configures
 * the shared file dispatcher for it, records the currently processed state as last processed,
 * moves or deletes every scan file listed for that datasource, deletes its processing rows and
 * commits. The commit is inside the loop, so datasources finished before a failure stay committed.
 */
package com.ibm.license.mgmt.etl.core.actions.disconnected;

import com.ibm.license.mgmt.bl.bigfix.DatasourceDatabaseBO;
import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.disconnected.DisconnectedComputerDAO;
import com.ibm.license.mgmt.dao.disconnected.ProcessingDisconnectedScansDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractEtlAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.util.List;

public class CleanProcessedDisconnectedScansStep extends AbstractEtlAction {

    private static final long serialVersionUID = 5809780400160941256L;

    public static final String CLASSNAME = CleanProcessedDisconnectedScansStep.class.getName();

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    @Override
    protected void doAction() throws SlmException {
        ControlBO.enablePerformanceLogs();
        final String METHOD = "doAction";
        LT.enter(CLASSNAME, METHOD);
        ProcessingDisconnectedScansDAO processingDAO = DAOFactory.getOrCreate(ProcessingDisconnectedScansDAO.class);
        DisconnectedComputerDAO disconnectedDAO = DAOFactory.getOrCreate(DisconnectedComputerDAO.class);
        List<Long> datasourceIds = processingDAO.findSuccessfullyProcessedDatasourceIDs();
        for (Long datasourceId : datasourceIds) {
            DatasourceDatabaseBO datasourceDatabase = DatasourceDatabaseBO.loadForDatasource(datasourceId);
            // For a disconnected datasource the database field holds the scan directory path, as
            // DisconnectedScannerStep also reads it.
            File disconnectedDirectory = new File(datasourceDatabase.getDatabase());
            // Here we are reusing settings like directories, etc. of DisconnectedScansFilesDispatcher
            DisconnectedScansFilesDispatcher.setupDispatcher(datasourceId, disconnectedDirectory);

            // The file names are read before the processing rows are deleted below, since that
            // delete removes this list.
            List<String> fileNames = processingDAO.findAllByDatasourceID(datasourceId);
            disconnectedDAO.setLastProcesedFromCurrentlyProcessed(datasourceId);
            for (String fileName : fileNames) {
                // Whether a file is moved into processedFolder or deleted depends on the
                // dispatcher's setting, which the log message below also reports.
                DisconnectedScansFilesDispatcher.moveFileToFolderOrDelete(fileName, DisconnectedScansFilesDispatcher.processedFolder);
            }
            processingDAO.deleteFromDatasourceId(datasourceId);
            commit();
            LT.performanceInfo("CleanProcessedDisconnectedScansStep. " + fileNames.size()
                    + " disconnectes scanner files from disconnected datasource nr " + datasourceId + " were sucessfully "
                    + (DisconnectedScansFilesDispatcher.isDeleteProcessedScans() ? "deleted." : "moved to processed folder."));
        }
        LT.exit(CLASSNAME, METHOD);
    }

}
