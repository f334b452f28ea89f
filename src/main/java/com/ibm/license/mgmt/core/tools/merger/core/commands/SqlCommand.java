/*
 * Base for the merge commands that expand placeholder SQL templates into concrete statements.
 * Subclasses fill the placeholders from the table names held here and the date passed to `build`.
 */
package com.ibm.license.mgmt.core.tools.merger.core.commands;

import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;

import java.util.List;

public abstract class SqlCommand extends DBTransformUtility {

    /**
     * Marks an open (current) version: rows whose `valid_to` equals this value are treated as the
     * live version in every template.
     */
    protected static final String MAX_DATE_STRING = "'9999-12-31 23:59:59.997'";
    protected static final String SOURCE_TABLE_PLACEHOLDER = "%SOURCE_TABLE_PLACEHOLDER%";
    protected static final String TARGET_TABLE_PLACEHOLDER = "%TARGET_TABLE_PLACEHOLDER%";
    protected static final String IMPORT_DATE_PLACEHOLDER = "%IMPORT_DATE_PLACEHOLDER%";
    
    protected final String sourceTable;
    protected final String targetTable;

    public SqlCommand(String sourceTable, String targetTable) {
        this.sourceTable = sourceTable; 
        this.targetTable = targetTable;
    }

    /**
     * The date string is inserted between single quotes as the import timestamp in the generated
     * SQL.
     */
    public abstract List<String> build(String freezedDateString);
}
