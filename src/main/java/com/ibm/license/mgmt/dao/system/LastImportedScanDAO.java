/*
 * Stores one record per computer and scan type, holding the scan time and a sha1 string. The two
 * finders read from a view and map the four columns in a fixed order into LastImportedScanVO
 * objects. Writes go to the base table: insert and update wrap a single VO in a list and pass it,
 * with a connection from getConnection, to doInsert or doUpdate. Those methods bind the statement
 * and execute it once per element. On failure, insert and update reset the VO's oid to 0 and
 * rethrow.
 */
package com.ibm.license.mgmt.dao.system;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LastImportedScanDAO extends DAO {

	/**
	 * This column order fixes the getter indexes 1 to 4 used by both finders, so reordering it
	 * changes what lands in each VO field.
	 */
	private final static String ALL = " computer_id, scan_type, scan_time, sha1 ";

	private final static String TABLE_NAME = " sam.last_imported_scan ";
	private final static String VIEW_NAME = " sam.all_last_imported_scans_v ";

	/**
	 * Lookups use the view, while SQL_INSERT and SQL_UPDATE target the table; in all cases the key
	 * is computer_id plus scan_type.
	 */
	private final static String SQL_FIND = " select " + ALL + " from " + VIEW_NAME
			+ " where computer_id = ? and scan_type = ? ";

	private final static String SQL_FIND_ALL = " select " + ALL + " from " + VIEW_NAME;

	private final static String SQL_INSERT = " insert into " + TABLE_NAME + " ( computer_id, scan_type, scan_time, sha1 ) "
			+ " values(?, ?, ?, ?) ";

	/**
	 * The new values come first and the key columns last, and doUpdate binds its parameters in
	 * exactly this order.
	 */
	private final static String SQL_UPDATE = " update " + TABLE_NAME + " set " + " scan_time = ?, sha1 = ? "
			+ " where computer_id = ? and scan_type = ? ";

	/**
	 * Method finds LastImportedScanVO
	 * 
	 * @param computerId
	 * @param scanType
	 * @return the matching scan, or null if none
	 * @throws SlmException
	 */
	public LastImportedScanVO findByComputerAndScanType(Long computerId, String scanType) throws SlmException {

		PreparedStatement stmt = null;
		Connection con = null;
		ResultSet rs = null;

		LastImportedScanVO result = null;

		try {

			con = getConnection();
			stmt = con.prepareStatement(SQL_FIND);
			DBUtility.setLong(stmt, 1, computerId);
			DBUtility.setString(stmt, 2, scanType);
			rs = stmt.executeQuery();
			// Only the first row is read; if nothing matches, the method returns null.
			if (rs.next()) {
				result = new LastImportedScanVO();
				result.setComputerId(rs.getLong(1));
				result.setScanType(rs.getString(2));
				// The time is read through the GMT helper, matching the setGmtTimestamp calls used
				// when the row is written.
				result.setScanTime(DBUtility.getGmtTimestamp(rs, 3));
				result.setSha1(rs.getString(4));
			}

		} catch (SQLException e) {
			LT.error("doInsert", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return result;
	}

	/**
	 * Method finds all LastImportedScanVOs
	 * 
	 * @param scanTypePrefixFilter
	 *            scan type prefix to filter by, or null for all
	 * @return the matching scans
	 * @throws SlmException
	 */
	public List<LastImportedScanVO> findAll(String scanTypePrefixFilter) throws SlmException {

		PreparedStatement stmt = null;
		Connection con = null;
		ResultSet rs = null;

		List<LastImportedScanVO> result = new ArrayList<LastImportedScanVO>();

		try {

			con = getConnection();
			String query = SQL_FIND_ALL;
			// The where clause is added only when a prefix is given; with null, every row of the
			// view is returned.
			if (scanTypePrefixFilter != null) {
				query += " where scan_type like ?";
			}

			stmt = con.prepareStatement(query);
			if (scanTypePrefixFilter != null) {
				// The same null check guards the binding, so the placeholder count matches the
				// query; for example, the prefix "ABC" becomes the pattern "ABC%". Any % or _
				// inside the prefix also acts as a LIKE wildcard.
				DBUtility.setString(stmt, 1, scanTypePrefixFilter + "%");
			}
			rs = stmt.executeQuery();
			// When no rows match, the result is an empty list, never null.
			while (rs.next()) {
				LastImportedScanVO vo = new LastImportedScanVO();
				vo.setComputerId(rs.getLong(1));
				vo.setScanType(rs.getString(2));
				vo.setScanTime(DBUtility.getGmtTimestamp(rs, 3));
				vo.setSha1(rs.getString(4));
				result.add(vo);
			}

		} catch (SQLException e) {
			LT.error("doInsert", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return result;
	}

	@Override
	protected void doInsert(final Connection con, Collection<PersistentVO> pVOs) throws SlmException,
			SlmException {

		PreparedStatement stmtInsert = null;

		try {
			stmtInsert = con.prepareStatement(SQL_INSERT);
			// Each element must be a LastImportedScanVO and is executed on its own; an exception
			// stops the loop after the earlier rows have already been executed.
			for (PersistentVO pVo : pVOs) {
				LastImportedScanVO vo = (LastImportedScanVO) pVo;
				DBUtility.setLong(stmtInsert, 1, vo.computerId);
				DBUtility.setString(stmtInsert, 2, vo.scanType);
				DBUtility.setGmtTimestamp(stmtInsert, 3, vo.scanTime);
				DBUtility.setOptString(stmtInsert, 4, vo.sha1);
				stmtInsert.execute();
			}
		} catch (SQLException e) {
			LT.debug("doInsert", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmtInsert);
		}
	}

	@Override
	protected void doUpdate(final Connection con, Collection<PersistentVO> pVOs) throws SlmException {
		PreparedStatement stmtInsert = null;

		try {
			stmtInsert = con.prepareStatement(SQL_UPDATE);

			for (PersistentVO pVo : pVOs) {
				LastImportedScanVO vo = (LastImportedScanVO) pVo;

				DBUtility.setGmtTimestamp(stmtInsert, 1, vo.scanTime);
				DBUtility.setOptString(stmtInsert, 2, vo.sha1);
				DBUtility.setLong(stmtInsert, 3, vo.computerId);
				DBUtility.setString(stmtInsert, 4, vo.scanType);

				// The update count is ignored, so a VO whose key matches no row changes nothing
				// and raises no error.
				stmtInsert.executeUpdate();
			}

		} catch (SQLException e) {
			LT.error("doUpdate", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmtInsert);
		}
	}

	/**
	 * Goes through doUpdate with a one-element list; on SlmException, the oid is set to 0 before
	 * the exception is rethrown.
	 */
	@Override
	public void update(PersistentVO pVO) throws SlmException {
		Connection con = null;
		try {
			con = getConnection();
			ArrayList<PersistentVO> list = new ArrayList<PersistentVO>();
			list.add(pVO);
			this.doUpdate(con, list);
		} catch (SlmException ex) {
			pVO.oid = 0L;
			throw ex;
		}
	}

	@Override
	public void insert(PersistentVO pVO) throws SlmException {
		Connection con = null;

		try {
			con = getConnection();
			ArrayList<PersistentVO> list = new ArrayList<PersistentVO>();
			list.add(pVO);
			this.doInsert(con, list);
		} catch (SlmException ex) {
			pVO.oid = 0L;
			throw ex;
		}
	}

	/**
	 * Finders fill all four fields but never set oid; computerId and scanType must be set before
	 * doUpdate, because they form its where clause.
	 */
	public static class LastImportedScanVO extends PersistentVO {

		private Long computerId;
		private String scanType;
		private Timestamp scanTime;
		private String sha1;

		@Override
		public String toString() {
			return "computerId: " + getComputerId() + ", scanType: " + scanType + ", scanTime: " + getScanTime()
					+ ", sha1: " + sha1;
		}

		/**
		 * @return the sha1
		 */
		public String getSha1() {
			return sha1;
		}

		/**
		 * @param sha1
		 *            the sha1 to set
		 */
		public void setSha1(String sha1) {
			this.sha1 = sha1;
		}

		/**
		 * @param scanType
		 *            the scanType to set
		 */
		public void setScanType(String scanType) {
			this.scanType = scanType;
		}

		/**
		 * @return the scanType
		 */
		public String getScanType() {
			return scanType;
		}

		/**
		 * @param computerId
		 *            the computerId to set
		 */
		public void setComputerId(Long computerId) {
			this.computerId = computerId;
		}

		/**
		 * @return the computerId
		 */
		public Long getComputerId() {
			return computerId;
		}

		/**
		 * @param scanTime
		 *            the scanTime to set
		 */
		public void setScanTime(Timestamp scanTime) {
			this.scanTime = scanTime;
		}

		/**
		 * @return the scanTime
		 */
		public Timestamp getScanTime() {
			return scanTime;
		}

	}

}
