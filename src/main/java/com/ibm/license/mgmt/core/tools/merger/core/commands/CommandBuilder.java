/*
 * Turns a source and target schema/table pair into an ordered list of SQL strings for merging
 * source rows into the target. `operation` picks delete, update, insert or all three. `build` asks
 * `CommandFactory` for one `SqlCommand` per chosen step and expands each with the same frozen date
 * string.
 */
package com.ibm.license.mgmt.core.tools.merger.core.commands;

import com.ibm.license.mgmt.core.tools.merger.core.tables.DbTable;
import com.ibm.license.mgmt.core.tools.merger.core.tables.Schema;
import com.ibm.license.mgmt.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class CommandBuilder {

    public enum Operation {
        Delete, Update, Insert, All
    }
    
    private final Pair<Schema, DbTable> source;
    private final Pair<Schema, DbTable> target;
    
    /**
     * Defaults to `All`, so a builder used without calling `operation` emits every step.
     */
    private Operation operation = Operation.All;

    public CommandBuilder(Pair<Schema, DbTable> source, Pair<Schema, DbTable> target) {
        this.source = source;
        this.target = target;
    }

    /**
     * Fluent setter; the last value set before `build` is the one used.
     */
    public CommandBuilder operation(Operation operation) {
        this.operation = operation;
        return this;
    }

    /**
     * Each `SqlCommand` may expand to several statements, so the result can be longer than the
     * number of steps.
     */
    public List<String> build(String freezedDateString) {
        List<SqlCommand> queries = new ArrayList<>();
        switch (operation) {
            case Delete:
                queries.add(CommandFactory.deleteQuery(source, target));
                break;
            case Update:
                queries.add(CommandFactory.updateQuery(source, target));
                break;
            case Insert:
                queries.add(CommandFactory.insertQuery(source, target));
                break;
            // Order is delete, update, insert, and `build` keeps it, so callers that run the list
            // in sequence run deletes first.
            case All:
                queries.add(CommandFactory.deleteQuery(source, target));
                queries.add(CommandFactory.updateQuery(source, target));
                queries.add(CommandFactory.insertQuery(source, target));
                break;
        }

        // flatMap keeps each command's own statement order inside the overall step order.
        return queries.stream()
            .map(q -> q.build(freezedDateString))
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }
}
