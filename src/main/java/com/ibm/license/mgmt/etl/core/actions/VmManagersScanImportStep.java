/*
 * Imports VM manager scan files, which are the files with prefix "vmman_scan_", for every computer
 * that has such files, and then for a local VM manager folder when it exists. Each computer's
 * files are listed, downloaded in packages and handed one by one to the shared
 * ILMTCoreVMManRunner. After that the computer's collected data is merged. The runner must be
 * initialized before processing and is finalized in a finally block, with statistics printed in
 * between. setUpIdentifiers fills the scanFileDao and scanningComputers fields inside its own
 * short transaction; the main loop then consumes the iterator once. A failure for one computer is
 * logged and skipped, so the other computers are still imported.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.ilmt.common.util.constants.ILMTCoreImportFileNames;
import com.ibm.ilmt.core.dao.common.ScanningComputer;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.CompressedScanFileUtils;
import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.bl.system.LastImportedScanBO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ScanFileDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.etl.core.actions.download.DownloadUtils;
import com.ibm.license.mgmt.etl.core.actions.download.GetLastImportedScansAction;
import com.ibm.license.mgmt.etl.core.actions.download.GetListOfAllFilesToDownloadAction;
import com.ibm.license.mgmt.etl.core.actions.download.SelectedFilesDownloadAction;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Processing step to execute actions for scan files with prefix 'vmman_scan_'
 */
public class VmManagersScanImportStep
        extends AbstractNoTransactionEtlAction {

    public static final String CLASSNAME = VmManagersScanImportStep.class.getName();

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final long serialVersionUID = -8029740870242981803L;

    // type of import
    public static final int IMPORT_TYPE = 1;

    /**
     * Both fields are null until setUpIdentifiers runs and are replaced on each call, so each
     * execute walks a fresh iterator.
     */
    private ScanFileDAO scanFileDao = null; // single
    // DAO
    // object
    // for
    // all
    // computers
    private Iterator<ScanningComputer> scanningComputers = null; // list
    // of
    // agent-srv
    // to
    // be
    // processed

    @Override
    public void execute() throws SlmException {
        final String METHOD = "execute";
        LT.enter(CLASSNAME, METHOD);
        // The finally block resets inProgress and finalizes the runner even when an exception
        // escapes, including exceptions other than SlmException.
        inProgress = true;

        try {
            ControlBO.enablePerformanceLogs();
            ILMTCoreRunner.getILMTCoreVMManRunner().initializeVMManScan();
            processVmManagersScans();
            ILMTCoreRunner.getILMTCoreVMManRunner().printStatistics();
        } catch (SlmException e) {
            final String msg =
                    CLASSNAME + "::" + METHOD + " -- INTERNAL ERROR :" + identifier;

            LT.error(msg, e);
            myService.getLoggingService().error(msg);
            myService.getErrors().add(msg);
            // The error is logged, recorded in the service's error list and then rethrown, so the
            // caller still sees the failure.
            throw e;
        } 
        finally {
                ILMTCoreRunner.getILMTCoreVMManRunner().finalizeVMManScan();
                inProgress = false;
        }

        LT.exit(CLASSNAME, METHOD);

    }

    /**
     * Get list of all scanning computers
     * Go through each computer and its VM managers scans to be processed,
     * then process local VM manager scan files if their folder exists
     * 
     * @throws SlmException
     */
    private void processVmManagersScans() throws SlmException {
        final String METHOD = "processVmManagersScans";
        LT.enter(CLASSNAME, METHOD);

        // initialize pointers to agents to be processed
        setUpIdentifiers();

        // go through each agent and process it.
        while (scanningComputers.hasNext()) {

            ScanningComputer scanningComputer = scanningComputers.next();
            // Merging sits in the same try as processing, so a computer whose processing fails is
            // not merged, and the loop moves on to the next computer.
            try {
                
                // process for one computer with given ID, store all in in memory objects in ILMTCoreVMManRunner
                processVmManagersScanForComputer(scanningComputer.getInternalId());
                
                // merge data that was read from in memory objects to database DTOs. 
                ILMTCoreRunner.getILMTCoreVMManRunner().mergeVMManagerData(scanningComputer);
                
            } catch (SlmException slmE) {

                final String msg =
                        CLASSNAME + "::" + METHOD + " Caught exception "
                                + slmE.getLocalizedMessage() + "\n while processing "
                                + scanningComputer.getInternalId();

                LT.warning(msg);

            }

        }
        
        File LocalVMfolder = new File(ILMTCoreImportFileNames.LOCAL_VM_MANAGER_SCAN_FILES_PATH);
        
        // The local folder is processed only when the path exists and is a directory; a missing
        // folder is skipped silently.
        if (LocalVMfolder.exists() && LocalVMfolder.isDirectory()) {
            processVmManagersScanForLocal();
        }
        
        // Runs once, after all computers and the optional local folder, whatever the per-computer
        // outcome.
        ILMTCoreRunner.getILMTCoreVMManRunner().runstats();

        LT.exit(CLASSNAME, METHOD);

    }
    
    private void processVmManagersScanForLocal() throws SlmException {
        final String METHOD = "processVmManagersScanForLocal";
        LT.enter(CLASSNAME, METHOD);
        // Errors are logged and not rethrown, so a local-folder failure does not stop runstats in
        // the caller.
        try {
            ILMTCoreRunner.getILMTCoreVMManRunner().handleLocalVMManFiles();
            ILMTCoreRunner.getILMTCoreVMManRunner().mergeLocalVMManagerData();
        } catch (SlmException e) {
            final String msg = CLASSNAME + "::" + METHOD +"::INTERNAL ERROR: " + e.getMessage();
            LT.error(msg, e);

        }
        
    }
    

    private void processVmManagersScanForComputer(Long computerIdFilter)
            throws SlmException {

        final String METHOD = "processVmManagersScanForComputer";

        LT.enter(CLASSNAME, METHOD);

        ITransactionManager tx_mgr =
                TransactionManagerFactory.getTransactionManager();

        try {

            // The package size comes from the system property importProcessingPackageSize, falling
            // back to 10 when it is not set.
            Integer packageSize =
                    Integer.parseInt(SlmSystem
                            .getInstance()
                            .getProperty("importProcessingPackageSize", "10"));

            // The file list and the last-imported-scans map are read together in one transaction,
            // which is committed before any download begins.
            tx_mgr.begin();

            GetListOfAllFilesToDownloadAction getListAction =
                    new GetListOfAllFilesToDownloadAction();
            getListAction.setDownloadFilePrefixFilter("vmman_scan_");
            getListAction.setComputerIdFilter(computerIdFilter);

            getListAction.executeNoTransaction();

            List<ScanFileDAO.ScanFileVo> filesToDownload = getListAction.getFilesToDownload();


            GetLastImportedScansAction getLastImports =
                    new GetLastImportedScansAction();
            getLastImports.setScanTypePrefixFilter("vmman_scan_");
            getLastImports.executeNoTransaction();
            Map<Long, Map<String, LastImportedScanBO>> lastImportsMap =
                    getLastImports.getLastImportedScans();

            tx_mgr.commit();

            List<ScanFileDAO.ScanFileVo> filesPackage;
            // Each pass takes the next package of at most packageSize files; the loop stops when a
            // package comes back empty.
            while ((filesPackage = DownloadUtils.getNextFilesPackage(filesToDownload,
                    packageSize)).size() > 0) {

                SelectedFilesDownloadAction downloadAction = new SelectedFilesDownloadAction();
                downloadAction.setDownloadFilePrefixFilter("vmman_scan_");
                downloadAction.setFilesToDownload(filesPackage);
                downloadAction.setLastImportedScans(lastImportsMap);
                downloadAction.doAction();
                // Keys combine the agent id and the file name; values hold the downloaded file
                // contents.
                Map<String, byte[]> files = downloadAction.getResult();

                for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                    String idAndFilename = entry.getKey();

                    if (CompressedScanFileUtils.isValidScanFilename(idAndFilename)) { 

                        long agentId =
                                CompressedScanFileUtils.getAgentIdFromScanFilename(idAndFilename);
                        String extension =
                                CompressedScanFileUtils.getExtensionFromScanFilename(idAndFilename);
                        String sha1 =
                                CompressedScanFileUtils.getSha1FromScanFilename(idAndFilename);

                        // An agent id of -1 or a null extension means the name could not be fully
                        // parsed, so the file is reported rather than imported.
                        if (agentId != -1L && extension != null) {

                            // The last-imported record is updated only after the file has been
                            // handled without error, so a failed file does not count as imported.
                            try {
			// Handle import of hostdata file here.
			// Methods will store obj in DTO
			ILMTCoreRunner.getILMTCoreVMManRunner()
			    .handleVMManFile(entry.getValue(), extension);

			// update last imported
			ILMTCoreRunner.getILMTCoreVMManRunner()
			    .updateLastImportedScans(idAndFilename, agentId, sha1);
                            } catch (SlmException e) {
			// ignore CODDB3666E exception - empty file
			if (e.getErrorCode().equals("CODDB3666E")) {
			    // ignore empty or invalid scan files
			    entry.setValue(null);
			    // Skips the setValue below, since the entry was already cleared for this empty or
			    // invalid file.
			    continue;
			}

			// Any other handling error is logged but not rethrown, so the remaining files in the
			// package are still processed.
			final String msg =
			                CLASSNAME
			                        + "::"
			                        + METHOD
			                        + "::INTERNAL ERROR: "
			                        + e.getMessage();

			LT.error(msg, e);
			myService.getLoggingService().error(msg);

                            }
                            // Drops the file bytes from the result map once the entry has been
                            // handled or has failed.
                            entry.setValue(null);
                        } 
                        else {
                            // The name is reported both to the trace log and to the service
                            // logging, and the bytes are left in place.
                            LT.error(CLASSNAME, METHOD, "File " + idAndFilename + " has not valid filename");
                            myService.getLoggingService().error(CLASSNAME + "::" + METHOD 
                                    + "::VM Manager scan file " + idAndFilename 
                                    + " has not valid filename");
                        }
                    }
                    else {
                        final String msg =
                                CLASSNAME + "::" + METHOD + " File " + idAndFilename +
                                " is not a valid file name for processing step " +
                                identifier;

                        LT.warning(msg);

                        // set data field to null - we will not store file names
                        // that do not match current processing
                        entry.setValue(null);
                    }
                }
                // Commits after each package, so files that were already handled stay committed if
                // a later package fails.
                tx_mgr.commit();
            }
            tx_mgr.commit();
        } catch (TransactionException e) {
            // Rolls back and rethrows as CODDB2005E; the original TransactionException is only
            // logged and is not attached as the cause.
            tx_mgr.rollback();
            LT.error(METHOD, e);
            throw new SlmException("CODDB2005E");
        } finally {
            // Ends the transaction on every path, including after a commit, a rollback or a
            // non-transaction exception.
            tx_mgr.end();
        }
    }

    private void setUpIdentifiers() throws SlmException {

        ITransactionManager tx_mgr =
                TransactionManagerFactory.getTransactionManager();

        try {
            tx_mgr.begin();
            scanFileDao = DAOFactory.getOrCreate(ScanFileDAO.class);
            // Only computers that have files with the VM manager scan prefix are returned, and
            // they are processed in the order given.
            scanningComputers =
                    scanFileDao.getScanningComputers("vmman_scan_").iterator();
            tx_mgr.commit();

        } catch (TransactionException e) {
            tx_mgr.rollback();
            LT.error("setUpIdentifiers", e);
            throw new SlmException("CODDB2005E");
        } finally {
            tx_mgr.end();
        }
    }

} // VmManagersScanImportStep
