/*
 * Sorts the scan packages dropped into a disconnected data source directory and prepares the
 * accepted ones for import. setupDispatcher must run first: it stores the data source id and
 * directory in static fields, reads the delete setting, computes the cutoff date and creates the
 * work subfolders when the directory is writable. processNewScans then loads the known computers
 * and disabled endpoint ids and checks each package name. Rejected packages are moved to a
 * subfolder or deleted and counted in the statistics, while accepted ones are grouped per endpoint
 * id. The move helpers and getUncompressScanContent reuse the same static state, so every caller
 * shares one configured directory at a time.
 */
package com.ibm.license.mgmt.etl.core.actions.disconnected;

import com.ibm.ilmt.common.util.FileSystemUtils;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.LastDatesDAO;
import com.ibm.license.mgmt.dao.disconnected.DisconnectedComputerDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.etl.core.actions.download.CompressedScanFileUtils;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.date.TimeManager;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DisconnectedScansFilesDispatcher {
	
	@SuppressWarnings("hiding")
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String CLASSNAME = DisconnectedScansFilesDispatcher.class.getSimpleName();
	
	private static final String OUT_OF_SYNC_SUBFOLDER_NAME = "out_of_sync";
	private static final String INVALID_SUBFOLDER_NAME = "invalid";
	private static final String TOO_OLD_SUBFOLDER_NAME = "too_old";
	private static final String PROCESSED_SUBFOLDER_NAME = "processed";
	
	/**
	 * Set only by setupDispatcher and shared by every static method until the next setup call.
	 */
	private static Long disconnectedDataSourceId;
	private static File disconnectedDirectory;
	/**
	 * Reset to null on each setup and filled only by createSubfolders, so for a read-only
	 * directory they stay null and no package is moved anywhere.
	 */
	public static Path outOfSyncFolder;
	public static Path invalidFolder;
	public static Path tooOldFolder;
	/**
	 * Scans dated at or before this moment are rejected as too old.
	 */
	public static Date lastAllowedDate;
	
	private static boolean deleteProcessedScans = false;
	
	public static Path processedFolder;
	
	/**
	 * When set, processNewScans calls executeNoTransaction instead of execute on the computer
	 * lookup action.
	 */
	private static boolean testMode = false;
	
	public static void setTestMode() {
		testMode = true;
	}
	
	public static void setupDispatcher(Long disconnectedDataSourceId, File disconnectedDirectory) throws SlmException {
		DisconnectedScansFilesDispatcher.disconnectedDataSourceId = disconnectedDataSourceId;
		DisconnectedScansFilesDispatcher.disconnectedDirectory = disconnectedDirectory;
		outOfSyncFolder = null;
		invalidFolder = null;
		tooOldFolder = null;
		processedFolder = null;
		
		// true is the default passed for this property.
		deleteProcessedScans = SlmSystem.getInstance().getProperty("delete_successfully_imported_scans", true);
		
		// The cutoff is computed even when the directory is read-only, so the date checks still
		// apply.
		lastAllowedDate = getLastAllowedDate();
		
		if (disconnectedDirectory.canWrite()) {
			createSubfolders();
		}
	}

	public static boolean isDeleteProcessedScans() {
		return deleteProcessedScans;
	}
	
	/**
	 * Returns endpoint id to that endpoint's accepted scans, each set ordered by
	 * ProcessingScanInfo's natural ordering. Every file whose name is rejected is moved or deleted
	 * during the scan, so calling this method changes the directory contents.
	 */
	public static Map<String, TreeSet<ProcessingScanInfo>> processNewScans() throws SlmException {
		
		GetDisconnectedComputersAction action = new GetDisconnectedComputersAction();
		action.setDatasourceId(disconnectedDataSourceId);
		if (testMode) {
			action.executeNoTransaction();
		} else {
			action.execute();	
		}
		TreeMap<String, DisconnectedComputerDAO.DisconnectedComputerVO> currentComputers = action.getComputers();
		Set<String> disabledEndpointsIds = action.getDisabledEndpointIds();
		
		Map<String, TreeSet<ProcessingScanInfo>> mapToProcess = new HashMap<String, TreeSet<ProcessingScanInfo>>();
		Pattern disconnectedOutputPattern = Pattern.compile(SupportedScanFilesUTIL.DISCONNECTED_OUTPUT_FILENAME_PATTERN);
		Matcher m;
		// Only the top level is listed, and the work subfolders are skipped by the isFile check.
		for (File f : disconnectedDirectory.listFiles()) {
			if (f.isFile()) {
				m = disconnectedOutputPattern.matcher(f.getName());
				// Group 1 is the twelve-digit timestamp, group 2 the endpoint id and group 3 the
				// extension. For example, twelve digits followed by -ep42.tar.gz gives endpoint id
				// ep42, because the greedy group backs off until .tar.gz can match at the end.
				if (m.matches() && m.groupCount() == 3) {
					ProcessingScanInfo info = new ProcessingScanInfo();
					try {
						info.setScanTime(DBDateUtility.parseScanDate(m.group(1)));
					} catch (NumberFormatException e) {
						moveFileToFolderOrDelete(f, invalidFolder, false);
						continue;
					}
					info.setFileName(f.getName());
					String endpointID = m.group(2);
					if (disabledEndpointsIds.contains(endpointID)) {
						LT.warning("Data from disconnected scanner seems to be older then data "
								+ "from other computer with the same hostaname and ip address pair"
								+ " and  computer_reconciliation_mode is enabled (or was enabled in the past). "
								+ "Skipping and removing package: " + f.getName());
						// Packages from disabled endpoints are always deleted, whatever the delete
						// setting, and are counted as too old.
						moveFileToFolderOrDelete(f, null, true);
						DisconnectedScannerProcessingStatistics.increaseTooOldFiles();
						continue;
					}
					// Strictly after the cutoff; a scan exactly at the cutoff goes to too_old.
					if (lastAllowedDate.before(info.getScanTime())) {
						DisconnectedComputerDAO.DisconnectedComputerVO vo = currentComputers.get(endpointID);
						// An equal timestamp also counts as already processed. A null vo means an
						// endpoint with no stored record, and it is accepted with a null computer
						// VO.
						if (vo != null 
							&& vo.getLastProcessedScan() != null 
							&& !vo.getLastProcessedScan().before(info.getScanTime())) {
							LT.warning("Invalid file name. For given disconnected "
									+ "computer newer scan results was already processed ("
									+ vo.getLastProcessedScan().toString()
									+ "). Skipping package: " + f.getName());
							moveFileToFolderOrDelete(f, outOfSyncFolder, false);
							DisconnectedScannerProcessingStatistics.increaseNumberOutOfSyncFiles();
							continue;
						} else {
							info.setComputerVO(vo);
						}
						// Creates the endpoint's set on first use; a second package with the same
						// scan time may be dropped by the TreeSet, depending on the ordering of
						// ProcessingScanInfo.
						TreeSet<ProcessingScanInfo> set = mapToProcess.get(endpointID);
						if (set == null) {
							set = new TreeSet<ProcessingScanInfo>();
							mapToProcess.put(endpointID, set);
						}
						set.add(info);
					} else {
						LT.warning("Invalid file name. The scan date must be later than "
								+ lastAllowedDate.toString()
								+ ". Skipping package: " + f.getName());
						moveFileToFolderOrDelete(f, tooOldFolder, false);
						DisconnectedScannerProcessingStatistics.increaseTooOldFiles();
					}
				} else {
					LT.warning("Invalid file name. The scan package must match the pattern YYYYMMDDHHMM-*.(zip|tar.gz|ZIP|TAR.GZ). Skipping package: " + f.getName());
					moveFileToFolderOrDelete(f, invalidFolder, false);
					DisconnectedScannerProcessingStatistics.increaseNumberOfInvalidFiles();
				}
			}
		}
		return mapToProcess;
	}

	/**
	 * Creates only the folders that are missing. Each path field is assigned before its folder is
	 * created, so an IOException partway leaves the earlier fields set, and the error is rethrown
	 * as SlmException.
	 */
	private static void createSubfolders() throws SlmException {
		try {
			outOfSyncFolder = Paths.get(disconnectedDirectory.getAbsoluteFile() + File.separator + OUT_OF_SYNC_SUBFOLDER_NAME);
			if (!Files.exists(outOfSyncFolder)) {
				Files.createDirectory(outOfSyncFolder);
			}
			invalidFolder = Paths.get(disconnectedDirectory.getAbsoluteFile() + File.separator + INVALID_SUBFOLDER_NAME);
			if (!Files.exists(invalidFolder)) {
				Files.createDirectory(invalidFolder);
			}
			tooOldFolder = Paths.get(disconnectedDirectory.getAbsoluteFile() + File.separator + TOO_OLD_SUBFOLDER_NAME);
			if (!Files.exists(tooOldFolder)) {
				Files.createDirectory(tooOldFolder);
			}
			processedFolder = Paths.get(disconnectedDirectory.getAbsoluteFile() + File.separator + PROCESSED_SUBFOLDER_NAME);
			if (!Files.exists(processedFolder)) {
				Files.createDirectory(processedFolder);
			}
		} catch (IOException e) {
			LT.error("It was not possible to create one of work subfolders in disconnected datasourece main directory", e);
			throw new SlmException(e.getMessage());
		}
	}

	/**
	 * Resolves the name against the disconnected directory and applies the configured delete
	 * setting.
	 */
	public static void moveFileToFolderOrDelete(String fileName, Path dstFolder) {
		File f = new File(disconnectedDirectory + File.separator + fileName);
		moveFileToFolderOrDelete(f, dstFolder);
	}
	
	/**
	 * Uses deleteProcessedScans to choose between deleting and moving.
	 */
	public static void moveFileToFolderOrDelete(File f, Path dstFolder) {
		moveFileToFolderOrDelete(f, dstFolder, deleteProcessedScans);
	}
	
	/**
	 * Resolves the name against the disconnected directory and uses the given delete flag.
	 */
	public static void moveFileToFolderOrDelete(String fileName, Path dstFolder, boolean delete) {
		File f = new File(disconnectedDirectory + File.separator + fileName);
		moveFileToFolderOrDelete(f, dstFolder, delete);
	}
	
	/**
	 * Does nothing when the file is missing or the directory is not writable, or when a move is
	 * requested with a null or unwritable target. A file with the same name in the target is
	 * overwritten, and a failed move is only logged.
	 */
	public static void moveFileToFolderOrDelete(File f, Path dstFolder, boolean delete) {
		if (f.exists() && disconnectedDirectory.canWrite()) {
			if (delete) { 
				LT.debug("Deleting file: " + f.getAbsolutePath());
				f.delete();
			} else if (dstFolder != null && Files.isWritable(dstFolder)){
				LT.debug("Moving file " + f.getAbsolutePath() + " into dolder " + dstFolder.toString());
				try {
					Files.move(Paths.get(f.getAbsolutePath())
							,
							Paths.get(dstFolder.toString() + File.separator + f.getName())
							, 
							StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					LT.warning("It was not possible to move file "
							+ f.getAbsolutePath()
							+ " into folder "
							+ dstFolder.toString());
				}
			}
		}
	}

	/**
	 * Cutoff = last aggregation date (or the database creation day if none) minus
	 * maxWaitingForDataFromDisconnectedScanners days (default 90), trimmed to the day. With the
	 * default, a last date of day N gives midnight of day N-90. A transaction is begun and ended
	 * here only when none is active, and any exception is logged and null is returned.
	 */
	private static Date getLastAllowedDate() {
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		ITransaction tr = null;
		Date result = null;
		try {
			tr = tx_mgr.getTransaction();
			if (tr == null) {
				tx_mgr.begin();
			}
			LastDatesDAO lastDatesDao = DAOFactory.getOrCreate(LastDatesDAO.class);
			Date maxLastAggregateDate = lastDatesDao.findLastDate();
			if (maxLastAggregateDate == null) {
				maxLastAggregateDate = SlmSystem.getInstance().getDbCreationDay();
			}
			DateUtil.trimHoursGMTCalendar(maxLastAggregateDate);
			int maxWaitingDays = SlmSystem.getInstance().getProperty("maxWaitingForDataFromDisconnectedScanners", 90);
			Calendar lastCalendar = TimeManager.getGmtCalendar();
			lastCalendar.setTime(maxLastAggregateDate);
			lastCalendar.add(Calendar.DAY_OF_YEAR, -maxWaitingDays);
			DateUtil.trimHours(lastCalendar);
			result = lastCalendar.getTime();
			if (tr == null) {
				tx_mgr.commit();
			}
		} catch(Exception e) {
			LT.error("Some error occured when determining last allowed date for disconnected scanners packages.", e);
		} finally {
			if (tr == null) {
				tx_mgr.end();
			}
		}
		return result;
	}

	/**
	 * Get map with filename and the file Content provided in the byte[]
	 * @param fileName name of the scan package in the disconnected directory
	 * @return uncompressed supported files, or null if the package could not be read
	 */
	public static Map<String, byte[]> getUncompressScanContent(String fileName) {
		final String METHOD = "getUncompressScanContent";
		
		// The name is taken relative to the directory stored by setupDispatcher.
		File f = new File(disconnectedDirectory.getAbsolutePath() + File.separator + fileName);
		Map<String, byte[]> unzippedFiles = null;
		
				if (f.exists()) {
		
					try {

						byte[] fileContent = FileSystemUtils.readFile(f);
		
						if (fileContent != null) {
		
							// Lower-casing first lets .ZIP and .TAR.GZ match as well; any other
							// extension leaves the result null.
							if (fileName.toLowerCase().endsWith("zip")) {
								// Only entries whose names appear in SUPPORTED_SCAN_FILES_ARRAY
								// are extracted.
								unzippedFiles = CompressedScanFileUtils.uncompressZipFile(fileContent,
										SupportedScanFilesUTIL.SUPPORTED_SCAN_FILES_ARRAY);
							} else if (fileName.toLowerCase().endsWith("tar.gz")) {
								unzippedFiles = CompressedScanFileUtils.uncompressTarGzFile(fileContent,
										SupportedScanFilesUTIL.SUPPORTED_SCAN_FILES_ARRAY);
							}
		
						}
		
						fileContent = null;
		
					} catch (Exception e) {
						// Any failure while reading or unpacking is logged as a warning, and null
						// is returned.
						String msg = new StringBuilder(128).append(CLASSNAME).append("::")
								.append(METHOD).append(" caught exception. Exception: ").append(e.getLocalizedMessage()).toString();

						LT.warning(msg);
					}

				}


		return unzippedFiles;
	}
}
