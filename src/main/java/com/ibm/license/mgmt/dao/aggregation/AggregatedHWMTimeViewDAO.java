/*
 * Looks up the exact high-water-mark timestamp recorded for one product, metric type and bundle on
 * a given day in a computer group's HWM time view. The view name is resolved per group by
 * IBMAggregatedHWMTimeDAO and substituted into a fixed query before the four parameters are bound.
 */
package com.ibm.license.mgmt.dao.aggregation;

import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedHWMTimeDAO;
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
import java.sql.Timestamp;
import java.util.Date;

public class AggregatedHWMTimeViewDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	
	/**
	 * The placeholder is replaced on each call with the group's view name. The hwm_time column
	 * goes through the inherited cast helper so it can be compared with the day bound as parameter
	 * 4.
	 */
	private static final String SQL_FIND_HWM_BY_DATE = 
		"select  hwm_time from %AGGR_HWM_TIME_TABLE_PLACEHOLDER%" + 
		" where product_id = ? and metric_type_id =? and bundle_id =? and " + cast("hwm_time","date") + " = ? ";
	
	public Timestamp findHwmTimestamp(Long computerGroupId, long productId, MetricType metricType, long bundleId, Date hwmDay) throws SlmException
	  {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp hwmTime = null;

		try 
		{
			connection = getConnection();

			stmt = connection
						.prepareStatement(SQL_FIND_HWM_BY_DATE
						.replaceAll("%AGGR_HWM_TIME_TABLE_PLACEHOLDER%", IBMAggregatedHWMTimeDAO.getViewInterfaceNameStatic(computerGroupId)));

			DBUtility.setLong(stmt, 1, productId);

			DBUtility.setLong(stmt, 2, metricType.getId());
			
			DBUtility.setLong(stmt, 3, bundleId);

			DBUtility.setDate(stmt, 4, hwmDay);
	
			rs = stmt.executeQuery();

			// Only the first row is read; if no row matches, the method returns null.
			if (rs.next()) 
				hwmTime = DBUtility.getGmtTimestamp(rs, 1);

		} 
		catch (SQLException e) 
		{
			LT.error("findHwmTime", e);
			throw SqlUtility.sqlToSlmException(e);
		}
		finally 
		{
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return hwmTime;

	}
	}
