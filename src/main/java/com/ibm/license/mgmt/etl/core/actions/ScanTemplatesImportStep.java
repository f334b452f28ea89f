/*
 * Imports shared_info scan template files for one datasource, package by package, and processes
 * each package in parallel. execute checks datasourceId, resets the statistics, runs
 * processScanTemplatesScans and prints the statistics. Post-processing for the datasource runs in
 * finally even when the import fails, and its own errors are only logged.
 * processScanTemplatesScans lists the files to download and loads the last imported scans. It then
 * downloads each package and hands every validly named file to a ScanTemplateFileHandlerTask on a
 * thread pool. It waits for all tasks in a package before fetching the next one.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.bl.system.LastImportedScanBO;
import com.ibm.license.mgmt.dao.dbo.ScanFileDAO.ScanFileVo;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.download.CompressedScanFileUtils;
import com.ibm.license.mgmt.etl.core.actions.download.DownloadUtils;
import com.ibm.license.mgmt.etl.core.actions.download.GetLastImportedScansAction;
import com.ibm.license.mgmt.etl.core.actions.download.GetListOfAllFilesToDownloadAction;
import com.ibm.license.mgmt.etl.core.actions.download.SelectedFilesDownloadAction;
import com.ibm.license.mgmt.etl.core.actions.scantemplate.PostProcessScanTemplatesAction;
import com.ibm.license.mgmt.etl.core.actions.scantemplate.ScanTemplateFileHandlerTask;
import com.ibm.license.mgmt.etl.core.actions.scantemplate.ScanTempleteStatistics;
import com.ibm.license.mgmt.scheduler.SchedulerService;
import com.ibm.license.mgmt.scheduler.impl.SchedulerServiceImpl;
import com.ibm.license.mgmt.scheduler.parallel.ParallelUtils;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ScanTemplatesImportStep extends AbstractNoTransactionEtlAction{

	public static final String CLASSNAME = ScanTemplatesImportStep.class.getName(); 
	private static final long serialVersionUID = -6786139229205806387L;
	private static final String DATASOURCE_ID_PARAM_NAME = "datasourceId";
	
	/**
	 * Prefix that limits the file listing, the last-imported-scan lookup and the downloads to scan
	 * template data.
	 */
	public static final String SHARED_INFO_PREFIX = "shared_info";
	
	private Long datasourceId = null;	

	@Override
	public void execute() throws SlmException {
		final String METHOD = "execute";
		LT.enter(CLASSNAME, METHOD);

		inProgress = true;
		
		try {
			if (datasourceId == null) {
				LT.error("Datasource ID was not passed for the " + ScanTemplatesImportStep.class.getSimpleName() + 
						" step execution - it should never happen.");
				throw new SlmException("Datasource ID not present");
			}
			
			ScanTempleteStatistics.resetStaticstics();
			
			processScanTemplatesScans();
			
			ScanTempleteStatistics.printStatistics();
		} finally {
			try {
				// Runs even when the import failed or datasourceId is null, in which case null is
				// passed. Catching SlmException here keeps it from replacing an exception already
				// thrown from the try block.
				PostProcessScanTemplatesAction action = new PostProcessScanTemplatesAction(datasourceId);
				action.execute();
			} catch (SlmException e) {
				LT.error(CLASSNAME, METHOD, e);
			}
			
			inProgress = false;
		}
		
		LT.exit(CLASSNAME, METHOD);
	}
	
	private void processScanTemplatesScans() throws SlmException {
		final String METHOD = "processScanTemplatesScans";
		LT.enter(CLASSNAME, METHOD);
		
		GetListOfAllFilesToDownloadAction action = new GetListOfAllFilesToDownloadAction();
		action.setDownloadFilePrefixFilter(SHARED_INFO_PREFIX);
		action.setDatasourceIdFilter(datasourceId);
		
		action.execute();
		
		List<ScanFileVo> filesToDownload = action.getFilesToDownload();
		
		GetLastImportedScansAction lastImport = new GetLastImportedScansAction();
		lastImport.setScanTypePrefixFilter(SHARED_INFO_PREFIX);
		lastImport.execute();
		
		Map<Long, Map<String, LastImportedScanBO>> lastImportsMap = lastImport.getLastImportedScans();
		
		// Read from the importProcessingPackageSize property, defaulting to 1000; a non-numeric
		// value throws NumberFormatException before any download.
		Integer packageSize = Integer.parseInt(SlmSystem.getInstance().getProperty("importProcessingPackageSize", "1000"));
				
		int processedCount = 0; 
		int numberOfFiles = 0;
		
		List<ScanFileVo> filesPackage;
		// The loop ends only when getNextFilesPackage returns an empty list, so each call has to
		// advance through filesToDownload.
		while ((filesPackage = DownloadUtils.getNextFilesPackage(filesToDownload, packageSize)).size() > 0) {
					
			// Each package gets its own download action, fed with the same last-imported-scans
			// map.
			SelectedFilesDownloadAction downloadAction = new SelectedFilesDownloadAction();
			downloadAction.setDownloadFilePrefixFilter(SHARED_INFO_PREFIX);
			downloadAction.setFilesToDownload(filesPackage);
			downloadAction.setLastImportedScans(lastImportsMap);
			downloadAction.execute();
						
			Map<String, byte[]> files = downloadAction.getResult();
                        // Both counters add the number of files downloaded in this package.
                        numberOfFiles += files.size();
                        processedCount += files.size();
			// A new pool is built for each package, sized by getNumberOrMergerThreads(32), and
			// shut down once that package's tasks are done.
			SchedulerService sc = new SchedulerServiceImpl(ParallelUtils.getNumberOrMergerThreads(32), "ImportScanTemplate");
			sc.onlyRunOnceActions(true);
	
			for (Map.Entry<String, byte[]> entry : files.entrySet()) {
				
				String idAndFilename = entry.getKey();
				
				// A name that fails validation is added to the service's error list. A valid name
				// with agent id -1 or no extension only produces a warning.
				if (CompressedScanFileUtils.isValidScanFilename(idAndFilename)) {
				
					long agentId = CompressedScanFileUtils.getAgentIdFromScanFilename(idAndFilename);
					
					String extension = CompressedScanFileUtils.getExtensionFromScanFilename(idAndFilename);
		
					String sha1 = CompressedScanFileUtils.getSha1FromScanFilename(idAndFilename);
					
					if ((agentId != -1) && (extension != null)) {

						// The task gets the byte array before the map entry is cleared, so the
						// clearing only drops the map's reference.
						sc.submitTask(new ScanTemplateFileHandlerTask(entry.getValue(), extension, agentId, sha1, datasourceId));
						
						// memory saving
						entry.setValue(null);
					} else {
						LT.warning(CLASSNAME+ "::" + METHOD+"::"+"Scan Template file " + idAndFilename + " has not valid filename");
					}
				} else {
					final String msg = CLASSNAME + "::" + METHOD +" File " + idAndFilename +" is not a valid file name for processing step "+identifier;
					LT.error(msg);
					myService.getErrors().add(msg);
				}
				
			}		
			
			// Waiting here means only one package's files are processed at a time.
			sc.waitForAllTasksToFinish();
			sc.shutdown();
			// memory saving
			files = null;
			try {
				// Requests a collection after each package; any exception from it is ignored.
				System.gc();
			} catch (Exception ex) {
				
			}
		}
		
		LT.exit(CLASSNAME, METHOD);
	}
	
	@Override
	public void setParameters(Hashtable<String, String> parms) {
		super.setParameters(parms);
		if (parms != null && parms.containsKey(DATASOURCE_ID_PARAM_NAME)) {
			String id = parms.get(DATASOURCE_ID_PARAM_NAME);
			try {
				datasourceId = Long.parseLong(id);
			} catch (Exception ex) {
				// do nothing, it will be error in execute()
			}
		}
	}

}
