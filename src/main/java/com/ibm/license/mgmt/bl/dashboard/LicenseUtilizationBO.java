package com.ibm.license.mgmt.bl.dashboard;

import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dashboard.LicenseUtilizationDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.filters.FiltersContainer;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @see com.ibm.license.mgmt.dao.dashboard.LicenseUtilizationDAO.
 */
public class LicenseUtilizationBO extends BO {
  /** The COPYRIGHT. */
  static final String COPYRIGHT = Copyright.COPYRIGHT;

  public static final String CLASSNAME = LicenseUtilizationBO.class.getName();

  /**
   * Vo item.
   */
  private LicenseUtilizationDAO.ProductDetailsVo vo = null;

  /**
   * Constructor.
   * @param vo
   */
  public LicenseUtilizationBO(LicenseUtilizationDAO.ProductDetailsVo vo) {
    this.vo = vo;
  }

  /**
   * Holds only one result per computer group. A query with different filters replaces the previous
   * entry instead of adding to it.
   */
  private static Map<Long, List<LicenseUtilizationBO>> cache = new HashMap<Long, List<LicenseUtilizationBO>>();
  private static Map<Long, AbstractFilter[]> cacheHelper = new HashMap<Long, AbstractFilter[]>();

  /**
   * New maps are assigned rather than cleared, so a caller still holding an old list keeps it
   * intact.
   */
  public static void clearCache() {

    cache = new HashMap<Long, List<LicenseUtilizationBO>>();
    cacheHelper = new HashMap<Long, AbstractFilter[]>();
  }

  /**
   * Finds products with the highest utilization for given computer group.
   * @param fc Contains the filters: products number, metric type id, last days and bundle id
   * @param computerGroupId requested computer group identifier
   * @return list of items found
   * @throws SlmException the SLM exception
   */
  public static List<LicenseUtilizationBO> find(FiltersContainer fc, Long computerGroupId) throws SlmException {
    LT.enter(CLASSNAME, "findByCustomer");
    AbstractFilter[] filters = fc.getFilters();
    // A null result means a cache miss: either the group is not cached or a filter value differs.
    List<LicenseUtilizationBO> LicenseUtilizationBOs = getFromCache(computerGroupId, filters);
    if (LicenseUtilizationBOs == null) {
      LicenseUtilizationBOs = new LinkedList<LicenseUtilizationBO>();

      LicenseUtilizationDAO licenseUtilizationDAO = (LicenseUtilizationDAO) DAOFactory.getOrCreate(LicenseUtilizationDAO.class);

      // Read the filter values
      int productsNumber = (Integer) filters[0].getValue();
      // The filters are positional: 0 is the Integer products number, 1 is the Long metric type
      // id, 2 is the Integer last days, and 3 is the Long bundle id. A different type or a null
      // value fails the cast.
      long metricTypeId = (Long) filters[1].getValue();
      int lastDays = (Integer) filters[2].getValue();
      long bundleId = (Long) filters[3].getValue();
      // The metric type id is narrowed to short. Only values from -32768 to 32767 pass unchanged;
      // 40000 would arrive as -25536.
      List<LicenseUtilizationDAO.ProductDetailsVo> productDetailsVOs = licenseUtilizationDAO.getProductsWithHighestMetricQuantity(productsNumber, (short)metricTypeId, bundleId, lastDays, computerGroupId);

      for (LicenseUtilizationDAO.ProductDetailsVo licenseUtilizationVO : productDetailsVOs) {
        LicenseUtilizationBOs.add(new LicenseUtilizationBO(licenseUtilizationVO));
      }
      // Both maps are written together under the same key, and getFromCache requires both entries
      // to be present for a hit.
      cache.put(computerGroupId, LicenseUtilizationBOs);
      cacheHelper.put(computerGroupId, filters);
    }
    LT.exit(CLASSNAME, "findByCustomer");
    return LicenseUtilizationBOs;
  }

  private static List<LicenseUtilizationBO> getFromCache(Long computerGroupId,
                                                         AbstractFilter[] filters) {
    List<LicenseUtilizationBO> result = null;

    // Get filters from input
    int productsNumber = (Integer) filters[0].getValue();
    long metricTypeId = (Long) filters[1].getValue();
    int lastDays = (Integer) filters[2].getValue();
    long bundleId = (Long) filters[3].getValue();

    // Get filter of cached result
    if (cacheHelper.containsKey(computerGroupId) && cache.containsKey(computerGroupId)) {
      // All four filter values must match the stored ones. A hit returns the same list instance,
      // so every caller shares it.
      AbstractFilter[] filtersFromCache = cacheHelper.get(computerGroupId);
      // Compare filters and use cache if possible
      if (productsNumber == ((Integer) filtersFromCache[0].getValue())
          && lastDays == (Integer) filtersFromCache[2].getValue()
          && metricTypeId == (Long) filtersFromCache[1].getValue()
          && bundleId == (Long) filtersFromCache[3].getValue()) {
        result = cache.get(computerGroupId);
      }
    }

    return result;
  }

  /**
   * @return the productName.
   */
  public String getProductName() {
    return vo.getProductName();
  }

  /**
   * @param productName the productName to set.
   */
  public void setProductName(String productName) {
    vo.setProductName(productName);
  }

  /**
   * @return the quantity.
   */
  public long getQuantity() {
    return vo.getQuantity();
  }

  /**
   * @param quantity the quantity to set.
   */
  public void setQuantity(long quantity) {
    vo.setQuantity(quantity);
  }
}
