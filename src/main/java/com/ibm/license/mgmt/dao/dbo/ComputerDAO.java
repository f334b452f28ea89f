/*
 * Reads computers of a data source from dbo.computers and turns computer rows into value objects.
 * findByDatasource runs one parameterized query and builds a lookup from each computer's remote id
 * to its local id. createVOFromResultSet overrides the DAO base method and reads four columns by
 * position into a ComputerVO. The method closes the result set and statement it opens, and takes
 * its connection from getConnection.
 */
package com.ibm.license.mgmt.dao.dbo;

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
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class ComputerDAO extends DAO {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String SQL_FIND_BY_DATASOURCE = // --
		" SELECT " + // --
			"   id, " + // --
			"   remote_id " + // --
			" FROM dbo.computers " + // --
			" WHERE datasource_id = ? ";

	/**
	 * Returns remote_id mapped to id for every computer of the given data source, so a caller can
	 * translate remote ids into local ones; the map is empty when the data source has no
	 * computers.
	 */
	public Map<Long, Long> findByDatasource(long datasourceId) // --
		throws SlmException { // --
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final Map<Long, Long> result = new HashMap<>();

		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_FIND_BY_DATASOURCE);
			DBUtility.setLong(stmt, 1, datasourceId);
			rs = stmt.executeQuery();

			while (rs.next()) {
				final long id = DBUtility.getLong(rs, 1);
				final long remoteId = DBUtility.getLong(rs, 2);
				// The key is the remote id and the value the local id; if two rows share a
				// remote_id, the row read later replaces the earlier entry.
				result.put(Long.valueOf(remoteId), Long.valueOf(id));
			}
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			// The SQLException is logged first and then converted, so callers only ever see
			// SlmException.
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return result;
	}

	@Override
	protected PersistentVO createVOFromResultSet(ResultSet rs) // --
		throws SQLException { // --
		ComputerVO vo = new ComputerVO();

		// The row must hold id, datasource id, remote id and last-seen time in that order; i runs
		// 1 to 4 as each value is read.
		int i = 1;
		vo.setOid(DBUtility.getLong(rs, i++));
		vo.setDatasourceId(DBUtility.getLong(rs, i++));
		vo.setRemoteId(DBUtility.getLong(rs, i++));
		vo.setLastSeen(DBUtility.getGmtTimestamp(rs, i++));

		return vo;
	}

	/**
	 * Value object for one computers row; its id is kept as the oid inherited from PersistentVO.
	 */
	public static class ComputerVO extends PersistentVO {
		private long datasourceId;
		private long remoteId;
		private Timestamp lastSeen;

		public long getDatasourceId() {
			return datasourceId;
		}

		public void setDatasourceId(long datasourceId) {
			this.datasourceId = datasourceId;
		}

		public long getRemoteId() {
			return remoteId;
		}

		public void setRemoteId(long remoteId) {
			this.remoteId = remoteId;
		}

		public Timestamp getLastSeen() {
			return lastSeen;
		}

		public void setLastSeen(Timestamp lastSeen) {
			this.lastSeen = lastSeen;
		}

		@Override
		public String toString() {
			return "ComputerVO [" + "id=" + getOid() + "datasourceId=" + datasourceId + ", remoteId=" + remoteId
				+ ", lastSeen=" + lastSeen + "]";
		}
	}
}
