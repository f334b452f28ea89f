/*
 * Holds one product's usage for reports: its product, bundle and flex identity, metric, quantity,
 * thresholds, peak time, high-water-mark history, custom fields and bundle ratio. Most fields are
 * final, while quantity, threshold, threshold delta, the recalculation flag, the history and the
 * custom fields can be changed through setters after construction. Equality and hashing use only
 * bundle id, product id and metric code name, so two beans for the same product, bundle and metric
 * are equal even when their quantities differ, and changing the mutable fields does not alter the
 * hash.
 */
package com.ibm.license.mgmt.beans.report;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

/**
 * Bean used for reports. Contains id of product, usage quantity...
 */
public class ReportBean {

	private final String publisherName;
	private final String importedPartNumbers;
	private final long productId;
	private final long bundleId;
	private final long flexId;
	private final short bundleType;
	private final String productName;
	private final String bundleName;
	private final String bundleGUID;
	private final Integer bundleMetricTypeId;
	private final String productGUID;
	private boolean recalcNeeded;
	/**
	 * Starts from the constructor's preEvaluationValue and may be overwritten through setQuantity.
	 */
	private long quantity;
	/**
	 * Has no setter, so it keeps the value given to the constructor.
	 */
	private long flexpointQuantity;
	private Integer threshold;
	private Integer thresholdDelta;
	private final int metricType;
	private final String metricName;
	private final String metricCodeName;
	/**
	 * Never null after construction unless setHWMHistory is given null.
	 */
	private LinkedList<HwmHistoryObject> hwmHistory;
	private final Date quantityPeakDate;
	private final Date quantityPeakTime;
	/**
	 * Stays null until setCustomFieldsMap is called, so readers must handle a null map.
	 */
	private Map<String, Object> customFieldsMap = null;
	private final Integer bundleRatioFactor;
    private final Integer bundleRatioDivider;

	public ReportBean(String publisherName, String importedPartNumbers, long productId, String productName, String productGUID,
			long preEvaluationValue, long flexpointQuantity, int metricType, String metric, String metricCodeName,
			long bundleId, long flexId, short bundleType, String bundleName, String bundleGUID, Integer bundleMetricTypeId,
			Integer thresholdOfBundle, Integer deltaValueOfThreshold, boolean recalcNeeded, Date quantityDate, Date quantityTime,
			final Integer bundleRatioFactor, final Integer bundleRatioDivider) {
		this.publisherName = publisherName;
		this.importedPartNumbers = importedPartNumbers;
		this.productId = productId;
		this.productName = productName;
		this.productGUID = productGUID;
		quantity = preEvaluationValue;
		this.flexpointQuantity = flexpointQuantity;
		// thresholdOfBundle and deltaValueOfThreshold may be null, since the fields are Integer.
		threshold = thresholdOfBundle;
		thresholdDelta = deltaValueOfThreshold;
		this.metricType = metricType;
		metricName = metric;
		this.metricCodeName = metricCodeName;
		this.bundleId = bundleId;
		this.flexId = flexId;
		this.bundleType = bundleType;
		this.bundleName = bundleName;
		this.bundleGUID = bundleGUID;
		this.bundleMetricTypeId = bundleMetricTypeId;
		this.recalcNeeded = recalcNeeded;
		quantityPeakDate = quantityDate;
		quantityPeakTime = quantityTime;
		
		this.bundleRatioFactor = bundleRatioFactor;
		this.bundleRatioDivider = bundleRatioDivider;
		
		hwmHistory = new LinkedList<HwmHistoryObject>();
	}

	/**
	 * Sets custom fields to bean.
	 * @param customFieldsMap
	 */
	public void setCustomFieldsMap(Map<String, Object> customFieldsMap) {
		this.customFieldsMap = customFieldsMap;
	}

	/**
	 * Returns map of custom fields.
	 * @return
	 */
	public Map<String, Object> getCustomFieldsMap() {
		return customFieldsMap;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public Date getQuantityPeakDate() {
		return quantityPeakDate;
	}

	public Date getQuantityPeakTime() {
		return quantityPeakTime;
	}

	public String getImportedPartNumbers() {
		return importedPartNumbers;
	}

	public long getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductGUID() {
		return productGUID;
	}

	/**
	 * Returns Id number of bundle which contains current product.
	 * @return
	 */
	public long getBundleId() {
		return bundleId;
	}

	/**
	 * Returns Id number of Flex (if product belongs to flex).
	 * @return
	 */
	public long getFlexId() {
		return flexId;
	}

	/**
	 * Returns bundle type.
	 * 
	 * @return bundle type
	 */
	public short getBundleType() {
		return bundleType;
	}

	/**
	 * Returns name of bundle.
	 * @return
	 */
	public String getBundleName() {
		return bundleName;
	}

	/**
	 * Returns quantity of product.
	 * @return
	 */
	public long getQuantity() {
		return quantity;
	}

	/**
	 * Returns quantity to take into account for flexpoint calculation
	 * @return
	 */
	public long getFlexpointQuantity() {
		return flexpointQuantity;
	}
	
	/**
	 * Takes an int, so this setter cannot store a quantity outside the int range even though the
	 * field is a long.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	/**
	 * Returns threshold
	 * @return
	 */
	public Integer getThreshold() {
		return threshold;
	}
	

	public void setThreshold(Integer threshold) {
		this.threshold = threshold;
	}
	
	
	/**
	 * Returns threshold delta
	 * @return
	 */
	public Integer getThresholdDelta() {
		return thresholdDelta;
	}
	
	

	public void setThresholdDelta(Integer thresholdDelta) {
		this.thresholdDelta = thresholdDelta;
	}

	
	
	/**
	 * Returns recalculation flag
	 * @return
	 */
	public boolean isRecalcNeeded() {
		return recalcNeeded;
	}

	public void setRecalcNeeded(boolean recalcNeeded) {
		this.recalcNeeded = recalcNeeded;
	}

	/**
	 * Returns metric type as string
	 * @return
	 */
	public String getMetricTypeString() {
		// Only code 3 maps to "PVU Full Capacity"; any other value, for example 5, yields "PVU
		// Subcapacity".
		return metricType == 3 ? "PVU Full Capacity" : "PVU Subcapacity";
	}

	/**
	 * Returns metric type code
	 * @return
	 */
	public int getMetricType() {
		return metricType;
	}

	public String getMetricName() {
		return metricName;
	}

	public String getMetricCodeName() {
		return metricCodeName;
	}

	/**
	 * Returns hwm history
	 * @return
	 */
	public LinkedList<HwmHistoryObject> getHWMHistory() {
		// Returns the stored list itself, so changes made by the caller change this bean's
		// history.
		return hwmHistory;
	}

	/**
	 * Sets bundle HWM history
	 * @param myHistory
	 */
	public void setHWMHistory(LinkedList<HwmHistoryObject> myHistory) {
		// Keeps the caller's list without copying it, so the caller and this bean then share one
		// list.
		hwmHistory = myHistory;
	}

	public String getBundleGUID() {
		return bundleGUID;
	}

	public Integer getBundleMetricTypeId() {
		return bundleMetricTypeId;
	}

	/**
	 * Formats the divider first and then the factor, e.g. divider 2 and factor 5 give "2:5";
	 * returns null when either part is missing.
	 */
	public String getBundleRadio() {
		if (bundleRatioFactor != null && bundleRatioDivider != null) {
			return bundleRatioDivider + ":" + bundleRatioFactor;
		}
		return null;
	}
	
	public Integer getBundleRatioFactor() {
		return bundleRatioFactor;
	}
	
	public Integer getBundleRatioDivider() {
		return bundleRatioDivider;
	}

	/**
	 * Mixes the same three fields that equals compares, folding each long id into an int by xoring
	 * its high and low halves.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (bundleId ^ (bundleId >>> 32));
		result = prime * result + ((metricCodeName == null) ? 0 : metricCodeName.hashCode());
		result = prime * result + (int) (productId ^ (productId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals a plain
		// ReportBean.
		if (getClass() != obj.getClass())
			return false;
		ReportBean other = (ReportBean) obj;
		if (bundleId != other.bundleId)
			return false;
		if (metricCodeName == null) {
			if (other.metricCodeName != null)
				return false;
		} else if (!metricCodeName.equals(other.metricCodeName))
			return false;
		if (productId != other.productId)
			return false;
		return true;
	}
}
