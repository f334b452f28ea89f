/*
 * Runs the SLM tag processing step of the inventory ETL. run counts unprocessed tags and compares
 * the count with the value cached in the control table; only when the count has grown does it run
 * the full ordered pipeline: metric and bundle IDs, persistent ID mappings, ICP relations, path
 * dictionaries, phantom catalog and product inventory, then tag-to-inventory relations and match
 * statuses. Otherwise it only updates end dates of product inventory built from tags. Either way
 * it then caches the new unprocessed count and stores the import time as LAST_SLM_TAG_EXEC_TIME,
 * which the next run reads to limit relation building to computers changed since then. In
 * readiness mode, controlled by a system property, root-GUID matching keeps every tag-to-component
 * match.
 */
package com.ibm.license.mgmt.etl.inventory.builder.util.slmtag;

import com.ibm.ilmt.interfaces.SlmTagInterface;
import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.bl.catalog.ComponentInfoBO;
import com.ibm.license.mgmt.bl.dbo.ImportsBO;
import com.ibm.license.mgmt.bl.slmtag.ExpandedUsageFactBO;
import com.ibm.license.mgmt.bl.slmtag.ExpandedUsageTypeBO;
import com.ibm.license.mgmt.bl.slmtag.PersistentIdMappingBO;
import com.ibm.license.mgmt.bl.slmtag.PhantomCatalog;
import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.slmtag.ExpandedUsageFactDAO;
import com.ibm.license.mgmt.dao.slmtag.PhantomCatalogDAO;
import com.ibm.license.mgmt.dao.swinventory.ProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.SoftwareInstanceMembershipDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.etl.inventory.builder.util.phantomCatalog.PhantomCatalogManager;
import com.ibm.license.mgmt.etl.inventory.builder.util.slmtag.util.SlmTagPathMatcher;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

public class SlmTagManager {

  static final String COPYRIGHT = Copyright.COPYRIGHT;

  private static final String CLASSNAME = SlmTagManager.class.getSimpleName();

  /** Maximum number of computers handled in one chunk. */
  private static final int BATCH_SIZE = 5000;

  /**
   * If this property is set to true, SLM tags are matched in a mode for the readiness team and all
   * tag-to-component matches are kept.
   * <p>
   * Default value is false.
   */
  private static final boolean FOR_READINESS_TEAM_ONLY =
      SlmSystem.getInstance().getProperty("expanded_usage_report_show_matches_enable", "false")
          .equalsIgnoreCase("true");

  /**
   * Manage slm tags.
   *
   * @throws SlmException whenever something goes wrong.
   */
  public static void run() throws SlmException {
    String METHOD = "run";
    LT.entry(CLASSNAME, METHOD);

    // Enabled up front so the performanceLog messages written by each step below are recorded.
    ControlBO.enablePerformanceLogs();

    // Taken before any processing, so it can be compared with the cached count and later with the
    // count left at the end.
    long notProcessedTags = ExpandedUsageFactBO.countNotProcessedTags();

    long remainingNotProcessedFromPreviousImports = getCachedNumberOfNotProcessedTags();
    // The full pipeline runs only if more tags are unprocessed than after the previous run, e.g.
    // cached 100 and now 130; at 100 or fewer only the end-date update runs.
    if (notProcessedTags > remainingNotProcessedFromPreviousImports) {
      performanceLog(METHOD, "Updating IDs of metrics for SLM tags.");
      // Metric IDs are set before bundle IDs, and both are set before the mapping and matching
      // steps that follow.
      ExpandedUsageTypeBO.updateSlmTagsMetricIds();

      performanceLog(METHOD, "Updating IDs of bundles for SLM tags from ICP clusters.");
      ExpandedUsageTypeBO.updateSlmTagsBundleIds(slmAggregableMetrics());

      performanceLog(METHOD, "Creating mappings for PERSISTENT_IDs from SLM tags.");
      populatePersistentIdMappings();

      performanceLog(METHOD, "Handling SLM tags from ICP clusters.");
      populateSlmTagIcpRels();

      performanceLog(METHOD, "Updating PATH_IDs for SLM tags.");
      updatePathDictionaries();

      performanceLog(METHOD,
                     "Creating phantom components for SLM tags with PERSISTENT_IDs"
                         + " pointing to products.");
      createPhantomCatalogHierarchy();

      performanceLog(METHOD,
                     "Creating product inventory for SLM tags with PERSISTENT_IDs"
                         + " pointing to products.");
      createOrUpdateProdInvsForPhantomComponents();

      performanceLog(METHOD, "Creating relations between SLM tags and product inventory.");
      // Read before updateSlmTagManagerLastExecTime overwrites it at the end of run, so it still
      // holds the previous run's time.
      Timestamp lastManagerExecTime = new Timestamp(getLastSlmTagManagerExecTime().getTime());
      populateSlmTagInventoryRels(lastManagerExecTime);

      performanceLog(METHOD, "Updating match statuses for SLM tags.");
      ExpandedUsageFactBO.updateSlmTagsMatchStatuses();
    } else {
      performanceLog(METHOD,
                     "Updating end date for product inventory for SLM tags with PERSISTENT_IDs"
                         + " pointing to products.");
      updateProdInvsForEndDatesForPhantomComponents();
    }

    // Caches the count that remains after matching, so the next run takes the full path only if
    // new unmatched tags have appeared since.
    updateCachedNumberOfNotProcessedTags(ExpandedUsageFactBO.countNotProcessedTags());
    performanceLog(METHOD, "SLM tags processing finished.");

    updateSlmTagManagerLastExecTime();

    // E.g. 130 unprocessed at the start and 40 left now gives 90, logged as "90 of 130".
    long processedTags = notProcessedTags - ExpandedUsageFactBO.countNotProcessedTags();
    if (processedTags > 0) {
      LT.info(CLASSNAME, METHOD, String.valueOf(processedTags) + " of "
          + String.valueOf(notProcessedTags) + " Slm tags were successfully matched with "
          + "inventory.");
    } else if (notProcessedTags > 0) {
      LT.info(CLASSNAME,
              METHOD,
              "No Slm tags out of " + String.valueOf(notProcessedTags)
                  + " were matched with inventory.");
    } else {
      LT.info(CLASSNAME, METHOD, "No new Slm tags were processed.");
    }

    LT.exit(CLASSNAME, METHOD);
  }

  /**
   * The all-aggregable metric set is used only for the phantom catalog lookup; every other step
   * passes the SLM-aggregable set.
   */
  private static short[] allAggregableMetrics() {
    return SlmTagInterface.allAggregableIbmMetrics();
  }

  private static short[] slmAggregableMetrics() {
    return SlmTagInterface.slmAggregableIbmMetrics();
  }

  private static List<String> icpComputerNames() {
    return SlmTagInterface.ibmIcpComputerNames();
  }

  private static void createPhantomCatalogHierarchy() throws SlmException {
    // Both metric sets are passed to the product-info lookup for new tags, and the resulting items
    // go to the phantom catalog manager along with the SQL that builds component branches.
    List<PhantomCatalogDAO.PhantomCatalogItem> catalogItemsInfo =
        PhantomCatalog.getProductInfoForNewSlmTags(allAggregableMetrics(), slmAggregableMetrics());
    PhantomCatalogManager.createPhantomCatalogHierarchy(catalogItemsInfo,
                                                        ExpandedUsageFactDAO.SQL_CREATE_BRANCHES_FOR_PHANTOM_COMPONENTS);
  }

  /**
   * Method that populates SLM_TAG_ICP_REL table and marks the ICP slm tags that match some ICP
   * clusters as matched.
   *
   * @throws SlmException
   */
  private static void populateSlmTagIcpRels() throws SlmException {
    // Relations are populated first so the two aggregation request calls that follow can find the
    // ICP tags just marked as matched.
    ExpandedUsageFactBO.populateSlmTagIcpRels(slmAggregableMetrics());
    AggrPendingBO.createRequestsForMatchedIcpSlmTags();
    AggrPendingBO.createFlexpointRequestsForMatchedIcpSlmTags();
  }

  private static void createOrUpdateProdInvsForPhantomComponents() throws SlmException {
    // Inventory rows are inserted first; memberships are then inserted from the
    // SQL_NEW_PROD_INV_INSTANCE_HASHES query, and the component info table is refreshed last.
    DAOFactory.getOrCreate(ProductInventoryDAO.class)
        .insertForNewSlmTags(slmAggregableMetrics(), icpComputerNames());
    DAOFactory.getOrCreate(SoftwareInstanceMembershipDAO.class)
        .insertGroupMembers(ExpandedUsageFactDAO.SQL_NEW_PROD_INV_INSTANCE_HASHES);
    ComponentInfoBO.updateComponentInfoTable();
  }

  private static void updateProdInvsForEndDatesForPhantomComponents() throws SlmException {
    // Used only when no new tags need processing, so existing tag-based product inventory still
    // gets its end times updated.
    DAOFactory.getOrCreate(ProductInventoryDAO.class)
        .updateProdInvEndTimesForSlmTagsProductBased();
  }

  private static void updatePathDictionaries() throws SlmException {
    ExpandedUsageFactBO.updatePathsDictionaries();
  }

  private static void populatePersistentIdMappings() throws SlmException {
    String METHOD = "populatePersistentIdMappings";
    LT.entry(CLASSNAME, METHOD);

    // The leading drop clears any temporary tables remaining from an earlier run before they are
    // created, filled and moved; the final drop removes them again.
    PersistentIdMappingBO.dropTemporaryTables();
    PersistentIdMappingBO.createTemporaryTables();
    PersistentIdMappingBO.populateTemporaryTables();
    PersistentIdMappingBO.moveMappings();
    PersistentIdMappingBO.dropTemporaryTables();

    LT.exit(CLASSNAME, METHOD);
  }

  private static void populateSlmTagInventoryRels(Timestamp lastManagerExecTime) throws
      SlmException {
    String METHOD = "populateExpandedUsageInventoryRels";
    LT.entry(CLASSNAME, METHOD);

    // Only computers selected by the previous execution time are matched in this run.
    List<Long> computers = ExpandedUsageFactBO.getComputers(lastManagerExecTime);

    ExpandedUsageFactBO.createTempTable();
    // Up to BATCH_SIZE computers are matched in one call with a null table name; more than that
    // are handled chunk by chunk, each chunk loaded into a session temporary table whose name is
    // passed down.
    if (computers.size() > BATCH_SIZE) {
      // entries bigger than batch size: must fill-in a temporary table and use it in the IN clause,
      // so list is split in chunks of a size BATCH_SIZE
      for (List<Long> computersChunk : CollectionUtils.split(computers, BATCH_SIZE)) {

        // try-with-resources closes each chunk's session table before the next chunk starts, even
        // when matching throws.
        try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(),
                                                            computersChunk);) {

          insertRecordsMatchedByRootGuid(lastManagerExecTime, tmpTable.getTableName());

        } catch (SQLException e) {
          LT.debug(CLASSNAME + "::" + METHOD + ": Unexpected SQLException " + e.getMessage()
              + ".");

          // A SQLException is converted to SlmException, which run declares, and ends the whole
          // loop.
          throw SqlUtility.sqlToSlmException(e);
        }
      }
    } else {
      insertRecordsMatchedByRootGuid(lastManagerExecTime, null);
    }
    // These steps run once, after every chunk has filled the temporary relations table: product
    // matches, aggregation requests, then instance relations deleted and reinserted before the
    // table created above is dropped.
    ExpandedUsageFactBO.insertRecordsMatchedWithProducts();
    AggrPendingBO.createRequestsForMatchedSlmTags();
    ExpandedUsageFactBO.deleteInstanceRels();
    ExpandedUsageFactBO.insertInstanceRels();
    ExpandedUsageFactBO.dropTempTable();

    LT.exit(CLASSNAME, METHOD);
  }

  private static void insertRecordsMatchedByRootGuid(Timestamp lastManagerExecTime,
                                                     String tempTableName) throws SlmException {

    if (!FOR_READINESS_TEAM_ONLY) {
      // outside the readiness mode the simple matches by root GUID are inserted directly
      ExpandedUsageFactBO.insertSimpleRecordsMatchedByRootGuid(lastManagerExecTime, tempTableName);
    }
    // In both modes the root-GUID candidates are then read back and narrowed by the path matcher,
    // which receives the readiness flag.
    List<ExpandedUsageFactDAO.ExpandedUsageInventoryRelVO> recordsMatchedByRootGuid =
        ExpandedUsageFactBO.getRecordsMatchedByRootGuid(lastManagerExecTime, tempTableName);

    List<ExpandedUsageFactDAO.ExpandedUsageInventoryRelVO> instanceRelations =
        SlmTagPathMatcher.chooseTheClosestInstances(recordsMatchedByRootGuid,
                                                    FOR_READINESS_TEAM_ONLY);

    // Results go to the temporary table created in populateSlmTagInventoryRels and are moved into
    // the instance relations there.
    ExpandedUsageFactBO.insertInstanceRelsToTemp(instanceRelations);
  }

  private static void updateSlmTagManagerLastExecTime() throws SlmException {
    // Stores the current import's time when there is one, not the wall clock, as the next run's
    // starting point.
    ControlBO.setDateTimeValue("LAST_SLM_TAG_EXEC_TIME", etlTime());
  }

  private static Timestamp etlTime() throws SlmException {
    String METHOD = "etlTime";

    // Falls back to the present moment with a warning when no import record exists.
    return ImportsBO.current().orElseGet(() -> {
      Timestamp now = Timestamp.valueOf(LocalDateTime.now());
      LT.warning(CLASSNAME,
                 METHOD,
                 "No import's record found in DB. The current time '" + now +
                     "' will be used as last execution time.");
      return now;
    });
  }

  private static Date getLastSlmTagManagerExecTime() throws SlmException {
    return ControlBO.getDateValue("LAST_SLM_TAG_EXEC_TIME");
  }

  private static void performanceLog(String method,
                                     String message) {
    // Messages take the form "SlmTagManager::run: message".
    LT.performanceInfo(CLASSNAME + "::" + method + ": " + message);
  }

  /**
   * Returns the cached value for number of not yet processed SLM tags
   *
   * @return number of not processed tags
   * @throws SlmException if read operation failed
   */
  public static long getCachedNumberOfNotProcessedTags() throws SlmException {
    String value = ControlBO.getValue("NUMBER_OF_NOT_PROCESSED_SLM_TAGS");
    // The control value must hold a decimal number; a null or non-numeric value makes Long.valueOf
    // throw NumberFormatException.
    return Long.valueOf(value);
  }

  /**
   * Saves number of not yet processed SLM tags in the cache
   *
   * @param number number of not yet processed SLM tags
   * @throws SlmException if update operation failed
   */
  public static void updateCachedNumberOfNotProcessedTags(long number) throws SlmException {
    // Stored as a decimal string so getCachedNumberOfNotProcessedTags can parse it back.
    ControlBO.setValue("NUMBER_OF_NOT_PROCESSED_SLM_TAGS", number + "");
  }
}
