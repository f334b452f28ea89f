/*
 * Reads a single named setting from dbo.system_globals and strips the first four characters of the
 * stored text before returning it.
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

/**
 * DAO class for the System globals table.
 * @see Copyright
 */
public class SystemGlobalsDAO extends DAO {
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String TABLE_NAME =
        " dbo.system_globals ";

    private static final String SQL_GET_VALUE =
        " select value " +
        " from " + TABLE_NAME +
        " where name = ? ";

    /**
     * Returns the value for the name parameter, without its first four characters.
     */
    public static String getValue(String name) throws SlmException {
        LT.debug("getValue(" + name + ")");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        String value = null;

        try {
           // getConnection is called from a static method, so DAO must make it reachable
           // statically.
           con = getConnection();
           stmt = con.prepareStatement(SQL_GET_VALUE);
           DBUtility.setString(stmt, 1, name);
           rs = stmt.executeQuery();
           // Only the first matching row is read, and an unknown name returns null.
           if (rs.next()) {
              value = DBUtility.getString(rs, 1);
              // Values of four characters or fewer are returned as stored, without trimming. For
              // example, "abcd xyz " becomes "xyz", while "abcd" stays "abcd".
              if (value != null && value.length() > 4) {
                 value = value.substring(4).trim();
              }
           }
        } catch (SQLException e) {
        	LT.error("setValue", e);
        	throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }

        return value;
    }
}
