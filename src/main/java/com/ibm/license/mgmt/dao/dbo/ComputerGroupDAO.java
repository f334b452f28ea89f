/*
 * Queries dbo.computer_groups and related catalog tables for computer-group facts used elsewhere:
 * names, hierarchy, per-group aggregation settings, deleted groups, user-to-group links and an
 * encrypted per-group secret. Each method follows the same pattern: take the connection from
 * getConnection, prepare one statement, copy rows into a fresh collection, convert any
 * SQLException into SlmException, and close the result set and statement in finally. Two queries
 * exist in DB2 and SQL Server forms, and isDB2 picks which one runs. Methods share no state beyond
 * constant SQL text, so they can be called in any order.
 */
package com.ibm.license.mgmt.dao.dbo;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.r2.encryption.service.SecurityServiceForR2;
import com.ibm.license.mgmt.r2.encryption.service.impl.SecurityServiceForR2Impl;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ComputerGroupDAO extends DAO {
	// copyright
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = ComputerGroupDAO.class.getName();

	public static final String TABLE_NAME = "dbo.computer_groups";

	/**
	 * Reads every group, with no filter, for getDaysToAggregate.
	 */
	private static final String SQL_SELECT_DAYS_TO_AGGR = "select id,number_of_days_to_aggr from dbo.computer_groups";

	private static final String SQL_SELECT_BY_ID = "select name from dbo.computer_groups where id = ?";

	/**
	 * The IN clause is left open; getComputerGroupNames appends the temp-table subselect, which
	 * must therefore supply the parenthesised list SQL requires after IN.
	 */
	private static final String SQL_SELECT_NAME_BY_IDS = "select id, name from dbo.computer_groups where id in ";

	private static final String SQL_GET_USER_COMPUTER_GROUP_MAPPING = // --
		" select " + // --
			" id, " + // --
			" computer_group_id " + // --
			" from " + // --
			" dbo.users ";

	/**
	 * Recursive query: the seed row is the requested group itself, and each round adds groups
	 * whose parent_id is an id already found. For groups 5 (parent 1) and 7 (parent 5), starting
	 * at 1 yields 1, 5 and 7; an unknown id yields no rows.
	 */
	private static final String SQL_GET_CHILD_GROUPS = // --
		" with all_computer_groups(id, parent_id) as ( " + // --
			"   select id, parent_id " + // --
			"   from dbo.computer_groups" + // --
			"   where id = ? " + // --
			"   union all " + // --
			"   select cg.id, cg.parent_id " + // --
			"   from dbo.computer_groups cg, all_computer_groups a" + // --
			"   where a.id = cg.parent_id" + // --
			"  )" + // --
			"  select id " + // --
			" from all_computer_groups ";

	/**
	 * The name prefix 'aggr_metric_full_v_gr_' is 22 characters, so taking the text from position
	 * 23 leaves the suffix after it, which is cast to bigint; both queries therefore expect that
	 * suffix to be numeric.
	 */
	private static final String SQL_GET_VIEWS_DB2 = "select cast(substr(viewname, 23) as bigint) from syscat.views where lower(viewname) like 'aggr_metric_full_v_gr_%' and viewschema = 'AGGR'";
	private static final String SQL_GET_VIEWS_MSSQL = "select cast(substring(name, 23, len(name)) as bigint) from sysobjects where name like 'aggr_metric_full_v_gr_%' and xtype = 'V'";

	/**
	 * The value includes its own single quotes, so after substitution it becomes a SQL string
	 * literal joined to the group id.
	 */
	private static final String LMT_TABLE_NAME_PREFIX_TO_CHECK = "'METRIC_OTHER_GR_'";

	// @formatter:off
	private static final String SQL_GET_AGGREGATION_ENABLED_GROUPS_DB2 =
			"select cgp.id, " +
			"(case when cgp.id = 0 then 1" +
			" else " +
			"(case when t.tabname is null then 0 else 1 end)" +
			" end) as is_output_created" +
			" from dbo.computer_groups cgp " +
			"left join syscat.tables t" +
			" on t.tabname = %QUERY_PLACEHOLDER_0% || cgp.id and t.tabschema = 'AGGR' " +
			"where cgp.skip_calculate_software_aggregates = 0 ";

	/**
	 * Same result as the DB2 form, but checks user tables (xtype 'U') in sysobjects, compares
	 * names in upper case and joins the id with + after casting it to varchar.
	 */
	private static final String SQL_GET_AGGREGATION_ENABLED_GROUPS_MSSQL =
			"select cgp.id, " +
					"(case when cgp.id = 0 then 1" +
					" else " +
					"(case when s.name is null then 0 else 1 end)" +
					" end) as is_output_created" +
					" from dbo.computer_groups cgp " +
					"left join sysobjects s" +
					" on xtype='U' and upper(s.name) = %QUERY_PLACEHOLDER_0% + cast(cgp.id as varchar) " +
					"where cgp.skip_calculate_software_aggregates = 0 ";
	//@formatter:on

	private static final String SQL_GET_DELETED_COMPUTER_GROUPS= // --
		" select id from dbo.computer_groups_persistent " + // --
			" where deleted = 1 ";

	private static final String SQL_GET_RHM_PULL_SECRET = // --
		" select rhm_pull_secret from dbo.computer_groups where id = ? ";

	/**
	 * Returns the decrypted pull secret of a group. It gives null when the group has no row or the
	 * stored value is null, empty or only whitespace. A decryption failure is logged and reported
	 * as SlmException with code CODDB3013E, not as the original exception.
	 */
	public String getRhmPullSecretForGroup(Long computerGroupId) throws SlmException {
		final Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = null;
		SecurityServiceForR2 security = null;

		try {
			stmt = conn.prepareStatement(SQL_GET_RHM_PULL_SECRET);
			DBUtility.setLong(stmt, 1, computerGroupId);
			rs = stmt.executeQuery();

			// Only the first row is read; id is expected to select at most one group.
			if (rs.next()) {
				result = DBUtility.getString(rs, 1);

				if (result != null && result.trim().length() > 0) {
					try {
						security = SecurityServiceForR2Impl.getInstance();
						result = security.decryptPassword(result);
					} catch (Exception e) {
						LT.error(CLASSNAME, "getRhmPullSecretForGroup", e);
						throw new SlmException("CODDB3013E");
					}
				} else {
					// Blank text is normalised to null, so callers only need a null check.
					result = null;
				}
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
	 * Collects the group ids encoded in the names of aggregation views; any platform that is not
	 * DB2 runs the SQL Server query.
	 */
	public Set<Long> fetchSetOfAggrViewsIds() throws SlmException {
		final Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<Long> result = new HashSet<>();

		try {
			if (isDB2()) {
				stmt = conn.prepareStatement(SQL_GET_VIEWS_DB2);
			} else {
				stmt = conn.prepareStatement(SQL_GET_VIEWS_MSSQL);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(DBUtility.getLong(rs, 1));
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
	 * Returns each group with skip_calculate_software_aggregates = 0, paired with whether its
	 * output table exists. Group 0 is always reported as created; for another group, e.g. 12, the
	 * flag is true only when a table named METRIC_OTHER_GR_12 is found, in schema AGGR on DB2 or
	 * among user tables on SQL Server.
	 */
	public Set<AggregationGroup> getAggregationEnabledGroups() throws SlmException {
		final Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<AggregationGroup> result = new HashSet<>();

		try {
			if (isDB2()) {
				stmt = conn.prepareStatement(SQL_GET_AGGREGATION_ENABLED_GROUPS_DB2.replace("%QUERY_PLACEHOLDER_0%", LMT_TABLE_NAME_PREFIX_TO_CHECK));
			} else {
				stmt = conn.prepareStatement(SQL_GET_AGGREGATION_ENABLED_GROUPS_MSSQL.replace("%QUERY_PLACEHOLDER_0%", LMT_TABLE_NAME_PREFIX_TO_CHECK));
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(new AggregationGroup(DBUtility.getLong(rs, 1), DBUtility.getBoolean(rs, 2)));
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
	 * Ids come from dbo.computer_groups_persistent, not the main table, limited to rows flagged
	 * deleted = 1.
	 */
	public Set<Long> getDeleted() throws SlmException {
		final Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<Long> deleted = new HashSet<>();

		try {
			stmt = conn.prepareStatement(SQL_GET_DELETED_COMPUTER_GROUPS);
			rs = stmt.executeQuery();

			while (rs.next()) {
				deleted.add(DBUtility.getLong(rs, 1));
			}
		}  catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return deleted;
	}

	public Map<Long, Integer> getDaysToAggregate() throws SlmException {
		final Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Integer> result = new HashMap<>();

		try {
			stmt = conn.prepareStatement(SQL_SELECT_DAYS_TO_AGGR);
			rs = stmt.executeQuery();

			while (rs.next()) {
				// Group id maps to number_of_days_to_aggr, one entry per group.
				result.put(DBUtility.getLong(rs, 1), DBUtility.getInteger(rs, 2));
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
	 * Get computer group name for list of computer group ids.
	 * @param ids list of computer group ids
	 * @return from computer group id to computer group name
	 * @throws SlmException
	 */
	public Map<Long, String> getComputerGroupNames(Set<Long> ids) throws SlmException {
		final Map<Long, String> result = new HashMap<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The requested ids are loaded into a session temp table rather than bound one by one, so
		// the query text stays the same whatever the set size; ids with no group are simply absent
		// from the result.
		try (SessionTmpTable t = new SessionTmpTable(getConnection(), ids)) {
			stmt = getConnection().prepareStatement(SQL_SELECT_NAME_BY_IDS + t.returnSurroundedSelect());

			rs = stmt.executeQuery();

			while (rs.next()) {
				final Long id = DBUtility.getLong(rs, 1);
				final String name = DBUtility.getString(rs, 2);
				result.put(id, name);
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return result;
	}

	public Map<Long, Long> getUserComputerGroupMap() // --
		throws SlmException { // --
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Long> result = new HashMap<>();

		try {
			stmt = conn.prepareStatement(SQL_GET_USER_COMPUTER_GROUP_MAPPING);
			rs = stmt.executeQuery();

			while (rs.next()) {
				// User id maps to the computer_group_id stored on that user.
				result.put(DBUtility.getLong(rs, 1), DBUtility.getLong(rs, 2));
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
	 * Returns the group's name if the id exists and throws SlmException with code CODDB2002E when
	 * it does not; the name itself may still be null.
	 */
	public String checkGroupExists(long id) throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String computerGroupName = null;

		try {
			stmt = conn.prepareStatement(SQL_SELECT_BY_ID);
			DBUtility.setLong(stmt, 1, id);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				throw new SlmException("CODDB2002E");
			}

			computerGroupName = DBUtility.getString(rs, 1);
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return computerGroupName;
	}

	/**
	 * Returns the given group plus all its descendants, collected by the recursive query; the set
	 * is empty when the id does not exist.
	 */
	public Set<Long> getChildGroups(long id) throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<Long> result = new HashSet<>();

		try {
			stmt = conn.prepareStatement(SQL_GET_CHILD_GROUPS);
			DBUtility.setLong(stmt, 1, id);
			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(DBUtility.getLong(rs, 1));
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return result;
	}

}
