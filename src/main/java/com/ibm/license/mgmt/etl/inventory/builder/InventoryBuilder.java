/*
 * Brings inventory tables up to date with newly imported scans and with any catalog or charge-unit
 * change, through one static sequence started by run(). run learns what changed from a
 * catalog-change detector and reads the last execution time, then does either a full catalog
 * refresh or a lighter part-number refresh. Only when the current import time is later than the
 * last execution time does it rebuild dictionaries, branches and product inventory via
 * processInventory. Nearly every step commits as soon as it ends, and the shared moved-components
 * work table is prepared at the start and always dropped in the finally block.
 */
package com.ibm.license.mgmt.etl.inventory.builder;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.bl.catalog.CatalogBO;
import com.ibm.license.mgmt.bl.catalog.ComponentInfoBO;
import com.ibm.license.mgmt.bl.dbo.ImportsBO;
import com.ibm.license.mgmt.bl.sam.MetricBO;
import com.ibm.license.mgmt.bl.sam.PartNumbersMatchedBO;
import com.ibm.license.mgmt.bl.swinventory.BranchBO;
import com.ibm.license.mgmt.bl.swinventory.DictionariesBO;
import com.ibm.license.mgmt.bl.swinventory.ProductInventoryBO;
import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.CommonAggregationUtility;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.swinventory.MovedComponentsDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.DatabaseTransaction;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.TransactionUtil;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.etl.core.actions.files.ImportFlexpointBundlesStep;
import com.ibm.license.mgmt.etl.inventory.builder.catalog.DetectCatalogChangedAction;
import com.ibm.license.mgmt.etl.inventory.builder.upgrade.UpgradeProblemsHandler;
import com.ibm.license.mgmt.etl.inventory.builder.util.slmtag.SlmTagManager;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Inventory Builder is the core component of SLM, this is the process, which
 * processes scans, imported from the scanners, and updates internal tables,
 * based on the installation records, found on the machines.
 */
public class InventoryBuilder {
    @SuppressWarnings("unused")
	static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    /**
     * Source name passed to the warning and entry/exit logging calls.
     */
    private static final String CLASSNAME = InventoryBuilder.class.getSimpleName();

    /**
     * Static, so it keeps its value between runs; run resets it to 0 before the new-scan check, so
     * it stays 0 when no new scans were imported.
     */
    private static long numberOfProcessedRecords = 0;

    public static void run() throws SlmException {
    	ControlBO.enablePerformanceLogs();
    	LT.performanceInfo("InventoryBuilder: starting");
    	boolean catalogChanged=false;
    	// Obtained before the try block so that the finally block can still drop its work table
    	// after a failure.
    	MovedComponentsDAO movedComponentsDAO =  DAOFactory.getOrCreate(MovedComponentsDAO.class);
    	try {
  
    		DetectCatalogChangedAction catalogChangedAction = new DetectCatalogChangedAction();    		
    		// The detector must execute before any of its getters below are read, since they
    		// report what this call found.
    		catalogChangedAction.executeNoTransaction();
    		Timestamp lastImportedCatalogTime = catalogChangedAction.getLastImportedCatalogTime();
    		// The stored Date is wrapped as a Timestamp so it can be compared with the import time
    		// later with before().
    		Timestamp lastInventoryExecTime = new Timestamp(getLastInventoryExecTime().getTime());
    		// A last execution time within the first day after the epoch means the builder has never run
    		boolean isFirstInventoryBuilderRun = lastInventoryExecTime.getTime()<86400000L;
    		// Both flags are read once here and reused below to choose the refresh branch, the
    		// branch-update mode and the clean-up in finally.
    		boolean chargeUnitsChanged = catalogChangedAction.isChargeUnitsChanged();
			catalogChanged = catalogChangedAction.isCatalogChanged();

    		//Short list of components_moves is built earlier
    		LT.performanceInfo("InventoryBuilder: before movedComponentsDAO.prepareTable()");
    		// Prepared and committed before any other moved-components call; the finally block
    		// drops it whether or not the run succeeds.
    		movedComponentsDAO.prepareTable();
    		TransactionUtil.commitData();
    		
    		// Computed once and used three times: in the no-change branch, when choosing how
    		// branches are updated, and as part of the processInventory flag.
    		boolean mustFixIsotagsComponents = movedComponentsDAO.mustFixIsotagsComponents();
    		//If anything related to catalog has changed, the runstats is done
    		if(isFirstInventoryBuilderRun || chargeUnitsChanged || catalogChanged) {
    			// Statistics are refreshed on the catalog and part-number tables only on a first
    			// run or after a change; runstatsOnTables ignores a failure on any single table.
    			runstatsOnTables("sam.software_titles_persistent",
    					"sam.software_titles_scd",
    					"sam.software_title_releases_persistent",
    					"sam.software_title_releases_scd",
    					"sam.software_title_versions_persistent",
    					"sam.software_title_versions_scd",
    					"sam.software_relationships_persistent",
    					"sam.software_relationships_scd",
    					"sam.software_components_persistent",
    					"sam.software_components_scd",
    					"sam.charge_unit_definitions_persistent",
    					"sam.charge_unit_definitions_scd",
    					"adm.part_numbers",
    					"adm.current_part_numbers",
    					"sam.discoverables_persistent",
    					"sam.product_charge_units_persistent",
    					"sam.product_charge_units_scd"
    					);
    		}


    		// A reported change with no catalog import time still falls to the else branch, so the
    		// full refresh needs both a change and a known catalog time.
    		if (lastImportedCatalogTime!=null && (chargeUnitsChanged || catalogChanged) ) {

				//NOTE:
				//This is a case when catalog itself changed
				//Approach used in this case is that:
				//1) Update: metrics and charge unit ADM tables
				//2) Update: sam.part_numbers_matched
				//3) Remove products no longer calculated and create aggregation requests for products whose charge units changed
				//4) Populate moved components for the rest of the processing

				SlmTagManager.updateCachedNumberOfNotProcessedTags(0);

    			//catalog part and matched part numbers are updated
    			LT.performanceInfo("InventoryBuilder: new catalog code handling starting, before MetricBO.updateTable()");
    			// Metrics are updated and committed before the charge-unit tables are rebuilt.
    			MetricBO.updateTable();
    			TransactionUtil.commitData();

    			// By its use below, index 0 holds the products to drop from aggregation output and
    			// index 1 the products needing aggregation requests.
    			List<Collection<List<Long>>> prodsList = CatalogBO.updateChargeUnitsADMTables();
				TransactionUtil.commitData();

     			ImportFlexpointBundlesStep importFlexpointAndProductBundlesStep = new ImportFlexpointBundlesStep();
     			importFlexpointAndProductBundlesStep.execute();
     			
     			TransactionUtil.commitData();

    			// Called a second time after the bundle import, so products touched by the
    			// imported bundles are collected as a separate list; it is committed together with
    			// the part-number update below.
    			List<Collection<List<Long>>> bundleProdsList = CatalogBO.updateChargeUnitsADMTables();


				LT.performanceInfo("InventoryBuilder: before PartNumbersMatchedBO.updateTable()");
				PartNumbersMatchedBO.updateTable();
				TransactionUtil.commitData();

				//if charge units changed, the charge units modification time is updated
	    		if (chargeUnitsChanged) {
	    			// Only a charge-unit change moves this timestamp; a catalog-only change leaves
	    			// it as it was.
	    			ControlBO.setDateTimeValue("CHARGE_UNITS_LAST_MODIFIED", catalogChangedAction.getSAMChargeUnitsTime());
				}
				
				LT.performanceInfo("InventoryBuilder: before CommonAggregationUtility.removeProductsFromAggregationOutput()");
				//first remove products that are no longer calculated, then generate aggregation requests for products with changed charge units
				
				Connection con = ((DatabaseTransaction) TransactionManagerFactory.getTransactionManager().getTransaction()).getConnection();
				// Both removals run on the current transaction's connection, so they are committed
				// together by the commit that follows.
				CommonAggregationUtility.removeProductsFromAggregationOutput(con, prodsList.get(0));
				CommonAggregationUtility.removeProductsFromAggregationOutput(con, bundleProdsList.get(0));
				TransactionUtil.commitData();


				LT.performanceInfo("InventoryBuilder: before AggrPendingBO.createRequestsForChangedChargeUnits()");
				// Requests are made for both the pre-bundle and post-bundle lists, after the
				// removals above were committed.
				AggrPendingBO.createRequestsForChangedChargeUnits(prodsList.get(1));
				AggrPendingBO.createRequestsForChangedChargeUnits(bundleProdsList.get(1));
				
				TransactionUtil.commitData();
				
				//this finds all changing components
				LT.performanceInfo("InventoryBuilder: before movedComponentsDAO.populateMovedComponents()");				
				// Uses the catalog import time as the reference point for finding components that
				// changed.
				movedComponentsDAO.populateMovedComponents(lastImportedCatalogTime);
				
				TransactionUtil.commitData();
				
				// Statistics are refreshed on the tables this branch has just rewritten.
				runstatsOnTables("sam.part_numbers_matched", "sam.metrics", "sam.products_metrics");
				
			} else { //when there was no change to catalog or charge units
				
				// No catalog or charge-unit change: only part-number data is refreshed.
				CatalogBO.updatePartNumbersForWarmStandBy();
				
				//part numbers matched are refreshed when part numbers were recently imported or an update is required
				
				boolean pnRecentlyImported = ControlBO.isEnabled("PN_RECENTLY_IMPORTED");
				// Either trigger is enough; PN_RECENTLY_IMPORTED is cleared only later, in
				// runAutomaticBundling, so it also affects the bundling mode.
				if (pnRecentlyImported || PartNumbersMatchedBO.isUpdateRequired()) {
					
					LT.performanceInfo("InventoryBuilder: before PartNumbersMatchedBO.updateTable()");
					// Updating part numbers matched table
					PartNumbersMatchedBO.updateTable();
					TransactionUtil.commitData();

					
					runstatsOnTables("sam.part_numbers_matched");
				}
				
				LT.performanceInfo("InventoryBuilder: before CatalogBO.addPotentialNewRecordsToProductMetrics()");
				CatalogBO.addPotentialNewRecordsToProductMetrics();
				
				// In this branch invalid-tag components are gathered only when the earlier check
				// asked for it.
				if(mustFixIsotagsComponents) {
					LT.performanceInfo("InventoryBuilder: before movedComponentsDAO.populateMovedComponentsForInvalidIsotags()");
					movedComponentsDAO.populateMovedComponentsForInvalidIsotags();
				}
				
			}
    		
			
			// Runs after both branches, so it applies whether or not the catalog changed.
			movedComponentsDAO.populateUsingFixTable();
			
    		// Computes root guid for new custom or ISO components.
    		LT.performanceInfo("InventoryBuilder: before CatalogBO.fillRootGUIDForNewCustomOrISOCOmponents()");
    		CatalogBO.fillRootGUIDForNewCustomOrISOCOmponents();

    		//
    		// Derives other entity records from instance to Branch
			numberOfProcessedRecords = 0;

			// Falls back to the current time when no import record exists.
			Timestamp currentImportTime = getCurrentImportTime();
			// A strict comparison: when the last execution time equals the current import time
			// (say both 10:00), nothing is reprocessed.
			boolean newScansToProcess = lastInventoryExecTime.before(currentImportTime);
			if(newScansToProcess){

				//
				// Creates new records for customer specific 
				// dictionary entities.
				LT.performanceInfo("InventoryBuilder: Updating dictionary tables.");
				// Dictionary entries are created before branches and inventory, which are built
				// after them.
				DictionariesBO.updateDictionaries(lastInventoryExecTime);
				TransactionUtil.commitData();
				
				// Branch update mode: no change uses the invalid-tag component set when needed,
				// otherwise an incremental update; any change uses the catalog-aware update.
				if (!catalogChanged && !chargeUnitsChanged) {
					// Update branch information in PUT
					if(mustFixIsotagsComponents) {
						LT.performanceInfo("InventoryBuilder: Updating ADM.BRANCH table for moved components for invalid isotags.");
						Set<Long> isotagsComponents = movedComponentsDAO.getNewIsotagsComponents();
						BranchBO.updateBranches(lastInventoryExecTime, isotagsComponents);
					} else {
						LT.performanceInfo("InventoryBuilder: Updating ADM.BRANCH table no catalog change.");
						// No catalog time and no create-all flag: only scan-driven branch changes
						// are applied.
						BranchBO.updateBranches(lastInventoryExecTime,null,false);
					}
				} else {
					LT.performanceInfo("InventoryBuilder: starting catalog changed part");					
					
					// System property, false when unset.
					boolean createAllBranches = SlmSystem.getInstance().getProperty("enable_all_branches", false);
					LT.performanceInfo("InventoryBuilder: Updating ADM.BRANCH table");
					// On a first run no catalog time is passed, so branches are not compared
					// against a catalog change.
					BranchBO.updateBranches(lastInventoryExecTime, isFirstInventoryBuilderRun ? null : lastImportedCatalogTime, createAllBranches);
					TransactionUtil.commitData();

					//
					// If the catalog records get updated, the product inventory
					// records are aligned with the catalog update.
					if(!isFirstInventoryBuilderRun){
    					LT.performanceInfo("InventoryBuilder: Aligning catalog update");
    					// Skipped on a first run because there is no earlier inventory to align.
    					alignCatalogUpdate(currentImportTime);
					}
					
					// Recorded only in this branch, after branches and inventory were aligned.
					ControlBO.setDateTimeValue("CATALOG_LAST_MODIFIED", lastImportedCatalogTime);
				}
    			
    			TransactionUtil.commitData();

    			// Branch statistics are refreshed after the branch update and before
    			// processInventory reads from it.
    			runstatsOnTables("adm.branch");
				
				//
				// Updates PUT based on the inventory table.
				LT.performanceInfo("InventoryBuilder: Updating ADM.PROD_INV table");
				// Moved components are processed after a catalog change or a requested tag fix; a
				// charge-unit change alone gives false, for example chargeUnitsChanged=true with
				// catalogChanged=false and no tag fix.
				numberOfProcessedRecords = processInventory(lastInventoryExecTime, currentImportTime, catalogChanged || mustFixIsotagsComponents);
				TransactionUtil.commitData();

				DictionariesBO.dropFileFactsToProcessTmpTable();

				LT.performanceInfo("InventoryBuilder: Updating ADM.COMPONENT_INFO table");
				// Component info is rebuilt only after the inventory update above has been
				// committed.
				ComponentInfoBO.updateComponentInfoTable();
				TransactionUtil.commitData();
			}else{
				LT.debug("There are no new scans imported.");

			}
			LT.performanceInfo("InventoryBuilder: Instance memership assignment started");
			// The membership date is the import time when scans were processed, otherwise the
			// current time; the first-run flag is passed through.
			AggregationEnabledGroupsOutputsManager.refreshAggregationSchemaAndInstanceMembership(
					isFirstInventoryBuilderRun,
					newScansToProcess ? 
							new Date(currentImportTime.getTime()) :
							new Date());
			TransactionUtil.commitData();


			//bundling tags processing
			processBundlingTags();

			// Runs after tag processing, so it sees the results of that step.
			runAutomaticBundling();

			handleInvalidIsotags();

			// Written only when every step above succeeds; after a failure the old value stays, so
			// the next run compares against the earlier time again. It is also written when there
			// were no new scans.
			ControlBO.setDateTimeValue("LAST_INVENTORY_EXEC_TIME", currentImportTime);

    	} catch (Throwable e) {
    		// Rethrowing the Throwable compiles because the try block can throw only SlmException
    		// or unchecked types.
    		LT.error("InventoryBuilder failed", e);
    		throw e;
    	} finally {
			// catalogChanged is set only after the detector ran, so a failure before that leaves
			// it false and skips this clean-up.
			if(catalogChanged){
				LT.performanceInfo("InventoryBuilder: before movedComponentsDAO.deleteOldNotNeededBranches()");
				movedComponentsDAO.deleteOldNotNeededBranches();
				TransactionUtil.commitData();
			}
			// Dropped on every exit path, so each run starts from a freshly prepared table.
			movedComponentsDAO.dropTable();
			TransactionUtil.commitData();
    		BundlingStatusDAO.clearCache(); //Bundling status cache must be cleared at the end of the run
    	}
    	LT.performanceInfo("InventoryBuilder: finished");
    	
    }

	/**
	 * A failure on one table is ignored so the rest still get statistics; a single commit follows
	 * the whole loop.
	 */
	private static void runstatsOnTables(String... tables) throws SlmException {
		DatabaseTransaction tr = (DatabaseTransaction) TransactionManagerFactory.getTransactionManager().getTransaction();
		Connection con = tr.getConnection();
		for(String table: tables) {
			try {
				DBUtility.runRunstatsOnTable(con, table);
			} catch(Exception e) {
				//Simply ignore runstats ex
			}
		}
		TransactionUtil.commitData();
	}

	/**
	 * Returns the current import's timestamp, or logs a warning and uses the present time when
	 * there is none.
	 */
	private static Timestamp getCurrentImportTime() throws SlmException {
		return ImportsBO.current().orElseGet(()->{
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			LT.warning(CLASSNAME, "getCurrentImportTime", "No import's record found in DB. The current time '"+now+"' will be used as last execution time.");
			return now;
		});
	}

	/**
	 * Merges product inventory for invalid tags first, commits, then creates recalculation
	 * requests for the fixed tags and commits again; the requests come after the merge.
	 */
	private static void handleInvalidIsotags() throws SlmException {
		MovedComponentsDAO movedComponentsDAO =  DAOFactory.getOrCreate(MovedComponentsDAO.class);
		movedComponentsDAO.mergeProdInvsForInvalidIsotags();
		TransactionUtil.commitData();
		movedComponentsDAO.createRecalculationRequestForFixedInvalidIsotags();
		TransactionUtil.commitData();
	}

	/**
	 * Only-new-instances mode needs the property (true by default) and neither flag set; for
	 * example PN_RECENTLY_IMPORTED=true forces a full pass. Each flag that was set is reset to
	 * "false" after bundling, and one commit covers the run and both resets.
	 */
	private static void runAutomaticBundling() throws SlmException {
		boolean pnRecentlyImported = ControlBO.isEnabled("PN_RECENTLY_IMPORTED");
		boolean customPnModified = ControlBO.isEnabled("CUSTOM_PN_UPDATED");
		boolean autoBundlingProcessOnlyNewInstances = SlmSystem.getInstance().getProperty("autoBundlingProcessOnlyNewInstances", true) &&
				!pnRecentlyImported && !customPnModified;
		LT.performanceInfo("InventoryBuilder: Automatic bundling started");
		BundleManager.runAutomaticBundling(autoBundlingProcessOnlyNewInstances);

		if(pnRecentlyImported){
			ControlBO.setValue("PN_RECENTLY_IMPORTED", "false");
		}

		if(customPnModified){
			ControlBO.setValue("CUSTOM_PN_UPDATED", "false");
		}

		TransactionUtil.commitData();
	}

	private static void processBundlingTags() {
		// The property value is compared ignoring case, so only a value of true (in any case)
		// enables tag processing.
		if(SlmSystem.getInstance().getProperty("scanConfig_bundlingtag_calculation", "false").equalsIgnoreCase("true")) {
			LT.performanceInfo("InventoryBuilder: Processing of bundling tags started");
			try {
				BundleManager.processBundleTags();				
				TransactionUtil.commitData();
			} catch (SlmException e) {
				LT.warning(CLASSNAME, "run", "Processing of bundling tags failed.");
				LT.warning(CLASSNAME, "run", e);
			}
		} else {
			LT.performanceInfo("InventoryBuilder: Processing of bundling tags disabled in configuration, check parameter named: scanConfig_bundlingtag_calculation");
		}
	}

	/**
	 * Records counted by the latest run that processed new scans, or 0 if it had none.
	 */
	public static long getNumberOfProcessedRecords() {
		return numberOfProcessedRecords;
	}



    /**
     * Aligns the product inventory after a catalog update: updates bundle
     * types, processes inventory for closed branches and removes deleted
     * branches.
     * 
     * @param importTime time of the current import
     * 
     * @throws SlmException
     */
	private static void alignCatalogUpdate(Timestamp importTime) throws SlmException {
        LT.entry(CLASSNAME, "alignCatalogUpdate");
        
        
        LT.performanceInfo("InventoryBuilder: before alignCatalogUpdate -> ProductInventoryBO.updateBundleTypesAfterCatalogUpdate()");
        ProductInventoryBO
                .updateBundleTypesAfterCatalogUpdate();
        TransactionUtil.commitData();
        
        LT.performanceInfo("InventoryBuilder: before alignCatalogUpdate -> ProductInventoryBO.processInventoryForClosedBranches()");
        // These two steps are not committed here; the caller's commit after the branch update
        // covers them.
        ProductInventoryBO
                .processInventoryForClosedBranches(importTime);

        LT.performanceInfo("InventoryBuilder: before alignCatalogUpdate -> BranchBO.removeDeletedBranched()");
        BranchBO.removeDeletedBranched();
        
        LT.exit(CLASSNAME, "alignCatalogUpdate");
    }

    /**
     * Rebuilds product inventory from scans after the branch update, refreshing statistics between
     * steps and committing after each one. It returns the number of processed instances, read
     * before the temporary table is persisted.
     */
    private static long processInventory(Timestamp lastInventoryExecTime, Timestamp etlTime, boolean processMovedComponents) throws SlmException {
    	
    	//It has to be done after ADM.BRANCH update
    	if(processMovedComponents) {
    		MovedComponentsDAO movedComponentsDAO =  DAOFactory.getOrCreate(MovedComponentsDAO.class);
    		LT.performanceInfo("InventoryBuilder: before processInventory ->  movedComponentsDAO.processProductInventoryAfterChange()");
    		movedComponentsDAO.processProductInventoryAfterChange();
    	}
    	
        LT.performanceInfo("InventoryBuilder: before processInventory -> ProductInventoryBO.dropAndCreateDiscoveredSoftwareDetailsTable()");
        ProductInventoryBO.dropAndCreateDiscoveredSoftwareDetailsTable();
        TransactionUtil.commitData();
        
        LT.performanceInfo("InventoryBuilder: before processInventory ->  ProductInventoryBO.refreashTablesAndIndexesStatistics()");
        ProductInventoryBO.refreashTablesAndIndexesStatistics(true);
        TransactionUtil.commitData();
        
        LT.performanceInfo("InventoryBuilder: before processInventory ->  ProductInventoryBO.closeUninstalledRecordsAndUpdateScanTemplateIdIfNeeded()");
        // Uninstalled records are closed before new or changed records are inserted, both at the
        // import time.
        ProductInventoryBO.closeUninstalledRecordsAndUpdateScanTemplateIdIfNeeded(etlTime);
        TransactionUtil.commitData();
       
        
        LT.performanceInfo("InventoryBuilder: before processInventory ->  ProductInventoryBO.insertNewRecords()");
        ProductInventoryBO.insertOrUpdateRecords(etlTime);
        TransactionUtil.commitData();
        
        // Upgrade fixes run after the inserts and before statistics are refreshed again.
        runFixesAfterDifferentUpgrades();

        
        LT.performanceInfo("InventoryBuilder: before processInventory ->  ProductInventoryBO.refreashTablesAndIndexesStatistics()");
        ProductInventoryBO.refreashTablesAndIndexesStatistics(false);
        TransactionUtil.commitData();
        
        LT.performanceInfo("InventoryBuilder: before processInventory ->  ProductInventoryBO.processReinstallations");
        // Statistics are refreshed a second time only when reinstallations changed data.
        boolean affected = ProductInventoryBO.processReinstallations(lastInventoryExecTime);
        TransactionUtil.commitData();
        
        if(affected){
            LT.performanceInfo("InventoryBuilder: before processInventory ->  ProductInventoryBO.refreashTablesAndIndexesStatistics() - second run");
        	ProductInventoryBO.refreashTablesAndIndexesStatistics(false);
        	TransactionUtil.commitData();
        }
        
        // Read before the temporary table is persisted and the view refreshed.
        long result = ProductInventoryBO.getNumberOfProcessedInstances();
        
        LT.performanceInfo("InventoryBuilder: before processInventory ->  ProductInventoryBO.persistsTmpTableAndRefreshView()");
        ProductInventoryBO.persistsTmpTableAndRefreshView();
        TransactionUtil.commitData();

        return result;
    }

	private static void runFixesAfterDifferentUpgrades() {
		UpgradeProblemsHandler.runAllFixes();
	}

	private static Date getLastInventoryExecTime() throws SlmException {
        // run treats a value within the first day after the epoch as never having run.
        return ControlBO.getDateValue("LAST_INVENTORY_EXEC_TIME");
    }
}
