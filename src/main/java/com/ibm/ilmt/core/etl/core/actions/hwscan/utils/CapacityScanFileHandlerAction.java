package com.ibm.ilmt.core.etl.core.actions.hwscan.utils;

import com.ibm.ilmt.common.util.constants.ILMTCoreImportFileNames;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.beans.CapacityBean;
import com.ibm.ilmt.core.bl.hwinventory.ComputerHwBO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.ilmt.core.etl.core.actions.hwscan.AbstractHwScan;
import com.ibm.ilmt.core.etl.core.actions.hwscan.AixHwScan;
import com.ibm.ilmt.core.etl.core.actions.hwscan.PLinuxHwScan;
import com.ibm.ilmt.core.etl.core.actions.hwscan.ReaggregateLateHardwareDataUtils;
import com.ibm.ilmt.core.etl.core.actions.hwscan.WindowsHwScan;
import com.ibm.ilmt.core.etl.core.actions.hwscan.XLinuxHwScan;
import com.ibm.ilmt.core.etl.core.actions.hwscan.ZLinuxHwScan;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.HwResultInfo;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.HwScanSaxParser;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.OperatingSystem;
import com.ibm.license.mgmt.bl.system.LastImportedScanBO;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.date.TimeManager;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imports the capacity scan archive (cit_capacity_...) of one agent: each hardware scan in it
 * (tlm_hw_&lt;time&gt;.xml, the time in seconds or milliseconds since 1970 or as yyyyMMddHHmmss
 * GMT) is parsed and
 * uploaded by the scan class of its platform, oldest first; a subcapacity.cfg in the archive gives
 * the capacity the scans cannot measure (CapacityBean). A scan that cannot be used is skipped and
 * counted as failed; its changes are rolled back. At the end the archive's SHA-1 is recorded as the
 * agent's last imported tlm_hw scan, so it is not downloaded again.
 */
public class CapacityScanFileHandlerAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = CapacityScanFileHandlerAction.class.getName();

	/** the scan type of the last imported scan (as the download reads it from the archive name) */
	private static final String SCAN_TYPE = ILMTCoreImportFileNames.capacityScanFilePrefix;

	private static final String SUBCAPACITY_CONFIG_FILE = "subcapacity.cfg";

	/** a hardware scan in the archive, with its time */
	private static final Pattern SCAN_FILE_PATTERN = Pattern.compile(
			"(?:.*/)?" + ILMTCoreImportFileNames.capacityScanFilePrefix + "(?:_([0-9]+))?[^/]*\\.xml",
			Pattern.CASE_INSENSITIVE);

	private static final String SCAN_TIME_FORMAT = "yyyyMMddHHmmss";

	/**
	 * Static and atomic because the batch's archives share these counts and may be imported from
	 * several threads.
	 */
	private static final AtomicLong numberOfImportedFiles = new AtomicLong();

	private static final AtomicLong numberOfFailedFiles = new AtomicLong();

	/**
	 * Volatile for the double-checked creation in getCache.
	 */
	private static volatile CapacityScanCache cache;

	private final long agentId;

	private final byte[] fileContent;

	private final String extension;

	private final String sha1;

	private boolean disconnected = false;

	/** a hardware scan file of the archive */
	private static final class ScanFile {
		private final String name;
		private final byte[] content;
		private final Date scanDate;

		private ScanFile(String name, byte[] content, Date scanDate) {
			this.name = name;
			this.content = content;
			this.scanDate = scanDate;
		}
	}

	/**
	 * @param agentId the computer the archive comes from
	 * @param fileContent the archive
	 * @param extension zip or tar.gz
	 * @param sha1 the SHA-1 of the archive, recorded as last imported scan; may be null
	 */
	public CapacityScanFileHandlerAction(long agentId, byte[] fileContent, String extension, String sha1) {
		this.agentId = agentId;
		this.fileContent = fileContent;
		this.extension = extension;
		this.sha1 = sha1;
	}

	/**
	 * @param disconnected whether the archive comes from a disconnected scanner
	 */
	public void setDisconnected(boolean disconnected) {
		this.disconnected = disconnected;
	}

	/**
	 * Starts the import of a batch of archives: the counts start at 0 and a new cache is made.
	 */
	public static void prepareImport() {
		// Without this call, the counts carry over from the previous batch.
		numberOfImportedFiles.set(0);
		numberOfFailedFiles.set(0);
		cache = new CapacityScanCache();
	}

	/**
	 * Ends the import of a batch of archives: the cache is dropped.
	 */
	public static void cleanupImport() {
		// A later getCache creates a new cache on demand.
		cache = null;
	}

	/** @return the hardware scans imported since the batch started */
	public static long getNumberOfImportedFiles() {
		return numberOfImportedFiles.get();
	}

	/** @return the hardware scans (or archives that could not be read) that failed since the batch started */
	public static long getNumberOfFailedFiles() {
		return numberOfFailedFiles.get();
	}

	@Override
	protected void doAction() throws IBMSlmException, SlmException {
		final String METHOD = "doAction";
		LT.enter(CLASSNAME, METHOD);
		Map<String, byte[]> files = uncompress();
		// An unknown extension or an unreadable archive counts as one failure, and no SHA-1 is
		// recorded.
		if (files == null) {
			LT.warning(CLASSNAME, METHOD, "The capacity scan archive (" + extension + ") of computer " + agentId
					+ " cannot be read");
			numberOfFailedFiles.incrementAndGet();
			return;
		}

		List<ScanFile> scans = getScans(files);
		if (scans.isEmpty()) {
			LT.warning(CLASSNAME, METHOD, "The capacity scan archive of computer " + agentId + " holds no hardware scan: "
					+ files.keySet());
			// No SHA-1 is recorded here either.
			numberOfFailedFiles.incrementAndGet();
			return;
		}

		ComputerHwBO computer;
		try {
			computer = new ComputerHwBO().findByID(agentId);
		} catch (IBMSlmException e) {
			LT.warning(CLASSNAME, METHOD, "Computer " + agentId + " is not known (" + e.getErrorCode() + "); its "
					+ scans.size() + " capacity scan(s) are not imported");
			// Every scan of the archive counts as failed, and no SHA-1 is recorded.
			numberOfFailedFiles.addAndGet(scans.size());
			return;
		}

		// Read once and shared by every scan of the archive.
		CapacityBean capacityBean = getCapacityBean(files);
		Date lastScanDate = null;
		for (ScanFile scan : scans) {
			if (importScan(computer, capacityBean, scan)) {
				numberOfImportedFiles.incrementAndGet();
				lastScanDate = scan.scanDate;
			} else {
				numberOfFailedFiles.incrementAndGet();
				// the failed scan's changes were rolled back: read the computer again
				computer = new ComputerHwBO().findByID(agentId);
			}
		}

		// When every scan failed, the newest scan's time is used, so the SHA-1 is still recorded;
		// otherwise the newest imported scan's time is used.
		recordLastImportedScan(lastScanDate == null ? scans.get(scans.size() - 1).scanDate : lastScanDate);
		LT.exit(CLASSNAME, METHOD);
	}

	/**
	 * Parses and uploads one hardware scan; when it fails, its changes are rolled back.
	 * 
	 * @return whether the scan was imported (or skipped as the scan class decides)
	 */
	private boolean importScan(ComputerHwBO computer, CapacityBean capacityBean, ScanFile scan) {
		final String METHOD = "importScan";
		String scanName = "Capacity scan " + scan.name + " of computer " + agentId;
		try {
			HwScanSaxParser parser = new HwScanSaxParser();
			parser.parse(scan.content);
			HwResultInfo hwResult = parser.getHwResult();
			OperatingSystem os = hwResult.getOperatingSystem();
			if (os == null || !os.isConsistent() || !hwResult.isHwScanDataConsistent()) {
				LT.warning(CLASSNAME, METHOD, scanName + " is not complete or not consistent; it is not imported");
				return false;
			}

			String osName = getOsName(os);
			AbstractHwScan hwScan = createHwScan(osName);
			if (hwScan == null) {
				LT.warning(CLASSNAME, METHOD, scanName + " comes from a platform that is not supported (" + os.getType()
						+ ", " + os.getOsArch() + "); it is not imported");
				return false;
			}

			// The adjusted date is used for both the upload and the re-aggregation date.
			Date scanDate = getAllowedScanDate(scan.scanDate);
			hwScan.setHwResult(hwResult);
			hwScan.setCapacityBean(capacityBean);
			hwScan.setComputerHw(computer);
			hwScan.setScanDate(scanDate);
			// Through getCache, so a cache exists even when prepareImport was not called.
			hwScan.setCapacitScanCache(getCache());
			hwScan.setOsName(osName);
			hwScan.setDsdEnabled(disconnected);
			int code = hwScan.upload();
			// Any code other than 0 counts as a failed scan.
			if (code != 0) {
				LT.warning(CLASSNAME, METHOD, scanName + " was not imported, code " + code);
				TransactionManagerFactory.getTransactionManager().rollback();
				return false;
			}
			ReaggregateLateHardwareDataUtils.updateFirstToRecalculateDateIfNeeded(scanDate);
			LT.debug(CLASSNAME, METHOD, scanName + " imported as of " + scanDate);
			return true;
		} catch (IBMSlmException e) {
			LT.warning(CLASSNAME, METHOD, scanName + " was not imported (" + e.getErrorCode() + ")");
			TransactionManagerFactory.getTransactionManager().rollback();
			return false;
		} catch (RuntimeException e) {
			LT.warning(CLASSNAME, METHOD, scanName + " was not imported: " + e);
			LT.debug("importScan", e);
			TransactionManagerFactory.getTransactionManager().rollback();
			return false;
		}
	}

	/**
	 * @return the scan date, or the earliest date whose data can still be aggregated again when the
	 *         scan is older (ReaggregateLateHardwareDataUtils; the limit of disconnected scanners is
	 *         further back)
	 */
	private Date getAllowedScanDate(Date scanDate) {
		Date lastAllowed = disconnected ? ReaggregateLateHardwareDataUtils.lastAllowedDateForDisconnected()
				: ReaggregateLateHardwareDataUtils.getLastAllowedDate();
		// A null limit means any scan date is kept. A copy is returned, so the caller cannot
		// change the limit.
		if (lastAllowed != null && scanDate.before(lastAllowed)) {
			LT.debug(CLASSNAME, "getAllowedScanDate", "Scan of " + scanDate + " from computer " + agentId
					+ " is too late to change the aggregated data; it is imported as of " + lastAllowed);
			return new Date(lastAllowed.getTime());
		}
		return scanDate;
	}

	/**
	 * @return the platform name of the scanned operating system, as the scan classes and
	 *         adm.computer_hw.os_full_name know it, null when no scan class handles it
	 */
	private static String getOsName(OperatingSystem os) {
		String type = os.getType().toLowerCase(Locale.US);
		String arch = os.getOsArch() == null ? "" : os.getOsArch().toLowerCase(Locale.US);
		// The tests run in this order. For example, "s390x" gives Linux_390, "ppc64le" gives
		// Linux_PPC, and "x86_64" or an empty architecture gives Linux_x86.
		if (type.contains("windows")) {
			return "Windows";
		}
		if (type.contains("aix")) {
			return "AIX";
		}
		if (type.contains("linux")) {
			if (arch.startsWith("s390")) {
				return "Linux_390";
			}
			if (arch.startsWith("ppc") || arch.startsWith("power")) {
				return "Linux_PPC";
			}
			return "Linux_x86";
		}
		// Solaris counts as x86 unless its architecture starts with sparc or sun4; SPARC gives
		// null, which means unsupported.
		if ((type.contains("sunos") || type.contains("solaris")) && !arch.startsWith("sparc") && !arch.startsWith("sun4")) {
			return "Solaris_x86";
		}
		return null;
	}

	/**
	 * @return the scan class of the platform, null when there is none
	 */
	private static AbstractHwScan createHwScan(String osName) {
		if (osName == null) {
			return null;
		}
		switch (osName) {
		case "Windows":
			return new WindowsHwScan();
		case "AIX":
			return new AixHwScan();
		case "Linux_390":
			return new ZLinuxHwScan();
		case "Linux_PPC":
			return new PLinuxHwScan();
		// Any new name returned by getOsName needs its own case here, or it is handled as x86.
		default:
			// Linux and Solaris on x86
			return new XLinuxHwScan();
		}
	}

	private Map<String, byte[]> uncompress() {
		if ("zip".equalsIgnoreCase(extension)) {
			return CompressedScanFileUtils.uncompressZipFile(fileContent);
		}
		if ("tar.gz".equalsIgnoreCase(extension)) {
			return CompressedScanFileUtils.uncompressTarGzFile(fileContent);
		}
		// Any other extension gives null, which is counted as an unreadable archive.
		return null;
	}

	/**
	 * @return the hardware scans of the archive, oldest first
	 */
	private static List<ScanFile> getScans(Map<String, byte[]> files) {
		List<ScanFile> scans = new ArrayList<ScanFile>();
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			Matcher matcher = SCAN_FILE_PATTERN.matcher(file.getKey());
			if (matcher.matches()) {
				scans.add(new ScanFile(file.getKey(), file.getValue(), getScanDate(file.getKey(), matcher.group(1))));
			}
		}
		// Equal dates are ordered by name, so the order does not depend on the map's. Scans with
		// no time in their name get the current time and sort last.
		scans.sort(Comparator.comparing((ScanFile scan) -> scan.scanDate).thenComparing(scan -> scan.name));
		return scans;
	}

	/**
	 * @return the time in the scan's name (seconds or milliseconds since 1970, or yyyyMMddHHmmss GMT), now
	 *         when it has none
	 */
	private static Date getScanDate(String name, String time) {
		if (time != null) {
			// Exactly 14 digits are read as yyyyMMddHHmmss GMT. The format is not lenient, so a
			// month or day out of range falls back to the current time.
			if (time.length() == SCAN_TIME_FORMAT.length()) {
				SimpleDateFormat format = new SimpleDateFormat(SCAN_TIME_FORMAT, Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				format.setLenient(false);
				try {
					return format.parse(time);
				} catch (ParseException e) {
					LT.warning(CLASSNAME, "getScanDate", "Scan " + name + ": " + time + " is not a time");
				}
			} else if (time.length() <= 11) {
				return new Date(Long.parseLong(time) * 1000L);
			} else if (time.length() == 13) {
				return new Date(Long.parseLong(time));
			}
		}
		return TimeManager.getDate();
	}

	/**
	 * @return the capacity declared in the archive's subcapacity.cfg, null when it has none
	 */
	private CapacityBean getCapacityBean(Map<String, byte[]> files) {
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			String name = file.getKey();
			// Found at any directory depth. An unreadable file is skipped and the search goes on;
			// when there are several, the first in the map's order that reads wins.
			if (name.equals(SUBCAPACITY_CONFIG_FILE) || name.endsWith("/" + SUBCAPACITY_CONFIG_FILE)) {
				Properties settings = new Properties();
				try {
					settings.load(new ByteArrayInputStream(file.getValue()));
					return new CapacityBean(settings);
				} catch (IOException | IllegalArgumentException e) {
					LT.warning(CLASSNAME, "getCapacityBean", SUBCAPACITY_CONFIG_FILE + " of computer " + agentId
							+ " cannot be read: " + e.getLocalizedMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Records the archive's SHA-1 as the agent's last imported capacity scan.
	 */
	private void recordLastImportedScan(Date scanDate) throws SlmException {
		// Without a SHA-1, nothing is recorded.
		if (sha1 == null) {
			return;
		}
		// One record per computer and scan type, updated in place.
		LastImportedScanBO lastImported = LastImportedScanBO.findByComputerAndScanType(Long.valueOf(agentId), SCAN_TYPE);
		if (lastImported == null) {
			lastImported = new LastImportedScanBO();
			lastImported.setComputerId(Long.valueOf(agentId));
			lastImported.setScanType(SCAN_TYPE);
			lastImported.setSha1(sha1);
			lastImported.setScanTime(new Timestamp(scanDate.getTime()));
			lastImported.insert();
		} else {
			lastImported.setSha1(sha1);
			lastImported.setScanTime(new Timestamp(scanDate.getTime()));
			lastImported.update();
		}
	}

	private static CapacityScanCache getCache() {
		// The local copy keeps a concurrent cleanupImport from turning the returned value into
		// null.
		CapacityScanCache current = cache;
		if (current == null) {
			synchronized (CapacityScanFileHandlerAction.class) {
				if (cache == null) {
					cache = new CapacityScanCache();
				}
				current = cache;
			}
		}
		return current;
	}
}
