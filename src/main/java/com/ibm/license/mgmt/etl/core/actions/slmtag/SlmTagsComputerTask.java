/*
 * Worker task that repeatedly takes the next batch of scan-file records for one computer from
 * SlmTagImportStep and downloads that batch's files whose names start with slmtagsearch_. It feeds
 * each archive through SlmTagsScanFileHandler into one ProcessSlmTagsAction per computer, then
 * records the archive's SHA-1 in LastImportedScanBO. Once every archive of the batch is handled,
 * it runs the action and commits the transaction, rolling back if either step fails. Results are
 * tallied in SlmStatictics.
 */
package com.ibm.license.mgmt.etl.core.actions.slmtag;

import com.ibm.license.mgmt.bl.system.LastImportedScanBO;
import com.ibm.license.mgmt.dao.dbo.ScanFileDAO;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.etl.core.actions.SlmTagImportStep;
import com.ibm.license.mgmt.etl.core.actions.download.CompressedScanFileUtils;
import com.ibm.license.mgmt.etl.core.actions.download.SelectedFilesDownloadAction;
import com.ibm.ilmt.core.scheduler.parallel.tasks.AbstractTransactionTask;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Task processing SLM tag files, one computer at a time
 */
public class SlmTagsComputerTask extends AbstractTransactionTask {

	public static final String CLASSNAME = SlmTagsComputerTask.class.getName();

	/**
	 * Per-batch state overwritten on each loop pass. computerId comes from the first record of the
	 * current batch and also appears in getName.
	 */
	List<ScanFileDAO.ScanFileVo> filesToDownload = null;
	Long computerId = null;
	Date importTime = null;
	
	/**
	 * importTime is passed to every ProcessSlmTagsAction and stamped on newly inserted
	 * LastImportedScanBO rows.
	 */
	public SlmTagsComputerTask(Date importTime) {
		this.importTime = importTime;
	}

	protected void processTask() throws Exception {
		final String METHOD = "processTask";
		
		// A null batch ends the loop and the task. Each non-null batch must hold at least one
		// record, because its first element is read at once.
		while ((filesToDownload = SlmTagImportStep.getNextFilesToProcess()) != null)
		{
			computerId = filesToDownload.iterator().next().getComputerId();
		
			// Download all SLM tag files
			SelectedFilesDownloadAction downloadAction = new SelectedFilesDownloadAction();
			downloadAction.setDownloadFilePrefixFilter("slmtagsearch_");
			downloadAction.setFilesToDownload(filesToDownload);
			downloadAction.doAction();
			Map<String, byte[]> files = downloadAction.getResult();
	
			// Process files
			ProcessSlmTagsAction action = new ProcessSlmTagsAction();
			action.setComputerId(computerId);
			action.setImportTime(importTime);	
			// Entries are handled one at a time and each byte array is nulled afterwards, so only
			// one downloaded archive is held in full during parsing.
			for(Map.Entry<String, byte[]> entry : files.entrySet()){ 
	
				String idAndFilename = entry.getKey();
				if (CompressedScanFileUtils.isValidSlmScanFilename(idAndFilename)){
					
					long agentId = CompressedScanFileUtils.getAgentIdFromScanFilename(idAndFilename);
					String extension = CompressedScanFileUtils.getExtensionFromScanFilename(idAndFilename);
					String sha1 = CompressedScanFileUtils.getSha1FromScanFilename(idAndFilename);
					
					// An agent id of -1 or a missing extension means the filename could not be
					// parsed. The archive is counted bad and its LastImportedScanBO record is left
					// untouched.
					if (agentId == -1L || extension == null) {
						LT.warning(CLASSNAME, METHOD, "File " + idAndFilename + " has not valid filename");
						SlmStatictics.increaseNumberOfBadArchives();
						entry.setValue(null);  //free memory
						continue;
					}
					
					// A failure while unpacking or parsing drops only this archive: it is counted
					// bad and skipped before its SHA-1 is recorded. The remaining archives of the
					// same computer are still processed.
					try{
						SlmTagsScanFileHandler scanHandler = new SlmTagsScanFileHandler();
						scanHandler.handle(entry, extension, action);
						
					}catch (Exception e){
						entry.setValue(null); //free memory
						SlmStatictics.increaseNumberOfBadArchives();
						LT.warning("Some problem occuring during processing SLM tags file : "+entry.getKey() +
								" skipping the file from processing."+"To learn more enable debug mode.");
						if (LT.isDebugLoggingMode()) {
							String msg = new StringBuilder().append(CLASSNAME).append("::").append(METHOD).append(
							"::INTERNAL ERROR: ").append(e.getMessage()).toString();
							LT.debug(msg, e);
						}
						continue;
					}
					
					// Looks up the record by agent id and ordered scan name. On first sight it
					// inserts a row stamped with importTime; otherwise it updates only the SHA-1,
					// so the existing scan time is kept.
					String importedFile = CompressedScanFileUtils.getSlmTagScanNameWithOrder(idAndFilename);
					
					LastImportedScanBO lisBO = 
						LastImportedScanBO.findByComputerAndScanType(agentId, importedFile);
					if (lisBO == null) {
						lisBO = new LastImportedScanBO();
						lisBO.setComputerId(agentId);
						lisBO.setScanType(importedFile);
						lisBO.setSha1(sha1);
						lisBO.setScanTime(DateUtil.timestamp(importTime));
						lisBO.insert();
					} else {
						lisBO.setSha1(sha1);
						lisBO.update();
					}
					// free memory
					entry.setValue(null);
					SlmStatictics.increaseNumberOfGoodArchives();
		
				} else{
					String msg = new StringBuilder().append(CLASSNAME).append("::").append(METHOD)
						.append(" File ").append(idAndFilename)
						.append(" is not a valid file name for processing step ").toString();
					LT.warning(msg);
					
					entry.setValue(null);
					SlmStatictics.increaseNumberOfBadArchives();
				}
				// Releases the archive bytes before the next entry is read, whichever branch above
				// was taken.
				entry.setValue(null);  //free memory
			}
			files = null; //free memory		
			
			// Parsed content for the whole computer is applied and committed as one unit. On any
			// failure the transaction is rolled back, the computer is not counted as processed,
			// and the loop moves on to the next batch.
			try{
				action.doAction();		
				commit();
				SlmStatictics.increaseNumberOfProcessedComputers();
			}catch (Exception e){
				LT.warning("SLM tags files for computer with id: "+computerId+" not imported due to exception: "+e);
				TransactionManagerFactory.getTransactionManager().rollback();
			}		
		
		}
		LT.trace("Slm tag thread " + Thread.currentThread().getName() + " finished !");
	}
	

	protected void freeMemory() {

		computerId = null;
		importTime = null;
		filesToDownload = null;
	}
	
	/**
	 * Returns the task description.
	 * 
	 * @return {@link String} description of this thread.
	 */
	public String getName() {
		
		// computerId is null until the first batch is taken or setComputer is called, so the name
		// then ends in "null".
		return new StringBuilder("Slm tags import for the computerId: ").
											append(computerId).toString();
	}
	
	/**
	 * @param computerId
	 */
	public void setComputer(Long computerId) {
		
		this.computerId = computerId;	
	}
	
	/**
	 * @param importTime
	 */
	public void setImportTime(Date importTime) {
		
		this.importTime = importTime;
	}
	
	/**
	 * Actually commit the transaction
	 * 
	 * @throws SlmException
	 */
	private void commit() throws SlmException {
		// Rewraps TransactionException as SlmException with the same error code and text
		// parameters, so processTask's catch treats it like any other failure.
		try {
			TransactionManagerFactory.getTransactionManager().commit();
		} catch (TransactionException exc) {
			throw new SlmException(exc.getErrorCode(), exc
					.getImplementation().getTextParameters());
		}
	}
}
