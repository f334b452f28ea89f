/*
 * Ranks products by their highest quantity of one metric for one bundle, over the aggregated rows
 * of a computer group whose end time falls on or after a cutoff lastDays back. The SQL template
 * holds three text markers: the aggregate view name, looked up by group id, and the row-limit
 * fragments from DBTransformUtility.getTopRows and fetchFirstRows, one before the column list and
 * one after the order by. The method fills them, binds cutoff, metric type and bundle id, and
 * turns each row into a ProductDetailsVo. The list keeps the query's order: quantity descending,
 * then name ascending.
 */
package com.ibm.license.mgmt.dao.dashboard;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.aggregation.AggregatedMetricDAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * <pre>
 * Returns top rows by products with highest quantity
 * </pre>
 *
 */
public class LicenseUtilizationDAO extends DAO {
  public static final String CLASSNAME = LicenseUtilizationDAO.class.getName();
  
  private static final String SQL_TOP_RECORDS_TO_PROCESS_PLACEHOLDER =
      "%SQL_TOP_RECORDS_TO_PROCESS_PLACEHOLDER%";
  
  private static final String SQL_FETCH_RECORDS_TO_PROCESS_PLACEHOLDER =
      "%SQL_FETCH_RECORDS_TO_PROCESS_PLACEHOLDER%";
  
  /**
   * Grouping by name over the title rows whose valid_to equals the max timestamp gives one row per
   * product with its peak quantity. Ordering ties by name makes the row-limit cut-off
   * deterministic. The top-rows fragment is joined directly before "ssts.name", so it must end
   * with a separator when not empty.
   */
  private static final String SQL_FIND = //
      " select " + SQL_TOP_RECORDS_TO_PROCESS_PLACEHOLDER + "ssts."
          + "name" + ", max(aam." + "quantity"
          + ") max_quantity " //
          + " from " + "%AGGR_FULL_VIEW_PLACEHOLDER%" + " aam " //
          + " join " + "sam" //
          + "." + "software_titles_scd" + " ssts " //
          + " on aam.product_id = ssts.id" //
          + " and ssts.valid_to = " + DBUtility.printMaxTimestamp() //
          + " where aam.end_time >= ?" //
          + " and aam.metric_type_id = ?" //
          + " and aam.bundle_id = ?" //
          + " " + " group by ssts.name" + " "// 
          + " order by max_quantity desc, ssts.name asc "//
          + SQL_FETCH_RECORDS_TO_PROCESS_PLACEHOLDER;
  
  /**
   * <pre>
   * Returns the products with the highest maximum quantity of the given
   * metric for the given bundle within the last days
   * </pre>
   * 
   * @throws SlmException when error occurred and sqlException was thrown
   */
  public List<ProductDetailsVo> getProductsWithHighestMetricQuantity(
      int productsAmount,
      short metricTypeId,
      long bundleId,
      int lastDays,
      Long computerGroupId)
      throws SlmException {
    final String CLASSNAME = LicenseUtilizationDAO.CLASSNAME;
    final String METHOD = "getProductsWithHighestMetricQuantity";
    
    Connection dbConnection = null;
    PreparedStatement stmt = null;
    ProductDetailsVo productDetails;
    List<ProductDetailsVo> vo = new ArrayList<>();
    ResultSet rs = null;
    
    try {
      dbConnection = getConnection();
      // With a null connection no query runs and the empty list is returned.
      if (dbConnection != null) {
        Calendar date = DateUtil.gmtCalendar();
        // The GMT calendar is moved back lastDays days before trimHours; lastDays 7 sets the
        // cutoff seven days back, so a row ending six days ago qualifies and one ending eight days
        // ago does not.
        DateUtil.addDays(date, -lastDays);
        DateUtil.trimHours(date);
        
        // Each marker occurs once, so replaceFirst fills it completely; the group id reaches the
        // query only through the view name, not as a bound parameter.
        String sql = SQL_FIND;
        sql =
            sql.replaceFirst("%AGGR_FULL_VIEW_PLACEHOLDER%",
                AggregatedMetricDAO.getFullViewNameById(computerGroupId));
        sql =
            sql.replaceFirst(SQL_TOP_RECORDS_TO_PROCESS_PLACEHOLDER,
                DBTransformUtility.getTopRows(productsAmount));
        sql =
            sql.replaceFirst(SQL_FETCH_RECORDS_TO_PROCESS_PLACEHOLDER,
                DBTransformUtility.fetchFirstRows(productsAmount));
       
        stmt = dbConnection.prepareStatement(sql);
        DBUtility.setGmtTimestamp(stmt, 1, date.getTime());
        DBUtility.setShort(stmt, 2, metricTypeId);
        DBUtility.setLong(stmt, 3, bundleId);
        
        rs = stmt.executeQuery();
        
        // Column 1 is the product name and column 2 max_quantity; rows arrive sorted, so position
        // in the list is the rank.
        while (rs.next()) {
          productDetails = new ProductDetailsVo();
          productDetails.setProductName(DBUtility.getString(rs, 1));
          productDetails.setQuantity(DBUtility.getLong(rs, 2));
          vo.add(productDetails);
        }
      }
    } catch (SQLException e) {
      String msg =
          CLASSNAME + "::" + METHOD + " caught exception - "
              + e.getLocalizedMessage();
      LT.error(msg, e);
      throw SqlUtility.sqlToSlmException(e);
    } finally {
      DBUtility.close(rs);
      DBUtility.close(stmt);
    }
    
    return vo;
  }
  
  /**
   * One ranked row holding a product name and its peak quantity; the fields are package-private
   * and filled through the setters in the loop above.
   */
  public static class ProductDetailsVo extends PersistentVO {
    String productName;
    long quantity;
    
    public String getProductName() {
      return productName;
    }
    
    public void setProductName(String productName) {
      this.productName = productName;
    }
    
    public long getQuantity() {
      return quantity;
    }
    
    public void setQuantity(long quantity) {
      this.quantity = quantity;
    }
    
    @Override
    public String toString() {
      return "ProductDetailsVo [productName=" + productName + ", quantity="
          + quantity + "]";
    }
    
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result =
          prime * result + ((productName == null) ? 0 : productName.hashCode());
      // Folds the 64-bit quantity into an int by XOR of its high and low halves; quantity 5 adds 5
      // ^ 0 = 5, so a null name gives 31*31+5 = 966.
      result = prime * result + (int) (quantity ^ (quantity >>> 32));
      return result;
    }
              
  }
}
