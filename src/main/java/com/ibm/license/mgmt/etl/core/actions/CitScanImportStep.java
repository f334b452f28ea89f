package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.ilmt.common.util.constants.ILMTCoreImportFileNames;
import com.ibm.license.mgmt.bl.system.LastImportedScanBO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.dao.dbo.ScanFileDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.download.CompressedScanFileUtils;
import com.ibm.license.mgmt.etl.core.actions.download.DownloadUtils;
import com.ibm.license.mgmt.etl.core.actions.download.GetLastImportedScansAction;
import com.ibm.license.mgmt.etl.core.actions.download.GetListOfAllFilesToDownloadAction;
import com.ibm.license.mgmt.etl.core.actions.download.SelectedFilesDownloadAction;
import com.ibm.license.mgmt.etl.core.actions.hwscan.CapacityScanFileHandlerTask;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;
import com.ibm.license.mgmt.scheduler.SchedulerService;
import com.ibm.license.mgmt.scheduler.impl.SchedulerServiceImpl;
import com.ibm.license.mgmt.scheduler.parallel.ParallelUtils;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;
import java.util.Map;

/**
 * @brief Executes import of CIT capacity scans.
 *
 */
public class CitScanImportStep extends AbstractNoTransactionEtlAction {
	/** Fully qualified class name. */
	public static final String CLASSNAME = CitScanImportStep.class
			.getName();

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Serial version UID */
	private static final long serialVersionUID = -8029740870242981803L;

	/**
	 * Executes capacity scans processing in ILMT Core.
	 */
	@Override
	public void execute() throws SlmException {
		final String METHOD = "execute"; //$NON-NLS-1$
		LT.enter(CLASSNAME, METHOD);

		// Set before any work and cleared in the finally block, so the flag drops back to false
		// even when the import fails.
		inProgress = true;
		try {
			processCapacityScans();
		} catch (SlmException e) {
			String msg;
			// Only this error code gets the agent-specific message. Every other code is reported
			// as an internal error. Both paths record the message and rethrow the original
			// exception.
			if (e.getErrorCode().equalsIgnoreCase("CODDB2002E")) { //$NON-NLS-1$
				msg = CLASSNAME + "::" + METHOD + " -- Agent not found in DB"; //$NON-NLS-1$ //$NON-NLS-2$
				LT.error(msg);
				myService.getErrors().add(msg);
			} else {
				msg = CLASSNAME + "::" + METHOD + " -- INTERNAL ERROR :" + identifier; //$NON-NLS-1$ //$NON-NLS-2$
				LT.error(msg);
				myService.getErrors().add(msg);
			}
			throw e;
		} finally {
			inProgress = false;
		}

		// Not reached when an exception propagates.
		LT.exit(CLASSNAME, METHOD);
	}

	/**
	 * Executes processing of capacity scan files.
	 * 
	 * @throws SlmException
	 */
	@SuppressWarnings("nls")
	private void processCapacityScans() throws SlmException {
		final String METHOD = "processCapacityScans";
		LT.enter(CLASSNAME, METHOD);
		
		//used for monitoring the time
		long time1, time2; 
		long downloadTotalTime = 0, processingTotalTime = 0;
		try {
			// The first processing interval covers scan initialisation and the lookup of last
			// imported scans.
			time1 = System.currentTimeMillis();
			
			//init import
			ILMTCoreRunner.getILMTCoreCapacityScanRunner().initializeCapacityScan();
			
			//get last imported scans for all agents
			GetLastImportedScansAction getLastImports = new GetLastImportedScansAction();
			getLastImports.setScanTypePrefixFilter("tlm_hw");
			getLastImports.execute();
			Map<Long, Map<String, LastImportedScanBO>> lastImportsMap = getLastImports.getLastImportedScans();
			
			time2 = System.currentTimeMillis();
			
			processingTotalTime += (time2 - time1);
			
			//get list of all files to download
			GetListOfAllFilesToDownloadAction getListAction = new GetListOfAllFilesToDownloadAction();
	        getListAction.setDownloadFilePrefixFilter("cit_capacity_");
	        getListAction.setDownloadFileSuffixFilter(ILMTCoreImportFileNames.supportedScanArchiveExtensions);
	        getListAction.execute();
			List<ScanFileDAO.ScanFileVo> filesToDownload = getListAction.getFilesToDownload();
            
	        // Lookup property: size of a single processing package
			Integer packageSize = Integer.parseInt(SlmSystem.getInstance().getProperty("importProcessingPackageSize",
					"3000"));
	       
			int processedCount = 0;
			int numberOfFiles = 0;
			
			time1 = System.currentTimeMillis();
			// This download interval spans the file listing and the package size lookup, measured
			// from time2 above.
			downloadTotalTime += (time1-time2);
			
			List<ScanFileDAO.ScanFileVo>filesPackage;
            // The loop ends only when an empty package is returned. The default package size is
            // 3000 files per package.
            while ((filesPackage=DownloadUtils.getNextFilesPackage(filesToDownload, packageSize)).size()>0) {
            	//download files
            	time1 = System.currentTimeMillis();
            	SelectedFilesDownloadAction downloadAction = new SelectedFilesDownloadAction();
            	downloadAction.setDownloadFilePrefixFilter("cit_capacity_");
            	downloadAction.setFilesToDownload(filesPackage);
            	downloadAction.setLastImportedScans(lastImportsMap);
				downloadAction.execute();
				Map<String, byte[]> files = downloadAction.getResult();
				
				// Counts every downloaded entry, including ones later rejected for an invalid
				// name. The statistics log reports this number.
				numberOfFiles += files.size();
				processedCount += files.size();
				
				time2 = System.currentTimeMillis();
				downloadTotalTime += (time2-time1);
				
				// A fresh scheduler is created for each package and shut down once that package
				// has finished.
				SchedulerService sc = new SchedulerServiceImpl(
						ParallelUtils.getNumberOrMergerThreads(32),
						"ImportCapacity");
				//we don't submit any other type of task except for import. Since import transactions are not managed when using this scheduler
				//the onlyRunOnceActions should then be true and if something shell go wrong with the import it will fail
				sc.onlyRunOnceActions(true);
								
				// execute them
	        	for( Map.Entry<String, byte[]> entry : files.entrySet() ) {
	        		String idAndFilename = entry.getKey();
	        		if (CompressedScanFileUtils.isValidScanFilename(idAndFilename)) {
	        			long agentId = CompressedScanFileUtils.getAgentIdFromScanFilename(idAndFilename);
	        			boolean isDisconnected = CompressedScanFileUtils.getIsDisconnectedFromScanFilename(idAndFilename);
	        			String extension = CompressedScanFileUtils.getExtensionFromScanFilename(idAndFilename);
	        			String sha1 = CompressedScanFileUtils.getSha1FromScanFilename(idAndFilename);
	        			
						// -1 means no agent id could be read from the name. Such files are logged
						// but not added to the step errors, unlike names that fail the validity
						// check.
						if (agentId != -1 && extension != null) {
							sc.submitTask(new CapacityScanFileHandlerTask(agentId, isDisconnected, entry.getValue(), extension, sha1));
							//set the value to null to allow garbage collector to clean it's unused memory
							entry.setValue(null);
						}else{
							LT.error(CLASSNAME + "::" + METHOD + "::" + "Capacity scan file " + idAndFilename
									+ " has not valid filename");
						}
					} else {
						String msg = CLASSNAME + "::" + METHOD
								+ " File " + idAndFilename + " is not a valid file name for processing step " + identifier;
						LT.error(msg);
						myService.getErrors().add(msg);
					}
	        	}
	        	
	        	//blocking call
	        	sc.waitForAllTasksToFinish();
	        	
	        	// A single failed task fails the whole step with CODDB3013E, and no further
	        	// packages are processed.
	        	if(!sc.allTasksCompletedSucessfully()){
	        		LT.error("Capacity Scans Import step failed due to unexpected internal error.");
	        		//Something went wrong, throw an exception.
	        		throw new SlmException("CODDB3013E");
	        	}
	        	//for blocking scenario shutdown the scheduler at this point. For non blocking scenario should not be called. 
				sc.shutdown();
				// Drops the reference to this package's file contents before requesting
				// collection, so it does not stay reachable into the next package.
				files = null;
				try {
					System.gc();
				} catch (Exception e) {
				}
	        	//run stats after every 1000 processed files
				if (processedCount >= 1000) {
					// run stats for performance improvements
					ILMTCoreRunner.getILMTCoreCapacityScanRunner()
							.runstats();
					// The counter resets only here, so stats run once at least 1000 files have
					// built up. For example, packages of 600 trigger stats after the second
					// package (1200). With the default 3000, stats run after every non-empty
					// package.
					processedCount = 0;
				}
				
				time1 = System.currentTimeMillis();
				// The processing interval runs from the end of the download to after the optional
				// stats run.
				processingTotalTime += (time1 - time2);
            }
            
            time1 = System.currentTimeMillis();
            // run stats for performance improvements
            if (processedCount>0) {
            	// Covers files imported since the last threshold run. It is skipped when the count
            	// was reset exactly at the final package.
            	ILMTCoreRunner.getILMTCoreCapacityScanRunner().runstats();
            }
            
            ILMTCoreRunner.getILMTCoreCapacityScanRunner().runstatsAfterEntireStep();
            
            time2 = System.currentTimeMillis();
            processingTotalTime += (time2 - time1);
            
            // Imported and failed counts come from the runner, so they can differ from
            // numberOfFiles.
            LT.info(CLASSNAME, METHOD, "STATISTICS: " + numberOfFiles + " file packages were uncompressed. " + ILMTCoreRunner.getILMTCoreCapacityScanRunner().getNumberOfImportedFiles() + " files with capacity scan data were successfully imported. For " + ILMTCoreRunner.getILMTCoreCapacityScanRunner().getNumberOfFailedFiles() + " files the import failed. Download time: " + downloadTotalTime + "ms, processing time : " + processingTotalTime + "ms.");
		} finally {
			//finalize capacity scan
			ILMTCoreRunner.getILMTCoreCapacityScanRunner().finalizeCapacityScan();
		}

		// Not reached when an exception propagates. The finalize call above still runs.
		LT.exit(CLASSNAME, METHOD);
	}
}
