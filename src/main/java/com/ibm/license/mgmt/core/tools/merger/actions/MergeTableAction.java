/*
 * Runs one table's update statements in order through CatalogDAO and adds up the rows each
 * statement reports as changed. Statistics are refreshed on the table before any statement runs.
 * Callers read updatedRows and updatedRowsMessage after execution.
 */
package com.ibm.license.mgmt.core.tools.merger.actions;

import com.ibm.license.mgmt.core.tools.merger.dao.CatalogDAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

public class MergeTableAction extends AbstractAction {
    
    private static final String CLASSNAME = MergeTableAction.class.getSimpleName();

    private final String tableName;

    private final List<String> queries;

    private int updatedRows = 0;

    public MergeTableAction(final String tableName, final List<String> queries, final String freezedDateString) {
        super();
        this.tableName = tableName;
        // Copies the caller's list, so later changes to that list do not affect this action.
        this.queries = queries.stream().collect(Collectors.toList());
    }

    @Override
    protected void doAction() throws SlmException {

        LT.debug(CLASSNAME, "Importing data to " + tableName + " table.");

        // Resetting the count keeps a repeated execution from adding to an earlier total.
        this.updatedRows = 0;

        final Instant startTime = Instant.now();

        try {

            final CatalogDAO dao = DAOFactory.getOrCreate(CatalogDAO.class);

            dao.runStatsOnTables(tableName);

            for (final String query : queries) {

                final Instant start = Instant.now();

                LT.debug(CLASSNAME, "Running query " + query + ".");

                final int rows = dao.runCatalogUpdate(query);

                final long time = Duration.between(start, Instant.now()).toMillis();

                LT.debug(CLASSNAME, "Total time of the query: " + time + " millis. " + updatedRowsLogMessage(rows));

                // The total is the sum over all queries. For example, three queries changing 2, 0
                // and 5 rows give 7.
                updatedRows += rows;
            }
        } catch (final Exception e) {
            LT.warning(CLASSNAME, "Import of data to " + tableName + " failed.");
            // The exception is rethrown after a warning. Rows counted before the failure stay in
            // updatedRows.
            throw e;
        }

        final long timeElapsed = Duration.between(startTime, Instant.now()).toMillis();
        LT.debug(CLASSNAME, "Import of data to " + tableName + " table finished successfully in total time " + timeElapsed
                + " milliseconds. " + updatedRowsLogMessage(updatedRows));
    }

    public int updatedRows() {
        return updatedRows;
    }

    public String updatedRowsMessage() {
        return updatedRowsLogMessage(updatedRows);
    }

    /**
     * Chooses singular or plural wording. For example, 0 gives "No records have been changed.", 1
     * gives "1 record has been changed.", and 4 gives "4 records have been changed."
     */
    private static String updatedRowsLogMessage(final int updatedRows) {
        String result = "";
        if (updatedRows == 0) {
            result = "No records have been changed.";
        } else if (updatedRows == 1) {
            result = "1 record has been changed.";
        } else {
            result = String.valueOf(updatedRows) + " records have been changed.";
        }
        return result;
    }
}
