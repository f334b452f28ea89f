/*
 * Builds the SQL statements that bring a target table pair (the target name plus the persistent
 * and scd suffixes) in line with a source table for one import date. build fills string templates
 * by literal replacement. When a target column is the catalog Guid, a merge first copies source
 * ids into ibm_id of persistent rows matched by guid. When any target column is a value, text
 * value or key column, it then emits an update that stamps updated_at on changed persistent rows,
 * followed by an update that closes their open scd rows. Both later statements join on ibm_id, so
 * they see the ids the merge has just written.
 */
package com.ibm.license.mgmt.core.tools.merger.core.commands;

import com.ibm.license.mgmt.core.tools.merger.core.tables.DbColumn;
import com.ibm.license.mgmt.core.tools.merger.core.tables.DbColumn.ColumnType;
import com.ibm.license.mgmt.core.tools.merger.core.tables.catalog.CatalogColumn;
import com.ibm.license.mgmt.util.Pair;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

class SqlUpdateScd extends SqlCommand {
    
    /**
     * Template markers are swapped in with String.replace, which replaces every occurrence, so one
     * marker may appear several times in a template.
     */
    private final static String CONDITION_PLACEHOLDER = "%CONDITION_PLACEHOLDER%";
    private final static String PERSISTENT_SUFFIX = "_persistent";
    private final static String SCD_SUFFIX = "_scd";
    
    private final static String JOIN_PLACEHOLDER = "%JOIN_PLACEHOLDER%";
    private final static String TABLE_PLACEHOLDER = "%TABLE_PLACEHOLDER%";
    private final static String COLUMNS_PLACEHOLDER = "%COLUMNS_PLACEHOLDER%";
    
    /**
     * For source rows with the fixed valid_to literal whose guid matches a persistent row with a
     * different ibm_id, this sets that row's ibm_id to the source id.
     */
    private final static String SQL_UPDATE_IS_IBM_IN_PERSISTENT =
          " merge into %TARGET_TABLE_PLACEHOLDER%" + PERSISTENT_SUFFIX + " trg_per "
        + "using ( "
        + "\tselect "
        + "\t\ttrg_per.id, "
        + "\t\tsrc.id as ibm_id "
        + "\tfrom %SOURCE_TABLE_PLACEHOLDER% src " + withUrMSSQL()
        + "\tjoin " + "%TARGET_TABLE_PLACEHOLDER%" + PERSISTENT_SUFFIX + " trg_per " + withUrMSSQL()
        + " \t\ton src.guid = trg_per.guid and trg_per.ibm_id <> src.id and src.valid_to = '9999-12-31 23:59:59.997'" + withUrDB2() + " ) as tmp "
        + " on trg_per.id = tmp.id "
        + " when matched then update set trg_per.ibm_id = tmp.ibm_id "
        + semicolonForMSSQL();

    /**
     * Sets updated_at to the import date on persistent rows with ibm_id > 0 that have an open scd
     * row begun before that date and a matching open source row, where any compared column
     * differs.
     */
    private final static String SQL_UPDATE_PERSISTENT =
        " UPDATE %TARGET_TABLE_PLACEHOLDER%" + PERSISTENT_SUFFIX + " SET updated_at = %IMPORT_DATE_PLACEHOLDER% "
      + "WHERE "
      + "   id in ( "
      + "     SELECT trg_per.id "
      + "     FROM %TARGET_TABLE_PLACEHOLDER%" + PERSISTENT_SUFFIX + " trg_per " + withUrMSSQL()
      + "     JOIN " + "%TARGET_TABLE_PLACEHOLDER%" + SCD_SUFFIX + " trg_scd " + withUrMSSQL()
      + "       ON trg_scd.id = trg_per.id AND trg_scd.valid_from < %IMPORT_DATE_PLACEHOLDER% AND trg_scd.valid_to = '9999-12-31 23:59:59.997'"
      + "     JOIN %SOURCE_TABLE_PLACEHOLDER% src " + withUrMSSQL() + " ON trg_per.ibm_id = src.id AND src.valid_to = '9999-12-31 23:59:59.997'"
      +  JOIN_PLACEHOLDER
      + "     WHERE "
      + "       trg_per.ibm_id > 0 and ( " + CONDITION_PLACEHOLDER + " ) "
      + "   ) " + withUrDB2();
    
    /**
     * Sets valid_to to the import date on the same open scd rows. The valid_from < date guard
     * leaves rows that begin on or after the import date open.
     */
    private final static String SQL_CLOSE_OLD_SCD =
          " UPDATE %TARGET_TABLE_PLACEHOLDER%" + SCD_SUFFIX + " SET valid_to = %IMPORT_DATE_PLACEHOLDER% "
        + "WHERE "
        + "   valid_to = '9999-12-31 23:59:59.997' "
        + "  AND valid_from < %IMPORT_DATE_PLACEHOLDER% "
        + "  AND id in ( "
        + "     SELECT trg_scd.id "
        + "     FROM %TARGET_TABLE_PLACEHOLDER%" + SCD_SUFFIX + " trg_scd " + withUrMSSQL()
        + "     JOIN " + "%TARGET_TABLE_PLACEHOLDER%" + PERSISTENT_SUFFIX + " trg_per " + withUrMSSQL()
        + "       ON trg_scd.id = trg_per.id "
        + "       AND trg_per.ibm_id > 0 "
        + "       AND trg_scd.valid_to = '9999-12-31 23:59:59.997'"
        + "       AND trg_scd.valid_from < %IMPORT_DATE_PLACEHOLDER% "
        + "    JOIN %SOURCE_TABLE_PLACEHOLDER% src " + withUrMSSQL() + " ON trg_per.ibm_id = src.id AND src.valid_to = '9999-12-31 23:59:59.997'"
        +  JOIN_PLACEHOLDER
        + "     WHERE "
        + "       ( " + CONDITION_PLACEHOLDER + " ) "
        + "   ) " + withUrDB2();
    
    /**
     * Joins a foreign table's persistent table on its ibm_id. For example, foreign table "owner"
     * and source column "o" on DB2 give " JOIN owner_persistent ON owner_persistent.ibm_id =
     * src.o", plus whatever withUrMSSQL adds.
     */
    private final static String JOIN_FOREIGN_TABLE =
          " JOIN %TABLE_PLACEHOLDER%" + PERSISTENT_SUFFIX + withUrMSSQL() + " ON %TABLE_PLACEHOLDER%" + PERSISTENT_SUFFIX + ".ibm_id = %COLUMNS_PLACEHOLDER%";
    
    /**
     * Each pair holds the source column on the left and the target column on the right. The pair
     * order is kept in the generated condition.
     */
    private final List<Pair<DbColumn, DbColumn>> columns;
    
    public SqlUpdateScd(String sourceTable, String targetTable, List<Pair <DbColumn, DbColumn>> columns) {
        super(sourceTable, targetTable);
        this.columns = columns;
    }

    @Override
    public List<String> build(String freezedDateString) {
        List<String> result = new LinkedList<>();
        
        // The merge is only emitted if some right-hand column equals CatalogColumn.Guid. Left-hand
        // columns play no part in this test.
        if (hasGUIDColumn(columns)) {
            String queryUpdateIBMIds = SQL_UPDATE_IS_IBM_IN_PERSISTENT
                    .replace("%TARGET_TABLE_PLACEHOLDER%", targetTable)
                    .replace("%SOURCE_TABLE_PLACEHOLDER%", sourceTable);
            
            result.add(queryUpdateIBMIds);
        }

        // With no qualifying column, no update is built, so the list may be empty or hold only the
        // merge.
        if (hasValueColumn(columns)) {
            String queryPersistent = SQL_UPDATE_PERSISTENT
                    .replace("%TARGET_TABLE_PLACEHOLDER%", targetTable)
                    .replace("%SOURCE_TABLE_PLACEHOLDER%", sourceTable)
                    .replace("%IMPORT_DATE_PLACEHOLDER%", "'" + freezedDateString + "'")
                    .replace(JOIN_PLACEHOLDER, joinForeignTables("src", columns))
                    .replace(CONDITION_PLACEHOLDER, columnsCondition("src", "trg_scd", columns));
            
            String queryScd = SQL_CLOSE_OLD_SCD
                    .replace("%TARGET_TABLE_PLACEHOLDER%", targetTable)
                    .replace("%SOURCE_TABLE_PLACEHOLDER%", sourceTable)
                    .replace("%IMPORT_DATE_PLACEHOLDER%", "'" + freezedDateString + "'")
                    .replace(JOIN_PLACEHOLDER, joinForeignTables("src", columns))
                    .replace(CONDITION_PLACEHOLDER, columnsCondition("src", "trg_scd", columns));

            // The persistent update must run before the scd close. It joins on scd rows that still
            // carry the open valid_to, and the close overwrites that value, so running it second
            // would match nothing.
            result.add(queryPersistent);
            result.add(queryScd);
        }
        
        return result;
    }
    
    
    
    private final static boolean hasGUIDColumn(List<Pair<DbColumn, DbColumn>> columns) {
        return columns.stream().map(Pair::getRight)
                .anyMatch(col -> col.equals(CatalogColumn.Guid));
    }
    
    /**
     * Checks the same four types that columnsCondition filters on. This guarantees the condition
     * is non-empty whenever the updates are built, since an empty condition would leave "(  )" in
     * the SQL.
     */
    private final static boolean hasValueColumn(List<Pair<DbColumn, DbColumn>> columns) {
        return columns.stream().map(Pair::getRight)
                    .anyMatch(col -> col.type() == ColumnType.ValueColumn || col.type() == ColumnType.TextValueColumn || col.type() == ColumnType.ForeignKey || col.type() == ColumnType.NullableForeignKey);
    }
    
    /**
     * Gives each qualifying pair a null-aware inequality, joined with OR. Text value columns also
     * compare lengths, using DATALENGTH outside DB2 and LENGTH on DB2. The target side is always
     * trg_scd plus the column itself, even for key columns.
     */
    private final static String columnsCondition(String srcAlias, String trgAlias, List<Pair<DbColumn, DbColumn>> columns) {
        return columns.stream()
                .filter( x -> x.getRight().type() == ColumnType.ValueColumn || x.getRight().type() == ColumnType.TextValueColumn || x.getRight().type() == ColumnType.ForeignKey || x.getRight().type() == ColumnType.NullableForeignKey )
                .map( x ->
                    notEqual(columnName(srcAlias, x.getLeft()), trgAlias + "." + columnName(x.getRight()))
                        + ((x.getRight().type() == ColumnType.TextValueColumn) ? (" OR " + datalength(columnName(srcAlias, x.getLeft())) + " <> " + datalength(trgAlias + "." + columnName(x.getRight()))) : ""))
                .collect(Collectors.joining(" OR "));
        
    }

    /**
     * Outside DB2 the name is wrapped in square brackets, so "name" becomes "[name]".
     */
    private final static String columnName(DbColumn column) {
        return isDB2() ? column.columnName() : "[" + column.columnName() + "]";
    }
    
    /**
     * A plain <> yields unknown when either side is NULL, so the two extra branches flag one-sided
     * nulls. Two NULLs still count as equal.
     */
    private final static String notEqual(String left, String right) {
        return "(" + left + " <> " + right
                + " OR (" + left + " IS NULL AND " + right + " IS NOT NULL)"
                + " OR (" + left + " IS NOT NULL AND " + right + " IS NULL))";
    }
    
    private final static String datalength(String column) {
        return (isDB2()?"":"DATA") + "LENGTH(" + column + ")";
    }
    
    
    /**
     * A key column on the source side resolves to the joined foreign persistent id. This relies on
     * joinForeignTables emitting a join for every such column.
     */
    private final static String columnName(String alias, DbColumn column) {
        String result;
        
        switch (column.type()) {
            case ForeignKey:
            case NullableForeignKey:
                result = column.foreignTable() + PERSISTENT_SUFFIX + ".id";
                break;
                
            default:
                result = alias + "." + columnName(column);
                break;
        }
            
        return result;
    }

    /**
     * Sorting by enum order puts ForeignKey joins before NullableForeignKey LEFT joins. The sort
     * is stable, so list order is kept within each type.
     */
    private final static String joinForeignTables(String alias, List<Pair<DbColumn, DbColumn>> columns) {
        return columns.stream()
                .map(Pair::getRight)
                .filter(col -> (col.type() == ColumnType.ForeignKey) || (col.type() == ColumnType.NullableForeignKey))
                .sorted(Comparator.comparing(DbColumn::type))
                .map(col -> joinTable(alias, col))
                .collect(Collectors.joining(" "));
    }
    
    private final static String joinTable(String alias, DbColumn column) {
        // A nullable key uses LEFT JOIN so that source rows without a foreign match survive. Their
        // foreign id is NULL, which notEqual then treats as a change.
        String result = (column.type() == ColumnType.NullableForeignKey)?" LEFT ":"";
        result += JOIN_FOREIGN_TABLE
                .replace(TABLE_PLACEHOLDER, column.foreignTable())
                .replace(COLUMNS_PLACEHOLDER, alias + "." + columnName(column));
        return result;
    }
}
