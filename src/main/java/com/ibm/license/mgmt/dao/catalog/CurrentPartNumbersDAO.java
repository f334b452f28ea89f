/*
 * Stores and reads adm.current_part_numbers rows, each one part number for a report group, and
 * stamps last_modified with the latest dbo.imports creation time on insert and on
 * updateLastModified. A static cache maps each group to product id → comma-joined part numbers;
 * findCurrentPartNumbersInstances fills it lazily and refreshCurrentPartNumbersCache drops a
 * group. Inserting, clearing or updating rows through this DAO does not touch the cache, so
 * callers must drop the group after changing its rows.
 */
package com.ibm.license.mgmt.dao.catalog;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CurrentPartNumbersDAO extends DAO {
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * createVOFromResultSet reads columns by position, so part_number and report_group_id must
	 * stay first and second; last_modified is selected but never read.
	 */
	private static final String ALL = "part_number, report_group_id,last_modified";

	/**
	 * last_modified is computed in the database, not bound from the VO; it is NULL when
	 * dbo.imports is empty.
	 */
	private static final String SQL_INSERT = "insert into adm.current_part_numbers" + 
			  " (part_number, report_group_id,last_modified)" + 
			  " values (?,?, (select max(created_at) from dbo.imports))"; 

	private static final String SQL_LOAD_ALL = 
			"select " + ALL + " from adm.current_part_numbers" ;

	private static final String SQL_LOAD_BY_REPORT_GROUP = 
			"select " + ALL+ " from adm.current_part_numbers" +  
					" where report_group_id = ? "  ;
	
	private static final String SQL_DELETE_ALL = 
			"delete from adm.current_part_numbers" ;

	private static final String SQL_DELETE_ALL_BY_REPORT_GROUP = 
			"delete from adm.current_part_numbers" +  
					" where report_group_id = ? "  ;



	/**
	 * These positions serve both as insert bind indexes and as result-set column indexes, matching
	 * SQL_INSERT and ALL.
	 */
	private static final int PART_NUMBER_COLUMN = 1;
	private static final int REPORT_GROUP_ID_COLUMN = 2;


	public CurrentPartNumbersDAO() {

		tableName = "adm.current_part_numbers";
	}

	/**
	 * All rows go in one batch on the caller's connection; any element that is not a
	 * CurrentPartNumberVO throws before executeBatch, so none of the batch is executed.
	 */
	@Override
	protected void doInsert(Connection con, Collection<PersistentVO> os) throws SlmException {

		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(SQL_INSERT);
			CurrentPartNumberVO partNumberImportedVO = null;

			for (PersistentVO pVO : os) {
				if (pVO instanceof CurrentPartNumberVO) {
					partNumberImportedVO = (CurrentPartNumberVO) pVO;
					fillStatementFromVO(stmt, partNumberImportedVO);
					stmt.addBatch();
				} else {
					throw objectTypeIncorrectSlmException();
				}
			}

			stmt.executeBatch();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	/**
	 * The group id binds to report_group_id; returns the number of deleted rows and does not drop
	 * the cached entry.
	 */
	public int clearPartNumberTable(Long computerGroupId) throws SlmException {
		int result = 0;
		Connection conn = getConnection();
		PreparedStatement s = null;
		try {

			s = conn.prepareStatement(SQL_DELETE_ALL_BY_REPORT_GROUP);
			DBUtility.setLong(s, 1, computerGroupId);
			result = s.executeUpdate();      
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(s);
		}      
		return result;
	}


	protected void fillStatementFromVO(PreparedStatement statement, CurrentPartNumberVO partNumImpVO)
			throws SQLException {
		DBUtility.setString(statement, PART_NUMBER_COLUMN, partNumImpVO.getPartNumber());
		DBUtility.setLong(statement, REPORT_GROUP_ID_COLUMN, partNumImpVO.getReportGroupId());
	}

	/**
	 * The returned VOs carry part number and group only.
	 */
	public List<CurrentPartNumberVO> loadAll() throws SlmException {
		List<CurrentPartNumberVO> allImportedPartNumbers = new ArrayList<CurrentPartNumberVO>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			con = getConnection();
			stmt = con.prepareStatement(SQL_LOAD_ALL);
			rs = stmt.executeQuery();
			while (rs.next()) {
				allImportedPartNumbers.add(createVOFromResultSet(rs));

			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return allImportedPartNumbers;
	}

	public List<CurrentPartNumberVO> loadCurrentPNsForReportGroup(long reportGroupId) throws SlmException {
		List<CurrentPartNumberVO> result = new ArrayList<CurrentPartNumberVO>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			con = getConnection();

			stmt = con.prepareStatement(SQL_LOAD_BY_REPORT_GROUP);
			DBUtility.setLong(stmt, 1, reportGroupId);

			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(createVOFromResultSet(rs));

			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return result;
	}

	/**
	 * rs.getLong returns 0 for a NULL report_group_id, per JDBC.
	 */
	@Override
	protected CurrentPartNumberVO createVOFromResultSet(ResultSet rs) throws SQLException {
		CurrentPartNumberVO pniVO = new CurrentPartNumberVO();

		pniVO.setPartNumber(rs.getString(PART_NUMBER_COLUMN));
		pniVO.setReportGroupId(rs.getLong(REPORT_GROUP_ID_COLUMN));

		return pniVO;
	}

	/**
	 * Equality and hashing use partNumber plus reportGroupId; partNumber must be set before
	 * hashing, since hashCode dereferences it, and equals returns false whenever this partNumber
	 * is null.
	 */
	public static class CurrentPartNumberVO extends PersistentVO {
		private long reportGroupId;
		private String partNumber;

		@Override
		public int hashCode() {
			return partNumber.hashCode() + new Long(reportGroupId).hashCode();
		}

		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			} else if (partNumber == null) {
				return false;
			} else if (!(other instanceof CurrentPartNumberVO)) {
				return false;
			} else if (!((CurrentPartNumberVO) other).getPartNumber().equals(partNumber)) {
				return false;
			} else if (((CurrentPartNumberVO) other).getReportGroupId() != reportGroupId) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return String.format("%s partNumber=%s", this.getClass().getSimpleName(), partNumber);
		}

		/**
		 * These rows have no oid, so any base-class path that needs one fails with this VO.
		 */
		@Override
		public long getOid() {
			throw new UnsupportedOperationException("PartNumberImportedVO does not have oid number");
		}

		public void setPartNumber(String partNumber) {
			this.partNumber = partNumber;
		}
		
		public String getPartNumber() {
			return partNumber;
		}

		public long getReportGroupId() { 
			return reportGroupId;
		}

		public void setReportGroupId(long reportGroupId) {
			this.reportGroupId = reportGroupId;
		}
	}

	/**
	 * Cache of current part numbers per computer group, keyed by product id
	 * Protected by synchronized(currentPartNumbers)
	 */
	private static Map<Long, Map<Long, String>> currentPartNumbers = new HashMap<>();


	private static final String PART_NUMBERS_PLACEHOLDER = "%PART_NUMBERS_PLACEHOLDER%";

	/**
	 * The placeholder becomes "(?,?,...)" in updateLastModified, one marker per part number.
	 */
	private static final String SQL_UPDATE_SET_LAST_MODIFIED = 
			" update adm.current_part_numbers set" + 
			" last_modified = (select max(created_at) from dbo.imports) " + 
			" where report_group_id = ? " + 
			" and part_number in " + PART_NUMBERS_PLACEHOLDER;

	/**
	 * Drops the cached part numbers of the given computer group
	 * @param computerGroupId
	 */
	public static void refreshCurrentPartNumbersCache(Long computerGroupId) {
		// Removing under the cache lock makes the next lookup for this group reload from the
		// database.
		synchronized(currentPartNumbers) {
			currentPartNumbers.remove(computerGroupId);
		}
	}

	/**
	 * Use this method to fetch current PN instances of specific product from the part numbers cache
	 * @param computerGroupId
	 * @param productId
	 * @return partNumbers
	 * @throws SlmException
	 */
	public String findCurrentPartNumbersInstances(long computerGroupId, long productId) throws SlmException {
		// Holds the cache lock across load and read, so two callers cannot load the same group at
		// once; returns null when the product has no current part number in that group.
		synchronized(currentPartNumbers) {
			String s;
			// A group loaded with no rows is stored as an empty map and is not reloaded until
			// refreshCurrentPartNumbersCache drops it.
			if (null == currentPartNumbers.get(computerGroupId)) {
				refreshCurrentPartNumbers(computerGroupId);
			}
			s = currentPartNumbers.get(computerGroupId).get(productId); 
			return s;
		}
	}
	/**
	 * The inner join drops part numbers absent from adm.part_numbers; a part number mapped to
	 * several products appears once per product.
	 */
	private static final String SQL_FIND_PN_FOR_PANEL =
			" select " + 
			" c.part_number, " + 
			" p.product_id " + 
			" from adm.current_part_numbers c " + 
			" inner join adm.part_numbers p on c.part_number = p.part_number " + 
			
			" where c.report_group_id = ? ";
	
	/**
	 * Also synchronized on this instance; it is called while the static cache lock is held. With
	 * rows (A,7), (B,7), (C,9) it yields 7 → "A, B" and 9 → "C"; the join order follows the
	 * unordered result.
	 */
	private synchronized void refreshCurrentPartNumbers(long computerGroupId) throws SlmException {
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		Map<Long, String> currentPartNumbersMap = new HashMap<Long, String>();

		String sql = SQL_FIND_PN_FOR_PANEL;

		try {
			conn = getConnection();
			stmt = conn.prepareStatement(sql);
			DBUtility.setLong(stmt, 1, computerGroupId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String partNumber = DBUtility.getString(rs, 1);
				Long productId = DBUtility.getLong(rs, 2);
				String partNumbers = currentPartNumbersMap.get(productId);
				if (partNumbers == null) {
					currentPartNumbersMap.put(productId, partNumber);
				} else {
					partNumbers = partNumbers + ", " + partNumber;
					currentPartNumbersMap.put(productId, partNumbers);
				}
			}
			// The map is stored only after every row is read, so an SQLException leaves the group
			// uncached and the exception reaches the caller before any cache read.
			currentPartNumbers.put(computerGroupId, currentPartNumbersMap);
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
	}


	
	
	/**
	 * Use this method to update last modified for all part numbers from pnsToUpdate list
	 * @param pnsToUpdate
	 * @param computerGroupId
	 * @return number of modified PN in sql table
	 * @throws SlmException
	 */
	public int updateLastModified(List<String>  pnsToUpdate, Long computerGroupId) throws SlmException {
		int result = 0;
		Connection conn = getConnection();
		PreparedStatement s = null;
		try {

			// one bind parameter per part number
			String pnIn = "(" + pnsToUpdate.stream().map(pn -> "?")
													 .collect(Collectors.joining(",")) + ")";
			
			String sql = SQL_UPDATE_SET_LAST_MODIFIED.replace(PART_NUMBERS_PLACEHOLDER, pnIn);
			s = conn.prepareStatement(sql);
			DBUtility.setLong(s, 1, computerGroupId);
			// Starts at 2 because index 1 holds report_group_id.
			int index = 2;
			for (String pn : pnsToUpdate) {
				DBUtility.setString(s, index++, pn);
			}
			result = s.executeUpdate();      
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(s);
		}      
		return result;
	}
}
