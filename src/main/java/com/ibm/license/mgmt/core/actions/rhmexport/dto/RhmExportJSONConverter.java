/*
 * Turns export beans into the JSON payload for metering, with one object per bean under a data
 * array. Each object carries the time range, a hashed event id, an additionalAttributes object
 * describing host, product and parent product, and a one-entry measuredUsage array with the metric
 * id and value. Conversion runs one way only.
 */
package com.ibm.license.mgmt.core.actions.rhmexport.dto;

import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.util.rest.AbstractJSONConverter;

import java.util.List;

public class RhmExportJSONConverter extends AbstractJSONConverter<RhmExportBean> {
	public static final String STATUS_JSON_ELEMENT = "status";
	public static final String STATUS_FAILED = "failed";
	public static final String STATUS_IN_PROGRESS = "inprogress";
	public static final String STATUS_ACCEPTED= "accepted";
	public static final String BATCH_ID_JSON_ELEMENT = "batchId";
	public static final String DATA_JSON_ELEMENT = "data";
	private static final String START_JSON_ELEMENT = "start";
	private static final String END_JSON_ELEMENT = "end";
	private static final String EVENT_ID_JSON_ELEMENT = "eventId";
	private static final String ADDITIONAL_ATTRIBUTES_JSON_ELEMENT = "additionalAttributes";
	private static final String HOSTNAME_JSON_ELEMENT = "hostname";
	private static final String SOURCE_JSON_ELEMENT = "source";
	private static final String METRIC_TYPE_JSON_ELEMENT = "metricType";
	private static final String PRODUCT_ID_JSON_ELEMENT = "productId";
	private static final String PRODUCT_NAME_JSON_ELEMENT = "productName";
	private static final String PRODUCT_CONVERRSION_RATIO_JSON_ELEMENT = "productConversionRatio";
	private static final String PARENT_PRODUCT_ID_JSON_ELEMENT = "parentProductId";
	private static final String PARENT_PRODUCT_NAME_JSON_ELEMENT = "parentProductName";
	private static final String PRODUCT_TYPE_JSON_ELEMENT="productType";
	private static final String MANUAL_JSON_ELEMENT="manual";
	private static final String MEASURE_VALUE_JSON_ELEMENT = "measuredValue";
	private static final String MEASURE_METRIC_ID_JSON_ELEMENT = "measuredMetricId";
	private static final String MEASURED_USAGE_JSON_ELEMENT = "measuredUsage";
	private static final String METRIC_ID_JSON_ELEMENT = "metricId";
	private static final String VALUE_JSON_ELEMENT = "value";
	/**
	 * Fixed values written into every event's attributes.
	 */
	private static final String SOURCE = "ILMT";
	private static final String METRIC_TYPE = "license";

	/**
	 * Wraps the array from the inherited listToJSONArray under the data key, giving {"data":
	 * [...]}.
	 */
	public JSONObject buildRHMJSON(List<RhmExportBean> list){
		JSONObject jsonRoot = new JSONObject();
		JSONArray jsonData = super.listToJSONArray(list);
		jsonRoot.put(DATA_JSON_ELEMENT, jsonData);
		return jsonRoot;
	}

	@Override
	public JSONObject beanToJSONObject(RhmExportBean obj) {
		JSONObject json = new JSONObject();
		json.put(START_JSON_ELEMENT, obj.getStart());
		json.put(END_JSON_ELEMENT, obj.getEnd());
		// Recomputed from the bean's identifying fields on each call, so the same record always
		// gets the same id.
		json.put(EVENT_ID_JSON_ELEMENT, obj.generateEventId());
		JSONObject attrs = new JSONObject();
		attrs.put(HOSTNAME_JSON_ELEMENT, obj.getHostname());
		attrs.put(SOURCE_JSON_ELEMENT, SOURCE);
		attrs.put(METRIC_TYPE_JSON_ELEMENT, METRIC_TYPE);
		attrs.put(PRODUCT_ID_JSON_ELEMENT, obj.getProductId());
		attrs.put(PRODUCT_NAME_JSON_ELEMENT, obj.getProductName());
		// Parent id and name, the conversion ratio and the original measured value and metric are
		// written only when a parent product id is set. A bean without one carries just its own
		// product id and name.
		if (obj.getParentProductId() != null) {
			attrs.put(PARENT_PRODUCT_ID_JSON_ELEMENT, obj.getParentProductId());
			attrs.put(PARENT_PRODUCT_NAME_JSON_ELEMENT, obj.getParentProductName());
			attrs.put(PRODUCT_CONVERRSION_RATIO_JSON_ELEMENT, obj.getProductConversionRatio());
			attrs.put(MEASURE_VALUE_JSON_ELEMENT, obj.getOriginalValue());
			attrs.put(MEASURE_METRIC_ID_JSON_ELEMENT, obj.getOriginalMetricId());
		}
		// Left out for the NONE id; for other ids it is the label from getProductTypeString, which
		// is null for types other than cloud pak and flex point.
		if(obj.getProductType() != ProductBundleType.NONE.getId()) {
			attrs.put(PRODUCT_TYPE_JSON_ELEMENT, obj.getProductTypeString());
		}
		// Written only when true; false is expressed by leaving the key out.
		if(obj.isManual()){
			attrs.put(MANUAL_JSON_ELEMENT, true);
		}
		json.put(ADDITIONAL_ATTRIBUTES_JSON_ELEMENT, attrs);
		JSONArray usageValues = new JSONArray();
		JSONObject usageValue = new JSONObject();
		// Uses the parent's metric when set, otherwise the bean's original one. For example,
		// parent metric X, original metric Y, value 4 and a parent product give [{"metricId": "X",
		// "value": 4}], while Y stays visible as measuredMetricId.
		String parentMetricId = obj.getParentProductMetricId();
		usageValue.put(METRIC_ID_JSON_ELEMENT, parentMetricId != null ? parentMetricId : obj.getOriginalMetricId());
		usageValue.put(VALUE_JSON_ELEMENT, obj.getValue());
		usageValues.add(usageValue);
		json.put(MEASURED_USAGE_JSON_ELEMENT, usageValues);
		return json;
	}

	@Override
	public RhmExportBean jsonObjectToBean(JSONObject json) {
		// Parsing a payload back into a bean throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

}
