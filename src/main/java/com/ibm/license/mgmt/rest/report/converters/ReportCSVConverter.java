/*
 * Writes a list of report beans as CSV text: one header row, then one row per bean, holding only
 * the columns named in the requested set. Header and rows walk the same fixed column order,
 * followed by the custom fields in PVUReportContainerResource's static availableCustomFields map,
 * so each value lands under its header. Output is built through the inherited append and newline
 * helpers and read back with getCSVContent; the locale and Windows flag go to the superclass.
 */
package com.ibm.license.mgmt.rest.report.converters;

import com.ibm.license.mgmt.beans.report.ReportBean;
import com.ibm.license.mgmt.dao.sam.AggrMetricCustomFieldsDAO;
import com.ibm.license.mgmt.rest.AbstractCSVConverter;
import com.ibm.license.mgmt.rest.report.resources.PVUReportContainerResource;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Converter for a {@link ReportBean} list which creates CSV content.
 * 
 */
public class ReportCSVConverter extends AbstractCSVConverter {
    
    /**
     * Initialize CSV report converter.
     * 
     * @param locale the locale
     * @param isWindows whether the client is on Windows
     */
    public ReportCSVConverter(Locale locale, boolean isWindows) {
        super(locale, isWindows);
    }

    /**
     * Convert a list of {@link ReportBean} to a file as a string
     * 
     * @param columns
     *            are of type Set<String> comprising all columns wanted in the
     *            CSV file
     * @param reportBeans
     *            list of {@link ReportBean}
     * @return reportBeans as a string, in CSV format
     */
    public String listToCSVString(Set<String> columns,
            List<ReportBean> reportBeans) {
        // If no columns are selected, nothing will appear in
        // the resulting file.
        if (columns == null || (columns.size() == 0)) {
            // This holds even when beans are present: no header row is written either.
            return "";
        }
        // add the headers for each of the columns
        if (columns.contains("publisher")) {
            // The order of these checks fixes the column order in the file and must match the row
            // loop below exactly; moving a column on only one side shifts values under the wrong
            // header.
            appendWithSeparator("product_publisher_name");
        }
        if (columns.contains("productid")) {
            // Headers use the long names (product_id, hwm_quantity, is_reaggregation_needed) while
            // the set is matched against the short request names, so the request key and the
            // header text can differ.
            appendWithSeparator("product_id");
        }
        if (columns.contains("product")) {
            appendWithSeparator("product_name");
        }
        if (columns.contains("product_family_guid")) {
            appendWithSeparator("product_family_guid");
        }
        if (columns.contains("metrictype")) {
            appendWithSeparator("metric_id");
        }
        if (columns.contains("metric_name")) {
            appendWithSeparator("metric_name");
        }
        if (columns.contains("metric_code_name")) {
            appendWithSeparator("metric_code_name");
        }
        if (columns.contains("bundle_id")) {
            appendWithSeparator("bundle_id");
        }
        if (columns.contains("flex_id")) {
            appendWithSeparator("flex_id");
        }
        if (columns.contains("bundle_type")) {
            appendWithSeparator("bundle_type");
        }
        if (columns.contains("bundle_name")) {
            appendWithSeparator("bundle_name");
        }
        if (columns.contains("bundle_guid")) {
            appendWithSeparator("bundle_guid");
        }
        if (columns.contains("quantity")) {
            appendWithSeparator("hwm_quantity");
        }
        if (columns.contains("hwm_peak_time")) {
            appendWithSeparator("hwm_peak_time");
        }
        if (columns.contains("threshold")) {
            appendWithSeparator("threshold");
        }
        if (columns.contains("threshold_delta")) {
            appendWithSeparator("threshold_delta");
        }
        if (columns.contains("isreaggregationneeded")) {
            appendWithSeparator("is_reaggregation_needed");
        }

        if (columns.contains("imported_part_numbers")) {
            appendWithSeparator("imported_part_numbers");
        }

        //custom field part >>
        if (PVUReportContainerResource.availableCustomFields != null) {
            // A custom field is included only when its column name is in the requested set, and
            // its header is its API column name. The map is walked twice, here and for each row,
            // so it must yield the same order each time and must not change during the call.
            for (AggrMetricCustomFieldsDAO.AggrMetricCustomFieldsVO aggr : PVUReportContainerResource.availableCustomFields
                    .values()) {
                if (columns.contains(aggr.getColumnName())) {
                    appendWithSeparator(aggr.getAPIColumnName());
                }
            }
        }
        //<< custom field part
        
        newLineWithSeperatorRemoval();

        // add the rest
        for (ReportBean bean : reportBeans) {

            // go through each of the columns we want only, and obtain their
            // values from the bean
            if (columns.contains("publisher")) {
                // Each row checks the same set in the same order as the header, so a column left
                // out of the set is skipped in both and the row stays aligned.
                appendWithSeparator(bean.getPublisherName());
            }
            if (columns.contains("productid")) {
                appendWithSeparator(bean.getProductId());
            }
            if (columns.contains("product")) {
                appendWithSeparator(bean.getProductName());
            }
            if (columns.contains("product_family_guid")) {
                appendWithSeparator(bean.getProductGUID());
            }
            if (columns.contains("metrictype")) {
                appendWithSeparator(bean.getMetricType());
            }
            if (columns.contains("metric_name")) {
                appendWithSeparator(bean.getMetricName());
            }
            if (columns.contains("metric_code_name")) {
                appendWithSeparator(bean.getMetricCodeName());
            }
            if (columns.contains("bundle_id")) {
                appendWithSeparator(bean.getBundleId());
            }
            if (columns.contains("flex_id")) {
                appendWithSeparator(bean.getFlexId());
            }
            if (columns.contains("bundle_type")) {
                appendWithSeparator(bean.getBundleType());
            }
            if (columns.contains("bundle_name")) {
                appendWithSeparator(bean.getBundleName());
            }
            if (columns.contains("bundle_guid")) {
                appendWithSeparator(bean.getBundleGUID());
            }
            if (columns.contains("quantity")) {
                appendWithSeparator(bean.getQuantity());
            }
            if (columns.contains("hwm_peak_time")) {
                // A null peak time is appended as null; otherwise the inherited
                // timestampOutputFormat renders it.
                appendWithSeparator(bean.getQuantityPeakTime() == null ? null
                        : timestampOutputFormat.format(
                                bean.getQuantityPeakTime()));
            }
            if (columns.contains("threshold")) {
                appendWithSeparator(bean.getThreshold());
            }
            if (columns.contains("threshold_delta")) {
                appendWithSeparator(bean.getThresholdDelta());
            }
            if (columns.contains("isreaggregationneeded")) {
                // The recalculation flag is written as 1 or 0, so true gives 1.
                appendWithSeparator(bean.isRecalcNeeded() ? 1 : 0);
            }

            if (columns.contains("imported_part_numbers")) {
                appendWithSeparator(bean.getImportedPartNumbers());
            }

            //custom field part >>
            if (PVUReportContainerResource.availableCustomFields != null) {
                // Custom values are formatted from the current bean with the inherited
                // dateTimeOutputFormat, under the header written for the same map entry above.
                for (AggrMetricCustomFieldsDAO.AggrMetricCustomFieldsVO aggr : PVUReportContainerResource.availableCustomFields
                        .values()) {
                    if (columns.contains(aggr.getColumnName())) {
                        appendWithSeparator(
                                aggr.getFormatedCustomFieldValue(
                                        dateTimeOutputFormat, bean));
                    }
                }
            }
            //<< custom field part
            
            newLineWithSeperatorRemoval();
        }
        // Returns the text accumulated by the superclass helpers.
        return getCSVContent();
    }
}
