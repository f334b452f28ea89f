/*
 * Describes a table column by name, role type and referenced table. describe prints the
 * upper-cased name, with an IBM_ID note for key columns.
 */
package com.ibm.license.mgmt.core.tools.merger.core.tables;

public interface DbColumn {
    String columnName();
    ColumnType type();
    /**
     * Only read for ForeignKey and NullableForeignKey columns.
     */
    String foreignTable();
    
    public enum ColumnType {
        ForeignKey,
        NullableForeignKey,
        Persistent,
        TextValueColumn,
        ValueColumn,
        Other
    }
    
    public default String describe() {
        StringBuilder builder = new StringBuilder();
        
        builder.append(columnName().toUpperCase()); 
        
        if (type() == ColumnType.ForeignKey || type() == ColumnType.NullableForeignKey)
           builder.append(" (IBM_ID of " + foreignTable().toUpperCase() + " table)");

        return builder.toString();
    }
}
