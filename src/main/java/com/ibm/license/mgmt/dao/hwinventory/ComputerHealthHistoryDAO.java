/*
 * Stores and reads per-day health snapshots of computer groups in the computer health history
 * table. insertForDay writes one row of counts taken from a ComputerHealthStatusStatistics.
 * deleteForDay removes the rows for the same day and group, so calling it before insertForDay
 * replaces that day's snapshot. getLastRecordForGroup and findAllForTest map rows back through
 * getVoFromResultSet, and getHistoryStatistics sums a date range for one group.
 * removeForDeletedComputerGroups deletes rows whose group id is no longer in dbo.computer_groups.
 */
package com.ibm.license.mgmt.dao.hwinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.hwinventory.ComputerHealthStatusDAO.ComputerHealthStatusStatistics;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ComputerHealthHistoryDAO extends DAO {

	
	/**
	 * The leading and trailing spaces let this name be joined straight onto keywords, as in the
	 * "from" of SQL_HISTORY_STATISTICS.
	 */
	public static final String COMPUTER_HEALTH_HISTORY_TABLE_NAME = 
		" sam.computer_health_history ";
	
	/**
	 * The order here is group id, day, then five counts. SQL_INSERT's seven placeholders and the
	 * positional reads 2 to 7 in getVoFromResultSet both depend on it.
	 */
	private static final String ALL = 
		"computer_group_id, " +
		"day," +
		"computers_count, "+
		"disconnected_computers_count, " +
		"missing_sw_count, " +
		"outdated_hw_count, " +
		"delayed_upload_count ";

	/**
	 * The subquery finds the group's latest day, and the outer query returns that day's row or
	 * rows for the same group.
	 */
	private static final String SQL_FIND_LAST_FOR_GROUP =
		" select " + ALL +
		" from " + COMPUTER_HEALTH_HISTORY_TABLE_NAME +
		" where computer_group_id = ? and " +
		" \tday = (select max(day) from " + COMPUTER_HEALTH_HISTORY_TABLE_NAME + " where computer_group_id = ?) ";
	
	/**
	 * Sorting by group and then day puts each group's rows together in date order.
	 */
	private static final String SQL_FIND_ALL_FOR_TEST =
		" select " + ALL +
		" from " + COMPUTER_HEALTH_HISTORY_TABLE_NAME +
		" order by computer_group_id, day ";
	
	private static final String SQL_DELETE_FOR_DAY =
		"delete from " + COMPUTER_HEALTH_HISTORY_TABLE_NAME + " where day = ? and computer_group_id = ? ";
	
	private static final String SQL_INSERT =
		" insert into " + COMPUTER_HEALTH_HISTORY_TABLE_NAME +
		" ( " + ALL + " ) " +
		"values (?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * There is no GROUP BY, so this yields one row even when nothing falls between the inclusive
	 * start and end dates. In that case MIN, SUM and MAX come back NULL.
	 */
	private static final String SQL_HISTORY_STATISTICS =
			" select " +
			"	min(day) as history_start_date, " +
			"	sum(computers_count) as computers_sum, " +
			"	sum(disconnected_computers_count) as disconnected_computers_sum, " +
			"	sum(missing_sw_count) as missing_sw_sum, " +
			"	sum(outdated_hw_count) as outdated_hw_sum, " +
			"	sum(delayed_upload_count) as delayed_upload_sum, " +
			"	max(disconnected_computers_count) as disconnected_computers_max " +
			" from" + COMPUTER_HEALTH_HISTORY_TABLE_NAME +
			"	where day >= ? and day <= ? and computer_group_id = ? ";
			
	/**
	 * Removes history rows whose group id no longer appears in dbo.computer_groups.
	 */
	private static final String SQL_REMOVE_FOR_DELETED_COMPUTER_GROUPS =
			" delete from " + COMPUTER_HEALTH_HISTORY_TABLE_NAME +
			" where computer_group_id not in (select id from dbo.computer_groups)";
	
	public void removeForDeletedComputerGroups() throws SlmException{
		Connection conn = getConnection();
		try {
			// executeUpdate receives the connection from getConnection; nothing is bound, since
			// the statement has no parameters.
			DBUtility.executeUpdate(SQL_REMOVE_FOR_DELETED_COMPUTER_GROUPS, conn);
		}catch (SQLException e) {
			LT.error("ComputerHealthHistoryDAO", "deleteForGroups", e);
			throw SqlUtility.sqlToSlmException(e);
		}
	}
	
	
	public ComputerHealthHistoryVO getLastRecordForGroup(Long computerGroupId) throws SlmException{
		Connection con = null;
		PreparedStatement stmt = null;
		ComputerHealthHistoryVO result = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_FIND_LAST_FOR_GROUP);
			
			// The same group id fills both placeholders: the outer filter and the max(day)
			// subquery.
			DBUtility.setLong(stmt, 1, computerGroupId);
			DBUtility.setLong(stmt, 2, computerGroupId);
			ResultSet rs = null;
			try{
				rs = stmt.executeQuery();
				// If the group has no history, no row comes back and the method returns null. If
				// several rows share the latest day, only the first is mapped.
				if (rs.next()) {
					result = getVoFromResultSet(rs);
				}
			}
			finally {
				// The inner finally closes the result set before the outer finally closes the
				// statement.
				DBUtility.close(rs);
			}
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(stmt);
		}
		return result;
	}
	
	
	public List<ComputerHealthHistoryVO> findAllForTest() throws SlmException{
		Connection con = null;
		PreparedStatement stmt = null;
		// The list is empty rather than null when the table has no rows.
		List<ComputerHealthHistoryVO> result = new LinkedList<ComputerHealthHistoryVO>();
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_FIND_ALL_FOR_TEST);
			
			ResultSet rs = null;
			try{
				rs = stmt.executeQuery();
				while (rs.next()) {
					result.add(getVoFromResultSet(rs));
				}
			}
			finally {
				DBUtility.close(rs);
			}
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(stmt);
		}
		return result;
	}
	
	
	/**
	 * Column 1, the group id, is not read, so the returned VO does not carry its group.
	 */
	private ComputerHealthHistoryVO getVoFromResultSet(ResultSet rs) throws SQLException{
		ComputerHealthHistoryVO vo = new ComputerHealthHistoryVO();
		//skip computer_group_id
		vo.setDay(DBUtility.getDate(rs, 2));
		ComputerHealthStatusStatistics stats = new ComputerHealthStatusStatistics();
		stats.setComputersCount(DBUtility.getLong(rs, 3));
		stats.setDisconnectedComputersCount(DBUtility.getLong(rs, 4));
		stats.setMissingSoftwareCount(DBUtility.getLong(rs, 5));
		// The outdated_hw_count column maps to the outdatedCapacityCount statistic.
		stats.setOutdatedCapacityCount(DBUtility.getLong(rs, 6));
		stats.setDelayedDataUploadCount(DBUtility.getLong(rs, 7));
		vo.setStats(stats);
		return vo;
	}
	
	
	/**
	 * Deletes the rows matching exactly this day and group. If none match, nothing changes and no
	 * error is raised.
	 */
	public void deleteForDay(Date lastDate, Long computerGroupId)throws SlmException {
		PreparedStatement stmt = null;
		try {
			stmt = getConnection().prepareStatement(SQL_DELETE_FOR_DAY);
			DBUtility.setDate(stmt, 1, lastDate);
			DBUtility.setLong(stmt,2, computerGroupId);
			stmt.execute();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	
	public void insertForDay(Date lastDate, Long computerGroupId,
			ComputerHealthStatusStatistics currentStat) throws SlmException {
		PreparedStatement stmt = null;
		try {
			// Parameters are bound in ALL order: group id, day, then the five counts.
			stmt = getConnection().prepareStatement(SQL_INSERT);
			int i = 1;
			DBUtility.setLong(stmt, i++, computerGroupId);
			DBUtility.setDate(stmt,i++, lastDate);
			// currentStat is dereferenced directly, so it must not be null.
			DBUtility.setLong(stmt,i++, currentStat.getComputersCount());
			DBUtility.setLong(stmt,i++, currentStat.getDisconnectedComputersCount());
			DBUtility.setLong(stmt,i++, currentStat.getMissingSoftwareCount());
			DBUtility.setLong(stmt,i++, currentStat.getOutdatedCapacityCount());
			DBUtility.setLong(stmt,i++, currentStat.getDelayedDataUploadCount());
			stmt.execute();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	/**
	 * Aggregates the health history of a computer group between start and end, both inclusive.
	 */
	public ComputerHealthHistoryStatistics getHistoryStatistics(Date start, Date end, Long computerGroupId) throws SlmException{
		Connection con = null;
		PreparedStatement stmt = null;
		ComputerHealthHistoryStatistics result = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_HISTORY_STATISTICS);
			
			DBUtility.setDate(stmt, 1, start);
			DBUtility.setDate(stmt, 2, end);
			DBUtility.setLong(stmt, 3, computerGroupId);
			ResultSet rs = null;
			try{
				rs = stmt.executeQuery();
				// The aggregate always returns one row, so result is non-null whenever the query
				// succeeds. When no days fall in the range, the values depend on how
				// DBUtility.getDate and getLong treat NULL.
				if (rs.next()) {
					result = new ComputerHealthHistoryStatistics();
					int i = 1;
					// Reads follow the SELECT order, not the field declaration order. For example,
					// two days with computers_count 10 and 12 and disconnected counts 1 and 3 give
					// computersSum 22, disconnectedComputersSum 4 and disconnectedComputersMax 3.
					result.historyStartDate = DBUtility.getDate(rs, i++);
					result.computersSum = DBUtility.getLong(rs, i++);
					result.disconnectedComputersSum = DBUtility.getLong(rs, i++);
					result.missingSoftwareSum = DBUtility.getLong(rs, i++);
					result.outdatedCapacitySum = DBUtility.getLong(rs, i++);
					result.delayedDataUploadSum = DBUtility.getLong(rs, i++);
					result.disconnectedComputersMax = DBUtility.getLong(rs, i++);
				}
			}
			finally {
				DBUtility.close(rs);
			}
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(stmt);
		}
		return result;
	}
	
	/**
	 * One history row: a day paired with that day's counts, without the group id.
	 */
	public static class ComputerHealthHistoryVO {
		private Date day;
		private ComputerHealthStatusStatistics stats;
		
		public ComputerHealthHistoryVO() {
			
		}
		
		public ComputerHealthHistoryVO(Date day, ComputerHealthStatusStatistics stats) {
			this.day = day;
			this.stats = stats;
		}

		public Date getDay() {
			return day;
		}

		public void setDay(Date day) {
			this.day = day;
		}

		public ComputerHealthStatusStatistics getStats() {
			return stats;
		}

		public void setStats(ComputerHealthStatusStatistics stats) {
			this.stats = stats;
		}

		/**
		 * The hash is built from day and stats, the same two fields equals compares, with null
		 * counted as 0. This keeps equal objects with equal hashes.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((day == null) ? 0 : day.hashCode());
			result = prime * result + ((stats == null) ? 0 : stats.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ComputerHealthHistoryVO other = (ComputerHealthHistoryVO) obj;
			if (day == null) {
				if (other.day != null)
					return false;
			} else if (!day.equals(other.day))
				return false;
			if (stats == null) {
				if (other.stats != null)
					return false;
			} else if (!stats.equals(other.stats))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "ComputerHealthHistoryVO [day=" + day + ", stats=" + stats + "]";
		}
	}
	
	/**
	 * Holds the range aggregates from getHistoryStatistics: the earliest day found, per-column
	 * sums over all days in range, and the highest single-day disconnected count.
	 */
	public static class ComputerHealthHistoryStatistics {
		private Date historyStartDate;
		private long computersSum;
		private long disconnectedComputersSum;
		private long outdatedCapacitySum;
		private long missingSoftwareSum;
		private long delayedDataUploadSum;
		private long disconnectedComputersMax;
		
		public Date getHistoryStartDate() {
			return historyStartDate;
		}
		public void setHistoryStartDate(Date historyStartDate) {
			this.historyStartDate = historyStartDate;
		}
		public long getComputersSum() {
			return computersSum;
		}
		public void setComputersSum(long computersSum) {
			this.computersSum = computersSum;
		}
		public long getDisconnectedComputersSum() {
			return disconnectedComputersSum;
		}
		public void setDisconnectedComputersSum(long disconnectedComputersSum) {
			this.disconnectedComputersSum = disconnectedComputersSum;
		}
		public long getOutdatedCapacitySum() {
			return outdatedCapacitySum;
		}
		public void setOutdatedCapacitySum(long outdatedCapacitySum) {
			this.outdatedCapacitySum = outdatedCapacitySum;
		}
		public long getMissingSoftwareSum() {
			return missingSoftwareSum;
		}
		public void setMissingSoftwareSum(long missingSoftwareSum) {
			this.missingSoftwareSum = missingSoftwareSum;
		}
		public long getDelayedDataUploadSum() {
			return delayedDataUploadSum;
		}
		public void setDelayedDataUploadSum(long delayedDataUploadSum) {
			this.delayedDataUploadSum = delayedDataUploadSum;
		}
		public long getDisconnectedComputersMax() {
			return disconnectedComputersMax;
		}
		public void setDisconnectedComputersMax(long disconnectedComputersMax) {
			this.disconnectedComputersMax = disconnectedComputersMax;
		}
	}
	
}
