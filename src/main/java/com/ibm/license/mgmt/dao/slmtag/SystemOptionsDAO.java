/*
 * Reads and writes named server options stored as text rows in dbo.system_options. insertValue
 * wraps each value as " ---" + value + line break, and the typed getters undo that by dropping
 * four characters and any CR or LF before parsing. Missing names and any failure give null from
 * getIntegerValue and false from getBooleanValue, so callers cannot tell an absent option from a
 * malformed one.
 */
package com.ibm.license.mgmt.dao.slmtag;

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
import java.util.Locale;

public class SystemOptionsDAO extends DAO
{
    public static final String SLM_PRUNING_ENABLED = "server.slm_pruning_enabled";
    public static final String SLM_PRUNING_DAYS = "server.slm_days_to_keep";
    public static final String SESSION_TIMEOUT_SECONDS = "session.timeout_seconds";

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static final String CLASS_NAME = SystemOptionsDAO.class.getName();

    private static final String VIEW_NAME = " dbo.system_options ";

    /**
     * isDB2 is read once when the class loads; on DB2 the value is cast to varchar(100) before
     * reading, and elsewhere it is read as stored.
     */
    private static final String SQL_GET_VALUE = new StringBuilder().append(" select ")
                                                                   .append(isDB2() ? " cast(value as varchar(100)) " : " value ").append(" from ")
                                                                   .append(VIEW_NAME).append(" where name = ? ").toString();

    private static final String SQL_INSERT_VALUE = " insert into " + VIEW_NAME + " (name, value, user_id) values (?,?,?) ";

    /**
     * Example: a stored " ---42" plus line break becomes "42" and returns 42. A non-numeric,
     * too-short or unreadable value returns null, as does an SlmException from getValue.
     */
    public Integer getIntegerValue(String name)
    {
        try
        {
            String value = getValue(name);
            if (value == null)
            {
                return null;
            }
            // stored values carry a " ---" prefix and a trailing line break
            value = value.substring(4);
            value = value.replaceAll("(\\r|\\n)", "");
            return Integer.parseInt(value);
        } catch (final Exception e)
        {
            return null;
        }
    }

    public boolean getBooleanValue(String name) throws SlmException
    {
        try
        {
            String value = getValue(name);
            if (value == null)
            {
                LT.debug(CLASS_NAME, "getBooleanValue", "No value found for parameters " + name);
                return false;
            }
            value = value.substring(4);
            value = value.replaceAll("(\\r|\\n)", "");
            // Only the exact text '1' with its quotes, or "true" in any case, counts as true: "
            // ---true" gives true, while " ---1" gives false.
            if (value.equals("'1'"))
            {
                return true;
            }
            return (value.toLowerCase(Locale.US).equals("true"));
        } catch (final Exception e)
        {
            LT.debug(CLASS_NAME, "getBooleanValue", "No value found for parameters " + name);
            return false;
        }
    }

    /**
     * Always inserts a new row rather than updating an existing one, and wraps the value in the
     * prefix and line break that the getters strip.
     */
    public void insertValue(final String name, final String value, final Integer userId) throws SlmException
    {
        LT.debug("setValue(" + name + ", " + value + ")");
        PreparedStatement stmt = null;
        Connection con = null;
        try
        {
            con = getConnection();
            stmt = con.prepareStatement(SQL_INSERT_VALUE);
            DBUtility.setString(stmt, 1, name);
            DBUtility.setString(stmt, 2, " ---" + value + "\n");
            DBUtility.setInteger(stmt, 3, userId);
            stmt.executeUpdate();
        } catch (final SQLException e)
        {
            LT.error(CLASS_NAME, "insertValue", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally
        {
            DBUtility.close(stmt);
        }
    }

    /**
     * Returns the first column of the first matching row, or null when the name has no row.
     */
    private String getValue(final String name) throws SlmException
    {
        LT.debug("getValue(" + name + ")");
        String result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        try
        {
            con = getConnection();
            stmt = con.prepareStatement(SQL_GET_VALUE);
            DBUtility.setString(stmt, 1, name);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                result = rs.getString(1);
            }
        } catch (final SQLException e)
        {
            LT.error(CLASS_NAME, "getValue", e.getLocalizedMessage());
            throw SqlUtility.sqlToSlmException(e);
        } finally
        {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        return result;
    }
}
