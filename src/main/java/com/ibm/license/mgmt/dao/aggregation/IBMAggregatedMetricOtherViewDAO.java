/*
 * Finds the date on which a product reached its highest quantity within a period, reading a
 * computer group's IBM other-metric view. getHwmDate resolves the group's view name through
 * IBMAggregatedMetricOtherDAO. It binds the ten parameters of a query whose subquery repeats the
 * outer filter, then caps the answer at the end of the period.
 */
package com.ibm.license.mgmt.dao.aggregation;

import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedMetricOtherDAO;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class IBMAggregatedMetricOtherViewDAO extends DAO 
{
    static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = IBMAggregatedMetricOtherViewDAO.class.getName();

	/**
	 * A row overlaps the period when it starts no later than the period's end and ends no earlier
	 * than its start. Among overlapping rows, only those holding the maximum quantity are kept,
	 * and the latest end_time among them is returned.
	 */
	private static final String SQL_FIND_HWM_DATE =
		" select max(end_time) from %IBM_AGGR_METRIC_OTHER_TABLE_PLACEHOLDER%" +
		" \twhere  " +
		" \tproduct_id = ?  " +
		" \tand metric_type_id = ?  " +
		" \tand bundle_id = ?  " +
		" \tand start_time <= ?  " +
		" \tand end_time >= ?  " +
		" \tand quantity = ( " +
		" \t\tselect max(quantity) from %IBM_AGGR_METRIC_OTHER_TABLE_PLACEHOLDER%" +
		" \t\twhere  " +
		" \t\t\tproduct_id = ?  " +
		" \t\t\tand metric_type_id = ?  " +
		" \t\t\tand bundle_id = ?  " +
		" \t\t\tand start_time <= ?  " +
		" \t\t\tand end_time >= ?  " +
		"      ) ";
  
  public Date getHwmDate(Long computerGroupId, Date startTime, Date endTime, long productId, MetricType metricType, long bundleId) throws SlmException
  {   
    LT.enter(CLASS_NAME, "getHwmDate"); //$NON-NLS-1$
    
    Connection connection = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Date result = null;

    try 
    {
      connection = getConnection();

      stmt = 
        connection.prepareStatement(
            SQL_FIND_HWM_DATE.replaceAll("%IBM_AGGR_METRIC_OTHER_TABLE_PLACEHOLDER%", IBMAggregatedMetricOtherDAO.getViewInterfaceNameStatic(computerGroupId)));

      int i=1;
      
      DBUtility.setLong(stmt, i++, productId);
      DBUtility.setLong(stmt, i++, metricType.getId());
      DBUtility.setLong(stmt, i++, bundleId);
      // endTime is bound before startTime because it bounds start_time. The same five values are
      // bound again, in the same order, for the subquery.
      DBUtility.setDate(stmt, i++, endTime);
      DBUtility.setDate(stmt, i++, startTime);
      DBUtility.setLong(stmt, i++, productId);
      DBUtility.setLong(stmt, i++, metricType.getId());
      DBUtility.setLong(stmt, i++, bundleId);
      DBUtility.setDate(stmt, i++, endTime);
      DBUtility.setDate(stmt, i++, startTime);
      
      rs = stmt.executeQuery();

      if(rs.next()) {
        result = DBUtility.getGmtTimestampAsDate(rs, 1);
      }
      
      // A matching interval may run past the period, so its end is capped: a row ending on the
      // 20th with endTime on the 15th yields the 15th. When no row matches, max yields NULL.
      if(result != null && result.after(endTime)) {
        result = endTime;
      }
    } 
    catch (SQLException e) 
    {
      LT.error("findLicenseUseForDate", e); //$NON-NLS-1$
      throw SqlUtility.sqlToSlmException(e);
    }
    finally 
    {
      DBUtility.close(rs);
      DBUtility.close(stmt);
    }

    LT.exit(CLASS_NAME, "getHwmDate"); //$NON-NLS-1$

    return result;
  }
}
