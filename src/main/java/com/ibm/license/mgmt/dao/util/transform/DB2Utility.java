/*
 * Runs DB2-specific administration and catalog statements over a caller-supplied JDBC connection:
 * statistics collection, table locks, existence checks against the syscat catalog views, column
 * and index changes, object revalidation and the freeze and thaw procedure calls. Each method
 * builds its SQL text by string concatenation and executes one statement at a time. Statements and
 * result sets are released in a finally block or by try-with-resources, so an SQLException reaches
 * the caller only after cleanup. The class keeps no per-call state. One eagerly built instance is
 * handed out by getInstance, and the inherited static builders from DBTransformUtility supply
 * dialect pieces such as the UTC timestamp expression.
 */
package com.ibm.license.mgmt.dao.util.transform;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * This class contains additional methods for DB2 dialect. See {@link IDBUtility} and {@link DBUtility}
 *
 */
public class DB2Utility extends DBTransformUtility implements IDBUtility {

    /**
     * Copyright.
     */
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Fully qualified class name, passed together with each method label to the LT.enter, LT.debug
     * and LT.error calls below.
     */
    private static final String CLASSNAME = DB2Utility.class.getName();

    /**
     * Created once when the class loads; the private constructor keeps it the only instance.
     */
    private static DB2Utility singleTon = new DB2Utility();

    /**
     * Token carried by both runstats templates and replaced with the table name in the two
     * runstats methods. replaceAll reads it as a regular expression, which matches it literally
     * because it holds no metacharacters.
     */
    private static final String TABLE_NAME_PLACEHOLDER = "%tababalenaname%";

    private static final String SQL_RUN_ADVANCED_RUNSTATS = "call ADMIN_CMD('runstats on table %tababalenaname%  ON ALL COLUMNS WITH DISTRIBUTION ON ALL COLUMNS AND SAMPLED DETAILED INDEXES ALL')";

    private static final String SQL_RUN_RUNSTATS = "call ADMIN_CMD('runstats on table %tababalenaname%')";

    private DB2Utility() {}


    /**
     * Protected, so only code in this package or in subclasses can obtain the shared instance.
     */
    protected static DB2Utility getInstance() {
        return singleTon;
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#runAdvancedRunstatsOnTable(java.sql.Connection, java.lang.String)
     */
    @Override
    public void runAdvancedRunstatsOnTable(Connection conn, final String tableName) throws SQLException {
        PreparedStatement stmt = null;

        // Start time for the elapsed milliseconds reported after the statement finishes; a failing
        // statement skips that report because the exception leaves the method first.
        long st = System.currentTimeMillis();
        try {
            // Example: tableName SAM.ORDERS gives call ADMIN_CMD('runstats on table SAM.ORDERS  ON
            // ALL COLUMNS ...'). The name ends up inside a quoted literal and is used as a
            // replaceAll replacement, so it must not contain a single quote, a dollar sign or a
            // backslash.
            stmt = conn.prepareStatement(SQL_RUN_ADVANCED_RUNSTATS.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
            stmt.execute();
        } finally {
            DBUtility.close(stmt);
        }
        LT.trace("Total time of running advanced runstats on table: " + tableName + " is:"
                + (System.currentTimeMillis() - st));
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#runRunstatsOnTable(java.sql.Connection, java.lang.String)
     */
    @Override
    public void runRunstatsOnTable(Connection conn, final String tableName) throws SQLException {
        PreparedStatement stmt = null;

        long st = System.currentTimeMillis();
        try {
            // Collects default statistics only, with the same substitution rules for tableName as
            // the advanced variant.
            stmt = conn.prepareStatement(SQL_RUN_RUNSTATS.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
            stmt.execute();
        } finally {
            DBUtility.close(stmt);
        }
        LT.trace("Total time of running runstats on table: " + tableName + " is:" + (System.currentTimeMillis() - st));
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#lockTable(java.sql.Connection, java.lang.String)
     */
    @Override
    public void lockTable(Connection conn, final String tableName) throws SQLException {
        // The lock lasts until the transaction on conn ends. tableName is spliced in unquoted, so
        // it may carry a schema qualifier.
        DBUtility.executeStatement(conn, "LOCK TABLE " + tableName + " IN EXCLUSIVE MODE");
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#lockTableShare(java.sql.Connection, java.lang.String)
     */
    @Override
    public void lockTableShare(Connection conn, final String tableName) throws SQLException {
        // Share mode lets other transactions read the table but not change it until this
        // transaction ends.
        DBUtility.executeStatement(conn, "LOCK TABLE " + tableName + " IN SHARE MODE");
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#checkTableExistence(java.lang.String, java.sql.Connection)
     */
    @Override
    public final boolean checkTableExistence(String tableName, Connection connection) throws SQLException {
        final String METHOD = "checkTableExistence(String,Connection)";
        LT.enter(CLASSNAME, METHOD + " tableName=" + tableName);

        // Splits SCHEMA.NAME at the first dot and upper-cases both halves with Locale.US to match
        // the catalog's stored form. Example: ' sam.Orders ' trims to 'sam.Orders', dotIndex is 3,
        // so the schema is SAM and the name is ORDERS; 'a.b.c' gives A and B.C. Without a dot,
        // indexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
        tableName = tableName.trim();
        int dotIndex = tableName.indexOf('.');
        String tabSchema = tableName.substring(0, dotIndex);
        tabSchema = tabSchema == null ? null : tabSchema.toUpperCase(Locale.US);
        String tabName = tableName.substring(dotIndex + 1);
        tabName = tabName == null ? null : tabName.toUpperCase(Locale.US);

        // Both values are embedded as literals through DBUtility.printString rather than bound, so
        // the statement is prepared without placeholders.
        String sqlCheckTable = new StringBuilder().append("SELECT tabname FROM syscat.tables WHERE ")
                .append("tabschema = '").append(DBUtility.printString(tabSchema)).append("' ").append(" AND tabName = '")
                .append(DBUtility.printString(tabName)).append("'").toString();

        LT.debug(CLASSNAME, METHOD, sqlCheckTable);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(sqlCheckTable);
            rs = stmt.executeQuery();
            // Any returned row means the table exists; only the first row is inspected.
            boolean existsTable = rs.next();
            return existsTable;
        } catch (SQLException sqle) {
            // The exception is logged and rethrown unchanged, and the finally block still closes
            // the result set before the statement.
            LT.error(CLASSNAME, METHOD + " - Unable to check Table Existence", sqle);
            throw sqle;
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
    }

    /**
     * Check if a view exists in the given schema. Tablename must be given as 
     * SCHEMA.TABLENAME
     * 
     * @param viewName
     * @param connection
     * @return 
     * @throws SQLException
     */
    @Override
    public final boolean checkViewExistence(String viewName, Connection connection) throws SQLException {
        final String METHOD = "checkViewExistence(String,Connection)";
        LT.enter(CLASSNAME, METHOD + " tableName=" + viewName);

        // Uses the same split and upper-casing as checkTableExistence, but looks in syscat.views
        // and runs through a plain Statement.
        viewName = viewName.trim();
        int dotIndex = viewName.indexOf('.');
        String tabSchema = viewName.substring(0, dotIndex);
        tabSchema = tabSchema == null ? null : tabSchema.toUpperCase(Locale.US);
        String tabName = viewName.substring(dotIndex + 1);
        tabName = tabName == null ? null : tabName.toUpperCase(Locale.US);

        String sqlCheckTable = new StringBuilder().append("SELECT viewname FROM syscat.views WHERE ")
                .append("viewschema = '").append(DBUtility.printString(tabSchema)).append("' ").append(" AND viewname = '")
                .append(DBUtility.printString(tabName)).append("'").toString();

        LT.debug(CLASSNAME, METHOD, sqlCheckTable);
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sqlCheckTable);
            boolean existsTable = rs.next();
            return existsTable;
        } catch (SQLException sqle) {
            LT.error(CLASSNAME, METHOD + " - Unable to check View Existence", sqle);
            throw sqle;
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#checkIndexExistence(java.lang.String, java.sql.Connection)
     */
    @Override
    public final boolean checkIndexExistence(String indexName, Connection con) throws SQLException {
        final String METHOD = "checkIndexExistence(String, Connection)";
        LT.enter(CLASSNAME, METHOD + " indexName=" + indexName);

        // Both sides are lower-cased, so the match ignores case. No schema filter is applied, so
        // an index of that name in any schema counts. Example: ' IX_Foo ' becomes 'ix_foo'.
        String query = "select count(*) as records_count from syscat.indexes where lower(indname) = '"
                + DBUtility.printString(indexName.trim().toLowerCase(Locale.US)) + "'";
        LT.debug(CLASSNAME, METHOD, query);
        try {
            // try-with-resources closes the result set and the statement before the outer catch
            // logs and rethrows.
            try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
                // The single count(*) row must be current before column 1 is read.
                DBUtility.forceNextResultSet(rs);
                return DBUtility.getInteger(rs, 1) > 0;
            }
        } catch (SQLException sqle) {
            LT.error(CLASSNAME, METHOD + " - Unable to check index existence", sqle);
            throw sqle;
        }

    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#getCurrentGmtTimestamp(java.sql.Connection)
     */
    @Override
    public Timestamp getCurrentGmtTimestamp(Connection conn) throws SQLException, SlmException {
        Timestamp timestamp = null;
        Statement statement = null;
        ResultSet result = null;
        // On DB2 the inherited fragment is timestamp(current timestamp - current timezone ,3),
        // which shifts local time to UTC with millisecond precision. It is read from the one-row
        // sysdummy1 table.
        String query = "SELECT " + currentUTCTimestamp() + " FROM sysibm.sysdummy1";
        try {
            statement = conn.createStatement();
            result = statement.executeQuery(query);
            // The result of next() is not checked; sysdummy1 yields one row, so the cursor lands
            // on it.
            result.next();
            timestamp = DBUtility.getGmtTimestamp(result, 1);
        } finally {
            DBUtility.close(result);
            DBUtility.close(statement);
        }
        return timestamp;
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#revalidateObjects(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void revalidateObjects(Connection conn, String objectType, String objectSchema, String objectName)
            throws SQLException {
        PreparedStatement stmt = null;
        try {
            // Each null argument becomes the SQL NULL keyword and every other value becomes a
            // quoted literal. Example: ('VIEW', null, null) gives CALL
            // SYSPROC.ADMIN_REVALIDATE_DB_OBJECTS('VIEW',NULL,NULL).
            String query = "CALL SYSPROC.ADMIN_REVALIDATE_DB_OBJECTS("
                    + (objectType == null ? "NULL" : ("'" + objectType + "'")) + ","
                    + (objectSchema == null ? "NULL" : ("'" + objectSchema + "'")) + ","
                    + (objectName == null ? "NULL" : ("'" + objectName + "'")) + ")";
            stmt = conn.prepareStatement(query);
            stmt.execute();
        } finally {
            DBUtility.close(stmt);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#deleteColumn(java.sql.Connection, java.lang.String, java.lang.String)
     */
    @Override
    public void deleteColumn(Connection conn, String tableName, String columnName) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement("alter table " + tableName + " drop column " + columnName);
            stmt.execute();
            // Closed before stmt is reassigned, because the finally block only sees the latest
            // statement and the first one would otherwise stay open. The finally close then runs
            // again on a statement that is already closed.
            DBUtility.close(stmt);
            // DROP COLUMN requires table reorganization
            stmt = conn.prepareStatement("CALL SYSPROC.ADMIN_CMD( 'REORG TABLE " + tableName + "' )");
            stmt.execute();
            DBUtility.close(stmt);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#addColumn(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void addColumn(Connection conn, String tableName, String columnName, String columnType) throws SQLException {
        PreparedStatement stmt = null;
        try {
            // columnType is appended verbatim. Example: ('SAM.T', 'NOTE', 'VARCHAR(64)') gives
            // alter table SAM.T add column NOTE VARCHAR(64), followed by the same close-then-REORG
            // sequence as deleteColumn.
            stmt = conn.prepareStatement("alter table " + tableName + " add column " + columnName + " " + columnType);
            stmt.execute();
            DBUtility.close(stmt);
            // ADD COLUMN requires table reorganization
            stmt = conn.prepareStatement("CALL SYSPROC.ADMIN_CMD( 'REORG TABLE " + tableName + "' )");
            stmt.execute();
            DBUtility.close(stmt);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#renameIndex(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void renameIndex(Connection conn, String tableName, String schemaName, String oldName, String newName)
            throws SQLException {
        PreparedStatement stmt = null;
        try {
            // Only the old name is schema-qualified. Example: schema SAM, old IX1, new IX2 gives
            // rename index SAM.IX1 to IX2.
            stmt = conn.prepareStatement("rename index " + schemaName + "." + oldName + " to " + newName);
            stmt.execute();
            DBUtility.close(stmt);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#renameTable(java.sql.Connection, java.lang.String, java.lang.String)
     */
    @Override
    public void renameTable(Connection con, String oldName, String newName) throws SQLException {
        PreparedStatement stmt = null;
        try {
            // oldName may carry a schema, for example rename table SAM.T1 to T2.
            stmt = con.prepareStatement("rename table " + oldName + " to " + newName);
            stmt.execute();
            DBUtility.close(stmt);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#freezeDate(java.sql.Connection, java.lang.String)
     */
    @Override
    public void freezeDate(Connection con, String freezeDate) throws SQLException {
        PreparedStatement stmt = null;
        try {
            // The date string is bound as a parameter, unlike the names in the other methods, and
            // passed unchanged to dbo.freeze_date. unfreezeDate calls dbo.thaw_date with no
            // arguments.
            stmt = con.prepareStatement("CALL dbo.freeze_date(?)");
            stmt.setString(1, freezeDate);
            stmt.execute();
        } finally {
            DBUtility.close(stmt);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#unfreezeDate(java.sql.Connection)
     */
    @Override
    public void unfreezeDate(Connection con) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("CALL dbo.thaw_date");
            stmt.execute();
        } finally {
            DBUtility.close(stmt);
        }
    }
}
