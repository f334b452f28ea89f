/*
 * Copies IBM catalog data into SAM tables when a catalog change is detected, and reports the
 * outcome as a MergeStatus integer. It first runs DetectCatalogChangedAction. If both last-import
 * times are known and none of the three change flags is set, it skips the merge. Otherwise it
 * makes sure the global database type is set, gets each table's commands from
 * CatalogCommandGenerator, runs them through a separate MergeTableAction per table, and counts the
 * tables that had changed rows. The thread name is replaced for the duration of the merge and
 * restored at the end.
 */
package com.ibm.license.mgmt.core.tools.merger;

import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.core.tools.merger.actions.DbType;
import com.ibm.license.mgmt.core.tools.merger.actions.MergeTableAction;
import com.ibm.license.mgmt.core.tools.merger.core.tables.DbTable;
import com.ibm.license.mgmt.core.tools.merger.core.tables.DbTableDescriptor;
import com.ibm.license.mgmt.core.tools.merger.core.tables.Schema;
import com.ibm.license.mgmt.core.tools.merger.core.tables.catalog.CatalogTable;
import com.ibm.license.mgmt.etl.inventory.builder.catalog.DetectCatalogChangedAction;
import com.ibm.license.mgmt.util.Pair;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

public class CatalogMerger {

    private static final String CLASSNAME = CatalogMerger.class.getSimpleName();
    
    
    /**
     * Returns 0 (OK) when the merge completes or is skipped. Any exception makes it return 1
     * (FAIL) instead of propagating.
     */
    public static int merge(final String freezedDateString) {

        final String currentThreadName = Thread.currentThread().getName();
        int updatedTables = 0;
        try {
            // Gives log output from this step a recognizable thread name. The finally block
            // restores the caller's name.
            Thread.currentThread().setName("ImportStep:" + CLASSNAME);

            ControlBO.enablePerformanceLogs();

            final DetectCatalogChangedAction catalogChangedAction = new DetectCatalogChangedAction();
            catalogChangedAction.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);

            // The merge is skipped only if both previous import times exist and nothing changed. A
            // null time forces a full merge even when all change flags are false.
            if (catalogChangedAction.getLastImportedCatalogTime() != null
                    && catalogChangedAction.getLastImportedIBMCatalogTime() != null
                    && catalogChangedAction.isCatalogChanged() == false
                    && catalogChangedAction.isIBMCatalogChanged() == false
                    && catalogChangedAction.isChargeUnitsChanged() == false) {
                LT.debug("No new catalog detected - skipping Moving IBM Catalog step.");
            } else {

                LT.info("Moving IBM Catalog data to SAM tables " + "(import time '" + freezedDateString + "').");

                if (LT.isDebugLoggingMode()) {
                    logInterface();
                }

                final Instant start = Instant.now();

                // Fills in the global database type if it is still unset, before any merge query
                // runs.
                DbType.checkAndCorrectDatabaseTypeIfNeeded();
                
                final List<Pair<String, List<String>>> allQueries = CatalogCommandGenerator.getAllQueries(freezedDateString);
                

                // Tables are processed one after another. An exception in one table ends the loop,
                // and later tables are not attempted.
                for (final Pair<String, List<String>> tableQueries : allQueries) {
                    
                    final String tableName = tableQueries.getLeft();

                    final List<String> queries = tableQueries.getRight();

                    final MergeTableAction action = new MergeTableAction(tableName, queries, freezedDateString);
                    action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
                    
                    // Counts tables, not rows. For example, one table with 5 changed rows and
                    // another with 0 give updatedTables = 1.
                    if (action.updatedRows() > 0) {
                        updatedTables++;
                    }
                    
                    LT.performanceInfo("Import to " + tableName + " table finished successfully. " + action.updatedRowsMessage());
                }

                // The elapsed time covers the type check and all table merges, but not change
                // detection.
                final long time = Duration.between(start, Instant.now()).toMillis();

                LT.info("IBM Catalog changes have been successfully transfered to SAM tables in " + time + " milliseconds. "
                        + updatedTablesLogMessage(updatedTables));

            }
        } catch (final Exception e) {
            // The count covers only tables that finished with at least one changed row before the
            // failure.
            final String message = "Moving IBM Catalog data failed. " + updatedTables
                    + " tables updated successfully.";
            LT.error(message, e);
            return MergeStatus.FAIL.status();
        } finally {
            // Runs on both paths, including the early return from the catch block.
            Thread.currentThread().setName(currentThreadName);
        }
        
        return MergeStatus.OK.status();
    }

    /**
     * Logs a debug dump of each catalog table's IBM-schema description, one per line.
     */
    public static final void logInterface() {
        final StringBuilder builder = new StringBuilder();
        for (final DbTable table : CatalogTable.values()) {
            builder.append(DbTableDescriptor.describe(table, Schema.IBM) + "\n");
        }
        LT.debug(builder.toString());
    }

    /**
     * Chooses singular or plural wording. For example, 0 gives "No tables have been updated.", 1
     * gives "1 table has been updated.", and 3 gives "3 tables have been updated."
     */
    private static String updatedTablesLogMessage(final int updatedTables) {
        String result = "";
        if (updatedTables == 0) {
            result = "No tables have been updated.";
        } else if (updatedTables == 1) {
            result = "1 table has been updated.";
        } else {
            result = String.valueOf(updatedTables) + " tables have been updated.";
        }
        return result;
    }
}
