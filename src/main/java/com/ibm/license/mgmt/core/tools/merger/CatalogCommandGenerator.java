/*
 * Builds, for each catalog table, the SQL commands that carry its IBM-schema data into the SAM
 * schema for a given freeze date, and keys them by the SAM table name. getQuery finds one table by
 * rebuilding the whole list and filtering it.
 */
package com.ibm.license.mgmt.core.tools.merger;

import com.ibm.license.mgmt.core.tools.merger.core.commands.CommandBuilder;
import com.ibm.license.mgmt.core.tools.merger.core.tables.Schema;
import com.ibm.license.mgmt.core.tools.merger.core.tables.catalog.CatalogTable;
import com.ibm.license.mgmt.util.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class CatalogCommandGenerator {
    
    /**
     * Entries follow the declaration order of CatalogTable.values(), and CatalogMerger applies the
     * tables in that order.
     */
    public static final List<Pair<String, List<String>>> getAllQueries(final String freezedDateString) {
        return Arrays
                .stream(CatalogTable.values())
                .map(table -> Pair.of(
                        Schema.SAM.tableName(table),
                        (new CommandBuilder(
                                Pair.of(Schema.IBM, table),
                                Pair.of(Schema.SAM, table)))
                        .build(freezedDateString)))
                .collect(Collectors.toList());
    }
    
    /**
     * Rebuilds the commands for every table on each call. The key must equal Schema.SAM.tableName
     * exactly, case included, or the result is empty.
     */
    public static final Optional<List<String>> getQuery(final String table, final String freezedDateString) {
        return getAllQueries(freezedDateString)
                .stream()
                .filter(t -> t.getLeft().equals(table))
                .map(Pair::getRight)
                .findAny();
    }
}
