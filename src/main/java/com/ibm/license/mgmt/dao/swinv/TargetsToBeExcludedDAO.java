/*
 * Gathers, for a set of product inventory ids, every product inventory entry on the same computer
 * and release, and returns one row per product, component and host. The SQL keeps the largest id
 * and the newest modification time for each group. The Java loop then merges rows that share a
 * product, component and trimmed host name into a single value object. `createVOFromResultSet`
 * maps each row, and `generateKey` decides which rows merge.
 */
package com.ibm.license.mgmt.dao.swinv;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TargetsToBeExcludedDAO extends DAO {

    final static String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Placeholder in `SQL_GET_ALL_TARGETS`; at query time its first occurrence is replaced with
     * the select over the session temp table.
     */
    private static String IN_CLAUSE = "%IN_CLAUSE%";

    /**
     * The `temp` CTE finds the computer and release of each requested row. The outer query then
     * joins back to every prod_inv on that computer and release, not just the requested ids. Only
     * the current product and component versions are used, those whose valid_to equals the max
     * timestamp. Column 2 joins component name, a space and release through `concat()`.
     */
    private static final String SQL_GET_ALL_TARGETS = " with temp(computer_id, release_id) as ( "
            + "  select "
            + "      pi.computer_id, "
            + "      b.release_id "
            + "    from adm.prod_inv pi "
            + "    join adm.branch b on b.id = pi.branch_id "
            + "    where pi.id in (" + IN_CLAUSE + ") "
            + ") "
            + " select "
            + "    prod.name, "
            + "    comp.name " + concat() + " ' ' " + concat() + "  comp.release, "
            + "    chw.hostname as hostname, "
            + "    max(pi.id), "
            + "    max(pi.last_modified) "
            + "  from adm.prod_inv pi "
            + "  join adm.branch b on pi.branch_id = b.id "
            + "  join sam.software_titles_scd prod on prod.id = b.product_id and prod.valid_to = " + DBUtility.printMaxTimestamp() + " "
            + "  join sam.software_components_scd comp on comp.id = b.component_id and comp.valid_to = " + DBUtility.printMaxTimestamp() + " "
            + "  join ibm.computer_hw chw on chw.computer_id = pi.computer_id "
            + "  join temp on temp.computer_id = pi.computer_id and temp.release_id = b.release_id "
            + "  group by prod.name, comp.name, comp.release, chw.hostname ";

    /**
     * Loads the ids into a session temp table, runs the query, and folds the rows into a map keyed
     * by product, component and host. Returns an empty list when the query yields no rows.
     */
    public List<TargetsToBeExcludedVO> getAllTargetsToBeExcluded(long[] prodInvIds) throws SlmException {

        Map<String, TargetsToBeExcludedVO> map = new HashMap<>();

        Connection conn = getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;

        // try-with-resources closes the temp table when the block exits, before the finally block
        // closes the result set and statement.
        try (SessionTmpTable tmpTable = new SessionTmpTable(conn,
                CollectionUtils.toSet(prodInvIds))) {

            // `replaceFirst` reads the placeholder as a regular expression; `%IN_CLAUSE%` has no
            // metacharacters, so it matches literally.
            stmt = conn.prepareStatement(SQL_GET_ALL_TARGETS.replaceFirst(IN_CLAUSE, tmpTable.returnSelect()));
            rs = stmt.executeQuery();

            while (rs.next()) {

                TargetsToBeExcludedVO vo = (TargetsToBeExcludedVO) createVOFromResultSet(rs);

                String key = generateKey(vo);

                // The maxima are kept independently, so the merged id and time may come from
                // different rows. For example, rows (id 7, time 200) and (id 9, time 100) merge
                // into id 9, time 200.
                if (map.containsKey(key)) {

                    TargetsToBeExcludedVO value = map.get(key);

                    if (value.getProdInvId() < vo.getProdInvId()) {
                        value.setProdInvId(vo.getProdInvId());
                    }

                    if (value.getUpdatedTime() < vo.getUpdatedTime()) {
                        value.setUpdatedTime(vo.getUpdatedTime());
                    }

                } else {
                    map.put(key, vo);
                }

            }

        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        // `HashMap` gives no ordering, so callers must not rely on the order of the list.
        return new ArrayList<>(map.values());

    }

    /**
     * Columns follow the select order: product name, component with release, hostname, max id, max
     * last_modified.
     */
    @Override
    protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
        TargetsToBeExcludedVO vo = new TargetsToBeExcludedVO();

        vo.productName = DBUtility.getString(rs, 1);
        vo.componentName = DBUtility.getString(rs, 2);

        String hostname = DBUtility.getString(rs, 3);
        // A null hostname becomes "" and others are trimmed, so hosts differing only by
        // surrounding spaces share a merge key.
        vo.hostName = (hostname == null) ? "" : hostname.trim();

        vo.prodInvId = DBUtility.getLong(rs, 4);
        Timestamp updatedTime = DBUtility.getGmtTimestamp(rs, 5);
        vo.updatedTime = updatedTime.getTime();

        return vo;
    }

    /**
     * Pipe-separated product, component and host; equal keys are merged by
     * `getAllTargetsToBeExcluded`.
     */
    private static String generateKey(TargetsToBeExcludedVO vo) {
        return vo.getProductName() + "|" + vo.getComponentName() + "|" + vo.getHostName();
    }

    /**
     * Holds one merged row; the enclosing DAO writes its private fields directly while mapping
     * rows.
     */
    public static class TargetsToBeExcludedVO extends PersistentVO {

        private String componentName;
        private String productName;
        private String hostName;
        private long prodInvId;
        private long updatedTime;

        public String getComponentName() {
            return componentName;
        }

        public void setComponentName(String componentName) {
            this.componentName = componentName;
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public String getHostName() {
            return hostName;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public long getProdInvId() {
            return prodInvId;
        }

        public void setProdInvId(long prodInvId) {
            this.prodInvId = prodInvId;
        }

        public long getUpdatedTime() {
            return updatedTime;
        }

        public void setUpdatedTime(long updatedTime) {
            this.updatedTime = updatedTime;
        }

        @Override
        public String toString() {
            return "componentName=" + this.componentName
                    + " productName=" + this.productName
                    + " hostName=" + this.hostName
                    + " prodInvId=" + this.prodInvId
                    + " updatedTime=" + this.updatedTime;
        }

    }

}
