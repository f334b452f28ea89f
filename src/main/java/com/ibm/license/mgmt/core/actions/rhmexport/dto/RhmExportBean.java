/*
 * Holds one usage record to export: its time range, host, product, optional parent product, metric
 * ids, and both the original and the reported value. Besides accessors, it maps the numeric
 * product type to a label and derives a repeatable event id by hashing the fields that identify
 * the record.
 */
package com.ibm.license.mgmt.core.actions.rhmexport.dto;

import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.ilmt.common.encryption.EncryptionUtils;

public class RhmExportBean {

	public static final String EVENT_ID_PREFIX = "ILMT-";
	/**
	 * Placed between fields before hashing; without it, "ab"+"c" and "a"+"bc" would join into the
	 * same text and hash alike.
	 */
	public static final char EVENT_ID_HASH_SEPARATOR_CHAR = (char) 7;

	private long start;
	private long end;
	private String hostname;
	private String productId;
	private String productName;
	private String productConversionRatio;
	private String parentProductId;
	private String parentProductName;
	/**
	 * Null unless set; the converter then reports originalMetricId as the usage metric instead.
	 */
	private String parentProductMetricId = null;
	private String originalMetricId;
	private short productType;
	private boolean manual;
	private long originalValue;
	private long value;

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductConversionRatio() {
		return productConversionRatio;
	}

	public void setProductConversionRatio(String productConversionRatio) {
		this.productConversionRatio = productConversionRatio;
	}

	public String getParentProductId() {
		return parentProductId;
	}

	public void setParentProductId(String parentProductId) {
		this.parentProductId = parentProductId;
	}

	public String getParentProductName() {
		return parentProductName;
	}

	public void setParentProductName(String parentProductName) {
		this.parentProductName = parentProductName;
	}

	public String getParentProductMetricId() {
		return parentProductMetricId;
	}

	public void setParentProductMetricId(String parentProductMetricId) {
		this.parentProductMetricId = parentProductMetricId;
	}

	public String getOriginalMetricId() {
		return originalMetricId;
	}

	public void setOriginalMetricId(String originalMetricId) {
		this.originalMetricId = originalMetricId;
	}

	public short getProductType() {
		return productType;
	}

	public void setProductType(short productType) {
		this.productType = productType;
	}

	/**
	 * Any id other than the cloud pak and flex point ones yields null.
	 */
	public String getProductTypeString() {
		if (this.productType == ProductBundleType.CLOUDPAK.getId()) {
			return "cloudPak";
		} else if (this.productType == ProductBundleType.FLEXPOINT.getId()) {
			return "flexPoint";
		} else {
			return null;
		}
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public long getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(long originalValue) {
		this.originalValue = originalValue;
	}

	/**
	 * Joins start, productId, originalMetricId, parentProductId and hostname with the separator,
	 * hashes the text through EncryptionUtils in SHA256_Base64 mode and prefixes ILMT-. A missing
	 * parent becomes an empty field, while a null productId, metric or hostname is appended as the
	 * text null. end, value and originalValue are left out, so records differing only in amounts
	 * share an id. For start 1000, product P, metric M, no parent and host h, the text is 1000, P,
	 * M, an empty field and h, split by the separator.
	 */
	public String generateEventId () {
		StringBuilder b = new StringBuilder();
		b.append(start);
		b.append(EVENT_ID_HASH_SEPARATOR_CHAR);
		b.append(productId);
		b.append(EVENT_ID_HASH_SEPARATOR_CHAR);
		b.append(originalMetricId);
		b.append(EVENT_ID_HASH_SEPARATOR_CHAR);
		b.append(parentProductId != null ? parentProductId : "");
		b.append(EVENT_ID_HASH_SEPARATOR_CHAR);
		b.append(hostname);
		return EVENT_ID_PREFIX + EncryptionUtils.encrypt(b.toString(), "SHA256_Base64");
	}
}
