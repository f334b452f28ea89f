/*
 * Carries one product row and turns it into a JSON-ready map tagged with level "product" and type
 * "root". Setters fill the fields, and toJsonReadyMap reads them directly, using hasInstances as
 * the children value.
 */
package com.ibm.license.mgmt.beans.swinv;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Map;
import java.util.ResourceBundle;

public class SoftwareInventoryProductLevelBean extends AbstractJsonBean {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private String displayName;
	
	/**
	 * Primitive, so it is 0 until setProductId is called.
	 */
	private long productId;
	
	private Boolean confirmed;
	
	private String partNumbers;
	
	private Boolean hasInstances;
	
	private Integer confidence;
	
	private String vendor;
	
	private int nmbOfAllRows;

	private String licenseType;
	
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setConfirmed(Boolean isConfirmed) {
		this.confirmed = isConfirmed;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	} 

	/**
	 * The primitive parameter is boxed, so once this is called hasInstances is never null; before
	 * any call the field stays null.
	 */
	public void setHasInstances(boolean hasInstances) {
		this.hasInstances = hasInstances;
	}

	public Boolean isHasInstances() {
		return hasInstances;
	}

	public void setPartNumbers(String partNumbers) {
		this.partNumbers = partNumbers;
	}

	public String getPartNumbers() {
		return this.partNumbers;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public long getProductId() {
		return productId;
	}
	
	
	public String getVendor() {
		return vendor;
	}
	
	public void setConfidence(Integer confidence) {
		this.confidence = confidence;
	}
	
	/**
	 * The Integer field is unboxed to long, so calling this while confidence is null throws
	 * NullPointerException. toJsonReadyMap reads the field itself, so a null confidence reaches
	 * the map without unboxing.
	 */
	public long getConfidence() {
		return confidence;
	}
	
	public void setVendor(String vendor) {
		this.vendor = vendor;		
	}
	
	public int getNmbOfAllRows() {
		return nmbOfAllRows;
	}

	
	public void setNmbOfAllRows(int nmbOfAllRows) {
		this.nmbOfAllRows = nmbOfAllRows;
	}

	/* (non-Javadoc)
	 * @see com.ibm.license.mgmt.beans.AbstractJsonBean#toJsonReadyMap(ResourceBundle)
	 */
	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle bundle) {
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		putJsonValueToMap(map, "id", productId, false);
		putJsonValueToMap(map, "productReleaseComponent", displayName, true);
		// Of the three inventory beans, only the product row adds a "type" entry.
		putJsonValueToMap(map, "type", "root", false);
		putJsonValueToMap(map, "partNumbers", partNumbers, true);
		putJsonValueToMap(map, "isConfirmed", confirmed, false);
		putJsonValueToMap(map, "confidence", confidence, false);
		
		putJsonValueToMap(map, "level", "product", false);
		// Passes null when setHasInstances was never called.
		putJsonValueToMap(map, "children", hasInstances, false);
		putJsonValueToMap(map, "nmbOfAllRows", nmbOfAllRows, true);
		putJsonValueToMap(map, "licenseType", licenseType, true);
		
		return map;
	}
}
