/*
 * Renders a text listing of a table: a header line with the schema-qualified name, then a section
 * for each column type, each listing that type's columns. The order of the sections comes from the
 * insertion-ordered header map. Types with no columns are skipped.
 */
package com.ibm.license.mgmt.core.tools.merger.core.tables;

import com.ibm.license.mgmt.core.tools.merger.core.tables.DbColumn.ColumnType;

import java.util.LinkedHashMap;
import java.util.Map;

public class DbTableDescriptor {
    private final static Map<ColumnType, String> columnHeaders = columnHeaders();
    
    public final static String describe(DbTable table, Schema schema) {
        StringBuilder builder = new StringBuilder();
        
        // The header uses the schema argument, not table.schema().
        builder.append("Table: " + schema.tableName(table).toUpperCase() + "\n");
        
        // ForeignKey and NullableForeignKey share one header text. A table with both types
        // therefore prints "Foreign keys:" twice, each time followed by its own columns.
        for (ColumnType type : columnHeaders.keySet()) {
            if (table.columns().stream().anyMatch(col -> col.type() == type)) {
                builder.append("  " + columnHeaders.get(type) + "\n");
                table.columns().stream().filter(col -> col.type() == type)
                        .forEach(col -> builder.append("    " + col.describe() + "\n"));
            }
        }
        
        return builder.toString();
    }
    
    private final static Map<ColumnType, String> columnHeaders() {
        Map<ColumnType, String> result = new LinkedHashMap<>();
        
        result.put(ColumnType.ForeignKey,         "Foreign keys:");
        result.put(ColumnType.NullableForeignKey, "Foreign keys:");
        result.put(ColumnType.Persistent,         "Persistent columns:");
        result.put(ColumnType.TextValueColumn,    "Text Value columns:");
        result.put(ColumnType.ValueColumn,        "Value columns:");
        result.put(ColumnType.Other,              "Other:");
        
        return result;
    }
}
