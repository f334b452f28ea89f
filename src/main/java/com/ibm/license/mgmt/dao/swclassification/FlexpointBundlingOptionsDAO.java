/*
 * Finds which Flexpoint bundles fit a set of ids held in a caller-named table, and moves inventory
 * instances into or out of such a bundle. The table name is written into the SQL text in place of
 * a placeholder rather than bound as a parameter. findBundlingOptions reads products_metrics ids
 * from that table, while assignToFlexpointBundle reads prod_inv ids. Each listed instance is
 * widened to every prod_inv row with the same instance_hash and branch_id before updating. Result
 * rows become FlexpointBundlingOptionsVO objects through createVOFromResultSet.
 */
package com.ibm.license.mgmt.dao.swclassification;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

/*
 * This class performs database query used for determining possible list of available Bundles
 * 
 * For use in Flexpoint 
 */
public class FlexpointBundlingOptionsDAO extends DAO {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;    
    
    private static final String CLASS_NAME = BundlingOptionsDAO.class.getName();

    /**
     * Marker replaced by the caller's table name. The select query uses it twice, and both
     * occurrences must name the same table for the count comparison to hold.
     */
    private static final String TEMP_TABLE_PLACEHOLDER = "%TEMP_TABLE_PLACEHOLDER%";
    
    /**
     * Keeps only bundles that offer every id in the table. Ids are matched through product and
     * metric to the Flexpoint bundle details, and a bundle survives when its row count equals the
     * table's id count. For example, with three ids and a bundle listing the product and metric of
     * two of them, the count is 2 against 3 and the bundle is dropped. An empty table yields no
     * rows.
     */
    private static final String SQL_SELECT_BUNDLING_OPTIONS =
        "   WITH sum_of_bundling_options(product_metric_id, bundle_id, bundle_name) AS ( " +
        "   SELECT " +
        "     tmp.id, " +
        "     fbd.bundle_id, " +
        "     bun.name " +
        "   FROM " + TEMP_TABLE_PLACEHOLDER + " tmp " +
        "   JOIN sam.products_metrics pm ON tmp.id = pm.id " +
        "   JOIN ibm.flexpoint_bundles_details_v fbd ON pm.product_id = fbd.product_id AND pm.metric_id = fbd.metric_id " +
        "   JOIN ibm.bundles_v bun ON bun.id = fbd.bundle_id " +
        " ) " +
        " SELECT " +
        "   bundle_id, " +
        "   bundle_name " +
        " FROM sum_of_bundling_options " +
        " GROUP BY bundle_id, bundle_name " +
        " HAVING COUNT(product_metric_id) = ( " +
        "  SELECT COUNT(id) " +
        "   FROM " + TEMP_TABLE_PLACEHOLDER + " ) ";
    
    /**
     * The three placeholders all take the bundle id: the bundle details filter, so only branches
     * whose product and metric belong to that bundle qualify, then the skip of rows already in it,
     * then the new value. Deleted branches are ignored. bundle_type becomes SIMPLE for non-complex
     * branches and COMPLEX_USER_DEFINED otherwise.
     */
    private static final String SQL_ASSIGN_TO_FLEXPOINT_BUNDLE =
        "   MERGE INTO adm.prod_inv pi " +
        " USING ( " +
        "   SELECT DISTINCT " +
        "     pi2.id AS prod_inv_id, " +
        "     CASE " +
        "       WHEN b.is_complex = 0 THEN " + BundleType.SIMPLE +
        "       ELSE " + BundleType.COMPLEX_USER_DEFINED +
        "     END AS bundle_type " +
        "   FROM " + TEMP_TABLE_PLACEHOLDER + " tmp " + 
        "   JOIN adm.prod_inv pi1 ON pi1.id = tmp.id " + 
        "   JOIN adm.branch b ON b.id = pi1.branch_id AND b.is_deleted = 0 " +
        "   JOIN adm.prod_inv pi2 ON pi1.instance_hash = pi2.instance_hash AND pi1.branch_id = pi2.branch_id " + 
        "   JOIN ibm.flexpoint_bundles_details_v fbd ON fbd.product_id = b.product_id AND fbd.metric_id = b.metric_id AND fbd.bundle_id = ? " +
        " ) tmp ON tmp.prod_inv_id = pi.id AND bundle_id <> ? " +
        " WHEN MATCHED THEN UPDATE SET " +
        "   bundle_id = ?, " +
        "   bundle_type = tmp.bundle_type " + 
        semicolonForMSSQL();

    /**
     * Sets bundle_id to 0 on every row sharing instance_hash and branch_id with a listed instance,
     * skipping rows already at 0. bundle_type is not touched here.
     */
    private static final String SQL_UNASSIGN_FROM_FLEXPOINT_BUNDLE =
        " MERGE INTO adm.prod_inv pi " + 
        " USING ( " +
        "   SELECT DISTINCT " +
        "     pi2.id AS prod_inv_id " +
        "   FROM " + TEMP_TABLE_PLACEHOLDER + " tmp " + 
        "   JOIN adm.prod_inv pi1 ON pi1.id = tmp.id " + 
        "   JOIN adm.prod_inv pi2 ON pi1.instance_hash = pi2.instance_hash AND pi1.branch_id = pi2.branch_id " + 
        " ) tmp ON tmp.prod_inv_id = pi.id AND bundle_id <> 0 " +
        " WHEN MATCHED THEN UPDATE SET " +
        "   bundle_id = 0" + 
        semicolonForMSSQL();
    
    /**
     * This method searches through temporary table with ids of Instances (provided in parameter <code>tableName</code>).
     * 
     * @param tableName
     * @return List<FlexpointBundlingOptionsVO>
     * @throws SlmException 
     */
    public List<FlexpointBundlingOptionsVO> findBundlingOptions(String tableName) throws SlmException {
        final String methodName = "findBundlingOptions(String tableName)";
        LT.enter(CLASS_NAME, methodName);
        
        List<FlexpointBundlingOptionsVO> result = new LinkedList<FlexpointBundlingOptionsVO>();
        Connection conn = getConnection();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            // String replace changes every occurrence of the placeholder, including the one in the
            // HAVING subquery.
            rs = stmt.executeQuery(
                    SQL_SELECT_BUNDLING_OPTIONS
                        .replace(TEMP_TABLE_PLACEHOLDER, tableName)
            );
            while (rs.next()) {
                result.add((FlexpointBundlingOptionsVO) createVOFromResultSet(rs));
            }
        } catch (SQLException e) {
            LT.error(methodName, e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        return result;
    }
    
    public void assignToFlexpointBundle(String tableName, Long bundleId) throws SlmException {
        final String methodName = "assignToFlexpointBundle(String tableName, Long bundleId)";
        LT.enter(CLASS_NAME, methodName);

        // A bundle id of 0 means leaving any bundle, so the unassign statement runs and the id is
        // not bound.
        if (bundleId == 0) {
            update(SQL_UNASSIGN_FROM_FLEXPOINT_BUNDLE.replace(TEMP_TABLE_PLACEHOLDER, tableName));
        } else {
            // The same id is passed three times to fill the statement's three placeholders in
            // order.
            update(SQL_ASSIGN_TO_FLEXPOINT_BUNDLE.replace(TEMP_TABLE_PLACEHOLDER, tableName), bundleId, bundleId, bundleId);
        }
        LT.exit(CLASS_NAME, methodName);
    }

    @Override
    protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
        FlexpointBundlingOptionsVO vo = new FlexpointBundlingOptionsVO();
        int i = 1;
        vo.setBundleId(DBUtility.getLong(rs, i++));
        vo.setBundleName(DBUtility.getString(rs, i++));
        return vo;
    }
    
    
    /**
     * Value Object holding a bundling option.
     */
    public static class FlexpointBundlingOptionsVO extends PersistentVO {

        private long bundleId;
        private String bundleName;
        /**
         * createVOFromResultSet does not fill this field, so it stays null for objects built from
         * the options query.
         */
        private String bundleVersion;        

        public long getBundleId() {
            return bundleId;
        }
        public void setBundleId(long bundleId) {
            this.bundleId = bundleId;
        }
        public String getBundleName() {
            return bundleName;
        }
        public void setBundleName(String bundleName) {
            this.bundleName = bundleName;
        }
        
        public String getBundleVersion() {
            return bundleVersion;
        }
        public void setBundleVersion(String bundleVersion) {
            this.bundleVersion = bundleVersion;
        }
        
        @Override
        public String toString() {
            return "FlexpointBundlingOptionsVO [bundleId=" + bundleId + ", bundleName=" + bundleName + ", bundleVersion=" + bundleVersion + "]";
        }        
    }
}
