/*
 * Converts report beans to JSON objects and back in two forms chosen by setAPICall: the UI form
 * uses short keys and a Boolean recalculation flag, the API form uses long keys, an
 * insertion-ordered object, a 1 or 0 flag and null for missing bundle names. Only columns named in
 * the set from setColumns are written, plus matching custom fields from
 * PVUReportContainerResource's static map. getAPIJSONObject wraps a converted list with a total.
 * Both setters should run before converting, since both conversion methods read these fields on
 * every call.
 */
package com.ibm.license.mgmt.rest.report.converters;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.license.mgmt.beans.report.HwmHistoryObject;
import com.ibm.license.mgmt.beans.report.ReportBean;
import com.ibm.license.mgmt.dao.sam.AggrMetricCustomFieldsDAO;
import com.ibm.license.mgmt.rest.report.resources.PVUReportContainerResource;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.rest.AbstractJSONConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Converter for {@link ReportBean}
 * 
 */
public class ReportJSONConverter extends AbstractJSONConverter<ReportBean> {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    // timestamp format
    private SimpleDateFormat stf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    // date-only format
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Starts empty, so a converter used before setColumns produces empty objects.
     */
    private Set<String> columns = new HashSet<String>();
    /**
     * Chooses key names and value shapes in both directions; false gives the UI form.
     */
    private boolean apiCall = false;

    private DateFormat dateTimeOutputFormat;

    /**
     * @param  locale the locale
     */
    public ReportJSONConverter(Locale locale) {
        dateTimeOutputFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
        dateTimeOutputFormat.setTimeZone(DBDateUtility.TZ);
        // Only the timestamp format gets DBDateUtility.TZ; its Z is a quoted literal, not a zone,
        // while the date-only sdf used for peak_date and rollup history keeps the JVM default
        // zone.
        stf.setTimeZone(DBDateUtility.TZ);
    }

    /**
     * @param  columns columns to use
     */
    public void setColumns(Set<String> columns) {
        // The set is kept by reference, so later changes the caller makes to it affect the next
        // conversion.
        this.columns = columns;
    }

    /**
     * @param  apiCall whether the conversion is for an API call
     */
    public void setAPICall(boolean apiCall) {
        this.apiCall = apiCall;
    }

    /**
     * countSwitch sets what the wrapper carries: 1 gives total -1 with converted rows, 2 gives the
     * real count with an empty rows array, any other value gives both. A null countSwitch throws
     * NullPointerException. For example, count 40 with switch 2 gives total 40 and rows [].
     */
    public JSONObject getAPIJSONObject(List<ReportBean> reportBeans, int count,
            String countSwitch) {
        JSONObject result = new JSONObject();
        if (countSwitch.equals("1")) {
            result.put("total", -1);
        } else {
            result.put("total", count);
        }

        if (countSwitch.equals("2")) {
            result.put("rows", new JSONArray());
        } else {
            result.put("rows", listToJSONArray(reportBeans));
        }

        return result;
    }

    /**
     * Convert {@link ReportBean} to JSONObject
     * 
     * @param reportBean
     *            the bean to convert
     * @return JSONObject
     */
    @Override
    public JSONObject beanToJSONObject(ReportBean reportBean) {
        // OrderedJSONObject keeps keys in insertion order, so API output follows the order of the
        // checks below; the UI form uses a plain JSONObject.
        JSONObject object = apiCall ? new OrderedJSONObject() : new JSONObject();

        if (columns.contains("publisher")) {
            // Key names differ by mode, and jsonObjectToBean reads them back with the same
            // mode-dependent names.
            object.put(apiCall ? "product_publisher_name" : "publisher", reportBean.getPublisherName());
        }

        if (columns.contains("productid")) {
            object.put(apiCall ? "product_id" : "productid", reportBean.getProductId());
        }

        if (columns.contains("product")) {
            object.put(apiCall ? "product_name" : "product", reportBean.getProductName());
        }

        if (columns.contains("product_family_guid")) {
            object.put("product_family_guid", reportBean.getProductGUID());
        }

        if (columns.contains("metrictype")) {
            object.put(apiCall ? "metric_id" : "metrictype", reportBean.getMetricType());
        }

        if (columns.contains("metric_name")) {
            object.put("metric_name", reportBean.getMetricName());
        }

        if (columns.contains("metric_code_name")) {
            object.put("metric_code_name", reportBean.getMetricCodeName());
        }

        if (columns.contains("bundle_id")) {
            object.put("bundle_id", reportBean.getBundleId());
        }

        if (columns.contains("flex_id")) {
            object.put("flex_id", reportBean.getFlexId());
        }

        if (columns.contains("bundle_type")) {
            object.put("bundle_type", reportBean.getBundleType());
        }

        if (columns.contains("bundle_name")) {
            // In API mode both a null name and the literal (none) become JSON null; the UI form
            // passes the name through unchanged, (none) included.
            object.put("bundle_name", apiCall && (reportBean.getBundleName() == null 
                    || reportBean.getBundleName().equals("(none)")) ? null : reportBean.getBundleName());
        }

        if (columns.contains("bundle_guid")) {
            object.put("bundle_guid", reportBean.getBundleGUID());
        }

        if (columns.contains("product_bundle_ratio_factor")) {
            object.put("product_bundle_ratio_factor",
                    reportBean.getBundleRatioFactor());
        }

        if (columns.contains("product_bundle_ratio_divider")) {
            object.put("product_bundle_ratio_divider",
                    reportBean.getBundleRatioDivider());
        }

        if (columns.contains("quantity")) {
            object.put(apiCall ? "hwm_quantity" : "quantity", reportBean.getQuantity());
        }

        if (columns.contains("bundle_metric_contribution")) {
            object.put("bundle_metric_contribution", reportBean.getFlexpointQuantity());
        }

        if (columns.contains("peak_date")) {
            // peak_date is a date only, via sdf, while hwm_peak_time below is a full timestamp via
            // stf; each is null when the bean has no value.
            object.put("peak_date", reportBean.getQuantityPeakDate() != null ? sdf.format(reportBean.getQuantityPeakDate()) : null);
        }

        if (columns.contains("hwm_peak_time")) {
            object.put("hwm_peak_time", reportBean.getQuantityPeakTime() != null ? 
                                        stf.format(reportBean.getQuantityPeakTime()) : null);
        }

        if (columns.contains("threshold")) {
            object.put("threshold", reportBean.getThreshold());
        }

        if (columns.contains("threshold_delta")) {
            object.put("threshold_delta", reportBean.getThresholdDelta());
        }

        if (columns.contains("imported_part_numbers")) {
            object.put("imported_part_numbers",
                    reportBean.getImportedPartNumbers());
        }

        if (columns.contains("isreaggregationneeded")) {
            // API mode writes 1 or 0 and the UI form a Boolean; the Object cast gives the
            // conditional a common type for both.
            object.put(apiCall ? "is_reaggregation_needed" : "isreaggregationneeded",
                    apiCall ? (Object) Integer.valueOf(reportBean.isRecalcNeeded() ? 1 : 0) :
                        Boolean.valueOf(reportBean.isRecalcNeeded()));
        }

        // Rollup history is written only in the UI form, when either rollup_history key is
        // requested; each entry always carries time, hwm and is_custom, the last two as strings,
        // so an HWM of 120 becomes "120".
        if (!apiCall && (columns.contains("rollup_history.time")
                || columns.contains("rollup_history.hwm"))) {
            JSONArray rollupHistoryJsonArray = new JSONArray();
            if (columns.contains("rollup_history.time")
                    || columns.contains("rollup_history.hwm")) {
                for (HwmHistoryObject hwmObj : reportBean.getHWMHistory()) {
                    JSONObject obj = new JSONObject();
                    obj.put("time", sdf.format(hwmObj.getDate()));
                    obj.put("hwm",
                            String.valueOf(hwmObj.getHWM()));
                    obj.put("is_custom",
                            String.valueOf(hwmObj.isCustom()));
                    rollupHistoryJsonArray.add(obj);
                }
            }
            object.put("rollup_history", rollupHistoryJsonArray);
        }

        //custom field part >>
        if (PVUReportContainerResource.availableCustomFields != null) {
            // Custom fields are keyed by their API column name in API mode and by their plain
            // column name otherwise; values come from the field's own formatter with
            // dateTimeOutputFormat.
            for (AggrMetricCustomFieldsDAO.AggrMetricCustomFieldsVO aggr : PVUReportContainerResource.availableCustomFields
                    .values()) {
                if (columns.contains(aggr.getColumnName())) {
                    object.put(apiCall ? aggr.getAPIColumnName() : aggr.getColumnName(), aggr
                            .getFormatedCustomFieldValue(dateTimeOutputFormat,
                                    reportBean));
                }
            }
        }
        //<< custom field part

        return object;
    }

    /**
     * Construct the {@link ReportBean} object from JSON object
     */
    @Override
    public ReportBean jsonObjectToBean(JSONObject object) {

        // Reads each key through the same mode-dependent names beanToJSONObject writes, so apiCall
        // must match the mode the JSON was produced in; an absent key hands null to the helper,
        // and the arguments follow ReportBean's constructor order.
        ReportBean reportBean = new ReportBean(
                getStringFromObject(object.get(apiCall ? "product_publisher_name" : "publisher")),
                getStringFromObject(object.get("imported_part_numbers")),
                getIntegerFromObject(object.get(apiCall ? "product_id" : "productid")),
                getStringFromObject(object.get(apiCall ? "product_name" : "product")),
                getStringFromObject(object.get("product_family_guid")),
                getIntegerFromObject(object.get(apiCall ? "hwm_quantity" : "quantity")),
                getIntegerFromObject(object.get("bundle_metric_contribution")),
                getIntegerFromObject(object.get(apiCall ? "metric_id" : "metrictype")),
                getStringFromObject(object.get("metric_name")),
                getStringFromObject(object.get("metric_code_name")),
                getIntegerFromObject(object.get("bundle_id")),
                getIntegerFromObject(object.get("flex_id")),
                getShortFromObject(object.get("bundle_type")),
                getStringFromObject(object.get("bundle_name")),
                getStringFromObject(object.get("bundle_guid")),
                getIntegerFromObject(object.get("bundle_metric_type")),
                getIntegerFromObject(object.get("threshold")),
                getIntegerFromObject(object.get("threshold_delta")),
                getBooleanFromObject(object.get(apiCall ? "is_reaggregation_needed" : "isreaggregationneeded")),
                getDateFromObject(object.get("peak_date")),
                getDateFromObject(object.get("hwm_peak_time")),
                getIntegerFromObject(object.get("product_bundle_ratio_factor")),
                getIntegerFromObject(object.get("product_bundle_ratio_divider")));
        return reportBean;
    }

}
