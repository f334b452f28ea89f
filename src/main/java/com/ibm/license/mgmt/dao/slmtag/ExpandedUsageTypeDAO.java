/*
 * Loads the rows of the expanded usage types table as value objects and fills in their unresolved
 * metric and bundle ids with two set-based UPDATE statements. A value of -1 in metric_id or
 * bundle_id marks a row as unresolved, and each update touches only such rows, so running it again
 * leaves resolved rows alone. Call updateMetricIds before updateBundleIds: a metric_id still at -1
 * is outside the passed aggregable list (unless -1 is in it), so the bundle update would send that
 * row to bundle 0.
 */
package com.ibm.license.mgmt.dao.slmtag;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Expanded usage types persistence.
 *
 */
public class ExpandedUsageTypeDAO extends DAO {
    
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    public static final String TABLE_NAME = "sam.expanded_usage_types";
    
    /**
     * Marker for a bundle_id that has not been resolved yet; the bundle update selects only rows
     * holding it.
     */
    public static final int UNKNOWN_BUNDLE = -1;
    
    /**
     * Token in the bundle update text that updateBundleIds replaces with the clause built from the
     * metric array; it follows NOT, so the substituted text must form the list test that NOT
     * negates.
     */
    private static final String METRICS_PLACEHOLDER = "%METRICS_PLACEHOLDER%";

    /* Columns */
    private static final String ALL =
        " id, "+
        " type, "+
        " sub_type, "+
        " metric_id, "+
        " bundle_id ";

    /* SQL Statements */
    private static final String SQL_LOAD_ALL =
        " SELECT " + ALL + " FROM " + TABLE_NAME;
    
    /**
     * Sets metric_id from the metric whose code_name equals the row's type, only for rows still at
     * -1 whose type exists among the metric code names, so an updated row always finds a metric.
     */
    private static final String SQL_UPDATE_METRIC_IDS =
        " UPDATE " + TABLE_NAME + " SET metric_id = " +
            "(SELECT m.id FROM adm.all_metrics m WHERE m.code_name = type) " +
        " WHERE " +
            "   type IN (SELECT code_name FROM adm.all_metrics) AND " +
            "   metric_id = -1 ";
    
    /**
     * For each row with an unknown bundle, takes MIN over bundles whose name equals sub_type plus
     * bundle id 0 when sub_type is null or empty or the metric is not aggregable. Example:
     * sub_type 'X' naming bundle 7 with an aggregable metric yields 7; the same row with a
     * non-aggregable metric also matches bundle 0, so MIN yields 0 if bundle 0 exists. The outer
     * WHERE repeats these tests, so a row whose sub_type names no bundle and whose metric is
     * aggregable stays at -1.
     */
    private static final String SQL_UPDATE_BUNDLE_IDS =
        " UPDATE " + TABLE_NAME + " SET bundle_id = (" +
            "    SELECT MIN(b.id) " +
            "   FROM ibm.bundles_v b " +
            "   WHERE b.name = " + TABLE_NAME + ".sub_type OR (" +
            "      b.id = 0 AND (" +
            "        sub_type IS NULL OR sub_type = '' OR " + TABLE_NAME + ".metric_id " + 
                        "NOT " + METRICS_PLACEHOLDER + " " +
            "    )" +
            "    )" +
            "  )" +
            "  WHERE " +
            "   bundle_id = " + UNKNOWN_BUNDLE + " AND (" +
            "      " + TABLE_NAME + ".sub_type IS NULL OR " +
            "     " + TABLE_NAME + ".sub_type = '' OR " +
            "     " + TABLE_NAME + ".sub_type IN (SELECT name FROM ibm.bundles_v) OR " +
            "     " + TABLE_NAME + ".metric_id " + 
                        "NOT " + METRICS_PLACEHOLDER + " " +
            "  ) ";

    
    /**
     * Returns every row, in whatever order the database yields, as ExpandedUsageTypeVO; an empty
     * table gives an empty list.
     */
    public List<ExpandedUsageTypeVO> loadAll() throws SlmException {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        List<ExpandedUsageTypeVO> result = new ArrayList<ExpandedUsageTypeVO>();
        try {
            con = getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(SQL_LOAD_ALL);
            while (rs.next()) {
                result.add((ExpandedUsageTypeVO)createVOFromResultSet(rs));
            }
        } catch (SQLException e) {
            // SQL failures are logged and rethrown as SlmException; the finally block closes the
            // result set and statement either way.
            LT.error(e.getLocalizedMessage());
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        return result;
    }
    
    public void updateMetricIds() throws SlmException {
        update(SQL_UPDATE_METRIC_IDS);
    }
    
    /**
     * slmAggregableMetrics holds the metric ids that may be tied to a named bundle; rows whose
     * metric_id is outside it fall back to bundle 0. The clause is spliced into the SQL text
     * rather than bound as parameters.
     */
    public void updateBundleIds(short[] slmAggregableMetrics) throws SlmException {
        update(SQL_UPDATE_BUNDLE_IDS.replace(METRICS_PLACEHOLDER,
                DBUtility.buildInClause(slmAggregableMetrics)));
    }

    /**
     * Creates <code>PersistentVO</code> based on the information from the 
     * result set.
     * @param rs
     *        result set from the database
     * @return <code>PersistentVO</code>
     * @throws java.sql.SQLException
     *         when a <code>SQLException</code> exception occurs
     */
    @Override
    protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
        ExpandedUsageTypeVO vo = new ExpandedUsageTypeVO();
        // Columns are read by position, so this order must match the ALL list: id, type, sub_type,
        // metric_id, bundle_id.
        int i = 1;
        vo.setOid(DBUtility.getLong(rs, i++));
        vo.setType(DBUtility.getString(rs, i++));
        vo.setSubType(DBUtility.getString(rs, i++));
        // metric_id and bundle_id go into the nullable Long fields through getOptLong, while id is
        // read with getLong.
        vo.setMetricId(DBUtility.getOptLong(rs, i++));
        vo.setBundleId(DBUtility.getOptLong(rs, i++));
        return vo;
    }
    
    /**
     * Holder for one expanded usage type row; metricId and bundleId are boxed Longs and may be
     * null.
     */
    public static class ExpandedUsageTypeVO extends PersistentVO {

        private String type;
        private String subType;
        private Long metricId;
        private Long bundleId;
        
        public ExpandedUsageTypeVO() {}
        
        public ExpandedUsageTypeVO(long oid, String type, String subType, 
                Long metricId, Long bundleId) {
            super(oid);
            this.type = type;
            this.subType = subType;
            this.metricId = metricId;
            this.bundleId = bundleId;
        }

        /**
         * @return the type
         */
        public String getType() {
            return type;
        }

        /**
         * @param type the type to set
         */
        public void setType(String type) {
            this.type = type;
        }

        /**
         * @return the subType
         */
        public String getSubType() {
            return subType;
        }

        /**
         * @param subType the subType to set
         */
        public void setSubType(String subType) {
            this.subType = subType;
        }

        /**
         * @return the metricId
         */
        public Long getMetricId() {
            return metricId;
        }

        /**
         * @param metricId the metricId to set
         */
        public void setMetricId(Long metricId) {
            this.metricId = metricId;
        }

        /**
         * @return the bundleId
         */
        public Long getBundleId() {
            return bundleId;
        }

        /**
         * @param bundleId the bundleId to set
         */
        public void setBundleId(Long bundleId) {
            this.bundleId = bundleId;
        }

        @Override
        public String toString() {
            return "ExpandedUsageTypeVO [type=" + type + ", subType="
                    + subType + ", metricId=" + metricId + ", bundleId="
                    + bundleId + "]";
        }
    }
}
