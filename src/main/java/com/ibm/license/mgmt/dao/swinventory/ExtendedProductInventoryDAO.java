/*
 * Reads software inventory rows from adm.prod_inv into ExtendedProductInventoryVO objects, joining
 * each row with its branch, its computer's hardware record and its file path. Some queries also
 * flag whether a computer-level exclusion exists for the row's release. Each finder takes one SQL
 * constant, replaces the IN_PLACEHOLDER token with either a session temporary table's select or a
 * table name from the caller, runs it, and maps each row through fillExtendedProductInventoryVO.
 * That method reads the 20 columns of ALL by position, so every query it maps must list those
 * columns in that order, with any extra column after them. SQL errors are rethrown as
 * SlmException.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.ExcludedTargetType;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExtendedProductInventoryDAO extends DAO {
	public static final String COPYRIGHT = Copyright.COPYRIGHT; 
	/**
	 * Padded with spaces so it can be concatenated straight after keywords such as "from" without
	 * running into them.
	 */
	private static final String TABLE_NAME = " adm.prod_inv ";
	/**
	 * Marker swapped out with String.replace, which replaces every occurrence, before a statement
	 * is prepared. It is never a JDBC bind parameter.
	 */
	private static final String IN_PLACEHOLDER = " %IN_PLACEHOLDER% ";
	/**
	 * Column list shared by most queries. fillExtendedProductInventoryVO reads it by index 1 to
	 * 20, so adding, removing or reordering a column here means changing that method and
	 * SQL_FIND_BY_IDS_INCLUDING_REINSTALLATIONS_AND_ISO to match. Column 3 is b.id, which equals
	 * pi.branch_id because of the join.
	 */
	private static final String ALL = " pi.id, "
											+ " pi.computer_id, "
											+ " b.id, "
											+ " b.component_id, "
											+ " b.release_id, "
											+ " b.product_id, "
											+ " b.metric_id, "
											+ " pi.version_id, "
											+ " fp.path, "
											+ " pi.path_id, "
											+ " pi.start_time, "
											+ " pi.end_time, "
											+ " pi.bundle_type, "
											+ " pi.is_shared, "
											+ " pi.status, "
											+ " pi.confidence_level, "
											+ " pi.bundle_rules, "
											+ " pi.last_modified, "
											+ " chw.hostname, "
											+ " pi.bundle_id ";
	/**
	 * Single-row load by primary key, used by doLoad. The inner joins mean a row whose branch or
	 * computer_hw entry is missing is not found. The left join on paths leaves fp.path null when
	 * there is no path row.
	 */
	private static final String SQL_LOAD = " select " 
											+ ALL
										+ " from adm.prod_inv pi "
										+ " join adm.branch b on b.id = pi.branch_id "
										+ " join ibm.computer_hw chw on "
										   + "   chw.computer_id = pi.computer_id "
										+ " left join adm.paths fp on fp.id = pi.path_id "
										+ " where pi.id = ? ";	
	
	private static final String SQL_LOAD_ALL_FOR_IDS = " select " 
														+ ALL
													+ " from adm.prod_inv pi "
													+ " join adm.branch b on b.id = pi.branch_id "
													+ " join ibm.computer_hw chw on "
													   + "   chw.computer_id = pi.computer_id "
													+ " left join adm.paths fp on fp.id = pi.path_id "
													+ " where pi.id in ("
												   + " " + IN_PLACEHOLDER + " "
													+ ")";

	/**
	 * Same as the id-set load, plus a 21st column set to 1 when an excluded_targets row exists for
	 * this computer and release, and 0 otherwise. The target type id is built into the text when
	 * the class loads.
	 */
	private static final String SQL_LOAD_UBER_ALL_FOR_IDS = 
		" select " 
		+ ALL
		+ ", case when e.target_id is null then 0 else 1 end as is_excluded "
		+ " from adm.prod_inv pi "
		+ " join adm.branch b on b.id = pi.branch_id "
		+ " join ibm.computer_hw chw on "
		   + "   chw.computer_id = pi.computer_id "
		+ " left join adm.paths fp on fp.id = pi.path_id "
		+ " left join adm.excluded_targets e"
		   + "       on e.target_type = " + ExcludedTargetType.COMPUTER.getId()
		   + "     and e.target_id = pi.computer_id "
		   + "     and e.release_id = b.release_id "
		+ " where pi.id in ( "
		   + IN_PLACEHOLDER 
		+ " )";
	
	/**
	 * Returns only those of the given ids that exist in adm.prod_inv. No joins are used, so
	 * existence does not depend on branch or hardware rows.
	 */
	private static final String SQL_CHECK_IDS = " select pi.id " 
												+ " from adm.prod_inv pi "
											 + " where pi.id in ("
												+ " " + IN_PLACEHOLDER + " "
											 + ")";
											
	/**
	 * Base text that findByComputerComponentPathUnsigned extends with a path condition. It ends
	 * after the component filter so that " and fp.path ..." can be appended directly.
	 */
	private static final String SQL_FIND_FOR_COMPUTER_COMPONENT_PATH_UNSIGNED = " select " 
														+ ALL
													+ " from adm.prod_inv pi "
													+ " join adm.branch b on b.id = pi.branch_id "
													+ " join ibm.computer_hw chw on "
													   + "   chw.computer_id = pi.computer_id "
													+ " left join adm.paths fp on fp.id = pi.path_id "
													+ " where   "
													   + " pi.computer_id = ? and "
													   + "   b.component_id = ? ";	

	/**
	 * Unfiltered load of every inventory row that has a matching branch and computer_hw row.
	 */
	private static final String SQL_LOAD_ALL = " select " 
											+ ALL
										+ " from adm.prod_inv pi "
										+ " join adm.branch b on b.id = pi.branch_id "
										+ " join ibm.computer_hw chw on "
										   + "   chw.computer_id = pi.computer_id "
										+ " left join adm.paths fp on fp.id = pi.path_id ";	
	
	/**
	 * The CTE collects the distinct (instance_hash, branch_id) pairs of the given ids, and the
	 * outer query returns every row sharing one of those pairs. For example, if id 5 has hash H on
	 * branch 7, the result holds id 5 and every other row with hash H on branch 7.
	 */
	private static final String SQL_FIND_BY_IDS_INCLUDING_REINSTALLATIONS = 
									" with tmp (instance_hash, branch_id) as ( "
									+ "    select "
									+ "       distinct instance_hash, branch_id "
									+ "    from" + TABLE_NAME 
									+ "   where id in ("
								   + " " + IN_PLACEHOLDER + " "
									+ ") ) "
									+ " select " 
									+ ALL
									+ " from adm.prod_inv pi "
									+ " join tmp t on t.instance_hash = pi.instance_hash and t.branch_id = pi.branch_id"
									+ " join adm.branch b on b.id = pi.branch_id "
									+ " join ibm.computer_hw chw on "
									   + "   chw.computer_id = pi.computer_id "
									+ " left join adm.paths fp on fp.id = pi.path_id ";

	/**
	 * Lists its columns explicitly instead of using ALL, keeping the same order. Columns 3 and 4
	 * come from pi rather than b. The branch join is a left join, so rows with no branch row are
	 * kept, and release, product and metric fall back to -1 instead of null.
	 */
	private static final String SQL_FIND_BY_IDS_INCLUDING_REINSTALLATIONS_AND_ISO = 
									" with tmp (instance_hash, branch_id) as ( "
									+ "    select "
									+ "       distinct instance_hash, branch_id "
									+ "    from" + TABLE_NAME
									+ "   where id in ("
								   + " " + IN_PLACEHOLDER + " "
									+ ") ) "
									+ " select " 
									+ "   pi.id, "
									+ "   pi.computer_id, "
									+ "   pi.branch_id, "
									+ "   pi.component_id, "
									+ "   case when b.release_id is not null then b.release_id else -1 end, "
									+ "   case when b.product_id is not null then b.product_id else -1 end, "
									+ "   case when b.metric_id is not null then b.metric_id else -1 end, "
									+ "   pi.version_id, "
									+ "   fp.path, "
									+ "   pi.path_id, "
									+ "   pi.start_time, "
									+ "   pi.end_time, "
									+ "   pi.bundle_type, "
									+ "   pi.is_shared, "
									+ "   pi.status, "
									+ "   pi.confidence_level, "
									+ "   pi.bundle_rules, "
									+ "   pi.last_modified, "
									+ "   chw.hostname, "
									+ "   pi.bundle_id "
									+ " from adm.prod_inv pi " 
									+ " join tmp t on t.instance_hash = pi.instance_hash and t.branch_id = pi.branch_id"
									+ " join ibm.computer_hw chw on chw.computer_id = pi.computer_id "									 
									+ " left join adm.branch b on b.id = pi.branch_id "
									+ " left join adm.paths fp on fp.id = pi.path_id ";
					
	/**
	 * Reinstallation expansion as in SQL_FIND_BY_IDS_INCLUDING_REINSTALLATIONS, with the
	 * is_excluded flag added as column 21, computed as in SQL_LOAD_UBER_ALL_FOR_IDS.
	 */
	private static final String SQL_FIND_BY_IDS_INCLUDING_REINSTALLATIONS_UBER = 
		" with tmp (instance_hash, branch_id) as ( "
		+ "    select "
		+ "       distinct instance_hash, branch_id "
		+ "    from" + TABLE_NAME 
	   + "   where id in ("
	   + " " + IN_PLACEHOLDER + " "
		+ ") ) "
		+ " select " 
		+ ALL
		+ ", case when e.target_id is null then 0 else 1 end as is_excluded "									
		+ " from adm.prod_inv pi "
		+ " join tmp t on t.instance_hash = pi.instance_hash and t.branch_id = pi.branch_id"
		+ " join adm.branch b on b.id = pi.branch_id "
		+ " join ibm.computer_hw chw on "
		   + "   chw.computer_id = pi.computer_id "
		+ " left join adm.paths fp on fp.id = pi.path_id "
		+ " left join adm.excluded_targets e"
		   + "       on e.target_type = " + ExcludedTargetType.COMPUTER.getId()
		   + "     and e.target_id = pi.computer_id "
		   + "     and e.release_id = b.release_id ";	
	
	/**
	 * The placeholder is replaced by a table name that must have a prod_inv_id column. The CTE
	 * takes the (computer, release) pairs of the listed instances. The outer query returns the
	 * distinct ids of every status 0 instance on the same computer and release, which may include
	 * the listed instances themselves.
	 */
	private static final String SQL_FIND_BY_IDS_FOR_CONFIRMING_EXCLUDE = 
		" with tmp (computer_id, release_id) as ("
		+ "  select computer_id, release_id "
		+ " from adm.prod_inv p"
		+ "  join adm.branch b on b.id = p.branch_id"
		+ "     where p.id in (select prod_inv_id from "				
		+ IN_PLACEHOLDER			
		+ " )"			
		+ "   )"			
		+ "  select distinct "
		+ " pi.id "
		+ " from adm.prod_inv pi"
		+ "  join adm.branch b on b.id = pi.branch_id"
		+ "  join tmp t on t.computer_id = pi.computer_id and b.release_id = t.release_id"
		+ " where pi.status = 0 ";	

	/**
	 * One row per instance with its release guid, a 0/1 exclusion flag and the exclusion reason
	 * and comment. Reason and comment are null when there is no exclusion. The inner join to
	 * software_title_releases drops instances whose branch has no release row.
	 */
	private static final String SQL_FIND_EXCLUSION_INFORMATION_FOR_INSTANCES = 
		"select  p.id, "
		+ " rel.guid, " 
		+ " p.last_modified, " 
		+ " case when e.id is null then 0 else 1 end as is_excluded, " 
		+ " e.reason, " 
		+ " e.comment"
		+ " from adm.prod_inv p"
		+ " join adm.branch b on p.branch_id = b.id"
		+ " join sam.software_title_releases rel on b.release_id = rel.id"
		+ " left join adm.excluded_targets e on "
			+ " e.target_type = " + ExcludedTargetType.COMPUTER.getId() + " and e.target_id = p.computer_id "
			+ " and e.release_id = b.release_id "
		+ " where p.id in ( "
			   + IN_PLACEHOLDER 
			+ " )";
	
	/**
	 * Logs the requested id, loads the row through loadVO with SQL_LOAD, and logs either the
	 * loaded object or a not-found message. It returns null when no row matches.
	 */
	@Override
	protected PersistentVO doLoad(Connection con, long oid) throws SlmException {
		LT.debug("ExtendedProductInventoryDAO", "doLoad", "(" + oid + ")");
		ExtendedProductInventoryVO piVO = (ExtendedProductInventoryVO)loadVO(SQL_LOAD, oid);		
		LT.debug("ExtendedProductInventoryDAO", "doLoad", 
				 "Loaded object " + (piVO == null ? "object not found with this id" : piVO.toString()));
		return piVO;
	}

	/**
	 * Sets the inherited tableName so that generic DAO operations address adm.prod_inv.
	 */
	public ExtendedProductInventoryDAO() {
		tableName = TABLE_NAME;
	}
	
	/**
	 * Loads the given ids with the is_excluded flag and maps each row to an
	 * UberExtendedProductInventoryVO. The list is presized to the number of ids, since at most one
	 * row per id can come back. Ids with no row are simply absent from the result.
	 */
	public List<ExtendedProductInventoryVO> loadUberAll(Set<Long> prodInvIds) throws SlmException {
		Connection con = getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		List<ExtendedProductInventoryVO> result = new ArrayList<ExtendedProductInventoryVO>(prodInvIds.size());
		
		try
		{
			// The ids are written to a session temporary table, and its select text replaces the
			// placeholder. try-with-resources closes the table after all rows have been read,
			// which happens before the finally block closes the statement.
			try(SessionTmpTable tmpTable = new SessionTmpTable(con, CollectionUtils.toSet(prodInvIds)))
			{
			
				stmt = con.prepareStatement(SQL_LOAD_UBER_ALL_FOR_IDS.replace(IN_PLACEHOLDER, tmpTable.returnSelect()));

				rs = (ResultSet)stmt.executeQuery();

				if (rs != null)
				{
					while (rs.next())
					{
						result.add(createUberVOFromResultSet(rs));
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw SqlUtility.sqlToSlmException(e);
		}
		finally
		{
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}

		return result;
	}	
	
	/**
	 * Returns every inventory row from SQL_LOAD_ALL. Rows lacking a branch or computer_hw entry
	 * are omitted because of the inner joins.
	 */
	public List<ExtendedProductInventoryVO> loadAll() throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		List<ExtendedProductInventoryVO> result = new ArrayList<ExtendedProductInventoryVO>();
		
		try
		{
			con = getConnection();
			stmt = con.prepareStatement(SQL_LOAD_ALL);

			rs = (ResultSet)stmt.executeQuery();

			if (rs != null)
			{
				while (rs.next())
				{
					result.add((ExtendedProductInventoryVO)createVOFromResultSet(rs));
				}
			}
		}
		catch (SQLException e)
		{
			throw SqlUtility.sqlToSlmException(e);
		}
		finally
		{
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}

		return result;
	}

	/**
	 * Same flow as loadUberAll, but without the exclusion column, mapped to plain
	 * ExtendedProductInventoryVO objects.
	 */
	public List<ExtendedProductInventoryVO> loadAll(Set<Long> prodInvIds) throws SlmException {
		Connection con = getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		List<ExtendedProductInventoryVO> result = new ArrayList<ExtendedProductInventoryVO>();
		
		try
		{
			try(SessionTmpTable tmpTable = new SessionTmpTable(con, CollectionUtils.toSet(prodInvIds)))
			{			
				stmt = con.prepareStatement(SQL_LOAD_ALL_FOR_IDS.replace(IN_PLACEHOLDER, tmpTable.returnSelect()));

				rs = (ResultSet)stmt.executeQuery();

				if (rs != null)
				{
					while (rs.next())
					{
						result.add((ExtendedProductInventoryVO)createVOFromResultSet(rs));
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw SqlUtility.sqlToSlmException(e);
		}
		finally
		{
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}

		return result;
	}
	
	/**
	 * Returns the subset of prodInvIds that exist in the table. A caller can find ids with no row
	 * by taking the difference from the input set.
	 */
	public Set<Long> checkIds(Set<Long> prodInvIds) throws SlmException {
		Connection con = getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		Set<Long> result = new HashSet<Long>();
		
		try
		{
			try(SessionTmpTable tmpTable = new SessionTmpTable(con, CollectionUtils.toSet(prodInvIds)))
			{
				stmt = con.prepareStatement(SQL_CHECK_IDS.replace(IN_PLACEHOLDER, tmpTable.returnSelect()) );
				rs = (ResultSet)stmt.executeQuery();

				if (rs != null)
				{
					while (rs.next())
					{
						// Column 1 is the only column SQL_CHECK_IDS selects.
						result.add(DBUtility.getLong(rs, 1));
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw SqlUtility.sqlToSlmException(e);
		}
		finally
		{
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}

		return result;
	}
	
	/**
	 * Finds rows for one computer and component whose path equals the given text. A null path
	 * matches rows whose fp.path is null, including rows with no path row at all, since paths is
	 * left-joined.
	 */
	public List<ExtendedProductInventoryVO> findByComputerComponentPathUnsigned(long computerId, long componentId, String path) 
	throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<ExtendedProductInventoryVO> result = new ArrayList<ExtendedProductInventoryVO>();
		
		try
		{
			con = getConnection();
			StringBuffer query = new StringBuffer(SQL_FIND_FOR_COMPUTER_COMPONENT_PATH_UNSIGNED);
			// The SQL text and the number of bind parameters depend on path. For example,
			// "/opt/app" gives three parameters, while null gives two, with "is null" written into
			// the text.
			if(path != null) {
				query.append(" and fp.path = ? ");
			}
			else {
				query.append(" and fp.path is null ");
			}
			stmt = con.prepareStatement(query.toString());
			// Running index, so that the path parameter goes in position 3 only when it exists.
			int i = 1;
			
			DBUtility.setLong(stmt, i++, computerId);
			DBUtility.setLong(stmt, i++, componentId);
			if(path != null) {
				DBUtility.setString(stmt, i++, path);
			}
			rs = (ResultSet)stmt.executeQuery();

			while(rs.next()) {				
				result.add((ExtendedProductInventoryVO)createVOFromResultSet(rs));
			}
		}
		catch (SQLException e)
		{
			throw SqlUtility.sqlToSlmException(e);
		}		
		finally 
		{
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		
		return result;
	}	
	
	/**
	 * Reinstallation expansion with the exclusion flag. Rows are mapped by
	 * createUberVOFromResultSet, so each element is an UberExtendedProductInventoryVO.
	 */
	public List<ExtendedProductInventoryVO> findByIdsIncludingReinstallationsUber(Set<Long> prodInvIds) throws SlmException {		
		Connection con = getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		List<ExtendedProductInventoryVO> result = new ArrayList<ExtendedProductInventoryVO>();
		
		try
		{
			try(SessionTmpTable tmpTable = new SessionTmpTable(con, CollectionUtils.toSet(prodInvIds)))
			{			
				stmt = con.prepareStatement(SQL_FIND_BY_IDS_INCLUDING_REINSTALLATIONS_UBER.replace(IN_PLACEHOLDER, tmpTable.returnSelect()));

				rs = (ResultSet)stmt.executeQuery();

				if (rs != null)
				{
					while (rs.next())
					{
						result.add(createUberVOFromResultSet(rs));
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw SqlUtility.sqlToSlmException(e);
		}
		finally
		{
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}

		return result;
	}
	
	/**
	 * Returns the given instances together with every row sharing their instance hash and branch.
	 * The result can therefore be larger than the input set.
	 */
	public List<ExtendedProductInventoryVO> findByIdsIncludingReinstallations(Set<Long> prodInvIds) throws SlmException {		
		Connection con = getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		List<ExtendedProductInventoryVO> result = new ArrayList<ExtendedProductInventoryVO>();
		
		try
		{
			try(SessionTmpTable tmpTable = new SessionTmpTable(con, CollectionUtils.toSet(prodInvIds)))
			{			
				stmt = con.prepareStatement(SQL_FIND_BY_IDS_INCLUDING_REINSTALLATIONS.replace(IN_PLACEHOLDER, tmpTable.returnSelect()));

				rs = (ResultSet)stmt.executeQuery();

				if (rs != null)
				{
					while (rs.next())
					{
						result.add((ExtendedProductInventoryVO)createVOFromResultSet(rs));
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw SqlUtility.sqlToSlmException(e);
		}
		finally
		{
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}

		return result;
	}

	
	/**
	 * Like findByIdsIncludingReinstallations, but keeps rows whose branch row is missing, with -1
	 * in the release, product and metric fields.
	 */
	public List<ExtendedProductInventoryVO> findByIdsIncludingReinstallationsAndIso(Set<Long> prodInvIds) throws SlmException {		
		Connection con = getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		List<ExtendedProductInventoryVO> result = new ArrayList<ExtendedProductInventoryVO>();
		
		try
		{
			try(SessionTmpTable tmpTable = new SessionTmpTable(con, CollectionUtils.toSet(prodInvIds)))
			{			
				stmt = con.prepareStatement(SQL_FIND_BY_IDS_INCLUDING_REINSTALLATIONS_AND_ISO.replace(IN_PLACEHOLDER, tmpTable.returnSelect()));

				rs = (ResultSet)stmt.executeQuery();

				if (rs != null)
				{
					while (rs.next())
					{
						result.add((ExtendedProductInventoryVO)createVOFromResultSet(rs));
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw SqlUtility.sqlToSlmException(e);
		}
		finally
		{
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}

		return result;
	}
	
	/**
	 * fillExtendedProductInventoryVO returns the next unread column index. After reading columns 1
	 * to 20 it returns 21, which is the is_excluded column that every uber query adds after ALL.
	 */
	private ExtendedProductInventoryVO createUberVOFromResultSet(ResultSet rs) throws SQLException {
		UberExtendedProductInventoryVO result = 
			new UberExtendedProductInventoryVO();
		int i = fillExtendedProductInventoryVO(result, rs);
		
		result.setExcluded(DBUtility.getBoolean(rs, i));
		
		return result;
	}

	/**
	 * Row mapper used by the inherited load path and by the non-uber finders. The returned column
	 * index is not needed, because these queries select only the 20 columns.
	 */
	@Override
	protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
		ExtendedProductInventoryVO result = new ExtendedProductInventoryVO();
		 fillExtendedProductInventoryVO(result, rs);
		return result;
	}
	
	/**
	 * Reads the columns strictly in ALL order and returns the index one past the last column read.
	 * pi.status is stored as the confirmed flag, and the trailing bundle_id column becomes
	 * flexpointBundleId.
	 */
	private int fillExtendedProductInventoryVO(ExtendedProductInventoryVO result,
			ResultSet rs) throws SQLException {
		int i = 1;
		result.setOid(DBUtility.getLong(rs, i++) );
		result.setComputerId(DBUtility.getLong(rs, i++));
		result.setBranchId(DBUtility.getLong(rs, i++));
		result.setComponentId(DBUtility.getLong(rs, i++));
		result.setReleaseId(DBUtility.getLong(rs, i++));
		result.setProductId(DBUtility.getLong(rs, i++));
		result.setMetricId(DBUtility.getShort(rs, i++));
		result.setVersionId(DBUtility.getLong(rs, i++));
		result.setPath(DBUtility.getString(rs, i++));
		result.setFilePathId(DBUtility.getLong(rs, i++));
		result.setStartTime(DBUtility.getGmtTimestamp(rs, i++));
		result.setEndTime(DBUtility.getGmtTimestamp(rs, i++));
		result.setBundleType(DBUtility.getShort(rs, i++));
		result.setIsShared(DBUtility.getBoolean(rs, i++));
		result.setIsConfirmed(DBUtility.getBoolean(rs, i++));		
		result.setConfidenceLevel(DBUtility.getShort(rs, i++));
		result.setBundleRules(DBUtility.getString(rs, i++));
		result.setLastModified(DBUtility.getGmtTimestamp(rs, i++));
		String hostname = DBUtility.getString(rs, i++);
		// A null hostname becomes an empty string and other values are trimmed, so the hostname is
		// never null.
		result.setHostname(hostname == null ? "" : hostname.trim());
		result.setFlexpointBundleId(DBUtility.getLong(rs, i++));
		return i;
	}

	/**
	 * tableName is put into the SQL text as is, inside "select prod_inv_id from ...". It must name
	 * a table or view reachable from this connection. The returned ids come from
	 * SQL_FIND_BY_IDS_FOR_CONFIRMING_EXCLUDE.
	 */
	public Set<Long> findByIdsforConfirmingExclude(String tableName) throws SlmException {
		Connection con = getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		Set<Long> result = new HashSet<Long>();
		
		try
		{
			stmt = con.prepareStatement(SQL_FIND_BY_IDS_FOR_CONFIRMING_EXCLUDE.replace(IN_PLACEHOLDER, tableName));
			rs = (ResultSet)stmt.executeQuery();

			if (rs != null)
			{
				while (rs.next())
				{
					result.add(DBUtility.getLong(rs, 1));
				}
			}
		}
		catch (SQLException e)
		{
			throw SqlUtility.sqlToSlmException(e);
		}
		finally
		{
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}

		return result;
	}	
	
	/**
	 * Builds a map from instance id to its exclusion details. The id set goes to the temporary
	 * table without a CollectionUtils.toSet copy. If several excluded_targets rows match one
	 * instance, each later row replaces the earlier entry for that id.
	 */
	public Map<Long, ExclusionProductInventory> getExclusionInformationForInstances(Set<Long> instanceIds) throws SlmException {
		Connection con = getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		Map<Long, ExclusionProductInventory> result = new HashMap<Long, ExclusionProductInventory>();
		
		try
		{
			try(SessionTmpTable tmpTable = new SessionTmpTable(con, instanceIds))
			{			
				stmt = con.prepareStatement(SQL_FIND_EXCLUSION_INFORMATION_FOR_INSTANCES.replace(IN_PLACEHOLDER, tmpTable.returnSelect()));

				rs = (ResultSet)stmt.executeQuery();

				if (rs != null)
				{
					while (rs.next())
					{
						int i = 1;
						Long id = DBUtility.getLong(rs, i++);
						// Constructor arguments follow the select order: id, release guid,
						// last_modified, 0/1 flag, then the optional reason and comment. These
						// last two use the Opt readers, so a missing exclusion gives null.
						ExclusionProductInventory epi = 
							new ExclusionProductInventory(id, 
														  DBUtility.getString(rs, i++), 
														  DBUtility.getGmtTimestamp(rs, i++), 
														  DBUtility.getBoolean(rs, i++), 
														  DBUtility.getOptShort(rs, i++), 
														  DBUtility.getOptString(rs, i++));
						result.put(id, epi);
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw SqlUtility.sqlToSlmException(e);
		}
		finally
		{
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}

		return result;
	}

	/**
	 * Result holder for getExclusionInformationForInstances. When excluded is false, the exclusion
	 * reason and comment are normally null because of the left join.
	 */
	public static class ExclusionProductInventory {

		private long id;
		private String releaseGuid;
		private Timestamp lastModified;
		private boolean excluded;
		private Short exclusionReason;
		private String exclusionComment;
		
		public ExclusionProductInventory(long id, String releaseGuid, 
										 Timestamp lastModified, boolean excluded, 
										 Short exclusionReason, String exclusionComment) {
			super();
			this.id = id;
			this.releaseGuid = releaseGuid;
			this.lastModified = lastModified;
			this.excluded = excluded;
			this.exclusionReason = exclusionReason;
			this.exclusionComment = exclusionComment;
		}
		
		

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getReleaseGuid() {
			return releaseGuid;
		}

		public void setReleaseGuid(String releaseGuid) {
			this.releaseGuid = releaseGuid;
		}

		public boolean isExcluded() {
			return excluded;
		}

		public void setExcluded(boolean excluded) {
			this.excluded = excluded;
		}

		public Short getExclusionReason() {
			return exclusionReason;
		}

		public void setExclusionReason(Short exclusionReason) {
			this.exclusionReason = exclusionReason;
		}

		public String getExclusionComment() {
			return exclusionComment;
		}

		public void setExclusionComment(String exclusionComment) {
			this.exclusionComment = exclusionComment;
		}


		public Timestamp getLastModified() {
			return lastModified;
		}


		public void setLastModified(Timestamp lastModified) {
			this.lastModified = lastModified;
		}		
	}
	
	
	/**
	 * Inventory row carrying the computer and release exclusion flag, filled only by
	 * createUberVOFromResultSet. It stays false when the value is never set.
	 */
	public static class UberExtendedProductInventoryVO extends ExtendedProductInventoryVO {
		private boolean excluded = false;

		public boolean isExcluded() {
			return excluded;
		}

		public void setExcluded(boolean excluded) {
			this.excluded = excluded;
		}
	}
	
	/**
	 * Value object for one inventory row. isShared and isConfirmed are boxed, so they can be null
	 * where the row mapper yields null. Short fields hold metric, bundle type and confidence
	 * level.
	 */
	public static class ExtendedProductInventoryVO extends PersistentVO {
		private long computerId;
		private long branchId;
		private long componentId;
		private long releaseId;
		private long productId;
		private short metricId;
		private long versionId;
		private long filePathId;
		private String path;
		private Timestamp startTime;
		private Timestamp endTime;
		private short bundleType;
		private Boolean isShared;
		private Boolean isConfirmed;
		private short confidenceLevel;
		private String bundleRules;
		private String hostname;	
		private long flexpointBundleId;

		public ExtendedProductInventoryVO() {
			super();
		}

		/**
		 * Leaves metricId, filePathId, path, bundleRules and hostname at their defaults: zero or
		 * null.
		 */
		public ExtendedProductInventoryVO(long oid, long computerId,
				long branchId, long componentId, long releaseId,
				long productId, long versionId, Timestamp startTime, Timestamp endTime,
				short bundleType, Boolean isShared, short confidenceLevel, 
				long flexpointBundleId, boolean isConfirmed) {
			super(oid);
			this.computerId = computerId;
			this.branchId = branchId;
			this.componentId = componentId;
			this.releaseId = releaseId;
			this.productId = productId;
			this.versionId = versionId;
			this.startTime = startTime;
			this.endTime = endTime;
			this.bundleType = bundleType;
			this.isShared = isShared;
			this.confidenceLevel = confidenceLevel;
			this.flexpointBundleId = flexpointBundleId;
			this.isConfirmed = isConfirmed;
		}

		public long getComputerId() {
			return computerId;
		}

		public void setComputerId(long computerId) {
			this.computerId = computerId;
		}

		public long getBranchId() {
			return branchId;
		}

		public void setBranchId(long branchId) {
			this.branchId = branchId;
		}

		public long getComponentId() {
			return componentId;
		}

		public void setComponentId(long componentId) {
			this.componentId = componentId;
		}

		public long getReleaseId() {
			return releaseId;
		}

		public void setReleaseId(long releaseId) {
			this.releaseId = releaseId;
		}

		public long getProductId() {
			return productId;
		}

		public void setProductId(long productId) {
			this.productId = productId;
		}

		public short getMetricId() {
			return metricId;
		}

		public void setMetricId(short metricId) {
			this.metricId = metricId;
		}

		public long getVersionId() {
			return versionId;
		}

		public void setVersionId(long versionId) {
			this.versionId = versionId;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public Timestamp getStartTime() {
			return startTime;
		}

		public void setStartTime(Timestamp startTime) {
			this.startTime = startTime;
		}

		public Timestamp getEndTime() {
			return endTime;
		}

		public void setEndTime(Timestamp endTime) {
			this.endTime = endTime;
		}

		public short getBundleType() {
			return bundleType;
		}

		public void setBundleType(short bundleType) {
			this.bundleType = bundleType;
		}

		public long getFilePathId() {
			return filePathId;
		}

		public void setFilePathId(long filePathId) {
			this.filePathId = filePathId;
		}

		public Boolean getIsShared() {
			return isShared;
		}

		public void setIsShared(Boolean isShared) {
			this.isShared = isShared;
		}

		public Boolean getIsConfirmed() {
			return isConfirmed;
		}

		public void setIsConfirmed(Boolean isConfirmed) {
			this.isConfirmed = isConfirmed;
		}

		public short getConfidenceLevel() {
			return confidenceLevel;
		}

		public void setConfidenceLevel(short confidenceLevel) {
			this.confidenceLevel = confidenceLevel;
		}

		public String getBundleRules() {
			return bundleRules;
		}

		public void setBundleRules(String bundleRules) {
			this.bundleRules = bundleRules;
		}

		public String getHostname() {
			return hostname;
		}

		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		public long getFlexpointBundleId() {
			return flexpointBundleId;
		}

		public void setFlexpointBundleId(long flexpointBundleId) {
			this.flexpointBundleId = flexpointBundleId;
		}
		
		/**
		 * Used in debug logging by doLoad. Timestamps are formatted through DBUtility. branchId
		 * and lastModified are not included.
		 */
		@Override
		public String toString() {			
			return "(id=" + oid +
			       ", computerId=" + computerId +
			       ", componentId=" + componentId +
			       ", releaseId=" + releaseId +
			       ", productId=" + productId +
			       ", metricId=" + metricId +	
			       ", versionId=" + versionId +
			       ", path=" + path +
			       ", filePathId=" + filePathId +
			       ", startTime=" + DBUtility.formatDate(startTime) +
			       ", endTime=" + DBUtility.formatDate(endTime) +
			       ", isConfirmed=" + isConfirmed +
			       ", confidenceLevel=" + confidenceLevel +
			       ", bundleType=" + bundleType + 
			       ", isShared=" + isShared + 
			       ", hostname=" + hostname + 
			       ", bundleRules=" + bundleRules + 
			       ", flexpointBundleId=" + flexpointBundleId + 
				   ")";
		}
	}
}
