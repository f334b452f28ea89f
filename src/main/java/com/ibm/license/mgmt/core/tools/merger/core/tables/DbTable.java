/*
 * A table's name, schema, columns, and whether it is regular or slowly changing.
 */
package com.ibm.license.mgmt.core.tools.merger.core.tables;

import java.util.List;

public interface DbTable {
    String tableName();
    Schema schema();
    List<DbColumn> columns();
    TableType type();
}
