/*
 * Builds and runs the SQL behind audit snapshot reports: a day-by-day history of product
 * quantities, per-computer detail rows for processor- and resource-based capacity metrics and for
 * other metrics, a product bundle summary, and a lookup of products held under bundles. Each query
 * is a constant template with %...% placeholders. A public method fills them by string replacement
 * with per-computer-group table or view names, report dates, metric ids and extra column or join
 * fragments, then prepares and runs the text on a connection from getConnection. The daily and
 * detail queries start with a tmp_audit common table expression over a caller-supplied temporary
 * table, so only the (bundle, product) pairs listed there reach the results. The capacity readers
 * share createBeanFromResultSet, which reads the fixed leading columns and returns the index where
 * each metric's extra columns begin, so the column list of a template and its reader must change
 * together.
 */
package com.ibm.ilmt.core.dao.reports;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.ilmt.common.util.constants.Platform;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.beans.csv.CapacityCsvAbstractBean;
import com.ibm.ilmt.core.beans.csv.CsvServerComment;
import com.ibm.ilmt.core.beans.csv.OtherMetricCsvBean;
import com.ibm.ilmt.core.beans.csv.ProductBundleReportBean;
import com.ibm.ilmt.core.beans.csv.ProductDailyBean;
import com.ibm.ilmt.core.beans.csv.PvuFullCapacityCsvBean;
import com.ibm.ilmt.core.beans.csv.PvuSubCapacityCsvBean;
import com.ibm.ilmt.core.beans.csv.RvuFullCapacityCsvBean;
import com.ibm.ilmt.core.beans.csv.RvuSubCapacityCsvBean;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedHWMTimeDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedMetricDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedMetricOtherDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedNodeDetailsPvuFullDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedNodeDetailsPvuSubDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedNodeDetailsRvuFullDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedNodeDetailsRvuSubDAO;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.ilmt.core.util.aggregation.MetricType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance fields; every method builds its SQL from the static templates below and asks
 * the inherited getConnection for a connection, so the public methods need no particular call
 * order.
 */
public class IBMAuditSnapshotDAO extends DAO {
  /**
   * Class name passed to LT enter, exit and debug calls so that trace lines can be matched to this
   * DAO.
   */
  private static final String CLASS_NAME = IBMAuditSnapshotDAO.class.getName();
  /**
   * Receives the formatted report end date, not the start date, because it is compared with
   * start_time columns. Together with END_DATE_CONDITION_PLACEHOLDER, which receives the start
   * date and is compared with end_time, it keeps every row whose interval overlaps the report
   * period. For a report over days 10 to 20, a row spanning days 5 to 12 passes because 5 <= 20
   * and 12 >= 10.
   */
  private static final String START_DATE_CONDITION_PLACEHOLDER = "%START_DATE_CONDITION_PLACEHOLDER%";
  /**
   * Filled with the report start date and always compared with an end_time column; see the
   * start-date placeholder for the overlap rule.
   */
  private static final String END_DATE_CONDITION_PLACEHOLDER = "%END_DATE_CONDITION_PLACEHOLDER%";
  /**
   * Replaced by the numeric computer group id wherever inventory, customizations, part numbers or
   * pending recalculations must belong to the report's group.
   */
  private static final String REPORT_GROUP_CONDITION_PLACEHOLDER = "%REPORT_GROUP_CONDITION_PLACEHOLDER%";
  /**
   * Replaced by the metric type id of the requested report. It filters aggregated rows and, in the
   * other-metric queries, also picks which peak rows are kept.
   */
  private static final String METRIC_TYPE_CONDITION_PLACEHOLDER = "%METRIC_TYPE_CONDITION_PLACEHOLDER%";
  /**
   * Receives metric-specific extra SELECT columns. The text must start with a comma because it
   * follows the last fixed column, and its values are read from the index returned by
   * createBeanFromResultSet.
   */
  private static final String AGGR_NODE_DETAILS_COLUMNS_PLACEHOLDER = "%AGGR_NODE_DETAILS_COLUMNS%";
  /**
   * Replaced with am.end_time, so inventory rows must still be live on the peak date chosen for
   * each product.
   */
  private static final String PERIOD_DATE_PLACEHOLDER = "%PERIOD_DATE_PLACEHOLDER%";
  /**
   * Replaced with the per-group node-details table of the report's metric, which supplies cores,
   * PVUs and limits per node.
   */
  private static final String AGGR_NODE_DETAILS_TABLE_PLACEHOLDER = "%AGGR_NODE_DETAILS_TABLE%";
  /**
   * Replaced either by an extra join condition that also matches aggr_node.metric_type_id or by
   * nothing, as chosen by the useOptionalMetric flag.
   */
  private static final String OPTIONAL_METRIC_TYPE_ID_PLACEHODLER = "%OPTIONAL_METRIC_TYPE_ID_PLACEHODLER%";
  /**
   * Receives extra joins appended after the last fixed LEFT JOIN, for example VCPU_JOIN_PART,
   * whose columns the VCPU column fragment needs.
   */
  private static final String AGGR_NODE_DETAILS_JOIN_PLACEHOLDER = "%AGGR_NODE_DETAILS_JOIN%";
  /**
   * Replaced with the caller's icpColumns text, or with an empty string when that argument is
   * null.
   */
  private static final String AGGR_NODE_ICP_DETAILS_COLUMNS_PLACEHOLDER = "%AGGR_NODE_ICP_DETAILS_COLUMNS_PLACEHOLDER%";
  /**
   * Replaced by the metric id stored in software inventory, which can differ from the aggregated
   * metric type id. PVU sub- and full-capacity reports both pass the internal PVU id here.
   */
  private static final String INTERNAL_METRIC_TYPE_CONDITION_PLACEHOLDER = "%INTERNAL_METRIC_TYPE_CONDITION_PLACEHOLDER%";

  /**
   * Replaced by the bundle type requested in the product bundle report; it is used for both halves
   * of that query's WHERE clause.
   */
  private static final String PRODUCT_BUNDLE_TYPE_FILTER_PLACEHOLDER = "%PRODUCT_BUNDLE_TYPE_FILTER_PLACEHOLDER%";
  
  /**
   * Shared ORDER BY that groups detail rows by product, metric and bundle. It uses the am alias,
   * so every query it is appended to must name its main source am.
   */
  private static final String SQL_GET_LICENSE_USE_FOR_PVU_ORDER_BY = " order by am.product_id, am.metric_type_id, am.bundle_id ";
  
  /**
   * Replaced by an optional WHERE clause on the audit temp table. Detail reports restrict it to
   * the report's metric_id, and the daily report leaves it empty to take every pair.
   */
  private static final String AUDIT_TMP_FILTER_PLACEHOLDER = "%AUDIT_TMP_FILTER_PLACEHOLDER%";
  
  /**
   * Common table expression listing the distinct (bundle, product) pairs of the audit temp table
   * named by %TEMP_TABLE%. DISTINCT stops a pair that appears several times in that table from
   * multiplying the joined rows.
   */
  private static final String SQL_AUDIT_TMP_WITH_PART = 
      " with tmp_audit (bundle_id, product_id) as ( "
      + "\tselect distinct "
      + "\t\tbundle_id,"
      + "\t\tproduct_id"
      + "\tfrom " + "%TEMP_TABLE%"
      + "   " + AUDIT_TMP_FILTER_PLACEHOLDER
      + " ) ";
  
  /**
   * Inner join that drops every aggregated row whose product and bundle are not listed in
   * tmp_audit; it needs SQL_AUDIT_TMP_WITH_PART in front and the main table aliased am.
   */
  private static final String SQL_AUDIT_TMP_JOIN_PART = " join tmp_audit on "
      + "tmp_audit.product_id = am.product_id and tmp_audit.bundle_id = am.bundle_id ";

  /**
   * Query for retrieving the calculated values of all products within the report period.
   */
  private static final String SQL_PRODUCTS_DAILY_REPORT_CALCULATED_VALUES =
      SQL_AUDIT_TMP_WITH_PART
          + " select "
          + "\tst.name, "
          + "\tst.guid, "
          + "\tcase "
          + "\t\twhen m.id = " + MetricType.INTERNAL_PVU.getId() + " then " + "'PROCESSOR_VALUE_UNIT'"
          + "\t\twhen m.id = " + MetricType.INTERNAL_RVU_MAPC.getId() + " then " + "'RESOURCE_VALUE_UNIT'"
          + "\t\telse m.code_name "
          + "\tend as code_name, "
          + "\tam.start_time, "
          + "\tam.end_time, "
          + "\tam.quantity "
          + " from "  +  "%IBM_AGGR_FULL_VIEW_PLACEHOLDER%" + " am "
          + SQL_AUDIT_TMP_JOIN_PART
          + " join forlmt.software_titles_v st on "
          + "   st.id = am.product_id "
          + " left join ibm.bundles b on "
          + "\tam.product_id = b.product_id and " 
          + "\tam.metric_type_id = " + MetricType.FLEXPOINT.getId()
          + " join forlmt.metrics m on "
          + "   case "
          + "\t\twhen b.metric_id is not null then b.metric_id "
          + "\t\telse case "
          + "\t\t\twhen am.metric_type_id = " + MetricType.PVU_SUB_CAP.getId() + " then " + MetricType.INTERNAL_PVU.getId()
          + "\t\t\twhen am.metric_type_id = " + MetricType.RVU_SUB_CAP.getId() + " then " + MetricType.INTERNAL_RVU_MAPC.getId()
          + "\t\t\telse am.metric_type_id "
          + "\t\tend "
          + "\tend "
          + "\t\t= "
          + "\tm.id "
          + " where "
          + "\tam.quantity >= 0 "
          + "\tand am.start_time <= " + "%QUERY_PLACEHOLDER_1%"
          + "\tand am.end_time >= " + "%QUERY_PLACEHOLDER_2%"
          + "   and (am.bundle_id = 0 or " +
          "am.metric_type_id = " + MetricType.FLEXPOINT.getId() + ")"
          + "  order by st.name, m.code_name, am.start_time ";
  
  /**
   * Query for retrieving the custom values of all products within the report period.
   */
  private static final String SQL_PRODUCTS_DAILY_REPORT_CUSTOM_VALUES =
      SQL_AUDIT_TMP_WITH_PART
      + " select "
      + "\tst.name, "
      + "\tst.guid, "
      + "\tcase "
      + "\t\twhen m.id = " + MetricType.INTERNAL_PVU.getId() + " then " + "'PROCESSOR_VALUE_UNIT'"
      + "\t\twhen m.id = " + MetricType.INTERNAL_RVU_MAPC.getId() + " then " + "'RESOURCE_VALUE_UNIT'"
      + "\t\telse m.code_name "
      + "\tend as code_name, "
      + "\tam.start_time, "
      + "\tam.end_time, "
      + "\tam.custom_quantity as quantity "
      + " from " + "forlmt.aggr_metric_periodic_customizations" + " am "
      + SQL_AUDIT_TMP_JOIN_PART
      + " join forlmt.software_titles_v st on "
      + "   st.id = am.product_id "
      + " join forlmt.metrics m on "
      + "\tcase "
      + "\t\twhen am.metric_id = " + MetricType.PVU_SUB_CAP.getId() + " then " + MetricType.INTERNAL_PVU.getId()
      + "\t\twhen am.metric_id = " + MetricType.RVU_SUB_CAP.getId() + " then " + MetricType.INTERNAL_RVU_MAPC.getId()
      + "\t\telse am.metric_id "
      + "\tend "
      + "\t\t= "
      + "\tm.id "
      + " where "
      + "   am.computer_group_id = " + REPORT_GROUP_CONDITION_PLACEHOLDER 
      + "\tand am.start_time <= " + "%QUERY_PLACEHOLDER_1%"
      + "\tand am.end_time >= " + "%QUERY_PLACEHOLDER_2%"
      + "   and am.bundle_id = 0 "
      + " order by st.name, m.code_name, am.start_time ";

  /**
   * Per-computer detail query for capacity reports, read from the high-water-mark temp table at
   * each product's peak time. Node details must cover the peak date, and the agent-to-VM relation,
   * CPU measures and inventory must be live at hwm_time using half-open intervals (start <= t <
   * end). Only charged inventory of the report group and internal metric counts. The descriptive
   * data comes through LEFT JOINs, and recalc_needed is 1 when a pending recalculation overlaps
   * the period. The select order (27 fixed columns, then the node-details placeholder) is exactly
   * what createBeanFromResultSet reads.
   */
  private static final String SQL_MAX_LICENSE_USE_FOR_REPORT_DETAILS =
      SQL_AUDIT_TMP_WITH_PART
      + " SELECT DISTINCT "
      + "   st.id AS product_id, "
      + "   st.name AS product_name, "
      + "   am.bundle_id AS bundle_id, "
      + "   bundles.name AS bundle_name, "
      + "   pub.name AS publisher_name, "
      + "   n.tag AS server_name, "
      + "   scrc.processor_name AS processor, "
      + "   chi.processor_brand_string AS processor_brand_string,"
      + "   am.hwm_time AS hwm_time, "
      + "   pn.part_numbers AS imported_part_numbers, "
      + "   tmp_vm.id AS vm_id, "
      + "   CASE WHEN r.id IS NULL THEN 0 ELSE 1 END AS recalc_needed, "
      + "   str.release, "
      + "   sc.name " + concat() + " ' ' " + concat() + " sc.release AS component, "
      + "   fp.path AS path, "
      + "   chw.hostname AS hostname, "
      + "   chw.ip AS ip, "
      + "   chw.os_full_name AS os_name, "
      + "   chw.creation_time, "
      + "   COALESCE(chw.deleted_time, chw.last_seen) AS chw_last_seen, "
      + "   chw.deleted_time AS deleted_time, "
      + "   swinv.status AS confirmed, "
      + "   swinv.bundle_type AS bundle_type, "
      + "   am.product_id AS prod_id, "
      + "   am.metric_type_id AS metric_type_id, "
      + "   et.reason AS exclusion_reason, "
      + "   et.comment AS exclusion_comment "
      + AGGR_NODE_DETAILS_COLUMNS_PLACEHOLDER
      + " FROM " + "%HWM_TEMP_TABLE%" + " am "
      + SQL_AUDIT_TMP_JOIN_PART
      + " JOIN ibm.bundles bundles ON bundles.id = am.bundle_id "
      + " JOIN " + AGGR_NODE_DETAILS_TABLE_PLACEHOLDER + " aggr_node ON "
      + " \t aggr_node.product_id = am.product_id "
      + OPTIONAL_METRIC_TYPE_ID_PLACEHODLER 
      + "   AND aggr_node.start_time <= am.hwm_date "
      + "   AND aggr_node.end_time >= am.hwm_date "
      + "   AND aggr_node.bundle_id = bundles.id "
      + "   AND am.metric_type_id = " + METRIC_TYPE_CONDITION_PLACEHOLDER 
      + " JOIN adm.vm tmp_vm ON aggr_node.node_id = tmp_vm.node_id "
      + " JOIN adm.node n ON aggr_node.node_id = n.id "
      + " JOIN adm.server_coretype_rel_current scrc ON n.id = scrc.node_id "
      + " JOIN adm.agt_vm_rel av ON tmp_vm.id = av.vm_id AND av.start_time <= am.hwm_time AND av.end_time > am.hwm_time "
      + " JOIN adm.computer_hw chw ON av.agent_id = chw.computer_id "
      + " JOIN " + "forlmt.software_inventory" + " swinv ON "
      + "\t chw.computer_id = swinv.computer_id AND swinv.start_time <= am.hwm_time "
      + "    AND swinv.end_time > am.hwm_time and swinv.computer_group_id  = "  + REPORT_GROUP_CONDITION_PLACEHOLDER
      + "    AND swinv.metric_id = " + INTERNAL_METRIC_TYPE_CONDITION_PLACEHOLDER
      + "    AND swinv.is_charged = 1 "
      + "    AND swinv.product_id = am.product_id "
      + "    AND swinv.bundle_id = am.bundle_id "
      + " LEFT JOIN forlmt.software_titles_v st ON am.product_id = st.id "
      + " LEFT JOIN forlmt.software_title_releases str ON str.id = swinv.release_id  "
      + " LEFT JOIN forlmt.software_components sc ON sc.id = swinv.component_id  "
      + " LEFT JOIN forlmt.publishers_v pub ON pub.id = st.publisher_id "
      + " LEFT JOIN forlmt.current_hardware_inventory chi on n.id = chi.server_id and chi.agent_id = av.agent_id "
      + " LEFT JOIN forlmt.node_custom nc ON nc.id = n.id "
      + " LEFT JOIN forlmt.paths fp ON swinv.path_id = fp.id "
      + " LEFT JOIN " + "forlmt.excluded_targets" + " et ON et.computer_id = chw.computer_id AND et.release_id = swinv.release_id "
      + " LEFT JOIN forlmt.part_numbers_matched pn ON pn.product_id = st.id and pn.metric_id = swinv.metric_id"
      + " and pn.computer_group_id = " + REPORT_GROUP_CONDITION_PLACEHOLDER
      + " LEFT JOIN forlmt.aggr_pending r ON "
      + "   am.product_id = r.product_id "
      + "   AND swinv.metric_id = r.metric_id "
      + "   AND " + REPORT_GROUP_CONDITION_PLACEHOLDER + " = r.report_group_id "
      + "   AND r.start_date <= '" + START_DATE_CONDITION_PLACEHOLDER + "' "
      + "   AND r.end_date >= '" + END_DATE_CONDITION_PLACEHOLDER + "' "
      + AGGR_NODE_DETAILS_JOIN_PLACEHOLDER
      + " \t";


  /**
   * Common table expressions for the other-metric report. maxquantity takes the highest quantity
   * per product, metric and bundle over the period, for the requested metric or any bundle row.
   * flexpoint_peak_dates keeps the full-view rows that reach that maximum for bundled entries,
   * caps their end at the report end and numbers them newest first. flexpoint_peak_date keeps
   * number 1 of each. peak_dates gathers peak rows of unbundled entries from the other-metric
   * table plus the rows live on each bundle's peak date, the latter always numbered 1.
   */
  private static final String SQL_COMMON_TABLE_EXPRESSIONS_FOR_OTHER_METRICS = 
          " maxquantity (product_id, metric_type_id, bundle_id, bundle_type, quantity) AS ( "
          + "   SELECT "
          + "\t\tv.product_id, "
          + "\t\tv.metric_type_id, "
          + "\t\tv.bundle_id, "
          + "\t\tcase when b.type is null then " + ProductBundleType.NONE.getId() + " else b.type end as bundle_type, "
          + "\t\tMAX(quantity) "
          + "   FROM " + "%IBM_AGGR_FULL_VIEW_PLACEHOLDER%" + " v "
            
          + "   LEFT JOIN ibm.bundles b on "
          + "\t\tv.product_id = b.product_id and "
          + "\t\tv.metric_type_id = " + MetricType.FLEXPOINT.getId()
            
          + "   WHERE "
          + "     v.start_time <= '" + START_DATE_CONDITION_PLACEHOLDER + "' "
          + "     AND v.end_time >= '" + END_DATE_CONDITION_PLACEHOLDER + "' "
          + "     AND (v.metric_type_id = " + METRIC_TYPE_CONDITION_PLACEHOLDER + " OR v.bundle_id > 0 ) "
          + "   GROUP BY v.product_id, v.metric_type_id, v.bundle_id, b.type "
          + " ), "
          + " flexpoint_peak_dates (end_time, product_id, metric_type_id, bundle_id, quantity, nr) AS ( "
          + "   SELECT "
          + "\t\tcase when v.end_time >= '" + START_DATE_CONDITION_PLACEHOLDER + "' then '" + START_DATE_CONDITION_PLACEHOLDER + "' else v.end_time end as end_time, "
          + "     \tv.product_id, "
          + "\t\tv.metric_type_id, "
          + "\t\tv.bundle_id, "
          + "\t\tv.quantity, "
          + "\t\tROW_NUMBER() OVER (PARTITION BY v.product_id, v.metric_type_id ORDER BY start_time DESC) AS nr "
          + "   FROM " + "%IBM_AGGR_FULL_VIEW_PLACEHOLDER%" + " v "          
          + "   JOIN maxquantity AS am ON "
          + "\t\tam.product_id = v.product_id AND "
          + "\t\tam.bundle_id = v.bundle_id AND "
          + "\t\tam.metric_type_id = v.metric_type_id AND "
          + "\t\tam.quantity = v.quantity AND "
          + "\t\tam.bundle_type <> " + ProductBundleType.NONE.getId()
          + "   WHERE v.start_time <= '" + START_DATE_CONDITION_PLACEHOLDER + "' "
          + "\t\tAND v.end_time >= '" + END_DATE_CONDITION_PLACEHOLDER + "' "
          + " ), "
          + " flexpoint_peak_date (end_time, bundle_id) as ( "
          + "\t\tselect "
          + "\t\t\tend_time, bundle_id "
          + "\t\tfrom flexpoint_peak_dates pd "
          + "\t\twhere pd.nr = 1 "
          + " ), "
          + " peak_dates (end_time, product_id, metric_type_id, bundle_id, quantity, nr) AS ( "
          + "   SELECT "
          + "\t\tcase when v.end_time >= '" + START_DATE_CONDITION_PLACEHOLDER + "' then '" + START_DATE_CONDITION_PLACEHOLDER + "' else v.end_time end as end_time, "
          + "     \tv.product_id, "
          + "\t\tv.metric_type_id, "
          + "\t\tv.bundle_id, "
          + "\t\tv.quantity, "
          + "\t\tROW_NUMBER() OVER (PARTITION BY v.product_id, v.metric_type_id ORDER BY start_time DESC) AS nr "
          + "   FROM " + "%IBM_AGGR_METRIC_OTHER_TABLE_PLACEHOLDER%" + " v "  
          + "   JOIN maxquantity AS am ON "
          + "\t\tam.product_id = v.product_id AND "
          + "\t\tam.bundle_id = 0 AND "
          + "\t\tam.metric_type_id = v.metric_type_id AND "
          + "\t\tam.quantity = v.quantity "
          + "   WHERE v.start_time <= '" + START_DATE_CONDITION_PLACEHOLDER + "' "
          + "\t\tAND v.end_time >= '" + END_DATE_CONDITION_PLACEHOLDER + "' "
          + "       AND v.metric_type_id = " + METRIC_TYPE_CONDITION_PLACEHOLDER
          + "   UNION ALL "
          + "   SELECT "
          + "\t\tt.end_time, "
          + "     \tv.product_id, "
          + "\t\tv.metric_type_id, "
          + "\t\tv.bundle_id, "
          + "\t\tv.quantity, "
          + "\t\t1 AS nr "
          + "   FROM " + "%IBM_AGGR_METRIC_OTHER_TABLE_PLACEHOLDER%" + " v "
          + "   JOIN flexpoint_peak_date AS t ON "
          + "\t\tv.bundle_id = t.bundle_id AND "
          + "   \tv.start_time <= t.end_time AND "
          + "  \tv.end_time >= t.end_time "
          + "       AND v.metric_type_id = " + METRIC_TYPE_CONDITION_PLACEHOLDER
          + " ) ";

    /**
     * FROM part shared by the other-metric detail query. It joins each peak row to tmp_audit,
     * bundles and charged inventory that started on or before the peak date and had not ended
     * before it (the PERIOD_DATE placeholder), then adds computer, title, release, component,
     * publisher and path data. Exclusions, part numbers and pending recalculations are optional
     * LEFT JOINs.
     */
    private static final String SQL_COMMON_TABLE_JOINS_FOR_OTHER_METRICS  =
                          " peak_dates am "
                          + " join tmp_audit on tmp_audit.product_id = am.product_id and tmp_audit.bundle_id = am.bundle_id "
                          + " JOIN ibm.bundles bundles on am.bundle_id = bundles.id "
                          + " JOIN forlmt.software_inventory swinv ON "
                          + "    swinv.product_id = am.product_id "
                          + "    AND swinv.bundle_id = am.bundle_id "
                          + "    AND swinv.metric_id = am.metric_type_id "
                          + "    AND " + cast("swinv.start_time", "DATE") + " <= am.end_time "
                          + "    AND swinv.end_time >= " + PERIOD_DATE_PLACEHOLDER
                          + "    AND swinv.is_charged = 1 "
                          + " JOIN adm.computer_hw chw ON swinv.computer_id = chw.computer_id "
                          + " JOIN forlmt.software_titles_v st ON am.product_id = st.id "
                          + " JOIN forlmt.software_title_releases str ON str.id = swinv.release_id "
                          + " JOIN forlmt.software_components sc ON sc.id = swinv.component_id "
                          + " JOIN forlmt.publishers_v pub ON pub.id = st.publisher_id "
                          + " JOIN forlmt.paths fp ON swinv.path_id = fp.id "
                          + " LEFT JOIN " + "forlmt.excluded_targets" + " et ON et.computer_id = chw.computer_id AND et.release_id = swinv.release_id "
                          + " LEFT JOIN forlmt.part_numbers_matched pn ON pn.product_id = st.id and pn.metric_id = swinv.metric_id"
                          + " and pn.computer_group_id = " + REPORT_GROUP_CONDITION_PLACEHOLDER
                          + " LEFT JOIN forlmt.aggr_pending r ON "
                          + "   am.product_id = r.product_id "
                          + "   AND swinv.metric_id = r.metric_id "
                          + "   AND " + REPORT_GROUP_CONDITION_PLACEHOLDER + " = r.report_group_id "
                          + "   AND r.start_date <= '" + START_DATE_CONDITION_PLACEHOLDER + "' "
                          + "   AND r.end_date >= '" + END_DATE_CONDITION_PLACEHOLDER + "' ";
    
    /**
     * Column list for the other-metric detail query, read in this exact order by the
     * three-argument createBeanFromResultSet. An inventory end_time equal to the maximum timestamp
     * is returned as NULL, so open-ended installations show no end. am.end_time is reported as the
     * high-water-mark time, and am.quantity is last so it becomes the capacity value.
     */
    private static final String SQL_COMMON_COLUMNS_FOR_OTHER_METRICS = 
                           "\tswinv.start_time as start_time, "
                          + "\tCASE WHEN swinv.end_time = " + DBUtility.printMaxTimestamp() + " THEN NULL ELSE swinv.end_time END as end_time, "
                          + "   st.id AS product_id, "
                          + "   st.name AS product_name, "
                          + "   am.bundle_id AS bundle_id, "
                          + "   bundles.name AS bundle_name, "
                          + "   pub.name AS publisher_name, "
                          + "   n.tag AS server_name, "
                          + " \tam.end_time AS hwm_time, "
                          + "   pn.part_numbers AS imported_part_numbers, "
                          + "   CASE WHEN r.id IS NULL THEN 0 ELSE 1 END AS recalc_needed, "
                          + "   str.release, "
                          + "   sc.name " + concat() + " ' ' " + concat() + " sc.release AS component, "
                          + "   fp.path AS path, "
                          + "   chw.hostname AS hostname, "
                          + "   chw.ip AS ip, "
                          + "   chw.os_full_name AS os_name, "
                          + "   chw.creation_time, "
                          + "   COALESCE(chw.deleted_time, chw.last_seen) AS chw_last_seen, "
                          + "   chw.deleted_time AS deleted_time, "
                          + "   swinv.status AS confirmed, "
                          + "   swinv.bundle_type AS bundle_type, "
                          + "   am.product_id AS prod_id, "
                          + "   am.metric_type_id AS metric_type_id, "
                          + "   et.reason AS exclusion_reason, "
                          + "   et.comment AS exclusion_comment, "
                          + "   am.quantity  ";
  
  /**
   * Full other-metric detail query. The node join is a LEFT JOIN on the computer's node, so
   * server_name may be null. Only peak rows numbered 1 and inventory of the report group are kept.
   */
  private static final String SQL_MAX_LICENSE_USE_FOR_INSTALL_REPORT_DETAILS =
            SQL_AUDIT_TMP_WITH_PART
            + "," + SQL_COMMON_TABLE_EXPRESSIONS_FOR_OTHER_METRICS
          + " SELECT DISTINCT " + SQL_COMMON_COLUMNS_FOR_OTHER_METRICS
          +  " FROM " + SQL_COMMON_TABLE_JOINS_FOR_OTHER_METRICS
          + " LEFT JOIN adm.node n ON chw.node_id = n.id "
          + " WHERE "
          + "   am.nr = 1 "
          + "   AND swinv.computer_group_id  = "  + REPORT_GROUP_CONDITION_PLACEHOLDER;

  

  /**
   * Computes a vcpu column per VM. On platforms listed by Platform.getX86PlatformsCommaDellimited
   * whose OS name does not start with Solaris, a TLM_VM_ layer with a logical-processor measure
   * (ml) uses it directly. At depth 0 it takes the smaller of ml and the total-cores measure (mv),
   * whichever exists, or 0: ml 8 and mv 4 give 4. Deeper VMs prefer ml, then mv, then 0. Other
   * platforms use mv, falling back to aggr_node.cores_limit.
   */
  private static final String VCPU_COLUMN_PART = " ,"
          + "\t\t\tcase when n.platform in ( " + Platform.getX86PlatformsCommaDellimited() + ") and chw.os_name not like 'Solaris%' "
          + "\t\t\t\tthen "
          + "\t\t\t\t\tcase when (tmp_vm.layer_name like '" + "TLM_VM_" + "%' and ml.quantity is not null) then"
          + "\t\t\t\t\t\tml.quantity "
          + "\t\t\t\t\telse "
          + "\t\t\t\t\t\tcase when tmp_vm.depth = 0 then"
          + "\t\t\t\t\t\t\tcase when ml.quantity is null then"
          + "\t\t\t\t\t\t\t\tcase when mv.quantity is null then"
          + "\t\t\t\t\t\t\t\t\t0"
          + "\t\t\t\t\t\t\t\telse"
          + "\t\t\t\t\t\t\t\t\tmv.quantity"
          + "\t\t\t\t\t\t\t\tend"
          + "\t\t\t\t\t\t\telse"
          + "\t\t\t\t\t\t\t\tcase when mv.quantity is null then"
          + "\t\t\t\t\t\t\t\t\tml.quantity"
          + "\t\t\t\t\t\t\t\telse"
          + "\t\t\t\t\t\t\t\t\tcase when ml.quantity > mv.quantity then "
          + "\t\t\t\t\t\t\t\t\t\tmv.quantity"
          + "\t\t\t\t\t\t\t\t\telse"
          + "\t\t\t\t\t\t\t\t\t\tml.quantity"
          + "\t\t\t\t\t\t\t\t\tend"
          + "\t\t\t\t\t\t\t\tend"
          + "\t\t\t\t\t\t\tend"
          + "\t\t\t\t\t\telse"
          + "\t\t\t\t\t\t\tcase when ml.quantity is not null then "
          + "\t\t\t\t\t\t\t\tml.quantity          "
          + "\t\t\t\t\telse          "
          + "\t\t\t\t\t\tcase when mv.quantity is not null then          "
          + "\t\t\t\t\t\t\tmv.quantity          "
          + "\t\t\t\t\t\telse          "
          + "\t\t\t\t\t\t\t0           "
          + "\t\t\t\t\t\tend           "
          + "\t\t\t\t\tend           "
          + "\t\t\t\tend "
          + "\t\t\t\t\tend          "
          + "\t\telse  "
          + "\t\t\t\t\tcase when mv.quantity is null "
          + "\t\t\t\t\tthen aggr_node.cores_limit  "
          + "\t\t\t\t\telse  mv.quantity  "
          + "\t\t\t\t\tend  "
          + "\t\t\t\tend as vcpu ";
  
  /**
   * Left-joins the two VM measures that VCPU_COLUMN_PART reads, total cores as mv and logical
   * processors as ml, each taken from the measurement interval containing hwm_time. The outer
   * joins keep the row when a measure is missing, which the column logic treats as null.
   */
  private static final String VCPU_JOIN_PART = " "
          + "\t\t\tleft outer join adm.measure mv on   "
          + "\t\t\t\tmv.target_id = tmp_vm.id "
          + "\t\t\t\tand mv.metric_id = " + Metric.TOTAL_CORES.getId()
          + "\t\t\t\tand mv.start_time <= am.hwm_time "
          + "\t\t\t\tand mv.end_time > am.hwm_time  "
          + "\t\t\tleft outer join adm.measure ml on   "
          + "\t\t\t\tml.target_id = tmp_vm.id "
          + "\t\t\t\tand ml.metric_id = " + Metric.LOGICAL_PROCESSORS.getId()
          + "\t\t\t\tand ml.start_time <= am.hwm_time "
          + "\t\t\t\tand ml.end_time > am.hwm_time ";

  /**
   * Builds one ProductDailyBean per product GUID and metric name, filled with day-by-day
   * calculated quantities and then day-by-day customized quantities, each clipped to the report
   * period. Its HWM history is then computed over the same days. The daily queries map internal
   * PVU and RVU metric ids to the fixed names PROCESSOR_VALUE_UNIT and RESOURCE_VALUE_UNIT, so
   * sub-capacity and internal rows land in the same bean.
   */
  public List<ProductDailyBean> getProducvtsDailyReport(Date startDate, Date endDate,
                                                        long computerGroupId,
                                                        String auditTempTableName)
      throws IBMSlmException, SlmException {
    LT.enter(CLASS_NAME, "getProducvtsDailyReport");
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection connection = null;

    List<ProductDailyBean> result = new LinkedList<ProductDailyBean>();
    try {
      // Report bounds are converted to calendar days in UTC; row times are converted the same way
      // below so day keys line up.
      LocalDate filterStart = LocalDateTime.ofInstant(startDate.toInstant(), ZoneOffset.UTC)
          .toLocalDate();
      LocalDate filterEnd = LocalDateTime.ofInstant(endDate.toInstant(), ZoneOffset.UTC)
          .toLocalDate();

      connection = getConnection();
      // The calculated-values query reads the group's full aggregated view. It takes a flexpoint
      // row's metric from its bundle and maps PVU and RVU sub-capacity ids to their internal ids.
      // It drops negative quantities and keeps only unbundled rows (bundle 0) or flexpoint rows
      // that overlap the period, ordered by product name, metric name and start time.
      String sql = SQL_PRODUCTS_DAILY_REPORT_CALCULATED_VALUES
          .replace("%TEMP_TABLE%", auditTempTableName)
          .replace(AUDIT_TMP_FILTER_PLACEHOLDER, "")
          .replace("%IBM_AGGR_FULL_VIEW_PLACEHOLDER%",
              IBMAggregatedMetricDAO.getFullViewNameById(Long.valueOf(computerGroupId)))
          .replace("%QUERY_PLACEHOLDER_1%", DBUtility.printGmtDate(endDate))
          .replace("%QUERY_PLACEHOLDER_2%", DBUtility.printGmtDate(startDate));
      LT.debug("About to execute sql query:\n" + sql);
      stmt = connection.prepareStatement(sql);
      rs = stmt.executeQuery();
      LocalDate start;
      LocalDate end;
      Long value;
      // Shared by both result loops, so a product that has only customizations still gets a bean
      // from the second loop.
      Map<String, ProductDailyBean> productBeansMap = new HashMap<String, ProductDailyBean>();
      while (rs.next()) {
        String name = DBUtility.getString(rs, 1);
        String guid = DBUtility.getString(rs, 2);
        String metricName = DBUtility.getString(rs, 3);

        // The key joins GUID and metric name with a colon, so one product reported under two
        // metrics produces two separate beans.
        ProductDailyBean bean = productBeansMap.get(guid + ":" + metricName);
        if (bean == null) {
          bean = new ProductDailyBean();
          bean.setName(name);
          bean.setGuid(guid);
          bean.setMetricName(metricName);
          productBeansMap.put(guid + ":" + metricName, bean);
        }

        Map<LocalDate, Long> calculatedValues = bean.getCalculatedValues();

        start = LocalDateTime.ofInstant(DBUtility.getDate(rs, 4).toInstant(), ZoneOffset.UTC)
            .toLocalDate();
        end = LocalDateTime.ofInstant(DBUtility.getDate(rs, 5).toInstant(), ZoneOffset.UTC)
            .toLocalDate();
        // Clips the row interval to the report days. With report days 1 to 10, a row from day -2
        // to day 4 becomes days 1 to 4, and a row entirely after day 10 ends up with start after
        // end and is skipped.
        if (start.isBefore(filterStart)) {
          start = filterStart;
        }
        if (end.isAfter(filterEnd)) {
          end = filterEnd;
        }
        if (start.isAfter(end)) {
          continue;
        }
        value = DBUtility.getLong(rs, 6);
        // DAYS.between excludes the end day, so <= writes it too: days 1 to 4 give between = 3 and
        // four entries. Rows come ordered by start time, so on overlapping days a later-starting
        // row overwrites the earlier value.
        for (int i = 0; i <= ChronoUnit.DAYS.between(start, end); i++) {
          calculatedValues.put(start.plus(i, ChronoUnit.DAYS), value);
        }
      }
      // Closes the first statement and result set before the variables are reused for the
      // customization query on the same connection.
      DBUtility.close(stmt);
      DBUtility.close(rs);

      // The custom-values query reads the periodic customizations of this computer group for
      // unbundled products only, with the same metric-name mapping and overlap filter as the
      // calculated query.
      sql = SQL_PRODUCTS_DAILY_REPORT_CUSTOM_VALUES
          .replace("%TEMP_TABLE%", auditTempTableName)
          .replace(AUDIT_TMP_FILTER_PLACEHOLDER, "")
          .replace(REPORT_GROUP_CONDITION_PLACEHOLDER, "" + computerGroupId)
          .replace("%QUERY_PLACEHOLDER_1%", DBUtility.printGmtDate(endDate))
          .replace("%QUERY_PLACEHOLDER_2%", DBUtility.printGmtDate(startDate));
      LT.debug("About to execute sql query:\n" + sql);
      stmt = connection.prepareStatement(sql);
      rs = stmt.executeQuery();

      while (rs.next()) {
        String name = DBUtility.getString(rs, 1);
        String guid = DBUtility.getString(rs, 2);
        String metricName = DBUtility.getString(rs, 3);

        ProductDailyBean bean = productBeansMap.get(guid + ":" + metricName);
        if (bean == null) {
          bean = new ProductDailyBean();
          bean.setName(name);
          bean.setGuid(guid);
          bean.setMetricName(metricName);
          productBeansMap.put(guid + ":" + metricName, bean);
        }

        // Customized quantities are kept in their own map, so they never overwrite calculated
        // values; the bean combines both when building its history.
        Map<LocalDate, Long> customValues = bean.getCustomValues();

        start = LocalDateTime.ofInstant(DBUtility.getDate(rs, 4).toInstant(), ZoneOffset.UTC)
            .toLocalDate();
        end = LocalDateTime.ofInstant(DBUtility.getDate(rs, 5).toInstant(), ZoneOffset.UTC)
            .toLocalDate();
        if (start.isBefore(filterStart)) {
          start = filterStart;
        }
        if (end.isAfter(filterEnd)) {
          end = filterEnd;
        }
        if (start.isAfter(end)) {
          continue;
        }
        value = DBUtility.getLong(rs, 6);
        for (int i = 0; i <= ChronoUnit.DAYS.between(start, end); i++) {
          customValues.put(start.plus(i, ChronoUnit.DAYS), value);
        }
      }

      // Runs only after both maps are complete. The result order follows HashMap iteration, not
      // the SQL ordering.
      for (ProductDailyBean bean : productBeansMap.values()) {
        bean.calculateHWMHistory(filterStart, filterEnd);
        result.add(bean);
      }
    } catch (SQLException e) {
      // Any SQL failure is rethrown through SqlUtility, and the finally block still closes the
      // statement and result set.
      throw SqlUtility.sqlToIBMSlmException(e);
    } finally {
      DBUtility.close(stmt);
      DBUtility.close(rs);
    }
    LT.exit(CLASS_NAME, "getProducvtsDailyReport");
    return result;

  }

  /**
   * Lists per-computer PVU full-capacity rows for the products at their high-water mark, with the
   * node's cores and PVUs and the PVU-per-core rating used.
   */
  public List<PvuFullCapacityCsvBean> getLicenseUseForPVUFullReport(String hwmTableName,
                                                                    Date startDate, Date endDate,
                                                                    long computerGroupId,
                                                                    String auditTempTableName)
      throws IBMSlmException, SlmException {
    LT.enter(CLASS_NAME, "getLicenseUseForPVUFullReport");
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<PvuFullCapacityCsvBean> result = new LinkedList<PvuFullCapacityCsvBean>();
    try {
      // The extra columns give the PVU-per-core value (a custom node value when set, otherwise the
      // core-type default), a 0/1 flag for whether it was custom, then the product quantity, node
      // cores and node PVUs. No extra joins are needed and the node-details join does not match on
      // metric type.
      stmt = prepareStatementForReport(hwmTableName, startDate, endDate, computerGroupId,
          MetricType.PVU_FULL_CAP.getId(), MetricType.INTERNAL_PVU.getId(),
          IBMAggregatedNodeDetailsPvuFullDAO.getTableNameStatic(computerGroupId),
          ", (case when nc.pvu_per_core is null then scrc.pvu else nc.pvu_per_core end), cast((case when nc.pvu_per_core is null then 0 else 1 end) as char(1)),"
              + " am.quantity, aggr_node.cores, aggr_node.pvus", "",
          auditTempTableName, false, ", null, null,  am.quantity, aggr_node.cores, aggr_node.pvus ");
      rs = stmt.executeQuery();

      while (rs.next()) {
        PvuFullCapacityCsvBean csvBean = new PvuFullCapacityCsvBean();

        // Reads the fixed columns and returns the index of the first extra column, where
        // pvuPerCore starts.
        int i = createBeanFromResultSet(rs, csvBean);

        // Read in the order the extra-column fragment lists them; moving a column there requires
        // moving its read here.
        int pvuPerCore = DBUtility.getInteger(rs, i++);
        boolean customPvuPerCore = DBUtility.getBoolean(rs, i++);
        int quantity = DBUtility.getInteger(rs, i++);
        int cores = DBUtility.getInteger(rs, i++);
        int pvus = DBUtility.getInteger(rs, i++);
        // A node name starting with TLM_VM_ marks the row INCOMPLETE and takes precedence.
        // Otherwise zero cores and zero PVUs mark it ALL_EXCLUDED, and anything else gets no
        // comment.
        CsvServerComment serverComment = CsvServerComment.NO_COMMENT;
        String serverName = csvBean.getNodeName();
        if (serverName != null && serverName.startsWith("TLM_VM_")) {
          serverComment = CsvServerComment.INCOMPLETE;
        } else if (cores == 0 && pvus == 0) {
          serverComment = CsvServerComment.ALL_EXCLUDED;
        }
        csvBean.setServerComment(serverComment);

        csvBean.setProductPvus(quantity);
        csvBean.setPvuPerCore(pvuPerCore);
        csvBean.setCustomPvuPerCore(customPvuPerCore);
        csvBean.setNodeCpuCoreFullCap(cores);
        csvBean.setNodePvuFullCap(pvus);

        result.add(csvBean);
      }
      DBUtility.close(stmt);
      DBUtility.close(rs);
    } catch (SQLException e) {
      throw SqlUtility.sqlToIBMSlmException(e);
    } finally {
      DBUtility.close(stmt);
      DBUtility.close(rs);
    }

    LT.exit(CLASS_NAME, "getLicenseUseForPVUFullReport");
    return result;
  }


  /**
   * Fills SQL_MAX_LICENSE_USE_FOR_REPORT_DETAILS for one capacity metric and prepares it without
   * executing it. The caller owns the returned statement and closes it after reading. metricTypeId
   * filters the audit table and the peak rows, while internalMetricTypeId filters software
   * inventory. The column and join fragments must match what the caller reads after
   * createBeanFromResultSet.
   */
  private PreparedStatement prepareStatementForReport(String hwmTableName, Date startDate,
                                                      Date endDate, long computerGroupId,
                                                      long metricTypeId, long internalMetricTypeId,
                                                      String aggrNodeDetailsTableName,
                                                      String aggrNodeDetailsColumns,
                                                      String aggrNodeDetailsJoins,
                                                      String auditTempTableName,
                                                      boolean useOptionalMetric,
                                                      String icpColumns)
      throws IBMSlmException, SlmException {

    LT.enter(CLASS_NAME, "getLicenseUseQueryForReport");
    Connection connection = null;
    PreparedStatement stmt = null;

    try {
      connection = getConnection();
      String sql =
          SQL_MAX_LICENSE_USE_FOR_REPORT_DETAILS
              .replace("%TEMP_TABLE%", auditTempTableName)
              .replace(AUDIT_TMP_FILTER_PLACEHOLDER, " where metric_id = " + metricTypeId)
              .replaceAll("%IBM_AGGR_FULL_VIEW_PLACEHOLDER%",
                  IBMAggregatedMetricDAO.getFullViewNameById(computerGroupId))
              .replaceAll(AGGR_NODE_DETAILS_TABLE_PLACEHOLDER, aggrNodeDetailsTableName)
              .replaceAll("%HWM_TEMP_TABLE%", hwmTableName)
              .replaceAll(AGGR_NODE_DETAILS_COLUMNS_PLACEHOLDER, aggrNodeDetailsColumns)
              .replaceAll(AGGR_NODE_ICP_DETAILS_COLUMNS_PLACEHOLDER,
                  icpColumns != null ? icpColumns : "")
              .replaceAll(AGGR_NODE_DETAILS_JOIN_PLACEHOLDER, aggrNodeDetailsJoins)
              .replaceAll(REPORT_GROUP_CONDITION_PLACEHOLDER, "" + computerGroupId)
              .replaceAll(START_DATE_CONDITION_PLACEHOLDER,
                  "" + DBUtility.formatDate(endDate))
              .replaceAll(END_DATE_CONDITION_PLACEHOLDER,
                  "" + DBUtility.formatDate(startDate))
              .replaceAll(METRIC_TYPE_CONDITION_PLACEHOLDER, "" + metricTypeId)
              .replaceAll(INTERNAL_METRIC_TYPE_CONDITION_PLACEHOLDER, "" + internalMetricTypeId);
      // When enabled, node details must also match the peak row's metric type; the RVU/VPC path
      // turns this on because one node-details table serves both metrics.
      sql = sql.replaceAll(OPTIONAL_METRIC_TYPE_ID_PLACEHODLER,
          useOptionalMetric ? " and aggr_node.metric_type_id = am.metric_type_id " : "");
      // The ordering is added after all substitutions, so it always ends the statement, followed
      // only by the forceOrder suffix.
      sql = sql + removeColumnsQualifiers(SQL_GET_LICENSE_USE_FOR_PVU_ORDER_BY);
      sql = sql + forceOrder();
      LT.debug("About to execute sql query:\n" + sql);
      stmt = connection.prepareStatement(sql);
    } catch (SQLException e) {
      throw SqlUtility.sqlToIBMSlmException(e);
    }
    LT.exit(CLASS_NAME, "getLicenseUseQueryForReport");
    return stmt;
  }

  /**
   * Reads the fixed leading columns of the capacity detail query into the bean, starting at column
   * 1, and returns the index of the first metric-specific column. The reads follow the SELECT
   * order of SQL_MAX_LICENSE_USE_FOR_REPORT_DETAILS, so adding or moving a column there means
   * changing this method and every caller's follow-on reads.
   */
  private int createBeanFromResultSet(ResultSet rs, CapacityCsvAbstractBean bean)
      throws SQLException {
    int i = 1;
    bean.setProductId(DBUtility.getLong(rs, i++));
    bean.setProductName(DBUtility.getString(rs, i++));

    bean.setBundleId(DBUtility.getLong(rs, i++));
    bean.setBundleName(DBUtility.getString(rs, i++));
    bean.setPublisherName(DBUtility.getString(rs, i++));

    bean.setNodeName(DBUtility.getString(rs, i++));
    bean.setProcessor(DBUtility.getString(rs, i++));
    
    // The processor brand string comes from a LEFT JOIN and may be missing; it is stored as an
    // empty string instead of null.
    String processorBrandString = DBUtility.getOptCString(rs, i++);
    bean.setProcessorBrandString(processorBrandString == null ? "" : processorBrandString);
    
    bean.setHwmTimestamp(DBUtility.getGmtTimestamp(rs, i++));
    bean.setImportedPartNumbers(DBUtility.getString(rs, i++));
    // vm_id is read as an optional value so that a missing VM can be detected below.
    Long vmId = DBUtility.getOptLong(rs, i++);
    boolean recalcNeeded = DBUtility.getBoolean(rs, i++);
    bean.setRecalculationNeeded(recalcNeeded);
    // With no VM but a pending recalculation, the bean gets neutral values (VM 0, not deleted,
    // confirmed, reason -1), and the index jumps forward without reading the per-computer columns.
    if (vmId == null && recalcNeeded) {
      bean.setVmId(0L);
      bean.setComputerDeleted(false);
      bean.setUnconfirmedProductInstance(false);
      bean.setComputerReason((short) -1);
      i = i + 14;
    } else {
      bean.setVmId(vmId);
      bean.setComputerProductRelease(DBUtility.getString(rs, i++));
      bean.setComputerComponentName(DBUtility.getString(rs, i++));
      String path = DBUtility.getString(rs, i++);
      // Path and hostname are trimmed and null becomes an empty string, so the CSV never holds
      // null text for these two fields.
      bean.setComputerComponentPath(path == null ? "" : path.trim());
      String hostname = DBUtility.getString(rs, i++);
      bean.setComputer(hostname == null ? "" : hostname.trim());
      bean.setComputerIpAddress(DBUtility.getString(rs, i++));
      bean.setComputerOs(DBUtility.getString(rs, i++));
      bean.setComputerFirstSeen(DBUtility.getGmtTimestampAsDate(rs, i++));
      bean.setComputerLastSeen(DBUtility.getGmtTimestampAsDate(rs, i++));
      // Only the presence of a deletion time matters; a null deleted_time means the computer is
      // still active.
      Date computerDeletedTime = DBUtility.getGmtTimestamp(rs, i++);
      bean.setComputerDeleted(computerDeletedTime != null);
      // The confirmed column is inverted here, so a true status gives an instance that is not
      // unconfirmed.
      bean.setUnconfirmedProductInstance(!DBUtility.getBoolean(rs, i++));
      // Skips bundle_type, prod_id and metric_type_id, which the query selects but this bean does
      // not store.
      i++;
      i++;
      i++;
      // A missing exclusion (no excluded_targets match) is stored as reason -1.
      Short exclusionReason = DBUtility.getOptShort(rs, i++);
      if (exclusionReason == null) {
        exclusionReason = -1;
      }
      bean.setComputerReason(exclusionReason);
      bean.setComputerComment(DBUtility.getOptString(rs, i++));
    }
    return i;
  }

  /**
   * Lists per-computer PVU sub-capacity rows with node cores, PVUs, their limits and the VM's vCPU
   * at the product's peak time.
   */
  public List<PvuSubCapacityCsvBean> getLicenseUseForPVUSubReport(String hwmTableName,
                                                                  Date startDate, Date endDate,
                                                                  long computerGroupId,
                                                                  String auditTempTableName)
      throws IBMSlmException, SlmException {
    LT.enter(CLASS_NAME, "getLicenseUseForPVUSubReport");
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<PvuSubCapacityCsvBean> result = new LinkedList<PvuSubCapacityCsvBean>();
    try {
      // Extends the PVU full-capacity columns with the core and PVU limits and appends the vcpu
      // column. VCPU_JOIN_PART is supplied because that column reads the mv and ml measures.
      stmt =
          prepareStatementForReport(hwmTableName, startDate, endDate, computerGroupId,
              MetricType.PVU_SUB_CAP.getId(), MetricType.INTERNAL_PVU.getId(),
              IBMAggregatedNodeDetailsPvuSubDAO.getTableNameStatic(computerGroupId),
              ", (case when nc.pvu_per_core is null then scrc.pvu else nc.pvu_per_core end), cast((case when nc.pvu_per_core is null then 0 else 1 end) as char(1)), "
                  + " am.quantity, aggr_node.cores, aggr_node.cores_limit, aggr_node.pvus, aggr_node.pvus_limit"
                  + VCPU_COLUMN_PART, VCPU_JOIN_PART, auditTempTableName, false,
              ", null, null,  am.quantity, aggr_node.cores, aggr_node.cores_limit, aggr_node.pvus, aggr_node.pvus_limit , null ");

      rs = stmt.executeQuery();

      while (rs.next()) {
        PvuSubCapacityCsvBean csvBean = new PvuSubCapacityCsvBean();

        int i = createBeanFromResultSet(rs, csvBean);

        // The seven integer reads and the vcpu read follow the column fragment exactly: PVU per
        // core, custom flag, quantity, cores, cores limit, PVUs, PVUs limit, vcpu.
        int pvuPerCore = DBUtility.getInteger(rs, i++);
        boolean customPvuPerCore = DBUtility.getBoolean(rs, i++);
        int quantity = DBUtility.getInteger(rs, i++);
        int cores = DBUtility.getInteger(rs, i++);
        int coresLimit = DBUtility.getInteger(rs, i++);
        int pvus = DBUtility.getInteger(rs, i++);
        int pvusLimit = DBUtility.getInteger(rs, i++);
        // The stored vcpu is an integer scaled like the total-cores metric; dividing by that
        // metric's ratio gives the fractional vCPU count written to the CSV.
        double vCPU = ((double) DBUtility.getInteger(rs, i++))
            / ((double) Metric.TOTAL_CORES.getRATIO());

        CsvServerComment serverComment = CsvServerComment.NO_COMMENT;
        String serverName = csvBean.getNodeName();
        if (serverName != null && serverName.startsWith("TLM_VM_")) {
          serverComment = CsvServerComment.INCOMPLETE;
        } else if (coresLimit == 0 && cores == 0 && pvusLimit == 0 && pvus == 0) {
          serverComment = CsvServerComment.ALL_EXCLUDED;
        }
        csvBean.setServerComment(serverComment);

        csvBean.setProductPvus(quantity);
        csvBean.setPvuPerCore(pvuPerCore);
        csvBean.setCustomPvuPerCore(customPvuPerCore);
        csvBean.setNodeCpuCoreSubCap(cores);
        csvBean.setNodeCpuCoreSubCapLimit(coresLimit);
        csvBean.setNodePvuSubCap(pvus);
        csvBean.setNodePvuSubCapLimit(pvusLimit);
        csvBean.setVCPU(vCPU);

        result.add(csvBean);
      }
      DBUtility.close(stmt);
      DBUtility.close(rs);
    } catch (SQLException e) {
      throw SqlUtility.sqlToIBMSlmException(e);
    } finally {
      DBUtility.close(stmt);
      DBUtility.close(rs);
    }

    LT.exit(CLASS_NAME, "getLicenseUseForPVUSubReport");
    return result;
  }

  /**
   * Shared reader for the RVU and virtual-processor-core sub-capacity reports, which differ only
   * in the metric id and internal metric id passed in. The extra columns are quantity, node cores,
   * cores limit and vcpu.
   */
  private List<RvuSubCapacityCsvBean> getLicenseUseFormRVUSubReport(String hwmTableName,
                                                                    Date startDate, Date endDate,
                                                                    long computerGroupId,
                                                                    String auditTempTableName,
                                                                    short metricId,
                                                                    short internalMetricId)
      throws IBMSlmException, SlmException {
    LT.enter(CLASS_NAME, "getLicenseUseForRVUSubReport");
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<RvuSubCapacityCsvBean> result = new LinkedList<RvuSubCapacityCsvBean>();
    try {
      // Node details are also matched on metric type, since the same node-details table is used
      // for both metrics. The icpColumns fragment is passed only for the virtual-processor-core
      // metric and is null, therefore empty, for RVU.
      stmt =
          prepareStatementForReport(hwmTableName, startDate, endDate, computerGroupId, metricId,
              internalMetricId,
              IBMAggregatedNodeDetailsRvuSubDAO.getTableNameStatic(computerGroupId),
              ", am.quantity, aggr_node.cores, aggr_node.cores_limit" + VCPU_COLUMN_PART,
              VCPU_JOIN_PART, auditTempTableName, true, (metricId
                  == MetricType.VIRTUAL_PROCESSOR_CORE.getId())
                  ? ", am.quantity, aggr_node.cores, aggr_node.cores_limit, null" : null);

      rs = stmt.executeQuery();

      while (rs.next()) {
        RvuSubCapacityCsvBean csvBean = new RvuSubCapacityCsvBean();

        int i = createBeanFromResultSet(rs, csvBean);

        // Read in the order of the column fragment above: quantity, cores, cores limit, then the
        // scaled vcpu converted as in the PVU sub-capacity reader.
        int quantity = DBUtility.getInteger(rs, i++);
        int cores = DBUtility.getInteger(rs, i++);
        int coresLimit = DBUtility.getInteger(rs, i++);
        double vCPU = ((double) DBUtility.getInteger(rs, i++))
            / ((double) Metric.TOTAL_CORES.getRATIO());

        CsvServerComment serverComment = CsvServerComment.NO_COMMENT;
        String serverName = csvBean.getNodeName();
        if (serverName != null && serverName.startsWith("TLM_VM_")) {
          serverComment = CsvServerComment.INCOMPLETE;
        } else if (coresLimit == 0 && cores == 0) {
          serverComment = CsvServerComment.ALL_EXCLUDED;
        }
        csvBean.setServerComment(serverComment);

        csvBean.setProductRvus(quantity);
        csvBean.setNodeCpuCoreSubCap(cores);
        csvBean.setNodeCpuCoreSubCapLimit(coresLimit);
        csvBean.setVCPU(vCPU);

        result.add(csvBean);
      }
      DBUtility.close(stmt);
      DBUtility.close(rs);
    } catch (SQLException e) {
      throw SqlUtility.sqlToIBMSlmException(e);
    } finally {
      DBUtility.close(stmt);
      DBUtility.close(rs);
    }

    LT.exit(CLASS_NAME, "getLicenseUseForRVUSubReport");
    return result;
  }

  /**
   * RVU sub-capacity report: aggregated rows use the RVU sub-capacity id and inventory uses the
   * internal RVU MAPC id.
   */
  public List<RvuSubCapacityCsvBean> getLicenseUseForRVUSubReport(String hwmTableName,
                                                                  Date startDate, Date endDate,
                                                                  long computerGroupId,
                                                                  String auditTempTableName)
      throws IBMSlmException, SlmException {
    return getLicenseUseFormRVUSubReport(hwmTableName, startDate, endDate, computerGroupId,
        auditTempTableName, MetricType.RVU_SUB_CAP.getId(),
        MetricType.INTERNAL_RVU_MAPC.getId());
  }

  /**
   * Virtual-processor-core report: the same id serves as both the aggregated and the inventory
   * metric.
   */
  public List<RvuSubCapacityCsvBean> getLicenseUseForVPCSubReport(String hwmTableName,
                                                                  Date startDate, Date endDate,
                                                                  long computerGroupId,
                                                                  String auditTempTableName)
      throws IBMSlmException, SlmException {
    return getLicenseUseFormRVUSubReport(hwmTableName, startDate, endDate, computerGroupId,
        auditTempTableName, MetricType.VIRTUAL_PROCESSOR_CORE.getId(),
        MetricType.VIRTUAL_PROCESSOR_CORE.getId());
  }


  /**
   * Lists per-computer RVU full-capacity rows with the product quantity and node cores, without
   * extra joins or the optional metric match.
   */
  public List<RvuFullCapacityCsvBean> getLicenseUseForRVUFullReport(String hwmTableName,
                                                                    Date startDate, Date endDate,
                                                                    long computerGroupId,
                                                                    String auditTempTableName)
      throws IBMSlmException, SlmException {
    LT.enter(CLASS_NAME, "getLicenseUseForRVUFullReport");
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<RvuFullCapacityCsvBean> result = new LinkedList<RvuFullCapacityCsvBean>();
    try {
      // Only quantity and node cores are added after the fixed columns.
      stmt =
          prepareStatementForReport(hwmTableName, startDate, endDate, computerGroupId,
              MetricType.RVU_FULL_CAP.getId(), MetricType.INTERNAL_RVU_MAPC.getId(),
              IBMAggregatedNodeDetailsRvuFullDAO.getTableNameStatic(computerGroupId),
              ", am.quantity, aggr_node.cores", "", auditTempTableName, false, null);
      rs = stmt.executeQuery();

      while (rs.next()) {
        RvuFullCapacityCsvBean csvBean = new RvuFullCapacityCsvBean();

        int i = createBeanFromResultSet(rs, csvBean);

        int quantity = DBUtility.getInteger(rs, i++);
        int cores = DBUtility.getInteger(rs, i++);

        CsvServerComment serverComment = CsvServerComment.NO_COMMENT;
        String serverName = csvBean.getNodeName();
        if (serverName != null && serverName.startsWith("TLM_VM_")) {
          serverComment = CsvServerComment.INCOMPLETE;
        } else if (cores == 0) {
          serverComment = CsvServerComment.ALL_EXCLUDED;
        }
        csvBean.setServerComment(serverComment);

        csvBean.setProductRvus(quantity);
        csvBean.setNodeCpuCoreFullCap(cores);

        result.add(csvBean);
      }
      DBUtility.close(stmt);
      DBUtility.close(rs);
    } catch (SQLException e) {
      throw SqlUtility.sqlToIBMSlmException(e);
    } finally {
      DBUtility.close(stmt);
      DBUtility.close(rs);
    }

    LT.exit(CLASS_NAME, "getLicenseUseForRVUFullReport");
    return result;
  }
  
  /**
   * Generates a query for getting other metrics.
   */
  private PreparedStatement prepareStatementForOtherMetricReport(Date startDate, Date endDate,
                                                                 long computerGroupId,
                                                                 MetricType metricType,
                                                                 String auditTempTableName)
      throws IBMSlmException, SlmException {

    // Fills the other-metric template for one group, metric and period and returns the prepared
    // statement for the caller to execute and close.
    LT.enter(CLASS_NAME, "prepareStatementForOtherMetricReport");
    Connection connection = null;
    PreparedStatement stmt = null;

    try {
      connection = getConnection();
      // The base template already has the audit table, the full view, the other-metric table and
      // the period-date column filled in; only group, dates and metric remain.
      String baseSql = baseSqlForOtherMetricReport(computerGroupId, metricType, auditTempTableName);
      String sql = baseSql
          .replaceAll(REPORT_GROUP_CONDITION_PLACEHOLDER, "" + computerGroupId);
      // As in the capacity path, the end-date placeholder gets the report start and the start-date
      // placeholder gets the report end, so aggregated rows must overlap the period and peak dates
      // are capped at the report end.
      sql = sql.replaceAll(END_DATE_CONDITION_PLACEHOLDER,
          "" + DBUtility.formatDate(startDate));
      sql = sql.replaceAll(START_DATE_CONDITION_PLACEHOLDER,
          "" + DBUtility.formatDate(endDate));
      sql = sql.replaceAll(METRIC_TYPE_CONDITION_PLACEHOLDER, "" + metricType.getId());
      // This ordering is appended as written, with the am qualifiers kept, which peak_dates
      // aliased am satisfies.
      sql = sql + SQL_GET_LICENSE_USE_FOR_PVU_ORDER_BY;
      sql = sql + forceOrder();
      LT.debug("About to execute sql query:\n" + sql);
      stmt = connection.prepareStatement(sql);
      LT.debug(CLASS_NAME, "prepareStatementForOtherMetricReport", "Metric type: " + metricType
               + " sql: " + sql);
    } catch (SQLException e) {
      throw SqlUtility.sqlToIBMSlmException(e);
    }
    LT.exit(CLASS_NAME, "prepareStatementForOtherMetricReport");
    return stmt;
  }
  
  /**
   * Generates base SQL query template for other metrics.
   */
  private String baseSqlForOtherMetricReport(long computerGroupId,
                                             MetricType metricType,
                                             String auditTempTableName) {
    // The audit filter keeps only pairs of this metric, the full view and other-metric table are
    // resolved for the group, and inventory is compared with each row's peak date (am.end_time).
    return SQL_MAX_LICENSE_USE_FOR_INSTALL_REPORT_DETAILS
        .replace("%TEMP_TABLE%", auditTempTableName)
        .replace(AUDIT_TMP_FILTER_PLACEHOLDER, " where metric_id = " + metricType.getId())
        .replaceAll("%IBM_AGGR_FULL_VIEW_PLACEHOLDER%",
            IBMAggregatedMetricDAO.getFullViewNameById(computerGroupId))
        .replaceAll("%IBM_AGGR_METRIC_OTHER_TABLE_PLACEHOLDER%",
            IBMAggregatedMetricOtherDAO.getTableNameStatic(computerGroupId))
        .replaceAll(PERIOD_DATE_PLACEHOLDER, "am.end_time");
  }

  /**
   * Find data for Other metric report.
   */
  public List<OtherMetricCsvBean> getLicenseUseForOtherMetricReport(Date startDate, Date endDate,
                                                                    long computerGroupId, 
                                                                    String auditTempTableName,
                                                                    MetricType metricType)
      throws IBMSlmException, SlmException {
    LT.enter(CLASS_NAME, "getLicenseUseForOtherMetricReport");
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<OtherMetricCsvBean> result = new LinkedList<OtherMetricCsvBean>();
    try {
      // The statement comes back already prepared, with every placeholder filled for this metric
      // and group.
      stmt = prepareStatementForOtherMetricReport(startDate, endDate, computerGroupId, metricType,
          auditTempTableName);
      rs = stmt.executeQuery();

      while (rs.next()) {
        OtherMetricCsvBean csvBean = new OtherMetricCsvBean();

        // The report end date is passed so that the high-water-mark time can be capped at it.
        createBeanFromResultSet(rs, csvBean, endDate);

        result.add(csvBean);
      }
      DBUtility.close(stmt);
      DBUtility.close(rs);
    } catch (SQLException e) {
      throw SqlUtility.sqlToIBMSlmException(e);
    } finally {
      DBUtility.close(stmt);
      DBUtility.close(rs);
    }

    LT.exit(CLASS_NAME, "getLicenseUseForOtherMetricReport");
    return result;
  }
  
  /**
   * Reads one row of the other-metric detail query in its SELECT order, starting with the
   * inventory start and end times, and returns the index after the last column read. Unlike the
   * capacity reader, it has no VM column and no default branch, so every per-computer field is
   * always read.
   */
  private int createBeanFromResultSet(ResultSet rs, OtherMetricCsvBean bean, Date endDate)
      throws SQLException, IBMSlmException {
    int i = 1;
    // Inventory start and end come first; a null end means the installation is still open, because
    // the query maps the maximum timestamp to NULL.
    bean.setProdInvStart(DBUtility.getGmtTimestamp(rs, i++));
    bean.setProdInvEnd(DBUtility.getGmtTimestamp(rs, i++));
    bean.setProductId(DBUtility.getLong(rs, i++));
    bean.setProductName(DBUtility.getString(rs, i++));

    bean.setBundleId(DBUtility.getLong(rs, i++));
    bean.setBundleName(DBUtility.getString(rs, i++));
    bean.setPublisherName(DBUtility.getString(rs, i++));

    bean.setNodeName(DBUtility.getString(rs, i++));
    Timestamp hwm = DBUtility.getGmtTimestamp(rs, i++);
    // The peak time is capped at the report end: a peak time later than endDate is replaced by
    // endDate itself, and an earlier one is kept.
    bean.setHwmTimestamp(hwm.getTime() > endDate.getTime() ? endDate : hwm);
    bean.setImportedPartNumbers(DBUtility.getString(rs, i++));

    boolean recalcNeeded = DBUtility.getBoolean(rs, i++);
    bean.setRecalculationNeeded(recalcNeeded);

    bean.setComputerProductRelease(DBUtility.getString(rs, i++));
    bean.setComputerComponentName(DBUtility.getString(rs, i++));
    String path = DBUtility.getString(rs, i++);
    bean.setComputerComponentPath(path == null ? "" : path.trim());
    String hostname = DBUtility.getString(rs, i++);
    bean.setComputer(hostname == null ? "" : hostname.trim());
    bean.setComputerIpAddress(DBUtility.getString(rs, i++));
    bean.setComputerOs(DBUtility.getString(rs, i++));
    bean.setComputerFirstSeen(DBUtility.getGmtTimestampAsDate(rs, i++));
    bean.setComputerLastSeen(DBUtility.getGmtTimestampAsDate(rs, i++));
    Date computerDeletedTime = DBUtility.getGmtTimestamp(rs, i++);
    bean.setComputerDeleted(computerDeletedTime != null);
    bean.setUnconfirmedProductInstance(!DBUtility.getBoolean(rs, i++));
    // Skips bundle_type, prod_id and metric_type_id, as in the capacity reader.
    i++;
    i++;
    i++;
    Short exclusionReason = DBUtility.getOptShort(rs, i++);
    if (exclusionReason == null) {
      exclusionReason = (short) -1;
    }
    bean.setComputerReason(exclusionReason);
    bean.setComputerComment(DBUtility.getOptString(rs, i++));
    // The last column is the peak quantity from peak_dates, stored as the capacity value.
    bean.setCapacityData(DBUtility.getInteger(rs, i++));

    // Other-metric rows never get a TLM_VM_ or exclusion comment; they always get NO_COMMENT.
    CsvServerComment serverComment = CsvServerComment.NO_COMMENT;
    bean.setServerComment(serverComment);

    return i;
  }
  
  /**
   * Highest quantity per product, metric and bundle in the report period, taking the periodic
   * customizations into account.
   */
  private static final String MAXQUANTITY_PART_FOR_MAIN_ALL_METRICS_PANEL =
            " with maxquantity (product_id, metric_type_id, flex_id, bundle_id, bundle_type, quantity) as ( " +
                  "\tselect " +
                  "\t\tam.product_id, " +
                  "\t\tcase when b.type is null then am.metric_type_id else b.metric_id end as metric_type_id, " +
                  "\t\tam.bundle_id as flex_id, " +
                  "\t\tcase when am.metric_type_id = " + MetricType.FLEXPOINT.getId() + " then 0 else am.bundle_id end as bundle_id, " +
                  "\t\tcase when b.type is null then " + ProductBundleType.NONE.getId() + " else b.type end as bundle_type, " +
                  "\t\tcase " +
                  "         when cus.product_id is null then max(am.quantity) " +
                  "         else max(cus.custom_quantity) " +
                  "       end " +
                  "\tfrom " + "%IBM_AGGR_FULL_VIEW_PLACEHOLDER%" + " am " +
                  "   left join " + "forlmt.aggr_metric_periodic_customizations" + " cus on " +
                  "\t\tcus.product_id = am.product_id and " +
                  "\t\tcus.metric_id = am.metric_type_id and " +
                  "\t\tcus.bundle_id = am.bundle_id and " +
                  "\t\tcus.computer_group_id = " + "%QUERY_PLACEHOLDER_3%" + " and " +
                  "\t\tcus.start_time <= " + "%QUERY_PLACEHOLDER_1%" + " and " +
                  "\t\tcus.end_time >= " + "%QUERY_PLACEHOLDER_2%" +
                  "   left join ibm.bundles_v b on " +
                  "\t\tam.product_id = b.product_id and " +
                  "\t\tam.metric_type_id = " + MetricType.FLEXPOINT.getId() +
                  "   where " +
                  "\t\tam.start_time <= " + "%QUERY_PLACEHOLDER_1%" +
                  "\t\tand am.end_time >= " + "%QUERY_PLACEHOLDER_2%" +
                  "\tgroup by am.product_id, am.metric_type_id, am.bundle_id, cus.product_id, b.type, b.metric_id " +
                  "\tunion all " +
                  "\tselect " +
                  "\t\tcus.product_id, " +
                  "\t\tcus.metric_id, " +
                  "\t\tcus.bundle_id as flex_id, " +
                  "\t\tcus.bundle_id as bundle_id, " +
                  "\t\tcase when b.type is null then " + ProductBundleType.NONE.getId() + " else b.type end as bundle_type, " +
                  "\t\tmax(cus.custom_quantity) " +
                  "   from " + "forlmt.aggr_metric_periodic_customizations" + " cus " +
                  "\tleft join " + "%IBM_AGGR_FULL_VIEW_PLACEHOLDER%" + " am on " +
                  "\t\tam.product_id = cus.product_id and " +
                  "\t\tam.metric_type_id = cus.metric_id and " +
                  "\t\tam.bundle_id = cus.bundle_id and " +
                  "\t\tam.start_time <= " + "%QUERY_PLACEHOLDER_1%" + " and " +
                  "\t\tam.end_time >= " + "%QUERY_PLACEHOLDER_2%" +
                  "   left join ibm.bundles_v b on " +
                  "\t\tam.product_id = b.product_id and " +
                  "\t\tam.metric_type_id = " + MetricType.FLEXPOINT.getId() + // get the bundle_type as metric_id only for bundle products
                  "   where " + // skips customizations already covered by the first part of the union
                  "       am.product_id is null and " +
                  "\t\tcus.computer_group_id = " + "%QUERY_PLACEHOLDER_3%" + " and " +
                  "\t\tcus.start_time <= " + "%QUERY_PLACEHOLDER_1%" + " and " +
                  "\t\tcus.end_time >= " + "%QUERY_PLACEHOLDER_2%" +
                  "\tgroup by cus.product_id, cus.metric_id, cus.bundle_id, b.type " +
                  " ) ";

    /**
     * For each maxquantity entry, finds the full-view rows or group customizations that overlap
     * the period with exactly that quantity. A flexpoint row also matches when the entry is
     * bundled. The peak date is null for quantity -1, otherwise the customization or row end
     * capped at the report end. Rows are numbered per product, metric and flex_id by start time,
     * newest first, so number 1 is the latest occurrence of the peak. Entries with neither match
     * are dropped.
     */
    private static final String SQL_PEAK_PART = " , peak_dates (end_time, product_id, metric_type_id, flex_id, bundle_id, bundle_type, quantity, nr) AS ( "
                  + "   SELECT "
                  + "\t\tcase  "
                  + "\t\t\twhen am.quantity = -1 then null  "
                  + "  \t\twhen cus.product_id is null and v.end_time >= " + "%QUERY_PLACEHOLDER_1%" + " then " + "%QUERY_PLACEHOLDER_1%" + "   "
                  + "\t\twhen cus.product_id is not null and cus.end_time >= " + "%QUERY_PLACEHOLDER_1%" + " then " + "%QUERY_PLACEHOLDER_1%" + " "
                  + "\t\t\twhen cus.product_id is null then v.end_time  "
                  + "\t\t\telse cus.end_time "
                  + "\t\tend as end_time,  "
                  + "\t\tam.product_id, "
                  + "\t\tam.metric_type_id, "
                  + "\t\tam.flex_id, "
                  + "\t\tam.bundle_id, "
                  + "\t\tam.bundle_type, "
                  + "\t\tam.quantity, "
                  + "\t\tROW_NUMBER() OVER (PARTITION BY am.product_id, am.metric_type_id, am.flex_id ORDER BY COALESCE(cus.start_time, v.start_time) DESC) AS nr "
                  + "   FROM maxquantity AS am "
                  + "   LEFT JOIN " + "%IBM_AGGR_FULL_VIEW_PLACEHOLDER%" + " v ON "
                  + "\t\tam.product_id = v.product_id "
                  + "\t\tAND ("
                  + "\t\t\t\tam.metric_type_id = v.metric_type_id "
                  + "\t\t\t\tOR "
                  + "\t\t\t\t(am.bundle_type <> " + ProductBundleType.NONE.getId() + " AND v.metric_type_id = " + MetricType.FLEXPOINT.getId() + ")"
                  + "\t\t) "
                  + "\t\tAND am.flex_id = v.bundle_id "
                  + "\t\tAND am.quantity = v.quantity "
                  + "\t\tAND v.start_time <= " + "%QUERY_PLACEHOLDER_1%" + " "
                  + "\t\tAND v.end_time >= " + "%QUERY_PLACEHOLDER_2%"
                  + "   LEFT JOIN " + "forlmt.aggr_metric_periodic_customizations" + " cus ON "
                  + "\t\tam.product_id = cus.product_id "
                  + "\t\tAND am.metric_type_id = cus.metric_id "
                  + "\t\tAND am.flex_id = cus.bundle_id "
                  + "\t\tAND am.quantity = cus.custom_quantity "
                  + "\t\tAND cus.computer_group_id = " + "%QUERY_PLACEHOLDER_3%"
                  + "\t\tAND cus.start_time <= " + "%QUERY_PLACEHOLDER_1%" + " "
                  + "\t\tAND cus.end_time >= " + "%QUERY_PLACEHOLDER_2%" + " "
                  + "\tWHERE v.product_id IS NOT NULL OR cus.product_id IS NOT NULL "
                  + " ) ";


  /**
   * Keeps the latest peak date (nr = 1) of each bundled entry, keyed by product and flex_id, so
   * member quantities can be read on that day.
   */
  private static final String SQL_BUNDLES_PEAK_DATES_PART = 
                            ", flexpoint_peak_dates(end_time,product_id,flex_id) as ( "
                            + "\tselect "
                            + "\t\tend_time, "
                            + 		"product_id, "
                            + 		"flex_id "
                            + "\tfrom peak_dates pd "
                            + "\twhere pd.bundle_type <> " + ProductBundleType.NONE.getId()
                            + "\tand pd.nr = 1 "
                            + ") ";
    
  /**
   * Gives each bundle member its quantity on the bundle's peak date, preferring a customization
   * over the aggregated value, and converts it to flexpoint units as CEILING(quantity / divider *
   * factor). Quantity 10, divider 3 and factor 2 give CEILING(6.666) = 7, and a zero factor or
   * divider gives 0. Aggregated quantities that are null or not positive count as 0. The second
   * UNION branch adds customized members that have no aggregated row.
   */
  private static final String SQL_BUNDLES_PEAK_VALUES_PART = 
            " , flexpoint_peak_values (product_id, bundle_id, metric_type_id, quantity, flexpoint_peak_date, flexpoint_quantity) AS ( "
            + "\tSELECT "
            + "   distinct "
            + "   v.product_id, "
            + "   v.bundle_id, "
            + "   v.metric_type_id, "
            + "   CASE WHEN ampc.product_id IS NULL THEN v.quantity ELSE ampc.custom_quantity END as quantity, "
            + "\tcase when v.quantity = -1 and ampc.custom_quantity is null then null else pd.end_time end as flexpoint_peak_date, "
            + "\tcase when (fbd.factor = 0 or fbd.divider = 0) then 0 else "
            + "\t\t( "
            + "\t\t\tCEILING "
            + "\t\t\t( "
            + "\t\t\t\t( "
            + "\t\t\t\t\tcast "
            + "\t\t\t\t\t( "
            + "\t\t\t\t\t\t( "
            + "\t\t\t\t\t\t\tcase when ampc.custom_quantity is not null then ampc.custom_quantity else "
            + "\t\t\t\t\t\t\t( "
            + "\t\t\t\t\t\t\t\tcase when "
            + "\t\t\t\t\t\t\t\t( "
            + "\t\t\t\t\t  \t\t\t\tv.quantity is not null "
            + "\t\t\t\t\t  \t\t\t\tand v.quantity > 0 "
            + "\t\t\t\t   \t\t\t\t) "
            + "\t\t\t\t   \t\t\t\tthen v.quantity else 0 end "
            + "\t\t\t\t\t\t\t) "
            + "\t\t\t\t\t\t\tend "
            + "\t\t\t\t\t\t) as decimal(31,3) "
            + "\t\t\t\t\t) / fbd.divider "
            + "\t\t\t\t) * fbd.factor "
            + "\t\t\t) "
            + "\t\t) "
            + "\tend as flexpoint_quantity "
            + "   FROM " + "%IBM_AGGR_FULL_VIEW_PLACEHOLDER%" + " v "
            + "   JOIN flexpoint_peak_dates AS pd ON pd.flex_id = v.bundle_id "
            + "   AND v.start_time <= pd.end_time "
            + "   AND v.end_time >= pd.end_time "
            + "   join ibm.flexpoint_bundles_details_v fbd on fbd.bundle_id = v.bundle_id "
            + "   and fbd.product_id = v.product_id "
            + "   and fbd.metric_id = "
            + "   ( "
            + "      case when v.metric_type_id = 4 then 5 when v.metric_type_id = 8 then 6 else v.metric_type_id end "
            + "   ) "
            + "   LEFT JOIN " + "forlmt.aggr_metric_periodic_customizations" + " ampc ON "
            + "\tv.product_id = ampc.product_id "
            + "   AND v.metric_type_id = ampc.metric_id "
            + "   AND v.bundle_id = ampc.bundle_id "
            + "   AND ampc.computer_group_id = " + "%QUERY_PLACEHOLDER_3%"
            + "   AND ampc.start_time <= pd.end_time "
            + "   AND ampc.end_time >= pd.end_time "
            + "\tUNION "
            + "   SELECT "
            + "   distinct "
            + "   ampc.product_id, "
            + "   ampc.bundle_id, "
            + "   ampc.metric_id, "
            + "   ampc.custom_quantity, "
            + "   pd.end_time as flexpoint_peak_date, "
            + "\tcase when (fbd.factor = 0 or fbd.divider = 0) then 0 else "
            + "\t\t( "
            + "\t\t\tCEILING "
            + "\t\t\t( "
            + "\t\t\t\t( "
            + "\t\t\t\t\tcast ( ampc.custom_quantity as decimal(31,3) ) / fbd.divider "
            + "\t\t\t\t) * fbd.factor "
            + "\t\t\t) "
            + "\t\t) "
            + "\tend as flexpoint_quantity "
            + "   FROM " + "forlmt.aggr_metric_periodic_customizations" + " ampc "
            + "   JOIN flexpoint_peak_dates AS pd ON pd.flex_id = ampc.bundle_id "
            + "   AND ampc.start_time <= pd.end_time "
            + "   AND ampc.end_time >= pd.end_time "
            + "   AND ampc.computer_group_id = " + "%QUERY_PLACEHOLDER_3%"
            + "   join ibm.flexpoint_bundles_details_v fbd on fbd.bundle_id = ampc.bundle_id "
            + "   and fbd.product_id = ampc.product_id "
            + "   and fbd.metric_id = "
            + "   ( "
            + "      case when ampc.metric_id = 4 then 5 when ampc.metric_id = 8 then 6 else ampc.metric_id end "
            + "   ) "
            + " ) ";
            
  /**
   * Query producing the product bundle report.
   */
  private static final String SQL_MAX_LICENSE_USE_FOR_REPORT =
          MAXQUANTITY_PART_FOR_MAIN_ALL_METRICS_PANEL
          + SQL_PEAK_PART
          + SQL_BUNDLES_PEAK_DATES_PART
          + " , flexpoint_peak_values (product_id, bundle_id, metric_type_id, quantity, flexpoint_peak_date, flexpoint_quantity) AS ( "
          + "\tSELECT "
          + "   distinct "
          + "   v.product_id, "
          + "   v.bundle_id, "
          + "   v.metric_type_id, "
          + "   CASE WHEN ampc.product_id IS NULL THEN v.quantity ELSE ampc.custom_quantity END as quantity, "
          + "\tcase when v.quantity = -1 and ampc.custom_quantity is null then null else pd.end_time end as flexpoint_peak_date, "
          + "\tcase when (fbd.factor = 0 or fbd.divider = 0) then 0 else "
          + "\t\t( "
          + "\t\t\tCEILING "
          + "\t\t\t( "
          + "\t\t\t\t( "
          + "\t\t\t\t\tcast "
          + "\t\t\t\t\t( "
          + "\t\t\t\t\t\t( "
          + "\t\t\t\t\t\t\tcase when ampc.custom_quantity is not null then ampc.custom_quantity else "
          + "\t\t\t\t\t\t\t( "
          + "\t\t\t\t\t\t\t\tcase when "
          + "\t\t\t\t\t\t\t\t( "
          + "\t\t\t\t\t  \t\t\t\tv.quantity is not null "
          + "\t\t\t\t\t  \t\t\t\tand v.quantity > 0 "
          + "\t\t\t\t   \t\t\t\t) "
          + "\t\t\t\t   \t\t\t\tthen v.quantity else 0 end "
          + "\t\t\t\t\t\t\t) "
          + "\t\t\t\t\t\t\tend "
          + "\t\t\t\t\t\t) as decimal(31,3) "
          + "\t\t\t\t\t) / fbd.divider "
          + "\t\t\t\t) * fbd.factor "
          + "\t\t\t) "
          + "\t\t) "
          + "\tend as flexpoint_quantity "
          + "   FROM " + "%IBM_AGGR_FULL_VIEW_PLACEHOLDER%" + " v "
          + "   JOIN flexpoint_peak_dates AS pd ON pd.flex_id = v.bundle_id "
          + "   AND v.start_time <= pd.end_time "
          + "   AND v.end_time >= pd.end_time "
          + "   join ibm.flexpoint_bundles_details_v fbd on fbd.bundle_id = v.bundle_id "
          + "   and fbd.product_id = v.product_id "
          + "   and fbd.metric_id = "
          + "   ( "
          + "      case when v.metric_type_id = 4 then 5 when v.metric_type_id = 8 then 6 else v.metric_type_id end "
          + "   ) "
          + "   LEFT JOIN " + "forlmt.aggr_metric_periodic_customizations" + " ampc ON "
          + "\tv.product_id = ampc.product_id "
          + "   AND v.metric_type_id = ampc.metric_id "
          + "   AND v.bundle_id = ampc.bundle_id "
          + "   AND ampc.computer_group_id = " + "%QUERY_PLACEHOLDER_3%"
          + "   AND ampc.start_time <= pd.end_time "
          + "   AND ampc.end_time >= pd.end_time "
          + "\tUNION "
          + "   SELECT "
          + "   distinct "
          + "   ampc.product_id, "
          + "   ampc.bundle_id, "
          + "   ampc.metric_id, "
          + "   ampc.custom_quantity, "
          + "   pd.end_time as flexpoint_peak_date, "
          + "\tcase when (fbd.factor = 0 or fbd.divider = 0) then 0 else "
          + "\t\t( "
          + "\t\t\tCEILING "
          + "\t\t\t( "
          + "\t\t\t\t( "
          + "\t\t\t\t\tcast ( ampc.custom_quantity as decimal(31,3) ) / fbd.divider "
          + "\t\t\t\t) * fbd.factor "
          + "\t\t\t) "
          + "\t\t) "
          + "\tend as flexpoint_quantity "
          + "   FROM " + "forlmt.aggr_metric_periodic_customizations" + " ampc "
          + "   JOIN flexpoint_peak_dates AS pd ON pd.flex_id = ampc.bundle_id "
          + "   AND ampc.start_time <= pd.end_time "
          + "   AND ampc.end_time >= pd.end_time "
          + "   AND ampc.computer_group_id = " + "%QUERY_PLACEHOLDER_3%"
          + "   join ibm.flexpoint_bundles_details_v fbd on fbd.bundle_id = ampc.bundle_id "
          + "   and fbd.product_id = ampc.product_id "
          + "   and fbd.metric_id = "
          + "   ( "
          + "      case when ampc.metric_id = 4 then 5 when ampc.metric_id = 8 then 6 else ampc.metric_id end "
          + "   ) "
          + " ) "
          + " select "
          + "\tpub.name as publisher_name, "
          + "\tst.name as product_name, "
          + "\tam.metric_type_id as metric_type, "
          + "\tam.bundle_id as bundle_id, "
          + "\tbundles.name as bundle_name, "
          + "\t( case when fpv.quantity is null then am.quantity else fpv.quantity end ) as metric_quantity, "
          + "   ( case when fpv.flexpoint_quantity is null then -1 else fpv.flexpoint_quantity end ) as metric_flexpoint_quantity, "
          + "   ( case when fpv.flexpoint_peak_date is not null then fpv.flexpoint_peak_date else pd.end_time end ) as quantity_peak_date, "
          + " \tpn.part_numbers as imported_part_numbers, "
          + " \tcase when r.id is null then 0 else 1 end as recalc_needed "
          + " from maxquantity am "
          + " join ibm.bundles_v bundles on bundles.id = am.bundle_id "
          + " join forlmt.software_titles_v st on "
          + "\tam.product_id = st.id "
          + " join forlmt.publishers_v pub on "
          + "\tpub.id = st.publisher_id "
          + " join adm.all_metrics m on m.id = am.metric_type_id "
          + " left join forlmt.software_titles_v bundle_st on "
          + "\tbundles.product_id = bundle_st.id "
          + " left join peak_dates pd on "
          + " \tam.product_id = pd.product_id "
          + " \tand am.flex_id = pd.flex_id "
          + " \tand am.metric_type_id = pd.metric_type_id "
          + "   and pd.nr = 1 "
          + " left join flexpoint_peak_values fpv on "
          + " \tam.product_id = fpv.product_id "
          + "   and am.bundle_id = fpv.bundle_id "
          + "   and am.metric_type_id = fpv.metric_type_id "
          + " left join sam.part_numbers_matched pn on "
          + "   pn.product_id = st.id "
          + "\tand pn.metric_id = (case when am.metric_type_id in (3,4) then 5 else (case when am.metric_type_id in (7,8) then 6 else am.metric_type_id end ) end ) "
          + "   and pn.computer_group_id = " + REPORT_GROUP_CONDITION_PLACEHOLDER
          + " left join forlmt.aggr_pending r on "
          + "\tam.product_id = r.product_id "
          + "\tand r.metric_id = "
          + "(" 
          + "\t\t\t\t\t\tcase "
          + "\t\t\t\t\t\t\twhen am.bundle_type <> " + ProductBundleType.NONE.getId()
          + "\t\t\t\t\t\t\t\tthen " + MetricType.FLEXPOINT.getId()
          + "\t\t\t\t\t\t\telse ( "
          + "\t\t\t\t\t\t\t\tcase "
          + "\t\t\t\t\t\t\t\t\twhen am.metric_type_id in (3,4) "
          + "\t\t\t\t\t\t\t\tthen 5 "
          + "\t\t\t\t\t\t\t\telse (case when am.metric_type_id in (7,8) then 6 else am.metric_type_id end ) "
          + "\t\t\t\t\t\t\tend ) "
          + "\t\t\t\t\t\tend ) "
          + "\tand r.report_group_id = " + "%QUERY_PLACEHOLDER_3%" 
          + "\tand r.start_date <= " + "%QUERY_PLACEHOLDER_1%"
          + "\tand r.end_date >= " + "%QUERY_PLACEHOLDER_2%" 
          + " where (am.bundle_type = " + PRODUCT_BUNDLE_TYPE_FILTER_PLACEHOLDER + " and am.product_id " + "%QUERY_PLACEHOLDER_4%" 
          + ")"
          + "        or "
          + "\t\tam.bundle_id in ( "
          + "\t\t\t\tselect id from ibm.bundles where id > " + 0
          + " and type = " + PRODUCT_BUNDLE_TYPE_FILTER_PLACEHOLDER 
          + "              " + " and product_id " + "%QUERY_PLACEHOLDER_4%"
          + "\t\t) "
          + " order by am.bundle_id, am.flex_id ";

  /**
   * Builds the product bundle summary: for each product entry of the requested bundle type among
   * the given products, and for each bundle of that type owned by one of them, it returns the peak
   * quantity, its flexpoint equivalent (-1 when none), the peak date, part numbers and a
   * pending-recalculation flag. Rows are ordered by bundle id and flex id.
   */
  public List<ProductBundleReportBean> getLicenseUseForProductBundleReport(Date startDate,
                                                                   Date endDate,
                                                                   long computerGroupId,
                                                                   short bundleType,
                                                                   Set<Long> bundleProductIds)
      throws IBMSlmException, SlmException {
    LT.enter(CLASS_NAME, "getLicenseUseForFlexpointReport");
    Connection connection = null;
    Statement stmt = null;
    ResultSet rs = null;
    List<ProductBundleReportBean> result = new LinkedList<ProductBundleReportBean>();
    try {
      connection = getConnection();
      // %QUERY_PLACEHOLDER_1% gets the report end and _2 the start, for the overlap tests. _3 and
      // the report-group placeholder get the group id. _4 gets the predicate text built from the
      // product id set, placed straight after product_id, so that text must form the whole
      // condition.
      String baseSql = SQL_MAX_LICENSE_USE_FOR_REPORT
          .replace("%QUERY_PLACEHOLDER_1%", DBUtility.printGmtDate(endDate))
          .replace("%QUERY_PLACEHOLDER_2%", DBUtility.printGmtDate(startDate))
          .replace("%QUERY_PLACEHOLDER_3%", String.valueOf(computerGroupId))
          .replace(REPORT_GROUP_CONDITION_PLACEHOLDER, "" + computerGroupId)
          .replace(PRODUCT_BUNDLE_TYPE_FILTER_PLACEHOLDER, bundleType + "")
          .replace("%QUERY_PLACEHOLDER_4%", DBUtility.buildInClause(bundleProductIds));
      // The full-view name depends on the computer group, so it is substituted after the
      // group-independent placeholders.
      String sql = baseSql.replace("%IBM_AGGR_FULL_VIEW_PLACEHOLDER%",
              IBMAggregatedMetricDAO.getFullViewNameById(Long.valueOf(computerGroupId)))
              .replace("%AGGR_HWM_TIME_TABLE_PLACEHOLDER%",
              IBMAggregatedHWMTimeDAO.getViewInterfaceNameStatic(Long.valueOf(computerGroupId)));
      sql += forceOrder();
      LT.debug("About to execute sql query:\n" + sql);
      // A plain Statement is enough here because every value is already written into the SQL text.
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      // Each row becomes one bean, in the query's order.
      while (rs.next()) {
          getOneRow(rs, result);
      }
      DBUtility.close(stmt);
      DBUtility.close(rs);
    } catch (SQLException e) {
      throw SqlUtility.sqlToIBMSlmException(e);
    } finally {
      DBUtility.close(stmt);
      DBUtility.close(rs);
    }
    LT.exit(CLASS_NAME, "getLicenseUseForFlexpointReport");
    return result;
  }
  
  /**
   * Reads one row of the product bundle query in its SELECT order and appends a bean built from
   * it. The flexpoint quantity is -1 when no flexpoint value was computed, and the peak date falls
   * back to the entry's own peak date when the bundle gave none.
   */
  private void getOneRow(ResultSet rs, 
                         List<ProductBundleReportBean> result) 
      throws SQLException {
    int i = 1;
    String publisherName = DBUtility.getString(rs, i++);
    String productName = DBUtility.getString(rs, i++);
    int metricTypeId = DBUtility.getInteger(rs, i++);
    long bundleId = DBUtility.getLong(rs, i++);
    String bundleName = DBUtility.getString(rs, i++);
    long quantity = DBUtility.getLong(rs, i++);
    long flexpointQuantity = DBUtility.getLong(rs, i++);
    Date quantityPeakDate = DBUtility.getDate(rs, i++);
    String importedPartNumbers = DBUtility.getString(rs, i++);
    boolean isRecalcNeeded = DBUtility.getBoolean(rs, i++);

    ProductBundleReportBean reportBean =
        new ProductBundleReportBean(publisherName, importedPartNumbers, productName, quantity, 
            flexpointQuantity, metricTypeId, bundleId, bundleName, isRecalcNeeded,
            quantityPeakDate);

    result.add(reportBean);
  }
  
  /**
   * Query used to find related products for a bundle and the metric that is associated to that
   * product.
   */
  private static final String SQL_FIND_PRODUCTS_METRICS_UNDER_BUNDLE = " select "
      + "\tam.bundle_id, "
      + "\tam.product_id, "
      + "\tam.metric_type_id "
      + " from ibm.bundles b "
      + " join " + "%IBM_AGGR_FULL_VIEW_PLACEHOLDER%" + " am on "
      + "\tam.bundle_id = b.id and "
      + "\tam.metric_type_id <> " + MetricType.FLEXPOINT.getId()
      + " where "
      + "\tb.product_id " + "%QUERY_PLACEHOLDER_0%"
      + "\tand am.start_time <= " + "%QUERY_PLACEHOLDER_1%"
      + "\tand am.end_time >= " + "%QUERY_PLACEHOLDER_2%";

  /**
   * Returns, for bundles owned by the given products, which member products appear under each
   * bundle, grouped first by metric id and then by bundle id. Only non-flexpoint aggregated rows
   * that overlap the period count. A null or empty product set returns an empty map without
   * touching the database.
   */
  public Map<Integer,Map<Long, Set<Long>>> findProductsUnderBundles(Long computerGroupId, 
                                      Set<Long> bundleProductIds,
                                      Date startDate, Date endDate)
      throws IBMSlmException, SlmException {
    LT.enter(CLASS_NAME, "findProductsUnderBundles");
    Connection connection = null;
    Statement stmt = null;
    ResultSet rs = null;
    Map<Integer, Map<Long, Set<Long>>> result = new HashMap<>();
    // Skipping the query on an empty set also avoids building an IN clause from no ids.
    if (bundleProductIds != null && bundleProductIds.size() > 0) {
      try {
        connection = getConnection();
        String sql = SQL_FIND_PRODUCTS_METRICS_UNDER_BUNDLE
                .replace("%IBM_AGGR_FULL_VIEW_PLACEHOLDER%",
                        IBMAggregatedMetricDAO.getFullViewNameById(computerGroupId))
                .replace("%QUERY_PLACEHOLDER_0%", DBUtility.buildInClause(bundleProductIds))
                .replace("%QUERY_PLACEHOLDER_1%", DBUtility.printGmtDate(endDate))
                .replace("%QUERY_PLACEHOLDER_2%", DBUtility.printGmtDate(startDate));
        stmt = connection.createStatement();
        rs = stmt.executeQuery(sql);
        while (rs.next()) {
          Long bundleId = DBUtility.getLong(rs, 1);
          Long productId = DBUtility.getLong(rs, 2);
          Integer metricId = DBUtility.getInteger(rs, 3);
          // The nested maps are created on first use, so a metric or bundle only appears once it
          // has at least one product.
          Map<Long,Set<Long>> s = result.get(metricId);
          if (s == null) {
            s = new HashMap<>();
            result.put(metricId, s);
          }
          Set<Long> l = s.get(bundleId);
          if (l == null) {
            l = new HashSet<>();
            s.put(bundleId, l);
          }
          // Products are stored in a set, so rows repeated over several periods add each product
          // only once per metric and bundle.
          l.add(productId);
        }
        DBUtility.close(stmt);
        DBUtility.close(rs);
      } catch (SQLException e) {
        throw SqlUtility.sqlToIBMSlmException(e);
      } finally {
        DBUtility.close(stmt);
        DBUtility.close(rs);
      }
    }
    LT.exit(CLASS_NAME, "findProductsUnderBundles");
    return result;
  }
    
}
