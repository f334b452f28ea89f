/*
 * Holds one bundling option for a product release and turns it into a map of named JsonField
 * entries through toJsonReadyMap, the only method here that does more than get or set a field.
 * Callers fill the bean through its setters first. The map then reads those fields, joining
 * release name and version into one display name. It also passes the applied rules, with the
 * resource bundle, to SoftwareInventoryInstanceLevelPanelBean.
 */
package com.ibm.license.mgmt.beans;

import com.ibm.license.mgmt.beans.swinv.SoftwareInventoryInstanceLevelPanelBean;

import java.util.Map;
import java.util.ResourceBundle;

public class BundlingOptionBean extends AbstractJsonBean {
	
	private long productInventoryId;
	private long releaseId;
	private String releaseName;
	private String releaseVersion;
	private short branchType;
	private boolean isSelected;
	private boolean isShared;
	private short confidenceLevel;
	private String licenseType;	
	private short minConfidenceLevel;
	private short maxConfidenceLevel;
	/**
	 * Raw applied rules. toJsonReadyMap hands them, with the resource bundle, to
	 * SoftwareInventoryInstanceLevelPanelBean.getBundleRulesTranslation and stores whatever that
	 * call returns.
	 */
	private Map<String, String> appliedRules;
	
	public long getProductInventoryId() {
		return productInventoryId;
	}
	
	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public void setProductInventoryId(long productInventoryId) {
		this.productInventoryId = productInventoryId;
	}
	
	public long getReleaseId() {
		return releaseId;
	}
	public void setReleaseId(long releaseId) {
		this.releaseId = releaseId;
	}
	public short getBranchType() {
		return branchType;
	}
	public void setBranchType(short branchType) {
		this.branchType = branchType;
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

	public String getReleaseName() {
		return releaseName;
	}

	public void setReleaseName(String releaseName) {
		this.releaseName = releaseName;
	}

	public String getReleaseVersion() {
		return releaseVersion;
	}

	public void setReleaseVersion(String releaseVersion) {
		this.releaseVersion = releaseVersion;
	}

	public short getMinConfidenceLevel() {
		return minConfidenceLevel;
	}

	public void setMinConfidenceLevel(short minConfidenceLevel) {
		this.minConfidenceLevel = minConfidenceLevel;
	}

	public short getMaxConfidenceLevel() {
		return maxConfidenceLevel;
	}

	public void setMaxConfidenceLevel(short maxConfidenceLevel) {
		this.maxConfidenceLevel = maxConfidenceLevel;
	}
	
	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isShared() {
		return isShared;
	}

	public void setShared(boolean isShared) {
		this.isShared = isShared;
	}
	
	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle rb) {
		// Each key below is distinct, so no entry put into this HashMap overwrites another.
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		// Both "id" and "productId" carry releaseId, while productInventoryId is stored under its
		// own key.
		putJsonValueToMap(map, "id", releaseId, false);
		putJsonValueToMap(map, "productInventoryId", Long.valueOf(productInventoryId), false);
		putJsonValueToMap(map, "productId", releaseId, false);
		putJsonValueToMap(map, "isSelected", isSelected, false);
		// A version is added after one space only when it is non-null and non-empty. For example,
		// releaseName "Agent" with version "7.2" gives "Agent 7.2", while a null or empty version
		// leaves just "Agent".
		String version = ((releaseVersion!=null && releaseVersion.length()>0)?" " +releaseVersion : "");
		putJsonValueToMap(map, "productName", releaseName + version, true);
		putJsonValueToMap(map, "branchType", Short.valueOf(branchType), false);
		// Only confidenceLevel uses the overload that sets skipApostrophe to true; every other
		// entry in this map leaves it false.
		putJsonValueToMap(map, "confidenceLevel", Short.valueOf(confidenceLevel), false, true);		
		// The translated result is marked formattable, like the other text entries productName and
		// licenseType.
		putJsonValueToMap(map, "appliedRules", SoftwareInventoryInstanceLevelPanelBean.getBundleRulesTranslation(rb, appliedRules), true);	
		putJsonValueToMap(map, "isShared", Boolean.valueOf(isShared), false);
		putJsonValueToMap(map, "licenseType", licenseType, true);
		
		return map;
	}
}
