/*
 * Creates a DB2 session temporary table on the given connection, fills it from a select, longs,
 * widened short ids, a long-to-date map, rows of longs or strings, and hands out a select over it
 * for use in other queries. Each constructor stores the connection, usually sets the column that
 * returnSelect reads, then calls one create helper. The helper runs a CREATE statement and then
 * either a batched insert or an insert-from-select. All SQL comes from template constants whose
 * placeholder tokens are swapped for the table name, columns, values or precision. The table name
 * is random per instance, and close drops the table, so try-with-resources ties its lifetime to a
 * block.
 */
package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Contains functions to manage temporary session tables.
 */
public class SessionTmpTable extends DBTransformUtility implements AutoCloseable{

    /**
     * Seeded once with the current time and shared by all instances; only prepareRandomTableName
     * draws from it.
     */
    private static final Random generator = new Random(System.currentTimeMillis());

    /**
     * Twenty letters, one of which stands in for a chosen digit in a random table name.
     */
    private static final char[] SHORT_ALPHABET = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T'};

    /**
     * Placeholder tokens are substituted with replaceAll; they hold only letters and percent
     * signs, so they match literally as patterns.
     */
    private static final String TABLE_NAME_PLACEHOLDER = "%tababalenaname%";

    private static final String TABLE_COLUMNS_PLACEHOLDER = "%tablecolumnsplaceholder%";

    private static final String TABLE_VALUES_PLACEHOLDER = "%tablevaluesplaceholder%";

    private static final String COLUMN_NAME_PLACEHOLDER = "%columnname%";

    private static final String PRECISION_PLACEHOLDER = "%precisionPlchdlr%";

    private static final String SELECT_FOR_INSERT_PLACEHOLDER = "%selectForInsertPlaceHolder%";

    /**
     * Holds the single DELETE_ROWS option as text; used unless a caller passes its own options.
     */
    private static final String[] DEFAULT_DB2_OPTIONS = Stream.of(Db2Options.DELETE_ROWS).map(Db2Options::toString).toArray(String[]::new);

    private static final String ID_LONG_COLUMN = " id bigint not null ";


    /**
     * Two-column template for the map constructor; the date column type comes from the inherited
     * timestamp().
     */
    private static final String SQL_CREATE_LONG_AND_DATE_TEMP_TABLE = createSessionTable(TABLE_NAME_PLACEHOLDER,
        " ( " +
                ID_LONG_COLUMN +
                "," + " \tdate " + timestamp() + " not null " +
                " ) ",
            DEFAULT_DB2_OPTIONS
    );

    /**
     * The column list is filled at runtime with id1..idN definitions, one per requested size.
     */
    private static final String SQL_CREATE_LONGS_TEMP_TABLE = createSessionTable(TABLE_NAME_PLACEHOLDER,
        " ( " +
                TABLE_COLUMNS_PLACEHOLDER +
                " ) ",
            DEFAULT_DB2_OPTIONS
    );

    /**
     * Both the column names and the matching list of ? markers are substituted for the row width.
     */
    private static final String SQL_INSERT__MULTIPLE_LONGS =
            "insert into " + TABLE_NAME_PLACEHOLDER +
                    " ( " +
                    TABLE_COLUMNS_PLACEHOLDER +
                    " ) " +
                    "values ( " +
                    TABLE_VALUES_PLACEHOLDER +
                    " ) ";

    private static final String SQL_INSERT_LONGS =
            "insert into " + TABLE_NAME_PLACEHOLDER +
                    " ( id ) " +
                    "values (?) ";

    private static final String SQL_INSERT_LONG_AND_DATES =
            "insert into " + TABLE_NAME_PLACEHOLDER +
                    " ( id, date ) " +
                    "values (?, ?) ";

    /**
     * Copies the select's rows into the single id column, so the select must yield one value per
     * row.
     */
    private static final String SQL_INSERT_FROM_SELECT =
            "insert into " + TABLE_NAME_PLACEHOLDER +
                    " ( id ) " +
                    "( " + SELECT_FOR_INSERT_PLACEHOLDER + " ) ";

    private static final String SQL_INSERT_STRINGS =
            "insert into " + TABLE_NAME_PLACEHOLDER
            + " ( string ) "
            + "values (?) ";

    /**
     * The varchar length is substituted from the constructor argument.
     */
    private static final String SQL_CREATE_STRINGS_TEMP_TABLE = createSessionTable(TABLE_NAME_PLACEHOLDER,
        " ( " +
                "   string  varchar(" + PRECISION_PLACEHOLDER + ") not null " +
                " ) ",
        DEFAULT_DB2_OPTIONS
    );

    /**
     * returnSelect substitutes the column name and appends the table name after this prefix.
     */
    private static final String SQL_SELECT_FROM_TEMP_TABLE = " select " + COLUMN_NAME_PLACEHOLDER + " from ";

    private static final String SQL_DROP_TEMP_TABLE = "drop table ";

    /**
     * Initialised before any constructor body runs, so every create helper already sees the name.
     */
    private String tableName = prepareRandomTableName();

    private Connection con;

    /**
     * Column list that returnSelect reads: "id", "string", or "id1,id2,..." for the multi-column
     * variant.
     */
    private String columnName;


    /**
     * Creates new {@link SessionTmpTable},
     * inserting all the data from select.
     */
    public SessionTmpTable(Connection con,
                           String selectForInsert) throws SQLException {

        this.con = con;

        this.columnName = "id";
        // The column must be set before the table is built, because the select helpers read it.
        createSessionTableFromSelect(selectForInsert);
    }

    private void createSessionTableFromSelect(String selectForInsert) throws SQLException {

        PreparedStatement stmt = null;

        try {

            // The create statement is closed before the variable is reused for the insert; the
            // finally block closes whichever statement is current if a step throws.
            stmt = con.prepareStatement(createSessionTable(tableName, "( id bigint not null )", DEFAULT_DB2_OPTIONS));
            stmt.executeUpdate();
            DBUtility.close(stmt);

            // The caller's select text is spliced into the SQL as is, not bound as a parameter.
            stmt = con.prepareStatement(
                    SQL_INSERT_FROM_SELECT
                            .replaceAll(TABLE_NAME_PLACEHOLDER, tableName)
                            .replaceAll(SELECT_FOR_INSERT_PLACEHOLDER, selectForInsert));

            stmt.executeUpdate();
            DBUtility.close(stmt);

        } finally {
            DBUtility.close(stmt);
        }
    }

    /**
     * Creates new {@link SessionTmpTable} for given map of Long -> Date,
     */
    public SessionTmpTable(Connection con,
                           Map<Long, Date> map) throws SQLException {

        this.con = con;

        this.columnName = "id";
        createSessionTableWithLongAndDate(map);
    }

    /**
     * Creates new {@link SessionTmpTable} for given list of Long entities,
     * Each inner list is inserted as one row, its values spread over the columns id1..idN.
     */
    public SessionTmpTable(Connection con,
                           Collection<List<Long>> longIds,
                           int size) throws SQLException {

        this.con = con;

        // Here the helper sets the column list itself; when longIds is null no table is created
        // and the column stays null.
        createSessionTableWithLongs(longIds, size);
    }


    /**
     * Creates new {@link SessionTmpTable} for given collection of Long and
     * using default delete db2Options.
     */
    public SessionTmpTable(Connection con,
                           Collection<Long> ids) throws SQLException {

        this.con = con;

        this.columnName = "id";
        createSessionTableWithLong(ids);
    }


    /**
     * Creates new {@link SessionTmpTable} for given collection of Long and
     * custom delete db2Options.
     */
    public SessionTmpTable(Connection con,
                           Collection<Long> ids,
                           Db2Options[] db2Options) throws SQLException {

        this.con = con;

        this.columnName = "id";
        createSessionTableWithLong(ids, db2Options);
    }

    /**
     * Creates new {@link SessionTmpTable} for given array of short ids and
     * using default delete db2Options.
     */
    public SessionTmpTable(Connection con,
                           short[] ids) throws SQLException {

        this.con = con;

        this.columnName = "id";
        // Short ids are widened to long and stored in the same bigint column as the
        // Collection<Long> variants.
        createSessionTableWithLong(collectionFromTable(ids));
    }

    private Collection<Long> collectionFromTable(short[] ids) {
        // Keeps the array's order and any duplicate values.
        List<Long> l = new LinkedList<Long>();
        for (short id : ids)
            l.add((long)id);

        return l;
    }


    /**
     * Creates new {@link SessionTmpTable} for given collection of strings.
     */
    public SessionTmpTable(Connection con,
                           int varcharLength,
                           Set<String> strings) throws SQLException {

        this.con = con;

        this.columnName = "string";
        createSessionTableWithStrings(varcharLength, strings);
    }

    /**
     * Returns new select query that uses the temporary table
     */
    public String returnSelect() {
        // With column "id" and table T this yields " select id from T".
        return SQL_SELECT_FROM_TEMP_TABLE.replace(COLUMN_NAME_PLACEHOLDER, columnName) + tableName;
    }

    public String getTableName() {
        return this.tableName;
    }

    /**
     * Returns new select query string that uses the temporary table
     */
    public String returnSurroundedSelect() throws SQLException {
        // The parentheses let the select be dropped into an IN clause or a FROM list as a
        // subquery.
        return "(" + returnSelect() + " )";
    }

    private void createSessionTableWithLongAndDate(Map<Long, Date> map) throws SQLException {
        PreparedStatement stmt = null;

        try {

            stmt = con.prepareStatement(SQL_CREATE_LONG_AND_DATE_TEMP_TABLE.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
            stmt.executeUpdate();
            DBUtility.close(stmt);

            stmt = con.prepareStatement(SQL_INSERT_LONG_AND_DATES.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));

            // One batch row per map entry; an empty map still creates the table and sends an empty
            // batch.
            for(Map.Entry<Long, Date> entry : map.entrySet()) {
                DBUtility.setLong(stmt, 1, entry.getKey().longValue());
                // The date is bound through the GMT timestamp helper rather than a plain
                // setTimestamp.
                DBUtility.setGmtTimestamp(stmt, 2, entry.getValue());
                DBUtility.addBatchUpdate(stmt);
            }

            DBUtility.sendBatchUpdate(stmt);

        } finally {
            DBUtility.close(stmt);
        }
    }

    private void createSessionTableWithLongs(Collection<List<Long>> longIds, int size) throws SQLException {
        PreparedStatement stmt = null;
        if (longIds != null) {
            try {
                StringBuilder columnsDefinitions = new StringBuilder();
                StringBuilder columns = new StringBuilder();
                StringBuilder values = new StringBuilder();

                String prefix = "";
                // For size 3 this builds columns "id1,id2,id3", values "?,?,?" and definitions
                // "id1 bigint not null,id2 bigint not null,id3 bigint not null"; the prefix is
                // empty only on the first pass.
                for (int i = 1; i <= size; i++) {
                    columnsDefinitions.append(prefix);
                    values.append(prefix);
                    columns.append(prefix);
                    prefix = ",";
                    columns.append("id").append(i);
                    columnsDefinitions.append("id").append(i).append(" bigint not null");
                    values.append("?");
                }
                this.columnName = columns.toString();

                stmt = con.prepareStatement(SQL_CREATE_LONGS_TEMP_TABLE.replaceAll(TABLE_NAME_PLACEHOLDER, tableName).replaceAll(TABLE_COLUMNS_PLACEHOLDER, columnsDefinitions.toString()));
                stmt.executeUpdate();
                DBUtility.close(stmt);

                stmt = con.prepareStatement(
                        SQL_INSERT__MULTIPLE_LONGS
                                .replaceAll(TABLE_NAME_PLACEHOLDER, tableName)
                                .replaceAll(TABLE_COLUMNS_PLACEHOLDER, columns.toString())
                                .replaceAll(TABLE_VALUES_PLACEHOLDER, values.toString()));

                // Each inner list is bound to parameters 1, 2, ... in iteration order, so its
                // length is expected to match size.
                for (List<Long> ids : longIds) {
                    int i = 1;
                    for (Long id : ids) {
                        DBUtility.setLong(stmt, i++, id);
                    }
                    DBUtility.addBatchUpdate(stmt);
                }
                DBUtility.sendBatchUpdate(stmt);
            } finally {
                DBUtility.close(stmt);
            }
        }
    }

    private void createSessionTableWithLong(Collection<Long> ids, Db2Options ... potentialDB2Options) throws SQLException {
        PreparedStatement stmt = null;

        try {
            // An empty varargs array, as from the one-argument call, selects the default options;
            // otherwise each option's toString text is used.
            String[] db2Options = potentialDB2Options.length == 0 ?
                                                    DEFAULT_DB2_OPTIONS
                                                    :
                                                    Stream.of(potentialDB2Options)
                                                            .map(Db2Options::toString)
                                                            .toArray(String[]::new);

            // The column definition is written inline here rather than taken from a template
            // constant.
            stmt = con.prepareStatement(createSessionTable(tableName, "( id bigint not null )", db2Options));
            stmt.executeUpdate();
            DBUtility.close(stmt);

            stmt = con.prepareStatement(SQL_INSERT_LONGS.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));

            for(Long id : ids) {
                DBUtility.setLong(stmt, 1, id);
                DBUtility.addBatchUpdate(stmt);
            }

            DBUtility.sendBatchUpdate(stmt);

        } finally {
            DBUtility.close(stmt);
        }
    }

    private void createSessionTableWithStrings(int varcharLength, Set<String> strings) throws SQLException {
        PreparedStatement stmt = null;

        try {

            // Both the table name and the varchar precision are replaced before the CREATE runs.
            stmt = con.prepareStatement(
                    SQL_CREATE_STRINGS_TEMP_TABLE
                            .replaceAll(TABLE_NAME_PLACEHOLDER, tableName)
                            .replaceAll(PRECISION_PLACEHOLDER, String.valueOf(varcharLength)));

            stmt.executeUpdate();
            DBUtility.close(stmt);

            stmt = con.prepareStatement(SQL_INSERT_STRINGS.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));

            // Coming from a Set, the batch holds no duplicate strings.
            for(String str : strings) {
                DBUtility.setString(stmt, 1, str);
                DBUtility.addBatchUpdate(stmt);
            }

            DBUtility.sendBatchUpdate(stmt);

        } finally {
            DBUtility.close(stmt);
        }
    }

    /**
     * Drops this temporary table. Should be invoked after its need is over.
     */
    @Override
    public void close() {
        // Delegates to the static dropper, so close never throws even if the drop fails.
        dropSessionTableByName(con, tableName);
    }

    /**
     * Static so code holding only a table name can drop it; a null or blank name does nothing, and
     * a failing drop is silently ignored.
     */
    public static void dropSessionTableByName(Connection conn, String tableName) {
        PreparedStatement stmt = null;

        if (tableName != null && !tableName.trim().equals("")) {
            try {
                stmt = conn.prepareStatement(SQL_DROP_TEMP_TABLE + tableName);
                stmt.executeUpdate();
            } catch (SQLException e) {
                return;
            } finally {
                DBUtility.close(stmt);
            }
        }
    }

    private static String prepareRandomTableName() {
        StringBuilder sb = new StringBuilder(sessionTablePrefix());
        // Draws a non-negative int below Integer.MAX_VALUE as a string of digits.
        String partName = String.valueOf(generator.nextInt(Integer.MAX_VALUE));

        // Chooses one digit position; every occurrence of that digit is then replaced, not just
        // the one at the index.
        int index = generator.nextInt(partName.length());

        String numberToReplace = String.valueOf(partName.charAt(index));
        String letter = String.valueOf(SHORT_ALPHABET[generator.nextInt(SHORT_ALPHABET.length)]);

        // The letter comes right after the prefix, so the generated part never begins with a
        // digit.
        sb.append(letter);
        // Example: digits "40412", index 1 picks "0", letter "C" gives "4C412", and the name
        // becomes the prefix plus "C4C412".
        sb.append(partName.replaceAll(numberToReplace, letter));

        return sb.toString();
    }
}
