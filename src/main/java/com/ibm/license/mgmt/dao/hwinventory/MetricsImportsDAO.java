/*
 * Reads and closes the pending rows of the metric table import log. findListOfPendingImportsIds
 * returns each row whose status or import time is still unset, keyed by id with its version.
 * closePendingRecords then stamps a chosen set of ids with the current UTC time and a success
 * flag. Both methods get their connection from the inherited getConnection and turn any
 * SQLException into an SlmException after logging it.
 */
package com.ibm.license.mgmt.dao.hwinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MetricsImportsDAO extends DAO {

	private static final String TABLE_NAME = " sam.metric_table_imports ";

	/**
	 * A row counts as pending when either column is null, so a row that has a status but no import
	 * time is still returned. The result is a HashMap, which does not keep the uploaded_at order.
	 */
	private static final String SQL_FIND_LAST_PENDING_ID = " select id, version from " + TABLE_NAME
			+ " where status is null or imported_at is null order by uploaded_at ";

	/**
	 * The statement is left open after "in (". closePendingRecords appends a subselect and the
	 * closing parenthesis. Its only bind parameter is the status.
	 */
	private static final String SQL_UPDATE_PENDING_RECORDS = " update " + TABLE_NAME + " set imported_at = "
			+ currentUTCTimestamp() + ", status = ? " + " where id in ( ";

	/**
	 * Gets ids and versions of pending metric table imports.
	 * 
	 * @return map of import id to version
	 * @throws SlmException
	 */
	public Map<Long, String> findListOfPendingImportsIds() throws SlmException {
		PreparedStatement stmt = null;
		Connection con = null;
		ResultSet rs = null;
		Map<Long, String> result = new HashMap<Long, String>();
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_FIND_LAST_PENDING_ID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// If two rows had the same id, the later row's version would replace the earlier
				// one in the map.
				result.put(DBUtility.getLong(rs, 1), DBUtility.getString(rs, 2));
			}
		} catch (SQLException e) {
			LT.error("findLastOf", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			// Only the result set and statement are closed here. The connection from getConnection
			// stays open.
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return result;
	}

	/**
	 * Updates status of mentioned metric tables
	 * 
	 * @param ids
	 * @param success
	 *            - if true then update status to success, other case to failed
	 * @throws SlmException
	 */
	public void closePendingRecords(Set<Long> ids, boolean success) throws SlmException {
		Connection con = getConnection();
		PreparedStatement stmt = null;
		// The ids go into a session temporary table, and its select fills the IN list instead of
		// one bind parameter per id. Try-with-resources closes the table after the update, whether
		// it succeeds or fails.
		try (SessionTmpTable tmpTable = new SessionTmpTable(con, ids)) {
			StringBuilder sb = new StringBuilder(SQL_UPDATE_PENDING_RECORDS);
			sb.append(tmpTable.returnSelect());
			sb.append(")");
			stmt = con.prepareStatement(sb.toString());
			// Parameter 1 is the status placeholder: true writes success and false writes failure.
			DBUtility.setBoolean(stmt, 1, success);
			stmt.executeUpdate();
		} catch (SQLException e) {
			LT.error("updateEndDateForIds", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
}
