/*
 * Database schemas. tableName lower-cases both parts, so SAM with table FOO gives "sam.foo".
 */
package com.ibm.license.mgmt.core.tools.merger.core.tables;

public enum Schema {
    ADM, 
    DBO, 
    IBM, 
    SAM;
    
    public String tableName(DbTable table) {
        return name().toLowerCase() + "." + table.tableName().toLowerCase();
    }
}
