/*
 * Imports the shared-disk question results of one datasource in table stages. A temporary table is
 * created and filled in batches from the result stream. Its contents are then moved by
 * UploadSharedDisksAction, and the table is dropped. Each row passes the parent's getComputer and
 * validateRecord; a kept row's computer id is recorded in processedComputers and its value is
 * handed to UploadSharedDisksToTempAction together with allShares. Streaming errors are rethrown,
 * so the move and drop stages run only after a complete upload.
 */
package com.ibm.license.mgmt.etl.core.actions.bigfix.shareddisks;

import com.ibm.license.mgmt.bl.bigfix.DatasourceDatabaseBO;
import com.ibm.license.mgmt.dao.bigfix.QuestionResultDAO;
import com.ibm.license.mgmt.dao.sam.SharedDiskDAO;
import com.ibm.license.mgmt.etl.core.actions.bigfix.ImportBigFixQuestionResultsAction;
import com.ibm.license.mgmt.etl.util.BigFixProperties;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * This class is used to import Shared Disk data from BigFix into SAM.SHARED_DISKS_COMPUTERS_REL table. 
 *
 */
public class ImportSharedDisksAction extends ImportBigFixQuestionResultsAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = ImportSharedDisksAction.class.getName();
	
	/** This number dtermines the size of a 'batch datas package' which will be sent to database for processing.
	 */
	private static final int NUMBER_OF_RECORDS_TO_UPLOAD = 100000;
		
	/**
	 * Handed to the single UploadSharedDisksToTempAction created for each upload run.
	 */
	private Map<String, SharedDiskDAO.SharedDiskVO> allShares = null;
	
	/**
	 * Local ids of computers with at least one valid row; the same set object goes to
	 * UploadSharedDisksAction.
	 */
	private Set<Long> processedComputers = new HashSet<>();
	
	public ImportSharedDisksAction(DatasourceDatabaseBO datasource, String siteName, Map<String, SharedDiskDAO.SharedDiskVO> allShares) {
		super(BigFixProperties.SHARED_DISKS_DATA, datasource, siteName);
		this.allShares = allShares;
	}

	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";	
		LT.enter(CLASSNAME, METHOD);
		
		LT.debug(new StringBuilder().append(CLASSNAME).append("::").append(METHOD)
				.append(": Creating SHARE_DISKS_RELS_TMP table.").toString());
		// Create temporary table which will store all shared disks information before it can
		// be moved to SHARED_DISKS_COMPUTERS_REL
		CreateSharedDisksTempAction createAction = new CreateSharedDisksTempAction();
		// Must come before streaming, since the batches are written into this table.
		createAction.execute();
		
		LT.performanceInfo(new StringBuilder().append(CLASSNAME).append("::").append(METHOD)
				.append(": Uploading share disks data from BigFix.").toString());
		
		// The measured time covers the streaming and the move to the relation table, not the
		// creation or drop of the temp table.
		long startTime = System.currentTimeMillis();

		try (final Stream<QuestionResultDAO.QuestionResultVO> qrStream = getQuestionResultsStream();) {
			uploadSharedDisksToTemp(qrStream);
		} catch (Exception e) {
			LT.error(new StringBuilder().append(CLASSNAME).append("::").append(METHOD).append(
					": Unexpected exception was thrown ").append(e.getMessage()).append(".").toString());
			// An SlmException keeps its type; any other exception is wrapped in RuntimeException,
			// so the later stages are skipped.
			if (e instanceof SlmException) {
				throw (SlmException) e;
			}
			throw new RuntimeException(e);
		}
		
		LT.debug(new StringBuilder().append(CLASSNAME).append("::").append(METHOD)
				.append(": Moving shared disks information from temporary table to ")
				.append("sam.shared_disks_computers_rel_table.").toString());
		
		// Runs after the stream is closed, so processedComputers already holds every computer
		// seen.
		UploadSharedDisksAction uploadReltAction = new UploadSharedDisksAction(processedComputers, getDatasourceId());
		uploadReltAction.execute();
		
		long totalTime = System.currentTimeMillis() - startTime;
		// Integer division truncates, e.g. 2999 ms is reported as 2 seconds.
		long time = (long)(totalTime / 1000);

		LT.performanceInfo(new StringBuilder().append(CLASSNAME).append("::").append(METHOD)
			.append(": Shared disks data uploaded in ").append(time).append(" seconds.").toString());
		
		
		LT.debug(new StringBuilder().append(CLASSNAME).append("::").append(METHOD)
				.append(": Dropping SHARE_DISKS_RELS_TMP table.").toString());
		// Drop temporary table
		DropSharedDisksTempAction dropAction = new DropSharedDisksTempAction();
		dropAction.execute();
		
		LT.exit(CLASSNAME, METHOD);
    }
	
	/**
	 * Returns true only when the stream yields no rows; rows that all fail validation still give
	 * false.
	 */
	private boolean uploadSharedDisksToTemp(Stream<QuestionResultDAO.QuestionResultVO> qrStream) throws SlmException {
		// One action serves every batch; its getNumberToUpload count decides when a batch is sent.
		final UploadSharedDisksToTempAction uploadAction = new UploadSharedDisksToTempAction(allShares);
		boolean empty = false;
		Iterator<QuestionResultDAO.QuestionResultVO> qr = qrStream.iterator();
		if (!qr.hasNext()) {
			empty = true;
		}
		while (qr.hasNext()) {
			QuestionResultDAO.QuestionResultVO rel = qr.next();
			final Long computerId = getComputer(rel.getComputerRemoteId());
			if (!validateRecord(getDatasourceId(), computerId, rel)) {
				continue;
			}
			
			// Recorded before the value is processed, so the computer counts as processed whatever
			// its value holds.
			processedComputers.add(computerId);
			
			uploadAction.processShareDisksData(computerId, rel.getValue());

			// A batch is sent once the pending count reaches 100000, which bounds how much waits
			// in memory.
			if (uploadAction.getNumberToUpload() >= NUMBER_OF_RECORDS_TO_UPLOAD) {
				uploadAction.execute();
			}
		}
		// Anything still pending after the last row is sent here, and only if the count is above
		// zero.
		if (uploadAction.getNumberToUpload() > 0) {
			uploadAction.execute();
		}	
		
		return empty;
	}
}
