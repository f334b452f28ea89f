/*
 * Tracks uploaded part-number import requests in sam.part_numbers_imports, where a row with a null
 * status is pending. findListOfPendingImportsIds lists pending rows with the oldest upload first.
 * closePendingRecord stamps one row with its import time and a success status. A caller lists the
 * pending imports, processes each one and then closes it, after which it no longer appears as
 * pending. SQL failures are logged and rethrown as SlmException.
 */
package com.ibm.license.mgmt.dao.catalog;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class PartNumbersImportsDAO extends DAO {

    private static final String TABLE_NAME = " sam.part_numbers_imports ";

    /**
     * The left join keeps imports whose computer group has no row in dbo.computer_groups, leaving
     * the name column null; ordering by uploaded_at hands out the oldest upload first.
     */
    private static final String SQL_FIND_LAST_PENDING_ID = " select pn.id, pn.computer_group_id, pn.action, cg.name, pn.user_id"
            + " from " + TABLE_NAME + " pn "
            + " left join dbo.computer_groups cg on cg.id = pn.computer_group_id "
            + " where status is null order by uploaded_at ";
    
    /**
     * The imported_at value comes from currentUTCTimestamp() and is concatenated into the SQL text
     * when the class loads.
     */
    private static final String SQL_UPDATE_PENDING_RECORDS = " update " + TABLE_NAME
            + " set imported_at = " + currentUTCTimestamp() + ", "
            + " status = ? "
            + " where id = ? ";

    public List<PartNumbersImportsVO> findListOfPendingImportsIds() throws SlmException {
        PreparedStatement stmt = null;
        Connection con = null;
        ResultSet rs = null;
        List<PartNumbersImportsVO> result = new LinkedList<PartNumbersImportsVO>();
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_FIND_LAST_PENDING_ID);
            rs = stmt.executeQuery();
            // Columns are read by position in select order: id, group id, action, group name, user
            // id.
            while (rs.next()) {
                PartNumbersImportsVO vo = new PartNumbersImportsVO();
                vo.setOid(DBUtility.getLong(rs, 1));
                vo.setComputerGroupId(DBUtility.getLong(rs, 2));
                vo.setAction(DBUtility.getOptString(rs, 3));
                vo.setComputerGroupName(DBUtility.getOptString(rs, 4));
                vo.setUserId(DBUtility.getLong(rs, 5));
                result.add(vo);
            }
        } catch (SQLException e) {
            // DB exception => rethrow as SlmException
            LT.error("findListOfPendingImportsIds", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        return result;
    }

    /**
     * Marks the import named by the object's oid as done, writing success as its status; once the
     * status is not null, the row drops out of the pending query. Only the object's oid is used.
     */
    public void closePendingRecord(PartNumbersImportsVO vo, boolean success) throws SlmException {
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = getConnection();
            StringBuilder sb = new StringBuilder(SQL_UPDATE_PENDING_RECORDS);
            stmt = connection.prepareStatement(sb.toString());
            DBUtility.setBoolean(stmt, 1, success);
            DBUtility.setLong(stmt, 2, vo.getOid());
            stmt.executeUpdate();
        } catch (SQLException e) {
            LT.error("updateEndDateForIds", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /**
     * Value object for one pending import; action and group name start as Unknown and keep that
     * value only until their setters are called, which findListOfPendingImportsIds does for every
     * row.
     */
    public static class PartNumbersImportsVO extends PersistentVO {
        private Long userId;
        private Long computerGroupId;
        private String action = "Unknown";
        private String computerGroupName = "Unknown";

        public String getComputerGroupName() {
			return computerGroupName;
		}

		public void setComputerGroupName(String computerGroupName) {
			this.computerGroupName = computerGroupName;
		}

		@Override
		public String toString() {
			return "PartNumbersImportsVO [userId=" + userId
					+ ", computerGroupId=" + computerGroupId + ", action="
					+ action + ", computerGroupName=" + computerGroupName + "]";
		}

		public Long getUserId() {
            return userId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public Long getComputerGroupId() {
            return computerGroupId;
        }

        public void setComputerGroupId(Long computerGroupId) {
            this.computerGroupId = computerGroupId;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }
    }
}
