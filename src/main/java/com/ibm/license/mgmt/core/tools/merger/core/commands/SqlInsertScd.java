/*
 * Produces three statements that bring new or reappearing current source rows into a target split
 * into `_persistent` identity rows and `_scd` versioned rows. The first inserts persistent rows
 * for source ids not yet present. The second undeletes persistent rows whose source id is current
 * again. The third adds a new open SCD version for every current source row that lacks one.
 * Persistent columns go to the first table and all other column types to the second. Foreign-key
 * columns are resolved to the referenced table's `_persistent` id through generated joins.
 */
package com.ibm.license.mgmt.core.tools.merger.core.commands;

import com.ibm.license.mgmt.core.tools.merger.core.tables.DbColumn;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

class SqlInsertScd extends SqlCommand {
    private static final String COLUMNS_PLACEHOLDER = "%COLUMNS_PLACEHOLDER%";
    private static final String COLUMNS_WITH_ALIAS_PLACEHOLDER = "%COLUMNS_WITH_ALIAS_PLACEHOLDER%";
    private static final String JOIN_PLACEHOLDER = "%JOIN_PLACEHOLDER%";
    private static final String NULLABLE_JOIN_CONDITION_PLACEHOLDER = "%NULLABLE_JOIN_CONDITION_PLACEHOLDER%";
    private static final String TABLE_PLACEHOLDER = "%TABLE_PLACEHOLDER%";

    private static final String PERSISTENT_SUFFIX = "_persistent";
    private static final String SCD_SUFFIX = "_scd";
    
    /**
     * Only current source versions with no persistent row for their id are inserted; the source id
     * becomes `ibm_id` and the import date `updated_at`.
     */
    private static final String SQL_INSERT_PERSISTENT = 
        " INSERT INTO " + TARGET_TABLE_PLACEHOLDER + PERSISTENT_SUFFIX + 
        "(ibm_id, updated_at, " + COLUMNS_PLACEHOLDER + ") " +
        " SELECT    src.id, " + 
        IMPORT_DATE_PLACEHOLDER + ", " + COLUMNS_WITH_ALIAS_PLACEHOLDER + " FROM " + SOURCE_TABLE_PLACEHOLDER + " src " + withUrMSSQL() +
        " LEFT JOIN " + TARGET_TABLE_PLACEHOLDER + PERSISTENT_SUFFIX + " trg_per " + withUrMSSQL() +
        " ON src.id = trg_per.ibm_id  WHERE" +
        "    trg_per.id IS NULL" +
        "    AND src.valid_to = " + MAX_DATE_STRING + withUrDB2();

    /**
     * Reverses an earlier delete: a persistent row flagged deleted whose `ibm_id` again has a
     * current source row gets `deleted = 0` and a fresh `updated_at`.
     */
    private static final String SQL_UPDATE_PERSISTENT =
        " UPDATE " + TARGET_TABLE_PLACEHOLDER + PERSISTENT_SUFFIX + " " +
        " SET deleted = 0, updated_at = " + IMPORT_DATE_PLACEHOLDER + " WHERE" +
        "    deleted = 1" + 
        "    AND id in (" +
        "      SELECT trg_per.id" +
        "      FROM " + TARGET_TABLE_PLACEHOLDER + PERSISTENT_SUFFIX + " trg_per " + withUrMSSQL() +
        "     JOIN " + SOURCE_TABLE_PLACEHOLDER + " src " + withUrMSSQL() + 
        "       ON trg_per.ibm_id = src.id and src.valid_to = " + MAX_DATE_STRING + 
        "   ) " + withUrDB2();

    /**
     * The inner JOIN to `trg_per` requires the persistent row, so this must run after the
     * persistent insert. The LEFT JOIN with `trg_scd.id IS NULL` skips ids that still have an open
     * version, so re-running adds no duplicates.
     */
    private static final String SQL_INSERT_SCD =
        " INSERT INTO " + TARGET_TABLE_PLACEHOLDER + SCD_SUFFIX + 
        "(id, valid_from, " + COLUMNS_PLACEHOLDER + ") " +
        " SELECT    trg_per.id, " + 
        IMPORT_DATE_PLACEHOLDER + ", " + COLUMNS_WITH_ALIAS_PLACEHOLDER + " FROM " + SOURCE_TABLE_PLACEHOLDER + " src " + withUrMSSQL() +
        " JOIN " + TARGET_TABLE_PLACEHOLDER + PERSISTENT_SUFFIX + " trg_per " + " " + withUrMSSQL() + 
        " ON src.id = trg_per.ibm_id " + JOIN_PLACEHOLDER +
        " LEFT JOIN " + TARGET_TABLE_PLACEHOLDER + SCD_SUFFIX + " trg_scd " + withUrMSSQL() + 
        " ON trg_scd.id = trg_per.id AND trg_scd.valid_to = " + MAX_DATE_STRING +
        " WHERE" + 
        "    trg_scd.id IS NULL " + 
        NULLABLE_JOIN_CONDITION_PLACEHOLDER +
        "   AND src.valid_to = " + MAX_DATE_STRING + withUrDB2();

    /**
     * Template for one foreign-key join. The referenced table's `_persistent` row is matched by
     * its `ibm_id` against the source column, making its `id` available for the insert.
     */
    private static final String JOIN_FOREIGN_TABLE =
        " JOIN " + TABLE_PLACEHOLDER + PERSISTENT_SUFFIX + withUrMSSQL() + 
        " ON " + TABLE_PLACEHOLDER + PERSISTENT_SUFFIX + ".ibm_id = " + COLUMNS_PLACEHOLDER; 
    
    /**
     * Used with a LEFT JOIN. It keeps a source row only when the nullable key matched a referenced
     * row or is itself null, so a non-null key without a match drops the row.
     */
    private static final String NULLABLE_JOIN_CONDITION =
        " AND (" + TABLE_PLACEHOLDER + PERSISTENT_SUFFIX + ".ibm_id = " + COLUMNS_PLACEHOLDER + " OR " + COLUMNS_PLACEHOLDER + " IS NULL) ";
    
    private final List<DbColumn> columns;

    public SqlInsertScd(String sourceTable, String targetTable, List<DbColumn> columns) {
        super(sourceTable, targetTable);
        this.columns = columns;
    }

    @Override
    public List<String> build(String freezedDateString) {
        // Column list and value list come from the same filter, so their order matches position by
        // position.
        String queryInsertPersistent = 
            SQL_INSERT_PERSISTENT
                .replace(TARGET_TABLE_PLACEHOLDER, targetTable)
                .replace(SOURCE_TABLE_PLACEHOLDER, sourceTable)
                .replace(IMPORT_DATE_PLACEHOLDER, "'" + freezedDateString + "'")
                .replace(COLUMNS_PLACEHOLDER, persistentColumns(columns))
                .replace(COLUMNS_WITH_ALIAS_PLACEHOLDER, persistentColumns("src", columns));
        
        String queryUpdatePersistent = 
            SQL_UPDATE_PERSISTENT
                .replace(TARGET_TABLE_PLACEHOLDER, targetTable)
                .replace(SOURCE_TABLE_PLACEHOLDER, sourceTable)
                .replace(IMPORT_DATE_PLACEHOLDER, "'" + freezedDateString + "'");

        // Foreign-key placeholders are filled after the column lists; a table with no foreign keys
        // leaves the join and condition slots empty.
        String queryScd =
            SQL_INSERT_SCD
                .replace(TARGET_TABLE_PLACEHOLDER, targetTable)
                .replace(SOURCE_TABLE_PLACEHOLDER, sourceTable)
                .replace(IMPORT_DATE_PLACEHOLDER, "'" + freezedDateString + "'")
                .replace(COLUMNS_PLACEHOLDER, scdColumns(columns))
                .replace(COLUMNS_WITH_ALIAS_PLACEHOLDER, scdColumns("src", columns))
                .replace(JOIN_PLACEHOLDER, joinForeignTables("src", columns))
                .replace(NULLABLE_JOIN_CONDITION_PLACEHOLDER, nullableJoinAdditionalConditions("src", columns));
        
        // Order is significant: insert persistent, undelete, then insert SCD, which joins on
        // persistent ids created by the first statement.
        return Arrays.asList(
            queryInsertPersistent,
            queryUpdatePersistent,
            queryScd
        );
    }

    /**
     * Comma-joined names of `Persistent` columns only; an empty list yields an empty string.
     */
    private static final String persistentColumns(List<DbColumn> columns) {
        return columns.stream()
            .filter(col -> col.type() == DbColumn.ColumnType.Persistent)
            .map(col -> columnName(col))
            .collect(Collectors.joining(", "));
    }

    private static final String persistentColumns(String alias, List<DbColumn> columns) {
        return columns.stream()
            .filter(col -> col.type() == DbColumn.ColumnType.Persistent)
            .map(col -> columnName(alias, col))
            .collect(Collectors.joining(", "));
    }

    /**
     * Every non-`Persistent` column, foreign keys included, belongs to the SCD table.
     */
    private static final String scdColumns(List<DbColumn> columns) {
        return columns.stream()
            .filter(col -> col.type() != DbColumn.ColumnType.Persistent)
            .map(col -> columnName(col))
            .collect(Collectors.joining(", "));
    }

    private static final String scdColumns(String alias, List<DbColumn> columns) {
        return columns.stream()
            .filter(col -> col.type() != DbColumn.ColumnType.Persistent)
            .map(col -> columnName(alias, col))
            .collect(Collectors.joining(", "));
    }

    /**
     * When `isDB2()` is false the name is wrapped in square brackets, e.g. `name` becomes
     * `[name]`.
     */
    private static final String columnName(DbColumn column) {
        return isDB2() ? column.columnName() : "[" + column.columnName() + "]";
    }

    /**
     * A foreign-key value is taken from the joined referenced table, not from the source. For
     * example, a column `vendor_id` with foreign table "vendor" yields "vendor_persistent.id",
     * while a plain column `name` yields "src.name" (DB2).
     */
    private static final String columnName(String alias, DbColumn column) {
        String result;
        switch (column.type()) {
            case ForeignKey: 
            case NullableForeignKey:
                result = column.foreignTable() + PERSISTENT_SUFFIX + ".id";
                break;
            default:
                result = alias + "." + columnName(column);
        }

        return result;
    }

    /**
     * Sorting by `ColumnType` groups plain and nullable foreign-key joins by the enum's
     * declaration order. Joins are separated by spaces.
     */
    private static final String joinForeignTables(String alias, List<DbColumn> columns) {
        return columns.stream()
            .filter(col -> col.type() == DbColumn.ColumnType.ForeignKey || col.type() == DbColumn.ColumnType.NullableForeignKey)
            .sorted(Comparator.comparing(DbColumn::type))
            .map(col -> joinTable(alias, col))
            .collect(Collectors.joining(" "));
    }

    /**
     * Nullable keys get a LEFT JOIN so a null key does not drop the row. For example, a nullable
     * `vendor_id` yields " LEFT  JOIN vendor_persistent... ON vendor_persistent.ibm_id =
     * src.vendor_id".
     */
    private static final String joinTable(String alias, DbColumn column) {
        String result = (column.type() == DbColumn.ColumnType.NullableForeignKey) 
            ? " LEFT " 
            : "";

        result += JOIN_FOREIGN_TABLE
            .replace(TABLE_PLACEHOLDER, column.foreignTable())
            .replace(COLUMNS_PLACEHOLDER, alias + "." + columnName(column));

        return result;
    }

    /**
     * One condition is emitted per nullable foreign key, each joined with a space and each
     * starting with AND, so they chain after `trg_scd.id IS NULL`.
     */
    private static final String nullableJoinAdditionalConditions(String alias, List<DbColumn> columns) {
        return columns.stream()
            .filter(col -> col.type() == DbColumn.ColumnType.NullableForeignKey)
            .map(col -> nullableJoinCondition(alias, col))
            .collect(Collectors.joining(" "));
    }

    private static final String nullableJoinCondition(String alias, DbColumn column) {
        return NULLABLE_JOIN_CONDITION
            .replace(TABLE_PLACEHOLDER, column.foreignTable())
            .replace(COLUMNS_PLACEHOLDER, alias + "." + columnName(column));
    }
}
