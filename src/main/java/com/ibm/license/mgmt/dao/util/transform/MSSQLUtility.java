package com.ibm.license.mgmt.dao.util.transform;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class contains additional methods for the Microsoft SQL Server dialect. See {@link IDBUtility} and {@link DBUtility}
 *
 */
public class MSSQLUtility extends DBTransformUtility implements IDBUtility {

    /**
     * Copyright.
     */
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASSNAME = MSSQLUtility.class.getName();

    /**
     * Created eagerly; the private constructor makes getInstance the only way to obtain it.
     */
    private static MSSQLUtility singleTon = new MSSQLUtility();

    private static final String TABLE_NAME_PLACEHOLDER = "%tababalenaname%";

    /**
     * The placeholder is replaced by the trimmed table name before execution.
     */
    private static final String SQL_RUN_ADVANCED_RUNSTATS = "UPDATE STATISTICS %tababalenaname% WITH FULLSCAN, ALL";

    private static final String SQL_RUN_RUNSTATS = "UPDATE STATISTICS %tababalenaname%";

    /** global temporary tables (##name) live in tempdb */
    private static final String TEMP_TABLE_PREFIX = "#";

    private MSSQLUtility() {}


    protected static MSSQLUtility getInstance() {
        return singleTon;
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#runAdvancedRunstatsOnTable(java.sql.Connection, java.lang.String)
     */
    @Override
    public void runAdvancedRunstatsOnTable(Connection conn, final String tableName) throws SQLException {
        long st = System.currentTimeMillis();
        DBUtility.executeStatement(conn, SQL_RUN_ADVANCED_RUNSTATS.replace(TABLE_NAME_PLACEHOLDER, tableName.trim()));
        LT.trace("Total time of running advanced statistics update on table: " + tableName + " is:"
                + (System.currentTimeMillis() - st));
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#runRunstatsOnTable(java.sql.Connection, java.lang.String)
     */
    @Override
    public void runRunstatsOnTable(Connection conn, final String tableName) throws SQLException {
        long st = System.currentTimeMillis();
        DBUtility.executeStatement(conn, SQL_RUN_RUNSTATS.replace(TABLE_NAME_PLACEHOLDER, tableName.trim()));
        LT.trace("Total time of running statistics update on table: " + tableName + " is:" + (System.currentTimeMillis() - st));
    }

    /**
     * SQL Server has no LOCK TABLE statement: a table lock is taken by reading the table with a table lock hint,
     * HOLDLOCK keeps it until the end of the current transaction. (TOP(0) would not touch the table.)
     * 
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#lockTable(java.sql.Connection, java.lang.String)
     */
    @Override
    public void lockTable(Connection conn, final String tableName) throws SQLException {
        lock(conn, tableName, "TABLOCKX, HOLDLOCK");
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#lockTableShare(java.sql.Connection, java.lang.String)
     */
    @Override
    public void lockTableShare(Connection conn, final String tableName) throws SQLException {
        lock(conn, tableName, "TABLOCK, HOLDLOCK");
    }

    /**
     * TOP(1) makes the engine actually read the table, so the hints take their lock. With HOLDLOCK
     * the lock outlasts this statement only while the caller's transaction is open; with
     * auto-commit on, it ends with the statement.
     */
    private void lock(Connection conn, String tableName, String hints) throws SQLException {
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT TOP(1) 1 FROM " + tableName.trim() + " WITH (" + hints + ")")) {
            // Fetching the row is what runs the read; whether the table has a row does not matter.
            rs.next();
        }
    }

    /**
     * Splits a table or view name given as SCHEMA.NAME; without a schema the default schema of the current user
     * is used.
     * 
     * @return {schema condition, name}
     */
    private static String[] schemaAndName(String objectName) {
        // The last dot splits the name: "sam.tags" gives schema condition 'SAM' and name TAGS,
        // while "tags" gives schema_name() and TAGS.
        int dotIndex = objectName.lastIndexOf('.');
        String schema = dotIndex < 0 ? null : objectName.substring(0, dotIndex);
        String name = objectName.substring(dotIndex + 1);
        // schema_name() is an SQL expression, not a literal, so callers place it inside upper( )
        // without quotes of their own.
        String schemaCondition = schema == null ? "schema_name()"
                : "'" + DBUtility.printString(schema.toUpperCase(Locale.US)) + "'";
        // The name is returned without quotes; callers put it between quotes.
        return new String[] { schemaCondition, DBUtility.printString(name.toUpperCase(Locale.US)) };
    }

    private static boolean exists(Connection connection, String query, String method) throws SQLException {
        LT.debug(CLASSNAME, method, query);
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            // Any row at all means the object exists.
            return rs.next();
        } catch (SQLException sqle) {
            LT.error(CLASSNAME, method + " - Unable to check existence", sqle);
            throw sqle;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#checkTableExistence(java.lang.String, java.sql.Connection)
     */
    @Override
    public final boolean checkTableExistence(String tableName, Connection connection) throws SQLException {
        final String METHOD = "checkTableExistence(String,Connection)";
        LT.enter(CLASSNAME, METHOD + " tableName=" + tableName);

        tableName = tableName.trim();
        String sqlCheckTable;
        // Names starting with # are temporary tables, which live in tempdb and not in this
        // database's sys.tables. For example, "#work" is checked as object_id('tempdb..#work',
        // 'U').
        if (tableName.startsWith(TEMP_TABLE_PREFIX)) {
            sqlCheckTable = "SELECT 1 WHERE object_id('tempdb.." + DBUtility.printString(tableName) + "', 'U') IS NOT NULL";
        } else {
            String[] schemaAndName = schemaAndName(tableName);
            // Both sides are upper-cased, so the match ignores case even under a case-sensitive
            // collation.
            sqlCheckTable = new StringBuilder().append("SELECT t.name FROM sys.tables AS t ")
                    .append("INNER JOIN sys.schemas AS s ON s.schema_id = t.schema_id WHERE ")
                    .append("upper(s.name) = upper(").append(schemaAndName[0]).append(") AND upper(t.name) = '")
                    .append(schemaAndName[1]).append("'").toString();
        }
        return exists(connection, sqlCheckTable, METHOD);
    }

    /**
     * Check if a view exists in the given schema. Viewname must be given as 
     * SCHEMA.VIEWNAME
     * 
     * @param viewName
     * @param connection
     * @return 
     * @throws SQLException
     */
    @Override
    public final boolean checkViewExistence(String viewName, Connection connection) throws SQLException {
        final String METHOD = "checkViewExistence(String,Connection)";
        LT.enter(CLASSNAME, METHOD + " viewName=" + viewName);

        String[] schemaAndName = schemaAndName(viewName.trim());
        String sqlCheckView = new StringBuilder().append("SELECT v.name FROM sys.views AS v ")
                .append("INNER JOIN sys.schemas AS s ON s.schema_id = v.schema_id WHERE ")
                .append("upper(s.name) = upper(").append(schemaAndName[0]).append(") AND upper(v.name) = '")
                .append(schemaAndName[1]).append("'").toString();
        return exists(connection, sqlCheckView, METHOD);
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#checkIndexExistence(java.lang.String, java.sql.Connection)
     */
    @Override
    public final boolean checkIndexExistence(String indexName, Connection con) throws SQLException {
        final String METHOD = "checkIndexExistence(String, Connection)";
        LT.enter(CLASSNAME, METHOD + " indexName=" + indexName);

        // Matches index names across all tables: an index of this name on any table counts.
        String query = "select count(*) as records_count from sys.indexes where lower(name) = '"
                + DBUtility.printString(indexName.trim().toLowerCase(Locale.US)) + "'";
        LT.debug(CLASSNAME, METHOD, query);
        try {
            try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
                // count(*) always returns exactly one row, so this reads 0 when there is no such
                // index.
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
        try (Statement statement = conn.createStatement();
                ResultSet result = statement.executeQuery("SELECT getutcdate()")) {
            DBUtility.forceNextResultSet(result);
            return DBUtility.getGmtTimestamp(result, 1);
        }
    }

    /**
     * SQL Server keeps no invalid state for views and routines; their stored metadata is refreshed instead
     * (sp_refreshview for views, sp_refreshsqlmodule for the other modules). Schema-bound modules can't go stale
     * and are skipped. A null argument matches every type / schema / name, like in DB2's ADMIN_REVALIDATE_DB_OBJECTS.
     * 
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#revalidateObjects(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void revalidateObjects(Connection conn, String objectType, String objectSchema, String objectName)
            throws SQLException {
        final String METHOD = "revalidateObjects(Connection,String,String,String)";
        String types = objectTypes(objectType);
        // Null means the type has nothing to refresh, while "" means every type. The two must stay
        // distinct.
        if (types == null) {
            LT.debug(CLASSNAME, METHOD, "Nothing to refresh for object type " + objectType);
            return;
        }
        // quotename brackets each part, so names containing dots or spaces reach the refresh
        // procedures as one identifier.
        StringBuilder query = new StringBuilder()
                .append("SELECT quotename(s.name) + '.' + quotename(o.name), o.type FROM sys.sql_modules AS m ")
                .append("INNER JOIN sys.objects AS o ON o.object_id = m.object_id ")
                .append("INNER JOIN sys.schemas AS s ON s.schema_id = o.schema_id ")
                .append("WHERE m.is_schema_bound = 0 AND o.is_ms_shipped = 0");
        if (!types.isEmpty()) {
            query.append(" AND o.type IN (").append(types).append(")");
        }
        if (objectSchema != null) {
            query.append(" AND upper(s.name) = '").append(DBUtility.printString(objectSchema.toUpperCase(Locale.US))).append("'");
        }
        if (objectName != null) {
            query.append(" AND upper(o.name) = '").append(DBUtility.printString(objectName.toUpperCase(Locale.US))).append("'");
        }
        LT.debug(CLASSNAME, METHOD, query.toString());

        // All names are read and the result set is closed before any refresh runs, so no cursor
        // over sys.objects is open while modules are being altered.
        List<String[]> modules = new ArrayList<String[]>();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query.toString())) {
            while (rs.next()) {
                // o.type is char(2), so "V " is trimmed to "V" for the comparison below.
                modules.add(new String[] { rs.getString(1), rs.getString(2).trim() });
            }
        }
        for (String[] module : modules) {
            String procedure = "V".equals(module[1]) ? "sp_refreshview" : "sp_refreshsqlmodule";
            try (CallableStatement stmt = conn.prepareCall("{call " + procedure + "(?)}")) {
                stmt.setNString(1, module[0]);
                stmt.execute();
            }
        }
    }

    /**
     * @return the sys.objects type codes for a DB2 object type as an IN list, "" for all types, null if SQL Server
     *         has no refreshable module of that type
     */
    private static String objectTypes(String objectType) {
        if (objectType == null) {
            return "";
        }
        switch (objectType.trim().toUpperCase(Locale.US)) {
            case "VIEW":
                return "'V'";
            case "TRIGGER":
                return "'TR'";
            case "PROCEDURE":
                return "'P'";
            case "FUNCTION":
                // FN, IF and TF are scalar, inline table-valued and multi-statement table-valued
                // functions.
                return "'FN','IF','TF'";
            // For example, TABLE or INDEX has no module to refresh.
            default:
                return null;
        }
    }

    /**
     * A column bound to a default can't be dropped in SQL Server, so its default constraint is dropped first.
     * 
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#deleteColumn(java.sql.Connection, java.lang.String, java.lang.String)
     */
    @Override
    public void deleteColumn(Connection conn, String tableName, String columnName) throws SQLException {
        tableName = tableName.trim();
        columnName = columnName.trim();
        String constraint = null;
        // A column has at most one default constraint, so only the first row matters.
        try (PreparedStatement stmt = conn.prepareStatement("SELECT dc.name FROM sys.default_constraints AS dc "
                + "INNER JOIN sys.columns AS c ON c.object_id = dc.parent_object_id AND c.column_id = dc.parent_column_id "
                + "WHERE dc.parent_object_id = object_id(?) AND c.name = ?")) {
            stmt.setNString(1, tableName);
            stmt.setNString(2, columnName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    constraint = rs.getString(1);
                }
            }
        }
        if (constraint != null) {
            // The constraint name is bracketed with any ] doubled: a]b becomes [a]]b].
            DBUtility.executeStatement(conn, "alter table " + tableName + " drop constraint [" + constraint.replace("]", "]]") + "]");
        }
        // Only possible once the default constraint, if any, is gone.
        DBUtility.executeStatement(conn, "alter table " + tableName + " drop column " + columnName);
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#addColumn(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void addColumn(Connection conn, String tableName, String columnName, String columnType) throws SQLException {
        DBUtility.executeStatement(conn, "alter table " + tableName + " add " + columnName + " " + columnType);
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#renameIndex(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void renameIndex(Connection conn, String tableName, String schemaName, String oldName, String newName)
            throws SQLException {
        // an index belongs to its table in SQL Server: it is named as schema.table.index
        tableName = tableName.trim();
        // A table given without a schema gets schemaName: "tags", "sam" and "ix1" give
        // "sam.tags.ix1".
        String table = tableName.indexOf('.') < 0 ? schemaName.trim() + "." + tableName : tableName;
        rename(conn, table + "." + oldName.trim(), newName, "INDEX");
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#renameTable(java.sql.Connection, java.lang.String, java.lang.String)
     */
    @Override
    public void renameTable(Connection con, String oldName, String newName) throws SQLException {
        rename(con, oldName.trim(), newName, null);
    }

    /**
     * sp_rename takes the new name without a schema (the object keeps its schema, as in DB2's RENAME).
     */
    private void rename(Connection con, String objectName, String newName, String objectType) throws SQLException {
        newName = newName.trim();
        // "sam.new_tags" becomes "new_tags"; a name without a dot is kept whole.
        newName = newName.substring(newName.lastIndexOf('.') + 1);
        // Indexes need the 'INDEX' type argument; tables use the two-argument form.
        try (CallableStatement stmt = con.prepareCall(objectType == null ? "{call sp_rename(?, ?)}" : "{call sp_rename(?, ?, ?)}")) {
            stmt.setNString(1, objectName);
            stmt.setNString(2, newName);
            if (objectType != null) {
                stmt.setString(3, objectType);
            }
            stmt.execute();
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#freezeDate(java.sql.Connection, java.lang.String)
     */
    @Override
    public void freezeDate(Connection con, String freezeDate) throws SQLException {
        try (CallableStatement stmt = con.prepareCall("{call dbo.freeze_date(?)}")) {
            stmt.setString(1, freezeDate);
            stmt.execute();
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.util.transform.IDBUtility#unfreezeDate(java.sql.Connection)
     */
    @Override
    public void unfreezeDate(Connection con) throws SQLException {
        try (CallableStatement stmt = con.prepareCall("{call dbo.thaw_date}")) {
            stmt.execute();
        }
    }
}
