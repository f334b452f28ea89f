/*
 * Produces two statements that retire target rows whose source counterpart no longer has a current
 * version. The first sets `deleted = 1` on matching `_persistent` rows. The second closes the open
 * `_scd` version of every deleted persistent row by setting its `valid_to` to the import date. The
 * second relies on the `deleted` flag set by the first, so the two must run in the returned order.
 */
package com.ibm.license.mgmt.core.tools.merger.core.commands;

import com.ibm.license.mgmt.core.tools.merger.core.tables.DbColumn;
import com.ibm.license.mgmt.core.tools.merger.core.tables.catalog.CatalogColumn;
import com.ibm.license.mgmt.dao.constants.DefinitionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SqlDeleteScd extends SqlCommand {


    private static final String PERSISTENT_SUFFIX = "_persistent";
    private static final String SCD_SUFFIX = "_scd";
    /**
     * Replaced by an extra WHERE condition when the table has the definition-source column,
     * otherwise by nothing.
     */
    protected static final String NOT_INCLUDE_PRODUCT_BUNDLES = "%PLACEHOLDER_NOT_INCLUDE_PRODUCT_BUNDLES%";

    /**
     * Selects persistent rows with a positive `ibm_id`, not yet deleted, and having an open SCD
     * version. The LEFT JOIN with `src.id is null` keeps only those with no current source row
     * carrying that id.
     */
    private static final String SQL_DELETE_PERSISTENT =
        " UPDATE " + TARGET_TABLE_PLACEHOLDER + PERSISTENT_SUFFIX + " SET " + 
        "deleted = 1, " +
        "updated_at = " + IMPORT_DATE_PLACEHOLDER + " " +
        "WHERE    id in (" +
        "      SELECT trg_per.id" +
        "      FROM " + TARGET_TABLE_PLACEHOLDER + PERSISTENT_SUFFIX + " trg_per " + withUrMSSQL() +
        "     JOIN " + TARGET_TABLE_PLACEHOLDER + SCD_SUFFIX + " trg_scd " + withUrMSSQL() +
        "       ON trg_per.id = trg_scd.id and trg_scd.valid_to = " + MAX_DATE_STRING +
        "     LEFT JOIN " + SOURCE_TABLE_PLACEHOLDER + " src " + withUrMSSQL() +
        "     ON        trg_per.ibm_id = src.id AND src.valid_to = " + MAX_DATE_STRING +
        "     WHERE        trg_per.ibm_id > 0 and trg_per.deleted = 0 and src.id is null " + NOT_INCLUDE_PRODUCT_BUNDLES +
        "   ) " + withUrDB2();


    /**
     * Only rows still at `MAX_DATE_STRING` are touched, so versions closed by earlier runs keep
     * their original `valid_to`.
     */
    private static final String SQL_CLOSE_SCD = 
        " UPDATE " + TARGET_TABLE_PLACEHOLDER + SCD_SUFFIX + " SET " + 
        "valid_to = " + IMPORT_DATE_PLACEHOLDER + " " +
        "WHERE    valid_to = " + MAX_DATE_STRING +
        "   AND id in (" +
        "      SELECT trg_scd.id" +
        "      FROM " + TARGET_TABLE_PLACEHOLDER + SCD_SUFFIX + " trg_scd " + withUrMSSQL() +
        "     JOIN " + TARGET_TABLE_PLACEHOLDER + PERSISTENT_SUFFIX + " trg_per " + withUrMSSQL() +
        "       ON trg_per.id = trg_scd.id and trg_per.deleted = 1 and trg_per.ibm_id > 0 and trg_scd.valid_to = " + MAX_DATE_STRING +
        "   ) " + withUrDB2();

    private final List<DbColumn> columns;

    public SqlDeleteScd(String sourceTable, String targetTable, List<DbColumn> columns) {
        super(sourceTable, targetTable);
        this.columns = columns;
    }

    @Override
    public List<String> build(String freezedDateString) {
        List<String> result = new ArrayList<>();

        // Decides whether rows whose open SCD version has the `IBM_FLEXPOINT` definition source
        // are kept out of the delete.
        final boolean hasDefinitionSourceIdColumn = hasDefinitionSourceIdColumn(columns);

        String queryPersistent = 
            SQL_DELETE_PERSISTENT
                .replace(TARGET_TABLE_PLACEHOLDER, targetTable)
                .replace(SOURCE_TABLE_PLACEHOLDER, sourceTable)
                .replace(NOT_INCLUDE_PRODUCT_BUNDLES, hasDefinitionSourceIdColumn 
                    ? " AND trg_scd." + CatalogColumn.DefinitionSourceRemoteId.columnName() + " <> " + DefinitionSource.IBM_FLEXPOINT.getId() 
                    : "")
                .replace(IMPORT_DATE_PLACEHOLDER, "'" + freezedDateString + "'");
        
        String queryScd =
            SQL_CLOSE_SCD
                .replace(TARGET_TABLE_PLACEHOLDER, targetTable)
                .replace(SOURCE_TABLE_PLACEHOLDER, sourceTable)
                .replace(IMPORT_DATE_PLACEHOLDER, "'" + freezedDateString + "'");

        
        // Order matters: closing SCD rows depends on the `deleted` flag set by the first
        // statement.
        result = Arrays.asList(
            queryPersistent,
            queryScd
        );

        return result;
    }

    /**
     * True when any column of the target table equals `CatalogColumn.DefinitionSourceRemoteId`.
     */
    private static final boolean hasDefinitionSourceIdColumn(List<DbColumn> columns) {
        return columns.stream()
                .anyMatch(col -> col.equals(CatalogColumn.DefinitionSourceRemoteId));
    }
}
