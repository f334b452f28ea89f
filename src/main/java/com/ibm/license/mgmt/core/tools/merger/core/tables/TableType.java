/*
 * Kinds of table that DbTable.type() reports.
 */
package com.ibm.license.mgmt.core.tools.merger.core.tables;

public enum TableType {
    Regular, SlowlyChanging
}
