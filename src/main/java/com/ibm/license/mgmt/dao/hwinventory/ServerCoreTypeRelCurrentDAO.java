/*
 * Looks up the PVU per core that applies to a node. It uses the node's custom value when one
 * exists and otherwise the value from the current server core type relation. The query also
 * returns a flag saying whether the custom value was used, and getPvuPerCoreForNode copies both
 * into a ServerCoreTypeRelCurrentVO.
 */
package com.ibm.license.mgmt.dao.hwinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ServerCoreTypeRelCurrentDAO extends DAO {

    /**
     * The left join keeps the relation row when the node has no custom entry; column 1 then falls
     * back to rel.pvu and column 2 is '0'. Example: rel.pvu 70 and custom 120 give 120 and '1'.
     * The same node with no custom row gives 70 and '0'.
     */
    public static final String SQL_GET_PVU_PER_CORE_FOR_NODE = " select "
            + "(case when nc.pvu_per_core is null then rel.pvu else nc.pvu_per_core end), "
            + "cast((case when nc.pvu_per_core is null then 0 else 1 end) as char(1)) "
            + "from ibm.server_coretype_rel_current rel "
            + "left join forlmt.node_custom nc "
            + "on nc.id = rel.node_id "
            + " where rel.node_id = ? ";

    public ServerCoreTypeRelCurrentVO getPvuPerCoreForNode(long nodeId) throws SlmException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // If the node has no relation row, this empty object is returned as is, with pvu 0 and
        // customPvu false.
        ServerCoreTypeRelCurrentVO result = new ServerCoreTypeRelCurrentVO();

        try {
            stmt = getConnection().prepareStatement(SQL_GET_PVU_PER_CORE_FOR_NODE);
            stmt.setLong(1, nodeId);

            rs = stmt.executeQuery();
            // Only the first row is read; if the node has several relation rows, the rest are
            // ignored.
            if (rs.next()) {
                result.setPvu(DBUtility.getInteger(rs, 1));
                result.setCustomPvu(DBUtility.getBoolean(rs, 2));
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }

        return result;
    }

    public static class ServerCoreTypeRelCurrentVO extends PersistentVO {

        private long pvu;

        private boolean customPvu;

        /**
         * @return the customPvu
         */
        public boolean isCustomPvu() {
            return customPvu;
        }

        /**
         * @param customPvu the customPvu to set
         */
        public void setCustomPvu(boolean customPvu) {
            this.customPvu = customPvu;
        }

        /**
         * @param pvu the pvu to set
         */
        public void setPvu(long pvu) {
            this.pvu = pvu;
        }

        /**
         * @return the pvu
         */
        public long getPvu() {
            return pvu;
        }

    }
}
