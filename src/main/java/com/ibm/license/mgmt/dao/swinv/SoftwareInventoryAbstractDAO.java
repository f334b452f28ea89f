/*
 * Builds the SQL condition that replaces the literal token license_type_filter from a
 * comma-separated license type list, and maps metric ids to the metric type stored with MSI
 * values. fillLicenseTypeValue splices the list text into SQL only after validateLicenseTypeFilter
 * has accepted it as integers; otherwise the token becomes 1=0.
 */
package com.ibm.license.mgmt.dao.swinv;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.util.filters.AbstractFilter;

import java.util.Map;

public abstract class SoftwareInventoryAbstractDAO extends DAO {

    protected static final String COMPUTER_GROUP_PLACEHOLDER = "%COMPUTER_GROUP_PLACEHOLDER%";

    protected static String fillLicenseTypeValue(
            Map<String, AbstractFilter> filtersMap, String sql) {

        if (filtersMap.containsKey("license_type_filter")) {
            String value = filtersMap.get("license_type_filter").getValue()
                    .toString();

            if (value != null && !value.isEmpty()) {
                //validate filter
                if (validateLicenseTypeFilter(value)) {
                    String complexMetricFilter = "";

                    //create proper filter
                    if (value.contains("" + MetricType.INTERNAL_OTHER.getId())) {

                        // The containment test is on the raw text, so any list whose text includes
                        // the internal-other id's digits takes this branch and matches metrics
                        // outside the aggregable subcapacity set.
                        complexMetricFilter = "metric_id not "
                                + DBUtility
                                        .buildInClause(MetricType.aggregableSubcapacityMetricIds);

                        // Any value longer than one character also ORs in the whole list, the
                        // internal-other id included.
                        if (value.length() > 1) {
                            complexMetricFilter += " or ";

                            complexMetricFilter += "metric_id in ( " + value
                                    + " ) ";
                        }

                        sql = sql.replace("license_type_filter",
                                complexMetricFilter);

                    } else {
                        sql = sql
                                .replace("license_type_filter", "metric_id in ( "
                                        + value + " ) ");

                    }
                } else {
                    //just in case
                    sql = sql.replace("license_type_filter", "1=0");
                }
            } else {
                // An empty value yields 1=0, so the query matches no rows rather than dropping the
                // filter.
                sql = sql.replace("license_type_filter", "1=0");
            }

        } else {
            //just in case
            sql = sql.replaceAll("license_type_filter", "");
        }

        return sql;
    }

    /**
     * Metric type ID to be inserted for MSI values calculated with given
     * metricId (metric used for finding licensables for which MSI is to be
     * computed) 
     */
    public static short getMetricTypeIdForMSI(long metricId) {
        // PVU and RVU_MAPC metric ids pass through unchanged; every other id collapses to
        // INTERNAL_OTHER, and the result is narrowed to short.
        return (short) (
            (metricId == MetricType.INTERNAL_PVU.getId() ||            
            metricId == MetricType.INTERNAL_RVU_MAPC.getId())             
            ? metricId
            : MetricType.INTERNAL_OTHER.getId());
    }

    /**
     * Every comma-separated piece must parse as an int. For example, "1,,2" fails on its empty
     * piece and "1, 2" fails on the space, while split drops trailing empties, so "1,2," passes.
     */
    public static boolean validateLicenseTypeFilter(String value) {
        String[] vals = value.split(",");
        boolean ret = true;
        for (String v : vals) {
            if (v.length() == 0) {
                ret = false;
            }

            try {

                Integer.parseInt(v);
            } catch (Exception e) {
                ret = false;
            }
        }

        return ret;
    }
}
