/*
 * Answers two questions about a computer group's IBM PVU aggregation view for one product, metric
 * type and bundle over a period. checkExistence reports whether any row overlaps the period, and
 * getHwmDate returns the latest end time of overlapping rows at a given PVU value. Both resolve
 * the view name through IBMAggregatedMetricPvuDAO, bind their parameters in the same order, and
 * close the result set and statement they open.
 */
package com.ibm.license.mgmt.dao.aggregation;

import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedMetricPvuDAO;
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

public class IBMAggregatedMetricPvuViewDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String CLASS_NAME = IBMAggregatedMetricPvuViewDAO.class.getName();

	/**
	 * A row counts when it starts no later than the period's end and ends no earlier than its
	 * start, which is why endTime is bound before startTime.
	 */
	private static final String SQL_CHECK_EXISTENCE =
		"select count(1) from %AGGR_METRIC_PVU_TABLE_PLACEHOLDER%" + " " + 
		" where " +  
		" product_id = ? " +
		" and metric_type_id = ? " +
		" and bundle_id = ? " +
		" and start_time <= ? " +
		" and end_time >= ? ";
	
	/**
	 * Unlike the other-metric query, the PVU value comes from the caller as a parameter instead of
	 * being found by a max subquery.
	 */
	private static final String SQL_FIND_HWM_DATE = 
		"select max(end_time) from %AGGR_METRIC_PVU_TABLE_PLACEHOLDER%" + 
		" where " + 
		" product_id = ? " + 
		" and metric_type_id = ? " +
		" and bundle_id = ? " +
		" and pvus = ? " + 
		" and start_time <= ? " + 
		" and end_time >= ? ";
	
	
	public boolean checkExistence(Date startTime, Date endTime,
			Long computerGroupId, long productId, MetricType metricType, long bunldeId) throws SlmException {
				
		LT.enter(CLASS_NAME, "checkExistence"); //$NON-NLS-1$
		
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try 
		{
			connection = getConnection();

			stmt = 
				connection.prepareStatement(
						SQL_CHECK_EXISTENCE.replaceAll("%AGGR_METRIC_PVU_TABLE_PLACEHOLDER%", IBMAggregatedMetricPvuDAO.getViewInterfaceNameStatic(computerGroupId)));

			int i = 1;
			
			DBUtility.setLong(stmt, i++, productId);
			DBUtility.setLong(stmt, i++, metricType.getId());
			DBUtility.setLong(stmt, i++, bunldeId);
			DBUtility.setDate(stmt, i++, endTime);
			DBUtility.setDate(stmt, i++, startTime);
			
			rs = stmt.executeQuery();

			// count(1) without grouping returns exactly one row, so the count is read from it, and
			// any value above zero means at least one overlapping row exists.
			DBUtility.forceNextResultSet(rs);
			result = DBUtility.getInteger(rs, 1) > 0;
		} 
		catch (SQLException e) 
		{
			LT.error("checkExistence", e);
			throw SqlUtility.sqlToSlmException(e);
		}
		finally 
		{
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		LT.exit(CLASS_NAME,	"checkExistence"); //$NON-NLS-1$

		return result;
	  }
	
	public Date getHwmDate(Date startTime, Date endTime, Long computerGroupId, long productId, long bundleId, MetricType metricType, int quantity) throws SlmException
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
        		SQL_FIND_HWM_DATE.replaceAll("%AGGR_METRIC_PVU_TABLE_PLACEHOLDER%", IBMAggregatedMetricPvuDAO.getViewInterfaceNameStatic(computerGroupId)));

      int i=1;
      
      DBUtility.setLong(stmt, i++, productId);
      DBUtility.setLong(stmt, i++, metricType.getId());
      DBUtility.setLong(stmt, i++, bundleId);
      // The quantity argument is matched against the pvus column.
      DBUtility.setInteger(stmt, i++, quantity);
      DBUtility.setDate(stmt, i++, endTime);
      DBUtility.setDate(stmt, i++, startTime);
      
      rs = stmt.executeQuery();

      if(rs.next()) {
        result = DBUtility.getGmtTimestampAsDate(rs, 1);
      }
      
      // Caps the result at the period's end: when the matching row ends after endTime, endTime
      // itself is returned.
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
