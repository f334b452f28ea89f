/*
 * Stores and queries customized quantities of aggregated metrics, each valid over a start-to-end
 * time period and keyed by computer group, bundle, product and metric. Inserts reuse one prepared
 * statement for all value objects. Every other query fills placeholder tokens in a static SQL
 * template with plain numbers and GMT date literals, then runs it through load for selects or the
 * inherited update for changes. Rows are written and read in the fixed column order of ALL, so
 * fillStatementFromVO and createVOFromRS must follow that order. The find, merge, delete and
 * update methods give a caller the steps to split, trim, extend and merge neighbouring periods of
 * one key.
 */
package com.ibm.license.mgmt.dao.aggregation;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * DAO class for customized quantities of aggregated metrics - periodic customization
 */
public class AggrMetricPeriodicCustomizationDAO extends DAO {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	private static final String CLASSNAME = AggrMetricPeriodicCustomizationDAO.class.getName();

	public static final String TABLE_NAME = "adm.aggr_metric_periodic_customizations";
	
	// SQL Replace Values:
	private static final String COMPUTER_GROUP_PLACEHOLDER = "%COMPUTER_GROUP_PLACEHOLDER%";
	private static final String FLEXPOINT_PLACEHOLDER = "%FLEXPOINT_PLACEHOLDER%";
	private static final String PRODUCT_PLACEHOLDER = "%PRODUCT_PLACEHOLDER%";
	private static final String METRIC_PLACEHOLDER = "%METRIC_PLACEHOLDER%";
	private static final String START_TIME_PLACEHOLDER = "%START_TIME_PLACEHOLDER%";
	private static final String END_TIME_PLACEHOLDER = "%END_TIME_PLACEHOLDER%";
	/**
	 * Only the merge query uses this token; the other templates compare keys and times alone.
	 */
	private static final String QUANTITY_PLACEHOLDER = "%QUANTITY_PLACEHOLDER%";

	// List of attributes:
	private static final String ALL = " computer_group_id, " + 
			" product_id, " + 
			" metric_id, " + 
			" bundle_id, " + 
			" custom_quantity, " +
			" start_time, " + 
			" end_time ";

	// SQL Statements:
	// ---------------
	private static final String SQL_INSERT = " INSERT INTO " + TABLE_NAME + "(" + 
			ALL + ") " +

			" VALUES(?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Has no WHERE clause, so it returns every row, with columns in the order of ALL.
	 */
	private static final String SQL_LOAD_ALL = " SELECT " + ALL + " FROM " + TABLE_NAME;
	
	/**
	 * Matches periods that overlap the given range: the row starts before the given end and ends
	 * on or after the given start. Example: a row 1..10 matches a query 10..20, because 1 < 20 and
	 * 10 >= 10; it does not match 11..20, because 10 >= 11 fails.
	 */
	private static final String SQL_FIND_BY_GROUP_FLEXPOINT_AND_TIME = " SELECT " + ALL + " FROM " + TABLE_NAME +
			" WHERE " + 
			"   " + "computer_group_id" + " = " + COMPUTER_GROUP_PLACEHOLDER + " " +
			"  AND " + "bundle_id" + " = " + FLEXPOINT_PLACEHOLDER + " " +
			"  AND " + "product_id" + " = " + PRODUCT_PLACEHOLDER + " " +
			"  AND " + "metric_id" + " = " + METRIC_PLACEHOLDER + " " +
			"  AND " + "start_time" + " < " + END_TIME_PLACEHOLDER + " " +
			"  AND " + "end_time" + " >= " + START_TIME_PLACEHOLDER;
	
	/**
	 * Matches only rows that strictly enclose the range, starting before the given start and
	 * ending after the given end. A row whose start or end equals the given bounds is not
	 * returned.
	 */
	private static final String SQL_FIND_WIDER_SCOPE = " SELECT " + ALL + " FROM " + TABLE_NAME +
				" WHERE " + 
				"   " + "computer_group_id" + " = " + COMPUTER_GROUP_PLACEHOLDER + " " +
				"  AND " + "bundle_id" + " = " + FLEXPOINT_PLACEHOLDER + " " +
				"  AND " + "product_id" + " = " + PRODUCT_PLACEHOLDER + " " +
				"  AND " + "metric_id" + " = " + METRIC_PLACEHOLDER + " " +
				"  AND " + "start_time" + " < " + START_TIME_PLACEHOLDER + " " +
				"  AND " + "end_time" + " > " + END_TIME_PLACEHOLDER;
	
	/**
	 * Matches rows with the same keys and the same quantity that touch the new range. A row
	 * qualifies when it has the same start, ends one day before the given start, has the same end,
	 * or starts one day after the given end. Rows ending at the maximum timestamp are excluded
	 * from the one-day-before test. Example: a row 1..9 matches a new range 10..20, because 9 plus
	 * one day equals 10.
	 */
	private static final String SQL_FIND_RECORDS_TO_MERGE = " SELECT " + ALL + " FROM " + TABLE_NAME +
					" WHERE " + 
					"   " + "computer_group_id" + " = " + COMPUTER_GROUP_PLACEHOLDER + " " +
					"  AND " + "bundle_id" + " = " + FLEXPOINT_PLACEHOLDER + " " +
					"  AND " + "product_id" + " = " + PRODUCT_PLACEHOLDER + " " +
					"  AND " + "metric_id" + " = " + METRIC_PLACEHOLDER + " " +
					"  AND " + "custom_quantity" + " = " + QUANTITY_PLACEHOLDER + " " +
					"  AND ( " + 
					"    " + "start_time" + " = " + START_TIME_PLACEHOLDER + " " +
					"    OR ( " + 
					"      " + "end_time" + " <> " + DBUtility.printMaxTimestamp() + " " +  
					"      AND " + dateTimeDiff("end_time", "+1", DBTransformUtility.DateDiffType.DAY) + 
					" = " + START_TIME_PLACEHOLDER + " " +
					"    ) " + 
					"     OR " + "end_time" + " = " + END_TIME_PLACEHOLDER + " " +
					"    OR " + dateTimeDiff("start_time", "-1", DBTransformUtility.DateDiffType.DAY) + " = " + END_TIME_PLACEHOLDER + " " +
					"  ) ";
	
	/**
	 * Bounds are inclusive on both sides, so only rows lying fully inside the range are removed;
	 * rows that straddle an edge stay.
	 */
	private static final String SQL_DELETE = " DELETE FROM " + TABLE_NAME +
					" WHERE " + 
					"   " + "computer_group_id" + " = " + COMPUTER_GROUP_PLACEHOLDER + " " +
					"  AND " + "bundle_id" + " = " + FLEXPOINT_PLACEHOLDER + " " +
					"  AND " + "product_id" + " = " + PRODUCT_PLACEHOLDER + " " +
					"  AND " + "metric_id" + " = " + METRIC_PLACEHOLDER + " " +
					"  AND " + "start_time" + " >= " + START_TIME_PLACEHOLDER + " " +
					"  AND " + "end_time" + " <= " + END_TIME_PLACEHOLDER;
	
	/**
	 * Cuts every row that spans the given start, so that it ends there. Example: a row 1..30 with
	 * start 10 becomes 1..10. A row starting exactly at that time becomes a zero-length 10..10.
	 */
	private static final String SQL_UPDATE_END_TIME = " UPDATE " + TABLE_NAME + 
					" SET " + "end_time" + " = " + START_TIME_PLACEHOLDER +
					" WHERE " + 
					"   " + "computer_group_id" + " = " + COMPUTER_GROUP_PLACEHOLDER + " " +
					"  AND " + "bundle_id" + " = " + FLEXPOINT_PLACEHOLDER + " " +
					"  AND " + "product_id" + " = " + PRODUCT_PLACEHOLDER + " " +
					"  AND " + "metric_id" + " = " + METRIC_PLACEHOLDER + " " +
					"  AND " + "start_time" + " <= " + START_TIME_PLACEHOLDER + " " +
					"  AND " + "end_time" + " > " + START_TIME_PLACEHOLDER;
	
	/**
	 * Targets the row by its exact start only and never checks the current end, so it can shorten
	 * the row as well as lengthen it.
	 */
	private static final String SQL_EXTEND_END_TIME = " UPDATE " + TABLE_NAME + 
					" SET " + "end_time" + " = " + END_TIME_PLACEHOLDER +
					" WHERE " + 
					"   " + "computer_group_id" + " = " + COMPUTER_GROUP_PLACEHOLDER + " " +
					"  AND " + "bundle_id" + " = " + FLEXPOINT_PLACEHOLDER + " " +
					"  AND " + "product_id" + " = " + PRODUCT_PLACEHOLDER + " " +
					"  AND " + "metric_id" + " = " + METRIC_PLACEHOLDER + " " +
					"  AND " + "start_time" + " = " + START_TIME_PLACEHOLDER; 
	
	/**
	 * Moves the start of rows that begin inside [start, end) and reach at least to end up to end.
	 * Example: a row 5..30 with range 1..10 becomes 10..30.
	 */
	private static final String SQL_UPDATE_START_TIME = " UPDATE " + TABLE_NAME + " SET " + "start_time" + " = " + END_TIME_PLACEHOLDER +
					" WHERE " + "   " + "computer_group_id" + " = " + COMPUTER_GROUP_PLACEHOLDER + " " +
					"  AND " + "bundle_id" + " = " + FLEXPOINT_PLACEHOLDER + " " +
					"  AND " + "product_id" + " = " + PRODUCT_PLACEHOLDER + " " +
					"  AND " + "metric_id" + " = " + METRIC_PLACEHOLDER + " " +
					"  AND " + "start_time" + " >= " + START_TIME_PLACEHOLDER + " " +
					"  AND " + "start_time" + " < " + END_TIME_PLACEHOLDER + " " +
					"  AND " + "end_time" + " >= " + END_TIME_PLACEHOLDER;
	
	/**
	 * Inserts a new customized quantity of an aggregated metric to the database.
	 * @param pVOs AggrMetricVOs to insert
	 * @throws SlmException
	 */
	public void insert(final Collection<AggrMetricVO> pVOs) throws SlmException {
		// A single statement is reused for each value object, and each row is executed on its own.
		// An empty collection runs no insert.
		PreparedStatement stmt = null;
		try {
			stmt = getConnection().prepareStatement(SQL_INSERT);
			for (AggrMetricVO vo : pVOs) {
				fillStatementFromVO(stmt, vo);
				DBUtility.executeUpdate(stmt);
			}

		} catch (SQLException e) {
			LT.error("insert", e);
			// SQL failures reach callers only as SlmException.
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			// Runs even when an insert fails partway through the loop.
			DBUtility.close(stmt);
		}
	}

	/**
	 * Loads all customized quantities.
	 * @return list of quantities
	 * @throws SlmException 
	 */
	public List<AggrMetricVO> loadAll() throws SlmException 
	{
		return load(SQL_LOAD_ALL);
	}
	
	public List<AggrMetricVO> find(long computerGroupId, long bundleId, long productId, long metricId, Date startTime,
			Date endTime) throws SlmException 
	{
		// Both dates are printed as GMT literals and the ids as decimal text before the SQL runs.
		String sql = SQL_FIND_BY_GROUP_FLEXPOINT_AND_TIME.replace(COMPUTER_GROUP_PLACEHOLDER, String.valueOf(computerGroupId))
				.replace(FLEXPOINT_PLACEHOLDER, String.valueOf(bundleId))
				.replace(PRODUCT_PLACEHOLDER, String.valueOf(productId))
				.replace(METRIC_PLACEHOLDER, String.valueOf(metricId))
				.replace(START_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(startTime))
				.replace(END_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(endTime));
		
		return load(sql);
	}
	
	public List<AggrMetricVO> findRecordsWithWiderScope(long computerGroupId, long bundleId, long productId,
			long metricId, Date startTime, Date endTime) throws SlmException
	{
		String sql = SQL_FIND_WIDER_SCOPE.replace(COMPUTER_GROUP_PLACEHOLDER, String.valueOf(computerGroupId))
				.replace(FLEXPOINT_PLACEHOLDER, String.valueOf(bundleId))
				.replace(PRODUCT_PLACEHOLDER, String.valueOf(productId))
				.replace(METRIC_PLACEHOLDER, String.valueOf(metricId))
				.replace(START_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(startTime))
				.replace(END_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(endTime));
		
		return load(sql);
	}
	
	/**
	 * The quantity narrows the match, so neighbouring periods with a different quantity are never
	 * returned for merging.
	 */
	public List<AggrMetricVO> findRecordsToMerge(long computerGroupId, long bundleId, long productId,
			long metricId, long quantity, Date startTime, Date endTime) throws SlmException
	{
		String sql = SQL_FIND_RECORDS_TO_MERGE.replace(COMPUTER_GROUP_PLACEHOLDER, String.valueOf(computerGroupId))
				.replace(FLEXPOINT_PLACEHOLDER, String.valueOf(bundleId))
				.replace(PRODUCT_PLACEHOLDER, String.valueOf(productId))
				.replace(METRIC_PLACEHOLDER, String.valueOf(metricId))
				.replace(QUANTITY_PLACEHOLDER, String.valueOf(quantity))
				.replace(START_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(startTime))
				.replace(END_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(endTime));
		
		return load(sql);
	}
	
	/**
	 * Shared by all selects; returns an empty list when no row matches. The try-with-resources
	 * block closes the result set and the statement, including on error.
	 */
	private List<AggrMetricVO> load(String sql) throws SlmException
	{
		try (Statement stmt = getConnection().createStatement();
			  ResultSet rs = stmt.executeQuery(sql); ) 
		{				
			List<AggrMetricVO> result = new ArrayList<AggrMetricVO>();
			while(rs.next()) 
			{
				result.add(createVOFromRS(rs));
			}
			
			return result;
		} catch (SQLException e) {
			final String methodName = "load";
			LT.error(CLASSNAME, methodName, e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		}
	}
	
	/**
	 * Uses the inherited update to execute the filled DELETE.
	 */
	public void delete(long computerGroupId, long bundleId, long productId, long metricId, Date startTime,
			Date endTime) throws SlmException
	{
		String sql = SQL_DELETE.replace(COMPUTER_GROUP_PLACEHOLDER, String.valueOf(computerGroupId))
				.replace(FLEXPOINT_PLACEHOLDER, String.valueOf(bundleId))
				.replace(PRODUCT_PLACEHOLDER, String.valueOf(productId))
				.replace(METRIC_PLACEHOLDER, String.valueOf(metricId))
				.replace(START_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(startTime))
				.replace(END_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(endTime));
		
		update(sql);
	}
	
	/**
	 * Uses the truncating template, which needs no end placeholder; contrast with the overload
	 * below, which sets the end to a new value.
	 */
	public void updateEndTime(long computerGroupId, long bundleId, long productId, long metricId, Date startTime) throws SlmException
	{
		String sql = SQL_UPDATE_END_TIME.replace(COMPUTER_GROUP_PLACEHOLDER, String.valueOf(computerGroupId))
				.replace(FLEXPOINT_PLACEHOLDER, String.valueOf(bundleId))
				.replace(PRODUCT_PLACEHOLDER, String.valueOf(productId))
				.replace(METRIC_PLACEHOLDER, String.valueOf(metricId))
				.replace(START_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(startTime));
		
		update(sql);
	}
	
	/**
	 * Uses SQL_EXTEND_END_TIME and matches only the row whose start equals startTime.
	 */
	public void updateEndTime(long computerGroupId, long bundleId, long productId, long metricId, Date startTime,
			Date endTime) throws SlmException
	{
		String sql = SQL_EXTEND_END_TIME.replace(COMPUTER_GROUP_PLACEHOLDER, String.valueOf(computerGroupId))
				.replace(FLEXPOINT_PLACEHOLDER, String.valueOf(bundleId))
				.replace(PRODUCT_PLACEHOLDER, String.valueOf(productId))
				.replace(METRIC_PLACEHOLDER, String.valueOf(metricId))
				.replace(START_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(startTime))
				.replace(END_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(endTime));
		
		update(sql);
	}
	
	public void updateStartTime(long computerGroupId, long bundleId, long productId, long metricId,
			Date startTime, Date endTime) throws SlmException
	{
		String sql = SQL_UPDATE_START_TIME.replace(COMPUTER_GROUP_PLACEHOLDER, String.valueOf(computerGroupId))
				.replace(FLEXPOINT_PLACEHOLDER, String.valueOf(bundleId))
				.replace(PRODUCT_PLACEHOLDER, String.valueOf(productId))
				.replace(METRIC_PLACEHOLDER, String.valueOf(metricId))
				.replace(START_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(startTime))
				.replace(END_TIME_PLACEHOLDER, DBDateUtility.printGmtDate(endTime));
		
		update(sql);
	}

	/**
	 * Parameter order must match ALL: group, product, metric, bundle, quantity, start, end. Bundle
	 * is fourth here, not second as in the WHERE clauses.
	 */
	private void fillStatementFromVO(PreparedStatement stmt, AggrMetricVO vo) throws SQLException {
		
		int i = 1;
		
		DBUtility.setLong(stmt, i++, vo.getComputerGroupId());
		DBUtility.setLong(stmt, i++, vo.getProductId());
		DBUtility.setLong(stmt, i++, vo.getMetricId());
		DBUtility.setLong(stmt, i++, vo.getBundleId());
		DBUtility.setLong(stmt, i++, vo.getQuantity());
		DBUtility.setGmtTimestamp(stmt, i++, vo.getStartTime());
		DBUtility.setGmtTimestamp(stmt, i++, vo.getEndTime());
	}
	
	/**
	 * Reads columns in ALL order. isCustom is left at the builder default, and the dates are cut
	 * to GMT midnight by the value object constructor.
	 */
	private AggrMetricVO createVOFromRS(ResultSet rs) throws SQLException
	{
		int i = 1;
		
		long computerGroupId = DBUtility.getLong(rs, i++);
		long productId = DBUtility.getLong(rs, i++);
		long metricId = DBUtility.getLong(rs, i++);
		long bundleId = DBUtility.getLong(rs, i++);
		long quantity = DBUtility.getLong(rs, i++);
		Date startTime = DBUtility.getGmtTimestamp(rs, i++);
		Date endTime = DBUtility.getGmtTimestamp(rs, i++);
		
		AggrMetricVO.Builder builder = new AggrMetricVO.Builder(productId, metricId, quantity);
		builder.computerGroupId(computerGroupId).bundleId(bundleId).startTime(startTime).endTime(endTime);
		
		return builder.build();
	}
}
