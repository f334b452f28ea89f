/*
 * Describes a bundling option as seen from one installed component on a host. It holds where the
 * component was found, the product it was previously bundled to, its confidence level, rules and
 * last modification time. toJsonReadyMap turns these into a map of JsonField entries. Setters must
 * fill the bean before the map is built; lastModified in particular is read without a null check.
 */
package com.ibm.license.mgmt.beans;

import com.ibm.license.mgmt.beans.swinv.SoftwareInventoryInstanceLevelPanelBean;

import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

public class BundlingOptionForReleaseBean extends AbstractJsonBean {

	private long productInventoryId;
	private long productId;
	private String oldProductNameVersion;
	private short confidenceLevel;
	private Map<String, String> appliedRules;
	private String componentNameVersion;
	private String hostname;
	private String path;
	/**
	 * Must be non-null when toJsonReadyMap runs, because that method calls getTime() on it.
	 */
	private Date lastModified;
	private boolean isShared;
	private String licenseType;
	private long oldProductId;
	
	public long getOldProductId() {
		return oldProductId;
	}

	public void setOldProductId(long oldProductId) {
		this.oldProductId = oldProductId;
	}

	public String getLicenseType() {
		return licenseType;
	}
	
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}
	
	public String getComponentNameVersion() {
		return componentNameVersion;
	}

	public void setComponentNameVersion(String componentNameVersion) {
		this.componentNameVersion = componentNameVersion;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getProductInventoryId() {
		return productInventoryId;
	}

	public void setProductInventoryId(long productInventoryId) {
		this.productInventoryId = productInventoryId;
	}

	public long getProductId() {
		return productId;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public short getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(short confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	public Map<String, String> getAppliedRules() {
		return appliedRules;
	}

	public void setAppliedRules(Map<String, String> appliedRules) {
		this.appliedRules = appliedRules;
	}

	public String getOldProductNameVersion() {
		return oldProductNameVersion;
	}

	public void setOldProductNameVersion(String oldProductNameVersion) {
		this.oldProductNameVersion = oldProductNameVersion;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isShared() {
		return isShared;
	}

	public void setShared(boolean isShared) {
		this.isShared = isShared;
	}
	
	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle rb) {
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		// Unlike BundlingOptionBean, whose "id" is the release id, here "id" and
		// "productInventoryId" both carry productInventoryId, and productId has its own key.
		putJsonValueToMap(map, "id", productInventoryId, false);
		putJsonValueToMap(map, "productInventoryId", Long.valueOf(productInventoryId), false);
		putJsonValueToMap(map, "productId", productId, false);
		// The component, host and path strings are marked formattable, as are the other string
		// values below.
		putJsonValueToMap(map, "componentNameVersion", componentNameVersion, true);
		putJsonValueToMap(map, "hostname", hostname, true);
		putJsonValueToMap(map, "path", path, true);
		// The JSON key productNameVersion carries oldProductNameVersion, so readers see the
		// earlier product name under this key.
		putJsonValueToMap(map, "productNameVersion", oldProductNameVersion, true);
		// Only confidenceLevel sets skipApostrophe to true; the other entries use the
		// four-argument overload, which leaves it false.
		putJsonValueToMap(map, "confidenceLevel", Short.valueOf(confidenceLevel), false, true);		
		putJsonValueToMap(map, "appliedRules", SoftwareInventoryInstanceLevelPanelBean.getBundleRulesTranslation(rb, appliedRules), true);
		// Stored as the millisecond value from getTime(), a long rather than a Date object, and
		// marked not formattable.
		putJsonValueToMap(map, "updateTime", lastModified.getTime(), false);
		putJsonValueToMap(map, "isShared", isShared, false);
		putJsonValueToMap(map, "licenseType", licenseType, true);
		
		return map;
	}

}
