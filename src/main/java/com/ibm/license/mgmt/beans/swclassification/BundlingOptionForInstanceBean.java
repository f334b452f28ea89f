/*
 * Carries one product option for an instance: its metric and product IDs, the product name and
 * release, and three flags. It renders these as a map of JSON fields through the AbstractJsonBean
 * helpers. All values are fixed at construction and only read afterwards.
 */
package com.ibm.license.mgmt.beans.swclassification;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Map;
import java.util.ResourceBundle;

public class BundlingOptionForInstanceBean extends AbstractJsonBean {
	


	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private final long metricId;
	
	private final long productId;
	
	private final String productName;
	
	private final String productRelease;
	
	private final Boolean charged;
	
	private final Boolean hasCatalogRelation;
	
	private final boolean entitled;

	public BundlingOptionForInstanceBean(long metricId, long productId,
			String productName, String productRelease, Boolean charged,
			Boolean hasCatalogRelation, Boolean entitled) {
		super();
		this.metricId = metricId;
		this.productId = productId;
		this.productName = productName;
		this.productRelease = productRelease;
		this.charged = charged;
		this.hasCatalogRelation = hasCatalogRelation;
		// entitled is a primitive while the constructor takes a Boolean, so the argument is
		// unboxed here and passing null throws NullPointerException. A null charged or
		// hasCatalogRelation, by contrast, is kept as null.
		this.entitled = entitled;
	}

	/**
	 * @return the metricId
	 */
	public long getMetricId() {
		return metricId;
	}

	/**
	 * @return the productId
	 */
	public long getProductId() {
		return productId;
	}

	/**
	 * @return the productName
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * @return the charged
	 */
	public Boolean getCharged() {
		return charged;
	}

	/**
	 * @return the productRelease
	 */
	public String getProductRelease() {
		return productRelease;
	}
	
	/**
	 * @return the hasCatalogRelation
	 */
	public Boolean getHasCatalogRelation() {
		return hasCatalogRelation;
	}

	/**
	 * @return the entitled
	 */
	public boolean isEntitled() {
		return entitled;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.license.mgmt.beans.AbstractJsonBean#toJsonReadyMap(java.util.ResourceBundle)
	 */
	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle bundle) {
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		
		// The JSON keys do not all match the field names: charged is written as isCharged,
		// hasCatalogRelation as relationInCatalog, and entitled as isEntitled. The last argument
		// is true only for the two String values.
		putJsonValueToMap(map, "metricId", Long.valueOf(metricId), false);
		putJsonValueToMap(map, "productId", Long.valueOf(productId), false);
		putJsonValueToMap(map, "productName", productName, true);
		putJsonValueToMap(map, "productRelease", productRelease, true);
		putJsonValueToMap(map, "isCharged", charged, false);
		putJsonValueToMap(map, "relationInCatalog", hasCatalogRelation, false);
		putJsonValueToMap(map, "isEntitled", Boolean.valueOf(entitled), false);
		
		return map;
	}
	
}
