/*
 * Holds the data for one software instance row and turns it into a JSON-ready map whose keys are
 * the names a client reads. Setters fill the fields, and toJsonReadyMap reads them in a fixed
 * order. It converts the three dates to epoch milliseconds through one reused Calendar and tags
 * the row with level "instance" and children false. Bundle rules become a single comma-separated
 * string through getBundleRulesTranslation, which looks each rule key up in the given
 * ResourceBundle and falls back to the rule's own text.
 */
package com.ibm.license.mgmt.beans.swinv;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.util.ExclusionReason;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

public class SoftwareInventoryInstanceLevelPanelBean extends AbstractJsonBean {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private String softwareName;
	
	private String hostName;
	
	private String serverName;
	
	private String path;
	
	private String osVersion;
	
	
	/**
	 * This field and isCharged, isConfirmed, isAgentDeleted and isSubCap have setters but no
	 * getters, so their values leave the bean only through toJsonReadyMap.
	 */
	private Boolean duplicatedAgent;


	private Boolean isCharged;
	
	private Boolean isConfirmed;
	
	private Boolean isSimple;
	
	private String exclusionComment;
	
	private ExclusionReason exclusionReason;
		
	private Date updateTime;
	
	private Integer pvuPerCore;
	
	private String processorFullName;
	
	private Boolean isAgentDeleted;
	
	private Long prodInvId;
	
	private Integer confidence;
	
	/**
	 * Keys are rule identifiers looked up in the resource bundle as "RuleDescription." plus the
	 * key; values are the fallback text used when no translation exists.
	 */
	private Map<String, String> bundleRules;
	
	private int nmbOfAllRows;
	
	private Boolean isSubCap;
	
	/**
	 * startDate and endDate, like updateTime, must be non-null before toJsonReadyMap runs, because
	 * Calendar.setTime dereferences the Date it is given.
	 */
	private Date startDate;
	
	private Date endDate;

	public void setDuplicatedAgent(Boolean duplicatedAgent) {
		this.duplicatedAgent = duplicatedAgent;
		
	}
	
	public Integer getConfidence() {
		return confidence;
	}
	
	public void setConfidence(Integer confidence) {
		this.confidence = confidence;
	}
	
	public Map<String, String> getBundleRules() {
		return bundleRules;
	}
	
	public void setBundleRules(Map<String, String> rules) {
		this.bundleRules = rules;
	}
	
	public String getSoftwareName() {
		return softwareName;
	}

	public void setSoftwareName(String softwareName) {
		this.softwareName = softwareName;
	}

	public String getHostName() {
		return hostName;
	}
	
	public void setHostName(String hostName) {
		this.hostName=hostName;
	}
	
	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getExclusionComment() {
		return exclusionComment;
	}

	public void setExclusionComment(
			String exclusionComment) {
		this.exclusionComment = exclusionComment;
	}

	public ExclusionReason getExclusionReason() {
		return exclusionReason;
	}

	public void setExclusionReason(ExclusionReason exclusionReason) {
		this.exclusionReason = exclusionReason;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * @param isCharged is charged
	 */
	public void setCharged(Boolean isCharged) {
		this.isCharged = isCharged;
	}

	/**
	 * @param isConfirmed is confirmed
	 */
	public void setConfirmed(Boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	/**
	 * @return is the product simple
	 */
	public Boolean isSimple() {
		return isSimple;
	}

	/**
	 * @param isSimple is the product simple
	 */
	public void setSimple(Boolean isSimple) {
		this.isSimple = isSimple;
	}

	/**
	 * @return the pvuPerCore
	 */
	public Integer getPvuPerCore() {
		return pvuPerCore;
	}

	/**
	 * @param pvuPerCore the pvuPerCore to set
	 */
	public void setPvuPerCore(Integer pvuPerCore) {
		this.pvuPerCore = pvuPerCore;
	}

	/**
	 * @return the processorFullName
	 */
	public String getProcessorFullName() {
		return processorFullName;
	}

	/**
	 * @param processorFullName the processorFullName to set
	 */
	public void setProcessorFullName(String processorFullName) {
		this.processorFullName = processorFullName;
	}

	/**
	 * @param isAgentDeleted the isAgentDeleted to set
	 */
	public void setAgentDeleted(Boolean isAgentDeleted) {
		this.isAgentDeleted = isAgentDeleted;
	}

	/**
	 * @param prodInvId the prodInvId to set
	 */
	public void setProdInvId(Long prodInvId) {
		this.prodInvId = prodInvId;
	}

	/**
	 * @return the prodInvId
	 */
	public Long getProdInvId() {
		return prodInvId;
	}

	
	public String getOsVersion() {
		return osVersion;
	}
	/**
	 * @param osVersion the osVersion to set
	 */
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	
	
	public int getNmbOfAllRows() {
		return nmbOfAllRows;
	}

	
	public void setNmbOfAllRows(int nmbOfAllRows) {
		this.nmbOfAllRows = nmbOfAllRows;
	}
	
	/**
	 * @param isSubCap the isSubCap to set
	 */
	public void setSubCap(Boolean isSubCap) {
		this.isSubCap = isSubCap;
	}

	/**
	 * @return the startDate
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * @param startDate the startDate to set
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * @param endDate the endDate to set
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/* (non-Javadoc)
	 * @see com.ibm.license.mgmt.beans.AbstractJsonBean#toJsonReadyMap(ResourceBundle)
	 */
	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle bundle) {
		// The map comes from the base class, and every entry below is added through its
		// putJsonValueToMap helper.
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		// prodInvId is written twice, under "id" and again under "productInventoryId" further
		// down.
		putJsonValueToMap(map, "id", prodInvId, false);
		putJsonValueToMap(map, "productReleaseComponent", softwareName, true); // swName
		putJsonValueToMap(map, "hostname", hostName, true);
		putJsonValueToMap(map, "confidence", confidence, false);
		// The bundle passed into this method drives translation; with no rules the value is an
		// empty string rather than null.
		putJsonValueToMap(map, "bundleRules", getBundleRulesTranslation(bundle, bundleRules), true);
		putJsonValueToMap(map, "currentServerId", serverName, true);
		putJsonValueToMap(map, "processorType", processorFullName, true);
		putJsonValueToMap(map, "pvuPerCore", pvuPerCore, false);
		putJsonValueToMap(map, "installationPaths", path, true);
		putJsonValueToMap(map, "operatingSystem", osVersion, true);
		putJsonValueToMap(map, "exclusionReason", exclusionReason, true);
		putJsonValueToMap(map, "exclusionComment", exclusionComment, true);
		putJsonValueToMap(map, "isAgentDeleted", isAgentDeleted, false);
		putJsonValueToMap(map, "isCharged", isCharged, false);
		putJsonValueToMap(map, "isSimple", isSimple, false);
		putJsonValueToMap(map, "isConfirmed", isConfirmed, false);
		putJsonValueToMap(map, "productInventoryId", prodInvId, false);
		
		
		// One calendar is reused for updateTime, startDate and endDate; getTimeInMillis after
		// setTime yields the same instant as Date.getTime, so the milliseconds do not depend on
		// time zone.
		Calendar cal = new GregorianCalendar();
		cal.setTime(updateTime);
		putJsonValueToMap(map, "updateTime", cal.getTimeInMillis(), false);
		
	
		putJsonValueToMap(map, "level", "instance", false);
		// An instance row always reports no children, whereas the product and release beans pass
		// their hasInstances value here.
		putJsonValueToMap(map, "children", false, false);
		putJsonValueToMap(map, "nmbOfAllRows", nmbOfAllRows, true);
		putJsonValueToMap(map, "isSubCap", isSubCap, false);
		
		putJsonValueToMap(map, "duplicatedAgent", duplicatedAgent, false);
		
		cal.setTime(startDate);
		putJsonValueToMap(map, "startDate", cal.getTimeInMillis(), false);
		cal.setTime(endDate);
		// The year is read in the calendar's default time zone: any endDate falling in year 9999
		// there is sent as null, and any other year is sent as its millisecond value.
		if (cal.get(Calendar.YEAR) == 9999) {
			putJsonValueToMap(map, "endDate", null, false);
		} else {
			putJsonValueToMap(map, "endDate", cal.getTimeInMillis(), false);
		}
		
		return map;
	}

	/**
	 * @param bundleRules Map containing a {@literal Map<String,String>} of Bundle rules
	 * @return String text describing the bundle rules
	 */
	public static String getBundleRulesTranslation(ResourceBundle bundle, Map<String, String> bundleRules) {
		StringBuffer b = new StringBuffer();
		// A null or empty map skips the loop and returns the empty buffer.
		if (bundleRules != null && !bundleRules.isEmpty()) {
			Iterator<Map.Entry<String, String>> it = bundleRules.entrySet().iterator();
			// The first entry is appended before the loop so separators go only between items. For
			// example, rules {A→"x", B→"y"} with only "RuleDescription.A"="Alpha" in the bundle
			// give "Alpha, y". The order follows the map's iteration order.
			b.append(getTextFromBundle(bundle, it.next()));
			while (it.hasNext()) {
				b.append(", ");
				b.append(getTextFromBundle(bundle, it.next()));
			}
			return b.toString();
		}
		return b.toString();
	}
	
	/**
	 * @param bundle
	 * @param entry
	 * @return String translated to the client's locale
	 */
	private static String getTextFromBundle(ResourceBundle bundle, Map.Entry<String, String> entry) {
		// For example, an entry key of "R1" is looked up as "RuleDescription.R1".
		String key = "RuleDescription." + entry.getKey();
		// Checking containsKey first keeps getString from throwing MissingResourceException; a
		// null bundle or an absent key falls back to the entry's value.
		if (bundle != null && bundle.containsKey(key)) {
			return bundle.getString(key);
		} else {
			return entry.getValue();
		}
	}
	
}
