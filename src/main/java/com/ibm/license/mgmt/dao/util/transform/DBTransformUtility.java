/*
 * Builds dialect-specific SQL fragments from DB2-style templates. Every static method calls
 * DbAccess.isDB2() each time it runs and returns either the DB2 text or the MSSQL equivalent, so
 * callers can splice the result into one query string that runs on either database. Many helpers
 * come in pairs where one side is empty, such as getTopRows and fetchFirstRows or withUrDB2 and
 * withUrMSSQL, so both can be inserted unconditionally and only the right one adds text. Most
 * fragments carry their own surrounding spaces, so concatenation needs no extra separators. The
 * class holds no state, and DB2Utility extends it to reuse these builders.
 */
package com.ibm.license.mgmt.dao.util.transform;

import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Contains environment independent code that get SQL queries written in DB2 SQL and transforms them to
 * work with all supported DBMS
 */
public class DBTransformUtility {

    /**
     * Returns a semicolon only when the database is not DB2, so statement text can be terminated
     * the same way in shared code.
     */
    public static String semicolonForMSSQL() {
        if (isDB2()) {
            return "";
        } else {
            return ";";
        }
    }

    /**
     * Every helper below goes through this method, so the dialect is checked again on each call
     * rather than cached.
     */
    public static boolean isDB2() {
        return DbAccess.isDB2();
    }

    // dummy table needed by DB2 for selects without a table
    public static String fromSysDummy() {
        if (isDB2()) {
            return " from sysibm.sysdummy1 ";
        } else {
            return "";
        }
    }

    /**
     * Generated-column clause holding a checksum of columnName. An empty string gives 0 on both
     * dialects, and MSSQL also maps NULL to 0. On MSSQL the value passes through cast(), which
     * yields convert(varchar(2000), col). The first checksum is then multiplied by 2147483648
     * (2^31) and the checksum of the SHA1 hash is added, all in bigint so the product cannot
     * overflow int.
     */
    public static String persistedChecksum(String columnName) {
        if (isDB2()) {
            return "generated always as (case when " + columnName + " = '' then 0 else sam.checksum(" + columnName + ") end)";
        } else {
            String castedColumn = cast(columnName, "varchar(2000)");
            return "as cast((case when (" + columnName + " is null or " + columnName + " = '') then 0 else "
                    // combines the checksum of the value and of its SHA1 hash into one bigint
                    + "(cast(checksum(" + castedColumn + ") as bigint) * 2147483648 + cast(checksum(hashbytes('SHA1',("
                    + castedColumn + "))) as bigint))" + " end) as bigint) persisted";
        }
    }

    /**
     * Example: computedColumn("a + b") gives generated always as (a + b) on DB2 and as a + b on
     * MSSQL.
     */
    public static String computedColumn(String computedValue) {
        // for DB2 goes generated always as, for MS goes as
        if (isDB2()) {
            return "generated always as (" + computedValue + ")";
        } else {
            return "as " + computedValue + " ";
        }
    }

    // case sensitive collation, applied for MSSQL only
    public static String collate() {
        if (isDB2()) {
            return "";
        } else {
            return " COLLATE SQL_Latin1_General_CP1_CS_AS ";
        }
    }

    // uncommitted read hints: "with ur" for DB2, "with (nolock)" for MSSQL

    public static String withUrDB2() {
        if (isDB2()) {
            return " with ur ";
        } else {
            return "";
        }
    }

    public static String withUrMSSQL() {
        if (isDB2()) {
            return "";
        } else {
            return " with (nolock) ";
        }
    }

    // sample (SYSIBM.TIMESTAMP, MINUTE) gives:
    /*
     * - round_timestamp(SYSIBM.TIMESTAMP,'minute') for DB2 -
     * dateadd(minute,
     * datediff(minute, 0, SYSIBM.TIMESTAMP), 0)
     */
    public static String roundTimestamp(String query, DateDiffType type) {
        // Reads the enum's private name field directly, which the enclosing class is allowed to
        // do; the field holds the lower-case unit, such as minute.
        if (isDB2()) {
            return " round_timestamp(" + query + ",'" + type.name + "') ";
        } else {
            return " dateadd(" + type.name + ", datediff(" + type.name + ", 0, " + query + "), 0) ";
        }
    }

    // concatenation operator: || for DB2, + for MSSQL
    public static String concat() {
        if (isDB2()) {
            return " || ";
        } else {
            return " + ";
        }
    }

    /**
     * The DB2 concat function takes exactly two arguments, while MSSQL uses the + operator.
     * Example: concat("a", "b") gives concat( a,b ) on DB2 or a + b on MSSQL.
     */
    public static String concat(String part1, String part2) {
        if (isDB2()) {
            return " concat( " + part1 + "," + part2 + " ) ";
        } else {
            return " " + part1 + " + " + part2 + " ";
        }
    }

    /**
     * On MSSQL the N prefix marks the string literal that follows as Unicode; DB2 gets nothing.
     */
    public static String Nprefix() {
        if (isDB2()) {
            return "";
        } else {
            return "N";
        }
    }

    /**
     * for MSSQL an DB2
     *
     * @param dividend
     * @param divisor
     * @return DB2: mod(dividend,divisor) MSSQL: (dividend % divisor)
     */
    public static String modulo(String dividend, String divisor) {
        if (isDB2()) {
            return " mod( " + dividend + "," + divisor + " ) ";
        } else {
            return " ( " + dividend + " % " + divisor + " ) ";
        }
    }

    /**
     * Returns only the function name, without parentheses, so callers append the argument list
     * themselves.
     */
    public static String chr() {
        if (isDB2()) {
            return " chr";
        } else {
            return " nchar";
        }
    }

    public static String currentUTCDate() {
        if (isDB2()) {
            // Subtracting current timezone shifts local time to UTC, and the result is then cut to
            // a date.
            return " date(timestamp(current timestamp - current timezone ,3)) ";
        } else {
            return " cast(getutcdate() as date) ";
        }
    }

    public static String currentDate() {
        if (isDB2()) {
            return " current_date ";
        } else {
            return " cast(getdate() as date) ";
        }
    }

    public static String currentTimestamp() {
        if (isDB2()) {
            return " current timestamp ";
        } else {
            return " getdate() ";
        }
    }

    public static String currentUTCTimestamp() {
        if (isDB2()) {
            return " timestamp(current timestamp - current timezone ,3) ";
        } else {
            return " getutcdate() ";
        }
    }

    /**
     * Example: startId 1000 gives an identity column that starts at 1000 and steps by 1 on both
     * dialects; DB2 also caches 100 values.
     */
    public static String idAutogeneratedColumn(long startId) {
        if (isDB2()) {
            return " id BIGINT NOT NULL PRIMARY KEY GENERATED BY DEFAULT AS IDENTITY (START WITH  " + startId
                    + " INCREMENT BY 1 CACHE 100) ";
        } else {
            return " id BIGINT PRIMARY KEY IDENTITY(" + startId + ",1) NOT NULL ";
        }
    }

    public static String timestamp() {
        if (isDB2()) {
            return " timestamp ";
        } else {
            return " datetime ";
        }
    }

    /**
     * On MSSQL the ## prefix names a global temporary table; DB2 uses the session schema of
     * declared temporary tables.
     */
    public static String sessionTablePrefix() {
        if (isDB2()) {
            return "  session.";
        } else {
            return " ##";
        }
    }

    /**
     * The String and int overloads produce the same text. top(n) goes right after SELECT on MSSQL,
     * while fetchFirstRows goes at the end of the query on DB2.
     */
    public static String getTopRows(final String rows) {
        if (isDB2()) {
            return "";
        } else {
            return " top(" + rows + ") ";
        }
    }

    public static String fetchFirstRows(final String rows) {
        if (isDB2()) {
            return " fetch first " + rows + " rows only ";
        } else {
            return "";
        }
    }

    public static String getTopRows(final int rows) {
        if (isDB2()) {
            return "";
        } else {
            return " top(" + rows + ") ";
        }
    }

    public static String fetchFirstRows(final int rows) {
        if (isDB2()) {
            return " fetch first " + rows + " rows only ";
        } else {
            return "";
        }
    }

    /**
     * optionalDB2part is appended after a space only on DB2 and only when it is non-null; MSSQL
     * gets the query unchanged.
     */
    public static String createIndex(String query, String optionalDB2part) {
        if (isDB2()) {
            return query + (optionalDB2part != null ? (" " + optionalDB2part) : "");
        } else {
            return query;
        }
    }

    public static String indexNamePrefix(String schema) {
        if (isDB2()) {
            return " " + schema + ".";
        } else {
            return "";
        }
    }

    /**
     * On MSSQL the table becomes a global temporary table, so db2Schema has no effect there.
     */
    public static String notLoggedTablePrefix(String db2Schema) {
        if (isDB2()) {
            return " " + db2Schema + ".";
        } else {
            return " ##";
        }
    }

    public static String varchar() {
        if (isDB2()) {
            return " varchar";
        } else {
            return " nvarchar";
        }
    }

    public static String varchar255() {
        if (isDB2()) {
            return " varchar(255)";
        } else {
            return " nvarchar(255)";
        }
    }

    /**
     * Create table transformer.
     * 
     * @param table
     *            name of table
     * @param definition
     *            columns definition - up to user to check if DB2 compatible
     * @param potentialDB2Options
     *            - one and only optional string which is put after table definition
     * @return appropriate SQL CREATE TABLE query for particular dialect
     */
    public static String createTable(String table, String definition, String... potentialDB2Options) {
        // Options are used only when exactly one is passed; none, or two or more, add nothing.
        // Example: createTable("T", "(a int)", "organize by row") gives create table T (a int)
        // organize by row on DB2.
        if (isDB2()) {
            return " create table " + table + " " + definition
                    + ((potentialDB2Options != null && potentialDB2Options.length == 1) ? " " + potentialDB2Options[0]
                            : "");
        } else {
            return " create table " + table + " " + definition;
        }
    }

    /**
     * Create table session for current connection transformer. Table don't exists outside connection scope
     * 
     * @param table
     *            name of table
     * @param definition
     *            columns definition - up to user to check if DB2 compatible
     * @param potentialDB2Options
     *            - any options that are put after table definition
     * @return appropriate SQL DECLARE SESSION TABLE query for particular dialect
     */
    public static String createSessionTable(String table, String definition, String... potentialDB2Options) {
        if (isDB2()) {
            // Unlike createTable, every option is kept and joined with single spaces. MSSQL
            // ignores them all and emits an ordinary create table.
            return " declare global temporary table " + table + " " + definition + " "
                    + Stream.of(potentialDB2Options).collect(Collectors.joining(" "));
        } else {
            return " create table " + table + " " + definition;
        }
    }

    /**
     * Original table have to be without any constraints. DB2 have to have organize by... in string definition
     * 
     * @param table
     *            name of table
     * @return appropriate SQL TRUNCATE TABLE query for particular dialect
     */
    public static String truncateTable(String table) {
        if (isDB2()) {
            // DB2 requires the immediate keyword for truncate, and MSSQL has no such keyword.
            return " truncate table " + table + " immediate ";
        } else {
            return " truncate table " + table;
        }
    }

    public static String dateTimeDiff(String date, String offset, DateDiffType type) {
        if (isDB2()) {
            // On DB2 the offset is written as a labeled duration, so it must carry its own sign.
            // Example: ("d", "+ 3", DAY) gives d + 3 day on DB2 and dateadd(day,+ 3,d) on MSSQL.
            return " " + date + " " + offset + " " + type.getName() + " ";
        } else {
            return " dateadd(" + type.getName() + "," + offset + "," + date + ") ";
        }
    }

    public static String locate() {
        if (isDB2()) {
            return " locate";
        } else {
            return " charindex";
        }
    }

    /**
     * length is optional, and only a single passed value is used.
     */
    public static String substring(String expression, String start, String... length) {
        if (isDB2()) {
            String toLength = "";
            if ((length != null) && (length.length == 1)) {
                // The length is capped at length(expression) and counted in code points through
                // CODEUNITS32. Example: substring("c", "1", "10") gives substring(c,1,
                // min(length(c),10), CODEUNITS32).
                toLength = ", min(length(" + expression + ")," + length[0] + "), CODEUNITS32";
            } else {
                toLength = ", CODEUNITS32";
            }
            return " substring(" + expression + "," + start + toLength + ") ";
        } else {
            String toLength = "";
            if ((length != null) && (length.length == 1)) {
                toLength = "," + length[0];
            } else {
                // MSSQL substring requires a length, so without one the full expression length is
                // used, which reaches the end from any start.
                toLength = ",len(" + expression + ")";
            }
            return " substring(" + expression + "," + start + toLength + ") ";
        }
    }

    public static String length(String expression) {
        if (isDB2()) {
            return " length(" + expression + ") ";
        } else {
            return " len(" + expression + ") ";
        }
    }

    public static String convertToVarcharForMSSQL(String query) {
        if (isDB2()) {
            return query;
        } else {
            return " convert(varchar, " + query + ") ";
        }
    }

    public static String cast(String query, String type) {
        // use only with deliverable parameters for MSSQL and DB2 conversions
        if (isDB2()) {
            // Only an exact CHAR or VARCHAR, ignoring case, uses the DB2 scalar function. A sized
            // type such as varchar(2000) falls through to cast, and MSSQL always gets
            // convert(type, value).
            if (type.equalsIgnoreCase("CHAR")) {
                return " char(" + query + ") ";
            } else if (type.equalsIgnoreCase("VARCHAR")) {
                return " varchar(" + query + ") ";
            } else {
                return " cast(" + query + " as " + type + ") ";
            }
        } else {
            return " convert(" + type + ", " + query + ") ";
        }
    }

    /**
     * Units for date arithmetic; each constant carries the lower-case keyword spliced into the
     * generated SQL.
     */
    public enum DateDiffType {
        DAY("day"), MONTH("month"), HOUR("hour"), MINUTE("minute"), SECOND("second"), MICROSECOND("microsecond");

        private String name;

        DateDiffType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static String surroundWithBrackets(String query) {
        if (isDB2()) {
            return query;
        } else {
            // Square brackets quote an identifier on MSSQL, which allows reserved words or spaces
            // in the name.
            return " [" + query + "] ";
        }
    }

    public static String surroundWithEnableIdentityInsert(String query, String tableName) throws SlmException {
        if (isDB2()) {
            return query;
        } else {
            // Identity insert is switched on just around the query so explicit id values can be
            // written, then switched off again. The table name is lower-cased with Locale.US.
            return " set identity_insert " + tableName.toLowerCase(Locale.US) + " on " + query
                    + " set identity_insert " + tableName.toLowerCase(Locale.US) + " off ";
        }
    }

    public static String forceOrder() {
        // This hint makes MSSQL keep the join order as written; DB2 gets nothing.
        if (!isDB2()) {
            return " option (force order)";
        }
        return "";
    }

    public static String guidType() {
        if (isDB2()) {
            return "CHAR(36)";
        } else {
            return "uniqueidentifier";
        }
    }

    /**
     * Splits on single spaces and, for each token that contains a dot, keeps only the text between
     * its first and second dot. Example: "t.a, s.b" becomes "a, b", and "x.y.z" becomes "y".
     * Consecutive inner spaces give empty tokens that the join restores, but trailing spaces are
     * dropped by split.
     */
    public static String removeColumnsQualifiers(String sqlPart) {
        return String.join(" ", Arrays.asList(sqlPart.split(" ")).stream()
                .map(col -> (col.split("\\.").length > 1) ? col.split("\\.")[1] : col).toArray(String[]::new));
    }
}
