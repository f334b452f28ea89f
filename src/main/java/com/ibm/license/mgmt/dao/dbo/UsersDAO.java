/*
 * Reads users that are not deleted (deleted = 0) from dbo.users, by API token, by case-insensitive
 * name or by id, and also reads the database's current date. The three user lookups select the
 * same columns and build the same immutable UsersVO from the first matching row, returning null
 * when nothing matches. getDbDate uses a plain statement because its query has no parameters. Each
 * method logs entry and exit and closes its statement and result set.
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
import java.sql.Statement;
import java.util.Date;
import java.util.Locale;

/**
 * DAO class for the users table (Read Only).
 * @see Copyright
 */
public class UsersDAO extends DAO
{
    final static String COPYRIGHT = Copyright.COPYRIGHT;
    private final static String CLASS_NAME = UsersDAO.class.getName();
    
    /** DBO users table name */
    private static final String TABLE_NAME = "dbo.users";
    
    
    /**
     * The token is compared exactly as given, so callers must pass it in the same form that
     * api_token stores.
     */
    private static final String SQL_GET_ID_BY_ENCRYPTED_TOKEN  =
        "select id,computer_group_id, username from " + TABLE_NAME + " where api_token = ? and deleted = 0 ";
    /**
     * Both sides are lowercased: the column by SQL lower, and the argument in getUserIdForName.
     */
    private static final String SQL_GET_ID_BY_NAME  =
            "select id,computer_group_id, username from " + TABLE_NAME + " where lower(username) = ? and deleted = 0 ";
    
    private static final String SQL_GET_BY_ID  =
            "select id,computer_group_id, username from " + TABLE_NAME + " where id = ? and deleted = 0 ";
    
    /**
     * DB2 needs a FROM clause, which sysibm.sysdummy1 provides; for other databases the select has
     * no FROM.
     */
    private static final String SQL_GET_DB_DATE  =
            "select dbo.get_date() " + (isDB2() ? "from sysibm.sysdummy1" : "");
    
    
    /**
     * Get user by given encrypted token.
     */
    public UsersVO getUserIdForEncryptedToken(String encryptedToken) throws SlmException {
        final String METHOD = "getUserIdForEncryptedToken";
        LT.enter(CLASS_NAME, METHOD);
        Connection conn =null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        UsersVO result = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(SQL_GET_ID_BY_ENCRYPTED_TOKEN);
            DBUtility.setString(pstmt, 1, encryptedToken);
            rs = pstmt.executeQuery();
            // Only the first row is used. computer_group_id and username are read as optional and
            // may be null, while id is read with the plain getter.
            if (rs.next()) {
            	Long userId = DBUtility.getLong(rs, 1);
            	Long computerGroupId = DBUtility.getOptLong(rs, 2);
            	String userName = DBUtility.getOptString(rs, 3);
                result = new UsersVO(userId, computerGroupId, userName);
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
        	DBUtility.close(pstmt);
        	DBUtility.close(rs);
        }
        LT.exit(CLASS_NAME, METHOD);
        return result;
    }
    
    /**
     * Get user by given name, ignoring case.
     */
    public UsersVO getUserIdForName(String name) throws SlmException {
        final String METHOD = "getUserIdForName";
        LT.enter(CLASS_NAME, METHOD);
        Connection conn =null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        UsersVO result = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(SQL_GET_ID_BY_NAME);
            // Locale.US keeps the lowercasing independent of the default locale; a Turkish
            // default, for example, would turn "I" into a dotless i. A null name throws
            // NullPointerException before any query runs.
            DBUtility.setString(pstmt, 1, name.toLowerCase(Locale.US));
            rs = pstmt.executeQuery();
            if (rs.next()) {
            	Long userId = DBUtility.getLong(rs, 1);
            	Long computerGroupId = DBUtility.getOptLong(rs, 2);
            	String userName = DBUtility.getOptString(rs, 3);
                result = new UsersVO(userId, computerGroupId, userName);
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
        	DBUtility.close(pstmt);
        	DBUtility.close(rs);
        }
        LT.exit(CLASS_NAME, METHOD);
        return result;
    }
    
    
    /**
     * Get user by ID.
     */
    public UsersVO getUserById(Long id) throws SlmException {
        final String METHOD = "getUserById";
        LT.enter(CLASS_NAME, METHOD);
        Connection conn =null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        UsersVO result = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(SQL_GET_BY_ID);
            // The deleted = 0 filter applies here too, so a deleted user's id returns null.
            DBUtility.setLong(pstmt, 1, id);
            rs = pstmt.executeQuery();
            if (rs.next()) {
            	Long userId = DBUtility.getLong(rs, 1);
            	Long computerGroupId = DBUtility.getOptLong(rs, 2);
            	String userName = DBUtility.getOptString(rs, 3);
                result = new UsersVO(userId, computerGroupId, userName);
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
        	DBUtility.close(pstmt);
        	DBUtility.close(rs);
        }
        LT.exit(CLASS_NAME, METHOD);
        return result;
    }
    
    public Date getDbDate() throws SlmException {
        final String METHOD = "getDbDate";
        LT.enter(CLASS_NAME, METHOD);
        Connection conn =null;
        Statement stmt = null;
        ResultSet rs = null;
        Date result = null;
        try {
            conn = getConnection();
            // A plain Statement is enough, since the query has no parameters.
            stmt = conn.createStatement();
            rs = stmt.executeQuery(SQL_GET_DB_DATE);
            if (rs.next()) {
            	// The value is read as a GMT timestamp; result stays null if the database returns
            	// no row.
            	result = DBUtility.getGmtTimestamp(rs, 1);
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
        	DBUtility.close(stmt);
        	DBUtility.close(rs);
        }
        LT.exit(CLASS_NAME, METHOD);
        return result;
    }

    
    /**
     * Immutable user record. Its constructor is private, so only code inside UsersDAO can create
     * instances.
     */
    public static class UsersVO extends PersistentVO {
		private final Long userId;
    	private final Long computerGroupId;
    	private final String userName;
    	
    	private UsersVO(Long userId, Long computerGroupId, String userName) {
			super();
			this.userId = userId;
			this.computerGroupId = computerGroupId;
			this.userName = userName;
		}
		
		public Long getUserId() {
			return userId;
		}
		public Long getComputerGroupId() {
			return computerGroupId;
		}
		public String getUserName() {
			return userName;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("UsersVO [userId=");
			builder.append(userId);
			builder.append(", computerGroupId=");
			builder.append(computerGroupId);
			builder.append(", userName=");
			builder.append(userName);
			builder.append("]");
			return builder.toString();
		}
    	
    }

}
