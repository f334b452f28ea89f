package com.ibm.license.mgmt.bl.slmtag;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.slmtag.ExpandedUsageFactDAO;
import com.ibm.license.mgmt.dao.slmtag.ExpandedUsageIcpRelDAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Operations needed by SLM Tag Aggregation on ExpandedUsageFactDAO DAO.
 */
public class ExpandedUsageFactBO {
  
  /**
   * @param lastManagerRun date of last Scan Result manager that modified any Expanded Usage Fact record
   * @return computer ids to be processed during SLM Tag Aggregation
   * @throws SlmException
   */
  public static List<Long> getComputers(Timestamp lastManagerRun) throws SlmException {
    // Every method here fetches its DAO from DAOFactory on each call and passes its arguments
    // through unchanged, so an SlmException from the DAO reaches the caller as is.
    ExpandedUsageFactDAO dao = DAOFactory.getOrCreate(ExpandedUsageFactDAO.class);
    return dao.getComputers(lastManagerRun);
  }
  
  /**
   * Matches newly collected inventory tags with newly created tags.
   *
   * @param lastManagerRun date of last Scan Result manager that modified any Expanded Usage Fact
   * record
   * @param computersTable name of global temporary table containing computers to be processed
   * during SLM Tag Aggregation
   * @throws SlmException
   */
  public static void insertSimpleRecordsMatchedByRootGuid(Timestamp lastManagerRun,
      String computersTable) throws SlmException {
    ExpandedUsageFactDAO dao = DAOFactory.getOrCreate(ExpandedUsageFactDAO.class);
    dao.insertSimpleRecordsMatchedByRootGuid(lastManagerRun, computersTable);
  }
  
  /**
   * Returns records of inventory-tags relations (records for child nodes).
   *
   * @param lastManagerRun date of last Scan Result manager that modified any Expanded Usage Fact
   * record
   * @param computersTable name of global temporary table containing computers to be processed
   * during SLM Tag Aggregation
   * @return records of inventory-tags relations (records for child nodes)
   * @throws SlmException
   */
  public static List<ExpandedUsageFactDAO.ExpandedUsageInventoryRelVO> getRecordsMatchedByRootGuid(
      Timestamp lastManagerRun, String computersTable) throws SlmException {
    ExpandedUsageFactDAO dao = DAOFactory.getOrCreate(ExpandedUsageFactDAO.class);
    return dao.getRecordsMatchedByRootGuid(lastManagerRun, computersTable);
  }
  
  /**
   * @return number of not processed slm tags
   * @throws SlmException
   */
  public static long countNotProcessedTags() throws SlmException {
    ExpandedUsageFactDAO dao = DAOFactory.getOrCreate(ExpandedUsageFactDAO.class);
    return dao.countNotProcessedTags();
  }
  
  /**
   * Copies records for mapped tags which represents software.
   *
   * @throws SlmException
   */
  public static void insertRecordsMatchedWithProducts() throws SlmException {
    ExpandedUsageFactDAO dao = DAOFactory.getOrCreate(ExpandedUsageFactDAO.class);
    dao.insertRecordsMatchedWithProducts();
  }
  
  /**
   * Creates temporary table where are stored not mapped inventory tags. 
   * dropTempTable needs to be called after usage.
   *
   * @throws SlmException
   */
  public static void createTempTable() throws SlmException {
    ExpandedUsageFactDAO dao = DAOFactory.getOrCreate(ExpandedUsageFactDAO.class);
    dao.prepareTable();
  }
  
  /**
   * Drops temporary table of not mapped inventory tags.
   * 
   * @throws SlmException
   */
  public static void dropTempTable() throws SlmException {
    ExpandedUsageFactDAO dao = DAOFactory.getOrCreate(ExpandedUsageFactDAO.class);
    dao.dropTable();
  }
  
  /**
   * Inserts records of inventory-tags relations (records for child nodes) into
   * temporary table of not mapped inventory tags.
   *
   * @param rels records of inventory-tags relations (records for child nodes)
   * @throws SlmException
   */
  public static void insertInstanceRelsToTemp(List<ExpandedUsageFactDAO.ExpandedUsageInventoryRelVO> rels)
      throws SlmException {
    // The temporary table from createTempTable must already exist, because these rows are written
    // into it.
    ExpandedUsageFactDAO dao = DAOFactory.getOrCreate(ExpandedUsageFactDAO.class);
    dao.insertInstanceRelsToTemp(rels);
  }
  
  /**
   * Deletes records for all inventory-tags relations which will be re-inserted 
   * (by insertInstanceRels method).
   *
   * @throws SlmException
   */
  public static void deleteInstanceRels() throws SlmException {
    // Must run before insertInstanceRels; otherwise re-inserted relations would sit beside the
    // rows they are meant to replace.
    ExpandedUsageFactDAO dao = DAOFactory.getOrCreate(ExpandedUsageFactDAO.class);
    dao.deleteInstanceRels();
  }
  
  /**
   * Inserts records from temporary table of not mapped inventory tags.
   *
   * @throws SlmException
   */
  public static void insertInstanceRels() throws SlmException {
    ExpandedUsageFactDAO dao = DAOFactory.getOrCreate(ExpandedUsageFactDAO.class);
    // Reads the temporary table, so it belongs after insertInstanceRelsToTemp and before
    // dropTempTable.
    dao.insertInstanceRels();
  }

  /**
   * Set status for processed tags.
   *
   * @throws SlmException
   */
  public static void updateSlmTagsMatchStatuses() throws SlmException {
    ExpandedUsageFactDAO dao = DAOFactory.getOrCreate(ExpandedUsageFactDAO.class);
    dao.updateStatus();
  }

  /**
   * Update path_id in dictionary.
   *
   * @throws SlmException
   */
  public static void updatePathsDictionaries() throws SlmException {
    ExpandedUsageFactDAO dao = DAOFactory.getOrCreate(ExpandedUsageFactDAO.class);
    // Both updates use the same DAO instance and run in this order, path ids first and then the
    // dictionary; reordering them changes what the second update reads.
    dao.updatePathIds();
    dao.updatePathsDictionary();
  }

  /**
   * Populates relations of new SLM tags using a session temporary table of the given metrics.
   * 
   * @param slmAggregableMetrics slm aggregable metrics
   * @throws SlmException
   */
  public static void populateSlmTagIcpRels(short[] slmAggregableMetrics) throws SlmException {
    ExpandedUsageIcpRelDAO dao = DAOFactory.getOrCreate(ExpandedUsageIcpRelDAO.class);
    // The session table exists only inside this block and is closed on leaving it, also when
    // populateForNewSlmTags throws. Its name must not be kept past the block.
    try (SessionTmpTable tmpTable =
        new SessionTmpTable(DbAccess.getConnection(), slmAggregableMetrics)) {
      dao.populateForNewSlmTags(tmpTable.getTableName());
    }
    catch (SQLException e) {
      // An SQLException from creating or closing the session table is converted here, so callers
      // only see SlmException.
      throw SqlUtility.sqlToSlmException(e);
    }
  }
}
