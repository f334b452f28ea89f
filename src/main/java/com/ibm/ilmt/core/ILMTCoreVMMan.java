package com.ibm.ilmt.core;

import com.ibm.license.mgmt.dao.util.DatabaseTransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.ilmt.common.util.constants.ILMTCoreImportFileNames;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.bl.system.LastImportedScanBO;
import com.ibm.ilmt.core.dao.common.ScanningComputer;
import com.ibm.ilmt.core.etl.core.actions.hwscan.ReaggregateLateHardwareDataUtils;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.CompressedScanFileUtils;
import com.ibm.ilmt.core.etl.core.actions.vmman.MergeVmManagerDataAction;
import com.ibm.ilmt.core.etl.core.actions.vmman.PostProcessVMManagerImportAction;
import com.ibm.ilmt.core.etl.core.actions.vmman.VmManagersScanFileHandler;
import com.ibm.ilmt.core.etl.core.actions.vmman.algorithm.MergeClusterStrategy;
import com.ibm.ilmt.core.etl.core.actions.vmman.algorithm.MergeGuestStrategy;
import com.ibm.ilmt.core.etl.core.actions.vmman.algorithm.MergeHostStrategy;
import com.ibm.ilmt.core.etl.core.actions.vmman.merger.MergeDataTask;
import com.ibm.ilmt.core.etl.core.actions.vmman.utils.VirtualUUIDsCache;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The <code>ILMTCoreVMMan</code> class provides functionalities for processing VM Manger Scan files.
 */
public class ILMTCoreVMMan {

	/**
	 * The className.
	 */
	public static final String CLASSNAME = ILMTCoreVMMan.class.getName();
	
	/**
	 * Initialize necessary stuff to import the VM Manager data, such as the
	 * late hardware data reaggregation, the virtual UUID cache and statistics.
	 */
	public static void initializeVMManImport() throws IBMSlmException {
		// Reaggregation is prepared and the UUID cache filled before any merge runs. The counters
		// are reset last, so isAnyNewFileProcessed and printStatistics report only this import.
		ReaggregateLateHardwareDataUtils.prepare();
		VirtualUUIDsCache.initCache();
		initializeStatistics();
	}
	
	/**
	 * Print statistics. In the string param can be added info.
	 */
	public static void printStatistics(String optionalInfo) throws IBMSlmException {
		// Processed guests is the sum of three counters: 5 changed, 2 without hierarchy changes
		// and 3 unchanged print as "10 (includes 2 ... and 3 ...)". The hint about unique UUIDs is
		// added on a new line only when duplicates were counted.
		LT.info(CLASSNAME, "printStatistics", "STATISTICS: " + MergeDataTask.getNumberOfProcessedFiles()
				+ " files from " + MergeVmManagerDataAction.getNumberOfProcessedVMManagers()
				+ " VM Managers were processed. Processed clusters: " + MergeClusterStrategy.getNumberOfProcessedClusters()
				+ ", skipped clusters: " + MergeClusterStrategy.getNumberOfSkippedClusters()
				+ ", processed hosts: " + MergeHostStrategy.getNumberOfProcessedHosts()
				+ ", skipped hosts: " + MergeHostStrategy.getNumberOfSkippedHosts()
				+ ", processed guests: " + (MergeGuestStrategy.getNumberOfProcessedGuests()
						+ MergeGuestStrategy.getNumberOfProcessedGuestsWithoutVMHierarchyChanges()
						+ MergeGuestStrategy.getNumberOfProcessedGuestsWithoutAnyChanges())
				+ " (includes " + MergeGuestStrategy.getNumberOfProcessedGuestsWithoutVMHierarchyChanges()
				+ " guests without VM hierarchy changes and "
				+ MergeGuestStrategy.getNumberOfProcessedGuestsWithoutAnyChanges()
				+ " without any changes)" + optionalInfo
				+ ", skipped guests: " + MergeGuestStrategy.getNumberOfSkippedGuests()
				+ ", duplicated guests: " + MergeGuestStrategy.getNumberOfDuplicatedGuests()
				+ (MergeGuestStrategy.getNumberOfDuplicatedGuests() > 0 ? (System.getProperty("line.separator") + "Please correct the configuration of the guests, making sure that each "
						+ "guest has a unique UUID.")
						: ""));
	}
	
	/**
	 * Cleanup the virtual UUID cache and the synchronized collections, and
	 * post-process the import if any new file was processed. Call only this
	 * method at the end of the entire merge process.
	 */
	public static void finalizeVMManImport() throws IBMSlmException {
		// Caches and collections are cleared whether or not anything was merged. Moving back the
		// aggregate dates and the post-processing run only when at least one file was processed.
		VirtualUUIDsCache.cleanupCache();
		MergeGuestStrategy.cleanSynchronizedCollections();
		MergeHostStrategy.cleanSynchronizedCollections();
		if (isAnyNewFileProcessed()) {
			ReaggregateLateHardwareDataUtils.moveBackTheFirstToAggregateDates();
			PostProcessVMManagerImportAction action = new PostProcessVMManagerImportAction();
			action.execute();
		}
	}

	/**
	 * Run runstats on tables only if there is at least one new file being processed.
	 */
	public static void runstats() throws IBMSlmException {
		// Statistics are refreshed only after data changed. With no processed file, no transaction
		// is opened.
		if(isAnyNewFileProcessed()) {
			ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
			try {
				tx_mgr.begin();
				// The runstats calls need a JDBC connection, so the current transaction must be a
				// DatabaseTransaction.
				DatabaseTransaction tr = ((DatabaseTransaction)tx_mgr.getTransaction());
				Connection con = tr.getConnection();
				DBUtility.runRunstatsOnTable(con,"adm.computer_hw");
				DBUtility.runRunstatsOnTable(con,"adm.server_coretype_rel_current");
				DBUtility.runRunstatsOnTable(con,"adm.measure");
				DBUtility.runRunstatsOnTable(con,"adm.agt_vm_rel");
				DBUtility.runRunstatsOnTable(con,"adm.node");
				DBUtility.runRunstatsOnTable(con,"adm.vm");
				DBUtility.runRunstatsOnTable(con,"adm.virtual_vm_uuid");
				DBUtility.runRunstatsOnTable(con,"adm.cluster");
				DBUtility.runRunstatsOnTable(con,"adm.node_clust_rel");
				DBUtility.runRunstatsOnTable(con,"adm.virt_node_processor_description");
				tx_mgr.commit();
			} catch (TransactionException e) {
				// A failure rolls back and is rethrown as IBMSlmException, and end runs on every
				// path.
				tx_mgr.rollback();
				LT.error("runstats", e);
				throw new IBMSlmException("CODDB2005E");
			} finally {
				tx_mgr.end();
			}
		}
	}

	/**
	 * Initialize statistics.
	 */
	public static void initializeStatistics() throws IBMSlmException {
		MergeVmManagerDataAction.setNumberOfProcessedVMManagers(0);
		MergeDataTask.setNumberOfProcessedFiles(0);
		MergeClusterStrategy.setNumberOfProcessedClusters(0);
		MergeClusterStrategy.setNumberOfSkippedClusters(0);
		MergeHostStrategy.setNumberOfProcessedHosts(0);
		MergeHostStrategy.setNumberOfSkippedHosts(0);
		MergeGuestStrategy.setNumberOfProcessedGuests(0);
		MergeGuestStrategy.setNumberOfProcessedGuestsWithoutVMHierarchyChanges(0);
		MergeGuestStrategy.setNumberOfProcessedGuestsWithoutAnyChanges(0);
		MergeGuestStrategy.setNumberOfSkippedGuests(0);
		MergeGuestStrategy.setNumberOfDuplicatedGuests(0);
	}

	/**
	 * An at least one file is processed if the number of processed files is greater than zero.
	 * @return true if at least one file was processed.
	 */
	public static boolean isAnyNewFileProcessed() throws IBMSlmException {
		// This relies on the counter being reset by initializeStatistics. Without that reset, a
		// count left from an earlier import would still be taken as new files.
		return MergeDataTask.getNumberOfProcessedFiles() > 0;
	}
	
	
	/**
	 * Returns VM Managers ids and corresponding timestamps by analyzing the available VM Managers scan files.
	 * <p>
	 * The timestamps of each VM Manager are sorted in an ascending order. 
	 * 
	 * @param path - path to the imported VM Managers scan files. 
	 * @return VM Managers ids and sorted timestamps.
	 * @throws IBMSlmException if anything unexpected happens. 
	 */
	public static Map<Long, List<Long>> getVmMangerIdsAndTimestamps(String path) throws IBMSlmException {
		Map<Long, List<Long>> vmMandIdsAndTimestamps = new HashMap<Long, List<Long>>();
		
		File scanDir = new File(path);
		// The path must name an existing directory, since File.list returns null otherwise. Names
		// that do not match the pattern are skipped.
		for (String fileName : scanDir.list()) {
			// The whole name must match: the id is one or more digits and the timestamp exactly
			// ten. For example, vmman_scan_42_1500000000.xml gives id 42 and timestamp 1500000000,
			// while vmman_scan_42_150.xml is ignored.
			final String VM_MAN_ID_AND_TIMESTAMP_PATTERN = "^vmman_scan_([0-9]+)_([0-9]{10}).xml$";
			
			Pattern pattern = Pattern.compile(VM_MAN_ID_AND_TIMESTAMP_PATTERN);
			Matcher matcher = pattern.matcher(fileName);
			
			Long vmManId = null;
			Long timestamp = null;
			if (matcher.find() && matcher.groupCount() == 2) {
				// An id too long for a long throws NumberFormatException, which is not wrapped in
				// IBMSlmException.
				vmManId = Long.parseLong(matcher.group(1));
				timestamp = Long.parseLong(matcher.group(2));
				
				if (!vmMandIdsAndTimestamps.containsKey(vmManId)) { 
					List<Long> timestamps = new ArrayList<Long>();
					timestamps.add(timestamp);

					vmMandIdsAndTimestamps.put(vmManId, timestamps);
				} else {
						vmMandIdsAndTimestamps.get(vmManId).add(timestamp);
				}
				
				// sort the list of timestamps
				for (Map.Entry<Long, List<Long>> entry : vmMandIdsAndTimestamps.entrySet()) {
					List<Long> timestamps = entry.getValue();
					Collections.sort(timestamps, new Comparator<Long>() {
						public int compare(Long o1, Long o2) {
							if (o1 < o2) return -1;
							return 1;
						}
					}); 
				}
			} // if matcher.find()
		} // for fileName
		
		return vmMandIdsAndTimestamps;
	} // getVmMangerIdsAndTimestamps

	/**
	 * Handles a VM Manager scan file.
	 * @param fileContent the file content. 
	 * @param fileExt the file extension. 
	 */			
	public static void handleVMManagerFile(byte[] fileContent, String fileExt) throws IBMSlmException {
		VmManagersScanFileHandler scanHandler = new VmManagersScanFileHandler();
		scanHandler.handle(fileContent, fileExt);
	}

	/**
	 * Handles the VM Manager files from the local VM Manager scan files directory
	 * together with the VM Managers scan files directory.
	 */			
	public static void handleLocalVMManagerFiles() throws IBMSlmException {
		VmManagersScanFileHandler scanHandler = new VmManagersScanFileHandler();
		scanHandler.handleLocal(ILMTCoreImportFileNames.LOCAL_VM_MANAGER_SCAN_FILES_PATH, 
				ILMTCoreImportFileNames.VM_MANAGERS_SCAN_FILES_PATH);
	}

	/**
	 * Update the LastImportedScan for specified computer agent.
	 * @param idAndFilename - the vm manager id and file name.
	 * @param agentId - the agent id.
	 * @param sha1 - the sha1 of the file.
	 * @throws IBMSlmException if anything unexpected happens.
	 */				
	public static void updateLastImportedScans(String idAndFilename, long agentId, String sha1) throws IBMSlmException {
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		// the import step calls it inside its own transaction
		boolean own = tx_mgr.getTransaction() == null;
		try {
			// The transaction is begun here only when no caller transaction is active.
			if (own) {
				tx_mgr.begin();
			}
			
			// get the last import string
			String lastImportString = CompressedScanFileUtils.getVMManScanNameWithOrderNumber(idAndFilename);
			// The record is looked up by agent and scan name with order number. Each such name
			// keeps one SHA-1 per agent, and a later import of the same name overwrites it.
			LastImportedScanBO lisBO = LastImportedScanBO.findByComputerAndScanType(agentId, lastImportString);
			if (lisBO == null) {
				// there is no last imported scan for this computer
				// create a new one
				lisBO = new LastImportedScanBO();
				lisBO.setComputerId(agentId);
				lisBO.setScanType(lastImportString);
				lisBO.setSha1(sha1);
				lisBO.insert();
			} else {
				// update the last imported scan
				lisBO.setSha1(sha1);
				lisBO.update();
			}
			
			tx_mgr.commit();
		} catch (TransactionException | SlmException e) {
			tx_mgr.rollback();
			LT.error("updateLastImportedScans", e);
			throw new IBMSlmException("CODDB2005E");
		} finally {
			// Only a transaction begun here is ended here; a caller's transaction stays open for
			// the caller.
			if (own) {
				tx_mgr.end();
			}
		}		
	}
	
	/**
	 * This method merges the VM Manger Data.
	 * 
	 * @param entry The entry, where
	 * key = internalId and value = remoteId.
	 * @throws IBMSlmException If merge task fails or update commands failed.
	 */
	public static void mergeVMManagerData(Map.Entry<Long, Long> entry) throws IBMSlmException {
		// The manager map is rebuilt from the scan directory on every call, so files added since
		// the last merge are included.
		Map<Long, List<Long>> vmMandIdsAndTimestamps = getVmMangerIdsAndTimestamps(ILMTCoreImportFileNames.VM_MANAGERS_SCAN_FILES_PATH);
		MergeVmManagerDataAction action = new MergeVmManagerDataAction();
		action.setComputerID(entry.getKey());
		action.setRemoteComputerID(entry.getValue());
		action.setManagersMap(vmMandIdsAndTimestamps);
		action.execute();
	}
	
	
	/**
	 * This method merges the Local VM Manger Data.
	 * 
	 * @throws IBMSlmException If merge task fails or update commands failed.
	 */
	public static void mergeLocalVMManagerData() throws IBMSlmException {
		Map<Long, List<Long>> vmMandIdsAndTimestamps = getVmMangerIdsAndTimestamps(ILMTCoreImportFileNames.VM_MANAGERS_SCAN_FILES_PATH);
		MergeVmManagerDataAction action = new MergeVmManagerDataAction();
		action.setComputerID(new Long(0));			// local data is saved always on computer with id 0
		action.setRemoteComputerID(new Long(0));	// and has the remote id also 0
		action.setManagersMap(vmMandIdsAndTimestamps);
		action.execute();
	}
	
	/**
	 * This method merges the VMManager Data for the given scanning computer.
	 * 
	 * @param scanningComputer the computer whose internal id, remote id and disconnected state are used.
	 * @throws IBMSlmException If merge task fails or update commands failed.
	 */
	public static void mergeVMManagerData(ScanningComputer scanningComputer) throws IBMSlmException {
		Map<Long, List<Long>> vmMandIdsAndTimestamps = getVmMangerIdsAndTimestamps(ILMTCoreImportFileNames.VM_MANAGERS_SCAN_FILES_PATH);
		MergeVmManagerDataAction action = new MergeVmManagerDataAction();
		action.setComputerID(scanningComputer.getInternalId());
		action.setRemoteComputerID(scanningComputer.getRemoteId());
		// Only this overload passes the disconnected state; the other two never set it.
		action.setDisconnected(scanningComputer.isDisconnected());
		action.setManagersMap(vmMandIdsAndTimestamps);
		action.execute();
	}
	
}
