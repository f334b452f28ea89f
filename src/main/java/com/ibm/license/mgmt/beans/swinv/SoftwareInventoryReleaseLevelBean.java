/*
 * Carries one release row and turns it into a JSON-ready map tagged with level "release". Along
 * with its identity and confirmation fields, the row reports a total instance count and a children
 * flag, both filled in separately through setters.
 */
package com.ibm.license.mgmt.beans.swinv;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Map;
import java.util.ResourceBundle;

public class SoftwareInventoryReleaseLevelBean extends AbstractJsonBean  {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private String displayName;
	
	/**
	 * Primitive, so it is 0 until setReleaseId is called.
	 */
	private long releaseId;
	
	private Boolean isConfirmed;
	
	private Integer confidence;
	
	private Boolean hasInstances;
	
	/**
	 * Nothing in this class derives hasInstances from this count, so callers must set the two
	 * consistently themselves.
	 */
	private int numberOfAllInstances;
	
	private int nmbOfAllRows;
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setReleaseId(long releaseId) {
		this.releaseId = releaseId;
	}

	public long getReleaseId() {
		return releaseId;
	}

	public void setConfirmed(Boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	/**
	 * Returns the wrapper as stored, which is null until setConfirmed is given a value.
	 */
	public Boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfidence(Integer confidence) {
		this.confidence = confidence;
	}

	public Integer getConfidence() {
		return confidence;
	}

	/**
	 * Unlike the product bean, this setter takes a Boolean, so hasInstances can stay null even
	 * after a call.
	 */
	public void setHasInstances(Boolean hasInstances) {
		this.hasInstances = hasInstances;
	}

	public int getNumberOfAllInstances() {
		return numberOfAllInstances;
	}

	public void setNumberOfAllInstances(int numberOfAllInstances) {
		this.numberOfAllInstances = numberOfAllInstances;
	}

	public int getNmbOfAllRows() {
		return nmbOfAllRows;
	}

	public void setNmbOfAllRows(int nmbOfAllRows) {
		this.nmbOfAllRows = nmbOfAllRows;
	}

	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle bundle) {
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		putJsonValueToMap(map, "id", releaseId, false);
		putJsonValueToMap(map, "productReleaseComponent", displayName, true);
		putJsonValueToMap(map, "isConfirmed", isConfirmed, false);
		putJsonValueToMap(map, "confidence", confidence, false);
		putJsonValueToMap(map, "level", "release", false);
		// The count is written as is, 0 if never set.
		putJsonValueToMap(map, "numberOfAllInstances", numberOfAllInstances, false);
		// Passes hasInstances unchanged, so a null here reaches the map as null rather than false.
		putJsonValueToMap(map, "children", hasInstances, false);
		putJsonValueToMap(map, "nmbOfAllRows", nmbOfAllRows, true);
		return map;
	}
}
