/*
 * Exposes catalog and product-metric database work as static calls that keep no state of their
 * own. Each method asks DAOFactory.getOrCreate for the DAO registered under a class, casts it to
 * that type and makes a single call on it, handing back whatever the DAO returns. Nothing is
 * cached, checked or transformed here, so any SlmException from the factory or the DAO reaches the
 * caller unchanged.
 */
package com.ibm.license.mgmt.bl.catalog;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.CatalogDAO;
import com.ibm.license.mgmt.dao.sam.ProductMetricDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public class CatalogBO {

  public static Timestamp getLastImportedCatalogTimestamp() throws SlmException {
    // The cast assumes the factory hands back an instance of the requested class; anything else
    // would fail here with a ClassCastException.
    CatalogDAO dao = (CatalogDAO) DAOFactory.getOrCreate(CatalogDAO.class);
    return dao.getLastImportedCatalogTimestamp();
  }

  public static Timestamp getLastImportedIBMCatalogTimestamp() throws SlmException {
    CatalogDAO dao = (CatalogDAO) DAOFactory.getOrCreate(CatalogDAO.class);
    return dao.getLastImportedIBMCatalogTimestamp();
  }

  public static Timestamp getLastImportedChargeUnitsTimestamp() throws SlmException {
    CatalogDAO dao = (CatalogDAO) DAOFactory.getOrCreate(CatalogDAO.class);
    return dao.getLastImportedChargeUnitsTimestamp();
  }

  /**
   * get the displaytext of the last catalog version that was imported. see dao method details for
   * more information
   * @return the display text of the last imported catalog version, as provided by the dao
   * @throws SlmException the slm exception
   */
  public static CatalogDAO.CatalogVersionDisplayText getLastImportedCatalogVersion()
      throws SlmException {
    CatalogDAO dao = (CatalogDAO) DAOFactory.getOrCreate(CatalogDAO.class);

    CatalogDAO.CatalogVersionDisplayText resultObject = dao.getLastImportedCatalogVersion();
    return resultObject;
  }

  /**
   * The nested list comes straight from the DAO's updateTable call; its shape and meaning are set
   * by the DAO, not by this method.
   */
  public static List<Collection<List<Long>>> updateChargeUnitsADMTables() throws SlmException {
    ProductMetricDAO pmDAO = (ProductMetricDAO) DAOFactory.getOrCreate(ProductMetricDAO.class);
    return pmDAO.updateTable();
  }

  public static void updatePartNumbersForWarmStandBy() throws SlmException {
    ProductMetricDAO pmDAO = (ProductMetricDAO) DAOFactory.getOrCreate(ProductMetricDAO.class);
    pmDAO.updatePartNumbersForWarmStandBy();
  }

  public static void addPotentialNewRecordsToProductMetrics() throws SlmException {
    ((ProductMetricDAO) DAOFactory.getOrCreate(ProductMetricDAO.class))
        .addPotentialNewRecordsToProductMetrics();
  }

  public static void fillRootGUIDForNewCustomOrISOCOmponents() throws SlmException {
    ((CatalogDAO) DAOFactory.getOrCreate(CatalogDAO.class))
        .fillRootGUIDForNewCustomOrISOCOmponents();
  }
}
