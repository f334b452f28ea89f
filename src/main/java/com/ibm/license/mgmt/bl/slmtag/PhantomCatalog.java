package com.ibm.license.mgmt.bl.slmtag;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.slmtag.PhantomCatalogDAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.SQLException;
import java.util.List;

/**
 * Phantom Catalog operations specific to SLM Tag Aggregation. Note: Class is public and can be used
 * by other packages.
 */
public class PhantomCatalog {
  
  /**
   * Returns product info for phantom hierarchy of new SLM tags.
   * 
   * @param allAggregableMetricIds all aggregable metric ids
   * @param slmAggregableMetrics slm aggregable metrics
   * @return phantom hierarchy product info list
   * @throws SlmException
   */
  public static List<PhantomCatalogDAO.PhantomCatalogItem> getProductInfoForNewSlmTags(
      short[] allAggregableMetricIds, short[] slmAggregableMetrics) throws SlmException {
    PhantomCatalogDAO dao = DAOFactory.getOrCreate(PhantomCatalogDAO.class);
    try (SessionTmpTable tmpTable =
        new SessionTmpTable(DbAccess.getConnection(), allAggregableMetricIds)) {
      // The list is built before the block closes the session table, so it stays usable after
      // return. The table itself is closed on both normal and exceptional exit.
      return dao.getProductInfoForNewSlmTags(tmpTable.getTableName(), slmAggregableMetrics);
    }
    catch (SQLException e) {
      // An SQLException from building or closing the session table becomes an SlmException.
      throw SqlUtility.sqlToSlmException(e);
    }
  }
  
  /**
   * Creates temporary table with software identification mappings based on given product info list.
   * dropTempTableWithGUIDsMappings must be executed after usage.
   *
   * @param productInfo list of product info (see PhantomCatalogDAO.PhantomCatalogItem)
   * @return number of populated elements
   * @throws SlmException
   */
  public static int populateTempTableWithGUIDsMappings(List<PhantomCatalogDAO.PhantomCatalogItem> productInfo)
      throws SlmException {
    PhantomCatalogDAO dao = DAOFactory.getOrCreate(PhantomCatalogDAO.class);
    // Must precede createPhantomVersions, createPhantomReleases and createPhantomComponents, which
    // all read these mappings. Components are built for new VRMs, so versions come before
    // components.
    return dao.populateTempTableWithGUIDsMappings(productInfo);
  }
  
  /** Drops temporary table with software identification mappings. */
  public static void dropTempTableWithGUIDsMappings() throws SlmException {
    PhantomCatalogDAO dao = DAOFactory.getOrCreate(PhantomCatalogDAO.class);
    // Call this once the create methods are done; the mapping table is not dropped anywhere else
    // in this class.
    dao.dropGuidTable();
  }

  /** Creates VRMs for new software using IDs mapping from temporary table. */
  public static void createPhantomVersions(Long definitionSourceId) throws SlmException {
    PhantomCatalogDAO dao =
        DAOFactory.getOrCreate(PhantomCatalogDAO.class);
    // The definition source id is passed through unchanged, typically the value from
    // getSlmTagDefinitionSource.
    dao.createPhantomVersions(definitionSourceId);
  }

  /** Creates releases for new software using IDs mapping from temporary table. */
  public static void createPhantomReleases(Long definitionSourceId) throws SlmException {
    PhantomCatalogDAO dao = DAOFactory.getOrCreate(PhantomCatalogDAO.class);
    dao.createPhantomReleases(definitionSourceId);
  }

  /** Creates components for new VRMs using IDs mapping for new software from temporary table. */
  public static void createPhantomComponents(Long definitionSourceId) throws SlmException {
    PhantomCatalogDAO dao = DAOFactory.getOrCreate(PhantomCatalogDAO.class);
    dao.createPhantomComponents(definitionSourceId);
  }

  /**
   * Creates parent relationships (which indicate bundles) releases for new software.
   */
  public static void createSoftwareRelationships() throws SlmException {
    PhantomCatalogDAO dao = DAOFactory.getOrCreate(PhantomCatalogDAO.class);
    dao.createSoftwareRelationships();
  }

  /** Gets definition source used by SLM Tag Aggregation. */
  public static Long getSlmTagDefinitionSource() throws SlmException {
    PhantomCatalogDAO dao = DAOFactory.getOrCreate(PhantomCatalogDAO.class);
    return dao.getSlmTagDefinitionSource();
  }
  
  /** Creates hierarchies in catalog for all new software. */
  public static void createCatalogHierarchies() throws SlmException {
    PhantomCatalogDAO dao = DAOFactory.getOrCreate(PhantomCatalogDAO.class);
    dao.createCatalogHierarchies();
  }
  
  /** Creates catalog dimension for all new software. */
  public static void createCatalogDimension() throws SlmException {
    PhantomCatalogDAO dao = DAOFactory.getOrCreate(PhantomCatalogDAO.class);
    dao.createCatalogDimension();
  }
  
  /**
   * Creates catalog branches for all new software using given query.
   *
   * @param createBranchesQuery create branches query
   * @throws SlmException
   */
  public static void createBranchesUsingQuery(String createBranchesQuery) throws SlmException {
    PhantomCatalogDAO dao = DAOFactory.getOrCreate(PhantomCatalogDAO.class);
    // The query text is handed to the DAO exactly as given, so the caller decides what it
    // contains.
    dao.createBranchesUsingQuery(createBranchesQuery);
  }
}
