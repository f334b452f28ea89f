/*
 * Chooses the concrete `SqlCommand` for each merge step from the target table's type. Only
 * `SlowlyChanging` targets get a command. `Regular` targets throw `UnsupportedOperationException`.
 * The command receives schema-qualified source and target names from `Schema.tableName` and the
 * column list of the target table. The source table's columns are never read, so the target's
 * column definitions drive both sides of the generated SQL.
 */
package com.ibm.license.mgmt.core.tools.merger.core.commands;

import com.ibm.license.mgmt.core.tools.merger.core.tables.DbColumn;
import com.ibm.license.mgmt.core.tools.merger.core.tables.DbTable;
import com.ibm.license.mgmt.core.tools.merger.core.tables.Schema;
import com.ibm.license.mgmt.util.Pair;

import java.util.List;
import java.util.stream.Collectors;

class CommandFactory {
    
    /**
     * Builds an `SqlInsertScd`, which yields the persistent insert, the undelete and the
     * SCD-version insert statements.
     */
    public static SqlCommand insertQuery(Pair<Schema, DbTable> source, Pair<Schema, DbTable> target) {
        SqlCommand result = null;

        Schema sourceSchema = source.getLeft();
        DbTable sourceTable = source.getRight();

        Schema targetSchema = target.getLeft();
        DbTable targetTable = target.getRight();

        // The switch depends only on the target table's type; the source table's type is not
        // checked.
        switch (targetTable.type()) {
            case SlowlyChanging:
                result = new SqlInsertScd(
                    sourceSchema.tableName(sourceTable),
                    targetSchema.tableName(targetTable),
                    targetTable.columns()
                );
                break;
            case Regular:
                throw new UnsupportedOperationException();
        }

        return result;
    }

    /**
     * Builds an `SqlUpdateScd` from a mapping of target columns to source columns.
     */
    public static SqlCommand updateQuery(Pair<Schema, DbTable> source, Pair<Schema, DbTable> target) {
        SqlCommand result = null;

        Schema sourceSchema = source.getLeft();
        DbTable sourceTable = source.getRight();

        Schema targetSchema = target.getLeft();
        DbTable targetTable = target.getRight();

        switch (targetTable.type()) {
            case SlowlyChanging:
                // Each target column is paired with itself, so the update assumes the source uses
                // the same column names as the target.
                List<Pair<DbColumn, DbColumn>> columnsMapping = targetTable.columns().stream()
                    .map(x -> Pair.of(x, x))
                    .collect(Collectors.toList());

                result = new SqlUpdateScd(
                    sourceSchema.tableName(sourceTable),
                    targetSchema.tableName(targetTable),
                    columnsMapping
                );
                break;
            case Regular:
                throw new UnsupportedOperationException();
        }

        return result;
    }

    /**
     * Builds an `SqlDeleteScd`, which marks vanished rows deleted and then closes their open SCD
     * versions.
     */
    public static SqlCommand deleteQuery(Pair<Schema, DbTable> source, Pair<Schema, DbTable> target) {
        SqlCommand result = null;

        Schema sourceSchema = source.getLeft();
        DbTable sourceTable = source.getRight();

        Schema targetSchema = target.getLeft();
        DbTable targetTable = target.getRight();

        switch (targetTable.type()) {
            case SlowlyChanging:
                result = new SqlDeleteScd(
                    sourceSchema.tableName(sourceTable),
                    targetSchema.tableName(targetTable),
                    targetTable.columns()
                );
                break;
            case Regular:
                throw new UnsupportedOperationException();
        }

        return result;
    }
}
