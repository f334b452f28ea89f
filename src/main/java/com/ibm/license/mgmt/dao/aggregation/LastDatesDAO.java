/*
 * Reads last dates from the adm.aggr_last_dates view, either the latest date across the whole view
 * or the date for one report group and metric type wrapped in a LastDateVO. LastDateVO is also the
 * row type built by createVOFromResultSet, which expects a fuller column layout than the two
 * queries here select. Each query method reads at most one row and closes the result set and
 * statement in finally.
 */
package com.ibm.license.mgmt.dao.aggregation;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class LastDatesDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String ALL_VIEW_NAME = "adm.aggr_last_dates";
	

	private static final String SQL_FIND_DATE_FOR_METRIC = 
			"select "+
			"last_date "+
			 "from "+
			 ALL_VIEW_NAME + " " +
			 "where  "+
					 "report_group_id = ? and "+
					 "metric_type_id = ? ";
	
	/**
	 * max() over the whole view returns one row even when the view is empty, and that row holds a
	 * null value in that case.
	 */
	private static final String SQL_FIND_GLOBAL_LAST_DATE = "select max(last_date) from " +
			 ALL_VIEW_NAME;
	
	
	public Date findLastDate() throws SlmException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date result = null;
		try {
			connection = getConnection();
			stmt = connection.prepareStatement(SQL_FIND_GLOBAL_LAST_DATE);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = DBUtility.getGmtTimestampAsDate(rs, 1);
			}

		} catch (SQLException e) {
			LT.error("findLastDateForMetric", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}
	
	/**
	 * Returns null when the view has no row for the group and metric type. Otherwise it returns a
	 * VO carrying the group, metric type and last aggregated day, with oid left at its default
	 * because the query selects only last_date.
	 */
	public LastDateVO findLastDateForMetric(Long computerGroupId, short metricTypeId)
			throws SlmException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		LastDateVO result = null;
		try {
			connection = getConnection();
			stmt = connection
					.prepareStatement(SQL_FIND_DATE_FOR_METRIC);
			DBUtility.setLong(stmt, 1, computerGroupId);
			// metricTypeId is bound as a short, matching how createVOFromResultSet reads that
			// column.
			DBUtility.setShort(stmt, 2, metricTypeId);
			
			rs = stmt.executeQuery();

			// Only the first row is used; if the view held several rows for the pair, the rest are
			// ignored.
			if (rs.next()) {
				Date lastAggregatedDay = DBUtility.getGmtTimestampAsDate(rs, 1);
				result = new LastDateVO(computerGroupId, metricTypeId, lastAggregatedDay);
				result.setMetricTypeId(metricTypeId); 				
			}

		} catch (SQLException e) {
			LT.error("findLastDateForMetric", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}
	/**
	 * create an instance of PersistentVO using the current row in the result
	 * set
	 * 
	 * @param rset
	 *            result set from which data are retrieved
	 * @return PersistentVO
	 * @throws SQLException
	 *             is thrown if problem occur when reading from result set
	 */
	@Override
	protected PersistentVO createVOFromResultSet(ResultSet rset)
			throws SQLException {
		// Columns are read by position in the order oid, report group id, metric type id, last
		// date. Any query feeding this method must select them in that order.
		int i = 1;
		long oid = DBUtility.getLong(rset, i++);
		long reportGroupId = DBUtility.getLong(rset, i++);
		short metricTypeId = DBUtility.getShort(rset, i++);
		Date lastAggregatedDay = DBUtility.getGmtTimestamp(rset, i++);
		
		LastDateVO mvo = new LastDateVO(reportGroupId, metricTypeId, lastAggregatedDay);
		mvo.setOid(oid);
		return mvo;
	}
	
	/**
	 * Holds the last aggregated day for one group and metric type. metricTypeId is widened to long
	 * here, although the DAO reads and binds it as a short.
	 */
	public static class LastDateVO extends PersistentVO{
		
		private long groupId;
		private long metricTypeId;
		private Date lastAggregatedDay;
		
		public LastDateVO() {
			super();
		}
		
		public LastDateVO(long groupId, long metricTypeId,
				Date lastAggregatedDay) {
			super();
			
			this.groupId = groupId;
			this.metricTypeId = metricTypeId;
			this.lastAggregatedDay = lastAggregatedDay;
		}
		
		/**
		 * Produces text such as "LastDateVO: oid=7, groupId=3, metricTypeId=2, lastAggregatedDay="
		 * followed by the date's own toString and a period; a null date prints as null.
		 */
		public String toString() {
	        StringBuilder sb = new StringBuilder("LastDateVO: ");
	        sb.append("oid=");
	        sb.append(oid);
	        sb.append(", ");     
	        sb.append("groupId=");
	        sb.append(groupId);
	        sb.append(", ");   
	        sb.append("metricTypeId=");
	        sb.append(metricTypeId);
	        sb.append(", ");
	        sb.append("lastAggregatedDay=");
	        sb.append(lastAggregatedDay);
	        sb.append(".");
	        return sb.toString();
	    }
		
		/**
		 * oid is not declared in this class, so it comes from PersistentVO. This setter lets the
		 * DAO assign it after construction.
		 */
		public void setOid(long oid) {
			this.oid = oid;
		}

		public long getGroupId() {
			return groupId;
		}

		public void setGroupId(long groupId) {
			this.groupId = groupId;
		}

		public long getMetricTypeId() {
			return metricTypeId;
		}

		public void setMetricTypeId(long metricTypeId) {
			this.metricTypeId = metricTypeId;
		}

		public Date getLastAggregatedDay() {
			return lastAggregatedDay;
		}

		public void setLastAggregatedDay(Date lastAggregatedDay) {
			this.lastAggregatedDay = lastAggregatedDay;
		}		
	}	
}
