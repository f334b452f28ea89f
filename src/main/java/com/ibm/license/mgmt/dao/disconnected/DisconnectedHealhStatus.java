/*
 * Holds the latest health results for seven kinds of scan: software, package, ISO, catalog,
 * docker, SLM and hardware. Each kind has an integer status, a last-run time and a last-success
 * time, and hardware also has a change time. A raw key and string go into setFiled, which picks
 * the field by a switch and converts the string through toInteger or toDate. supportedFileds lists
 * exactly the keys the switch handles, and blank input becomes null instead of failing. Dates are
 * parsed by one static formatter that all instances share, so toDate is synchronized.
 */
package com.ibm.license.mgmt.dao.disconnected;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * <p>
 * Class that holds status of health properties.
 * </p>
 *
 */
public class DisconnectedHealhStatus {

	/**
	 * Keys come in groups per scan kind: setFiled parses the status key as an integer and the time
	 * and success-time keys as dates.
	 */
	private static final String SW_STATUS = "last_sw_scan_status";
	private static final String SW_TIME = "last_sw_scan_time";
	private static final String SW_SUCCESS = "last_sw_scan_success_time";
	
	private static final String PACKAGE_STATUS = "last_sw_package_scan_status";
	private static final String PACKAGE_TIME = "last_sw_package_scan_time";
	private static final String PACKAGE_SUCCESS = "last_sw_package_scan_success_time";
	
	private static final String ISO_STATUS = "last_sw_iso_scan_status";
	private static final String ISO_TIME = "last_sw_iso_scan_time";
	private static final String ISO_SUCCESS = "last_sw_iso_scan_success_time";
	
	private static final String CATALOG_STATUS = "last_sw_catalog_scan_status";
	private static final String CATALOG_TIME = "last_sw_catalog_scan_time";
	private static final String CATALOG_SUCCESS = "last_sw_catalog_scan_success_time";
	
	private static final String DOCKER_STATUS = "last_sw_docker_scan_status";
	private static final String DOCKER_TIME = "last_sw_docker_scan_time";
	private static final String DOCKER_SUCCESS = "last_sw_docker_scan_success_time";
	
	private static final String SLM_STATUS = "last_sw_slm_scan_status";
	private static final String SLM_TIME = "last_sw_slm_scan_time";
	private static final String SLM_SUCCESS = "last_sw_slm_scan_success_time";
	
	/**
	 * Hardware is the only kind with four keys; the extra change-time key is also parsed as a
	 * date.
	 */
	private static final String HW_STATUS = "last_hw_scan_status";
	private static final String HW_TIME = "last_hw_scan_time";
	private static final String HW_SUCCESS = "last_hw_scan_success_time";
	private static final String HW_CHANGE = "last_hw_scan_change_time";

	
	/**
	 * An instance initializer of an anonymous HashSet subclass fills the set with the same 22 keys
	 * that setFiled's switch matches, so a new key must be added both here and to the switch.
	 */
	public static Set<String> supportedFileds = new HashSet<String>() {
		{
			add(SW_STATUS);
			add(SW_TIME);
			add(SW_SUCCESS);
			
			add(PACKAGE_STATUS);
			add(PACKAGE_TIME);
			add(PACKAGE_SUCCESS);
			
			add(ISO_STATUS);
			add(ISO_TIME);
			add(ISO_SUCCESS);
			
			add(CATALOG_STATUS);
			add(CATALOG_TIME);
			add(CATALOG_SUCCESS);
			
			add(DOCKER_STATUS);
			add(DOCKER_TIME);
			add(DOCKER_SUCCESS);
			
			add(SLM_STATUS);
			add(SLM_TIME);
			add(SLM_SUCCESS);
			
			add(HW_STATUS);
			add(HW_TIME);
			add(HW_SUCCESS);
			add(HW_CHANGE);
		}
	};

	/**
	 * Method used to set the status value for given field
	 * @param fieldName
	 * @param status
	 * @throws ParseException
	 */
	public void setFiled(String fieldName, String status) throws ParseException {
		// A string switch calls hashCode on fieldName, so a null name throws NullPointerException,
		// while a name that matches no case leaves every field unchanged. If conversion throws,
		// the assignment never happens and the field keeps its previous value.
		switch (fieldName) {
			// For example, "0" stores 0, while "" or "   " stores null and so clears any value set
			// earlier.
			case SW_STATUS: lastSoftwareScanStatus = toInteger(status); break;
			case SW_TIME: lastSoftwareScanTime = toDate(status); break;
			case SW_SUCCESS: lastSoftwareScanSuccessTime = toDate(status); break;
			
			case PACKAGE_STATUS: lastPackageScanStatus = toInteger(status); break;
			case PACKAGE_TIME: lastPackageScanTime = toDate(status); break;
			case PACKAGE_SUCCESS: lastPackageScanSuccessTime = toDate(status); break;
			
			case ISO_STATUS: lastIsoScanStatus = toInteger(status); break;
			case ISO_TIME: lastIsoScanTime = toDate(status); break;
			case ISO_SUCCESS: lastIsoScanSuccessTime = toDate(status); break;
			
			case CATALOG_STATUS: lastCatalogScanStatus = toInteger(status); break;
			case CATALOG_TIME: lastCatalogScanTime = toDate(status); break;
			case CATALOG_SUCCESS: lastCatalogScanSuccessTime = toDate(status); break;
			
			case DOCKER_STATUS: lastDockerScanStatus = toInteger(status); break;
			case DOCKER_TIME: lastDockerScanTime = toDate(status); break;
			case DOCKER_SUCCESS: lastDockerScanSuccessTime = toDate(status); break;
			
			case SLM_STATUS: lastSlmScanStatus = toInteger(status); break;
			case SLM_TIME: lastSlmScanTime = toDate(status); break;
			case SLM_SUCCESS: lastSlmScanSuccessTime = toDate(status); break;
			
			case HW_STATUS: lastHwScanStatus = toInteger(status); break;
			case HW_TIME: lastHwScanTime = toDate(status); break;
			case HW_SUCCESS: lastHwScanSuccessTime = toDate(status); break;
			// Only the hardware group reaches this case; no other scan kind has a change-time
			// field.
			case HW_CHANGE: lastHwScanChangeTime = toDate(status); break;
		}
	}

	/**
	 * Method used to convert string with number into integer. If string is empty or null,
	 * then null will be returned. 
	 * 
	 * @param status
	 * @return integer value or null
	 */
	public static Integer toInteger(String status) {
		// The blank test trims, but parsing uses the untrimmed string. So " 7" passes this check
		// and then makes Integer.parseInt throw NumberFormatException.
		if (status == null || status.trim().length() == 0) {
			return null;
		}
		// Non-numeric text or a value outside the int range throws an unchecked
		// NumberFormatException, which setFiled does not declare. For example, "3" gives 3 and
		// "-1" gives -1.
		return Integer.parseInt(status);
	}
	
	/**
	 * Date format used to parse time values.
	 */
	public static SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	// Parse in UTC with strict validation
	static {
		// The 'Z' in the pattern is a quoted literal, so the zone comes from this calendar
		// instead. "2020-01-02T03:04:05Z" is therefore read as 03:04:05 UTC whatever the JVM
		// default zone is.
		DATETIME_FORMAT.setCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
		// With lenient parsing off, out-of-range fields such as month 13 or second 61 raise
		// ParseException instead of rolling over into the next unit.
		DATETIME_FORMAT.setLenient(false);
	}

	/**
	 * Method used to convert status into Date. If string is empty or null,
	 * then null will be returned.
	 * 
	 * @param status 
	 * @return date value or null
	 * @throws ParseException
	 */
	public  synchronized static Date toDate(String status) throws ParseException {
		// Null, empty or whitespace-only input returns null without touching the shared formatter.
		if (status == null || status.trim().length() == 0) {
			return null;
		}
		// SimpleDateFormat keeps parse state inside the instance. Holding the class lock for this
		// static synchronized method keeps concurrent toDate calls from interleaving on the one
		// shared DATETIME_FORMAT. Text that does not match the pattern from its start throws
		// ParseException.
		return DATETIME_FORMAT.parse(status);
	}

	/**
	 * Returns the shared static set itself, so a change made through the result is seen by every
	 * caller.
	 */
	public static Set<String> getSupportedFileds() {
		return supportedFileds;
	}

	/**
	 * Every field starts as null and stays null until setFiled receives its key with a non-blank
	 * value, or its typed setter is called.
	 */
	private Integer lastSoftwareScanStatus;
	private Date lastSoftwareScanTime;
	private Date lastSoftwareScanSuccessTime;
	
	private Integer lastPackageScanStatus;
	private Date lastPackageScanTime;
	private Date lastPackageScanSuccessTime;
	
	private Integer lastIsoScanStatus;
	private Date lastIsoScanTime;
	private Date lastIsoScanSuccessTime;
	
	private Integer lastCatalogScanStatus;
	private Date lastCatalogScanTime;
	private Date lastCatalogScanSuccessTime;
	
	private Integer lastDockerScanStatus;
	private Date lastDockerScanTime;
	private Date lastDockerScanSuccessTime;
	
	private Integer lastSlmScanStatus;
	private Date lastSlmScanTime;
	private Date lastSlmScanSuccessTime;
	
	/**
	 * Hardware status and times follow the same integer and Date pattern as the other kinds, plus
	 * the extra change time.
	 */
	private Integer lastHwScanStatus;
	private Date lastHwScanTime;
	private Date lastHwScanSuccessTime;
	private Date lastHwScanChangeTime;
	
	/**
	 * Getters return the stored Date objects directly, so a caller that changes a returned Date
	 * also changes the value held here.
	 */
	public Integer getLastSoftwareScanStatus() {
		return lastSoftwareScanStatus;
	}

	public Date getLastSoftwareScanTime() {
		return lastSoftwareScanTime;
	}

	public Date getLastSoftwareScanSuccessTime() {
		return lastSoftwareScanSuccessTime;
	}

	public Integer getLastPackageScanStatus() {
		return lastPackageScanStatus;
	}

	public Date getLastPackageScanTime() {
		return lastPackageScanTime;
	}

	public Date getLastPackageScanSuccessTime() {
		return lastPackageScanSuccessTime;
	}

	public Integer getLastIsoScanStatus() {
		return lastIsoScanStatus;
	}

	public Date getLastIsoScanTime() {
		return lastIsoScanTime;
	}

	public Date getLastIsoScanSuccessTime() {
		return lastIsoScanSuccessTime;
	}

	public Integer getLastCatalogScanStatus() {
		return lastCatalogScanStatus;
	}

	public Date getLastCatalogScanTime() {
		return lastCatalogScanTime;
	}

	public Date getLastCatalogScanSuccessTime() {
		return lastCatalogScanSuccessTime;
	}

	public Integer getLastDockerScanStatus() {
		return lastDockerScanStatus;
	}

	public Date getLastDockerScanTime() {
		return lastDockerScanTime;
	}

	public Date getLastDockerScanSuccessTime() {
		return lastDockerScanSuccessTime;
	}

	public Integer getLastSlmScanStatus() {
		return lastSlmScanStatus;
	}

	public Date getLastSlmScanTime() {
		return lastSlmScanTime;
	}

	public Date getLastSlmScanSuccessTime() {
		return lastSlmScanSuccessTime;
	}

	public Integer getLastHwScanStatus() {
		return lastHwScanStatus;
	}

	public Date getLastHwScanTime() {
		return lastHwScanTime;
	}

	public Date getLastHwScanSuccessTime() {
		return lastHwScanSuccessTime;
	}

	public Date getLastHwScanChangeTime() {
		return lastHwScanChangeTime;
	}

	/**
	 * Typed setters store the value as given and skip the string parsing and blank-to-null
	 * handling done by setFiled.
	 */
	public void setLastSoftwareScanStatus(Integer lastSoftwareScanStatus) {
		this.lastSoftwareScanStatus = lastSoftwareScanStatus;
	}

	public void setLastSoftwareScanTime(Date lastSoftwareScanTime) {
		this.lastSoftwareScanTime = lastSoftwareScanTime;
	}

	public void setLastSoftwareScanSuccessTime(Date lastSoftwareScanSuccessTime) {
		this.lastSoftwareScanSuccessTime = lastSoftwareScanSuccessTime;
	}

	public void setLastPackageScanStatus(Integer lastPackageScanStatus) {
		this.lastPackageScanStatus = lastPackageScanStatus;
	}

	public void setLastPackageScanTime(Date lastPackageScanTime) {
		this.lastPackageScanTime = lastPackageScanTime;
	}

	public void setLastPackageScanSuccessTime(Date lastPackageScanSuccessTime) {
		this.lastPackageScanSuccessTime = lastPackageScanSuccessTime;
	}

	public void setLastIsoScanStatus(Integer lastIsoScanStatus) {
		this.lastIsoScanStatus = lastIsoScanStatus;
	}

	public void setLastIsoScanTime(Date lastIsoScanTime) {
		this.lastIsoScanTime = lastIsoScanTime;
	}

	public void setLastIsoScanSuccessTime(Date lastIsoScanSuccessTime) {
		this.lastIsoScanSuccessTime = lastIsoScanSuccessTime;
	}

	public void setLastCatalogScanStatus(Integer lastCatalogScanStatus) {
		this.lastCatalogScanStatus = lastCatalogScanStatus;
	}

	public void setLastCatalogScanTime(Date lastCatalogScanTime) {
		this.lastCatalogScanTime = lastCatalogScanTime;
	}

	public void setLastCatalogScanSuccessTime(Date lastCatalogScanSuccessTime) {
		this.lastCatalogScanSuccessTime = lastCatalogScanSuccessTime;
	}

	public void setLastDockerScanStatus(Integer lastDockerScanStatus) {
		this.lastDockerScanStatus = lastDockerScanStatus;
	}

	public void setLastDockerScanTime(Date lastDockerScanTime) {
		this.lastDockerScanTime = lastDockerScanTime;
	}

	public void setLastDockerScanSuccessTime(Date lastDockerScanSuccessTime) {
		this.lastDockerScanSuccessTime = lastDockerScanSuccessTime;
	}

	public void setLastSlmScanStatus(Integer lastSlmScanStatus) {
		this.lastSlmScanStatus = lastSlmScanStatus;
	}

	public void setLastSlmScanTime(Date lastSlmScanTime) {
		this.lastSlmScanTime = lastSlmScanTime;
	}

	public void setLastSlmScanSuccessTime(Date lastSlmScanSuccessTime) {
		this.lastSlmScanSuccessTime = lastSlmScanSuccessTime;
	}

	public void setLastHwScanStatus(Integer lastHwScanStatus) {
		this.lastHwScanStatus = lastHwScanStatus;
	}

	public void setLastHwScanTime(Date lastHwScanTime) {
		this.lastHwScanTime = lastHwScanTime;
	}

	public void setLastHwScanSuccessTime(Date lastHwScanSuccessTime) {
		this.lastHwScanSuccessTime = lastHwScanSuccessTime;
	}

	public void setLastHwScanChangeTime(Date lastHwScanChangeTime) {
		this.lastHwScanChangeTime = lastHwScanChangeTime;
	}

	@Override
	public String toString() {
		// Lists all 22 fields in declaration order. Date values print through Date.toString in the
		// JVM default zone, not in the UTC pattern used for parsing, so printed times may differ
		// from the input text.
		return "DisconnectedHealhStatus [lastSoftwareScanStatus=" + lastSoftwareScanStatus + ", lastSoftwareScanTime="
				+ lastSoftwareScanTime + ", lastSoftwareScanSuccessTime=" + lastSoftwareScanSuccessTime
				+ ", lastPackageScanStatus=" + lastPackageScanStatus + ", lastPackageScanTime=" + lastPackageScanTime
				+ ", lastPackageScanSuccessTime=" + lastPackageScanSuccessTime + ", lastIsoScanStatus="
				+ lastIsoScanStatus + ", lastIsoScanTime=" + lastIsoScanTime + ", lastIsoScanSuccessTime="
				+ lastIsoScanSuccessTime + ", lastCatalogScanStatus=" + lastCatalogScanStatus + ", lastCatalogScanTime="
				+ lastCatalogScanTime + ", lastCatalogScanSuccessTime=" + lastCatalogScanSuccessTime
				+ ", lastDockerScanStatus=" + lastDockerScanStatus + ", lastDockerScanTime=" + lastDockerScanTime
				+ ", lastDockerScanSuccessTime=" + lastDockerScanSuccessTime + ", lastSlmScanStatus="
				+ lastSlmScanStatus + ", lastSlmScanTime=" + lastSlmScanTime + ", lastSlmScanSuccessTime="
				+ lastSlmScanSuccessTime + ", lastHwScanStatus=" + lastHwScanStatus + ", lastHwScanTime="
				+ lastHwScanTime + ", lastHwScanSuccessTime=" + lastHwScanSuccessTime + ", lastHwScanChangeTime="
				+ lastHwScanChangeTime + "]";
	}
}
