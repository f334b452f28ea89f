/*
 * Looks up the roles linked to a user through dbo.roles_users and returns each role's permissions
 * text, keyed by role id.
 */
package com.ibm.license.mgmt.dao.dbo;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class RolesDAO extends DAO {
    final static String COPYRIGHT = Copyright.COPYRIGHT;
    private final static String CLASS_NAME = RolesDAO.class.getName();
    
    /**
     * Because of the inner join, links whose role_id has no matching row in dbo.roles are dropped.
     */
    private static final String SQL_GET_ROLES_BY_USER_ID =
            "select r.id, r.permissions from dbo.roles_users ru"
            + " inner join dbo.roles r on ru.role_id = r.id"
            + " where ru.user_id = ? ";
    
    /**
     * 
     * given a user id, return a map with all:
     * role id, role permissions;
     */
    public Map<Long, String> getRolesByUserId(long userId) throws SlmException {
        final String METHOD = "getRolesByUserId";
        LT.enter(CLASS_NAME, METHOD);
        Connection conn =null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // The map is empty, not null, when the user has no roles. If a role id appears twice, the
        // last permissions read are kept.
        Map<Long, String> result = new HashMap<Long, String>();
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(SQL_GET_ROLES_BY_USER_ID);
            DBUtility.setLong(pstmt, 1, userId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
            	long roleId = DBUtility.getLong(rs, 1);
            	// permissions is read as a CLOB into a single String.
            	String permissions = DBUtility.getClobAsString(rs, 2);
                result.put(roleId, permissions);
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
        	DBUtility.close(pstmt);
        	DBUtility.close(rs);
        }
        // Exit is logged only on success; a SQLException leaves through the catch block before
        // reaching this line.
        LT.exit(CLASS_NAME, METHOD);
        return result;
    }
}
