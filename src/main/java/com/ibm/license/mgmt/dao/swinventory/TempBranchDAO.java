/*
 * Builds a not-logged work table of branches. Each branch links a software component to a title
 * release that is related to it directly or through a chain of release-to-release relationships,
 * and carries a chain length, a charged flag and ranking data. A caller creates the table with
 * prepareTable, adds length-1 rows with moveBranches and lengthens them pass by pass with
 * mergeLongBranches. It then adds user-defined rows with moveCustomBranches, flags components with
 * several releases in updateComplex, and marks one default row per component in updateDefault.
 * loadAll reads the rows back and dropTable removes the table. updateDefault scores distances only
 * on rows that updateComplex has already flagged, so updateComplex must run first.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.DefinitionSource;
import com.ibm.license.mgmt.dao.constants.RelationshipType;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.StringUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TempBranchDAO extends DAO {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The trailing space lets every SQL string below append the next keyword straight after the
	 * table name.
	 */
	public static final String TABLE_NAME = notLoggedTablePrefix("adm") + "temp_branch ";
	/**
	 * Placeholder replaced with the SELECT text of a SessionTmpTable holding the caller's
	 * component ids.
	 */
	private static final String IN_CLAUSE = "%INCLAUSE%";
	/**
	 * Placeholder replaced with release_guid or release_id, the last tie-breaker when a default
	 * branch is picked.
	 */
	private static final String RELEASE_CONDITION = "%RELEASE_CONDITION%";
	/**
	 * Added to the distance of releases from the IBM_NO_LIC_ISOTAG definition source, so they rank
	 * after almost any other candidate.
	 */
	private static final int DISTANCE_PENALTY_FOR_SWID_TAGS = 20_000;
	/**
	 * lev_distance is a smallint column, so every computed distance is capped here before it is
	 * narrowed to short.
	 */
	private static final int MAX_DISTANCE = Short.MAX_VALUE;

	/**
	 * The column order must match the reads in createVOFromResultSet, including lev_distance
	 * before length.
	 */
	private static final String SQL_LOAD_ALL = " select "
			+ "   release_id, "
			+ "   release_guid, "
			+ "   component_id, "
			+ "   is_charged, "
			+ "   is_complex, "
			+ "   is_default,"
			+ "   is_custom,"
			+ "   lev_distance,"
			+ "   length "
			+ " from " + TABLE_NAME;

	/**
	 * A new row gets lev_distance 1000 unless updateLevDistance overwrites it, so unscored rows
	 * rank after scored rows whose distance is under 1000.
	 */
	private static final String SQL_CREATE_TABLE = createTable(TABLE_NAME,
			" ("
					+ "    release_id         bigint       not null,"
					+ "    release_guid       varchar(36)  not null,"
					+ "    component_id       bigint       not null,"
					+ "    is_charged         smallint     not null    default 0,"
					+ "    is_complex         smallint     not null    default 0,"
					+ "    is_default         smallint     not null    default 0,"
					+ "    is_custom          smallint     not null    default 0,"
					+ "    length             smallint     not null,"
					+ "    lev_distance       smallint     not null    default 1000"
					+ "  ) ", "  not logged initially ");

	/**
	 * All three indexes lead with component_id, the column that every merge and ranking below
	 * joins or partitions on.
	 */
	private static final String SQL_CREATE_INDEX_ON_TMP_BRANCH_01 = createIndex(
			"create index " + indexNamePrefix("adm") + "tmp_branch_idx01 ON " + TABLE_NAME + "( component_id)",
			"collect statistics");

	private static final String SQL_CREATE_INDEX_ON_TMP_BRANCH_02 = createIndex(
			"create index " + indexNamePrefix("adm") + "tmp_branch_idx02 ON " + TABLE_NAME + "( component_id, is_custom)",
			"collect statistics");

	private static final String SQL_CREATE_INDEX_ON_TMP_BRANCH_03 = createIndex(
			"create index " + indexNamePrefix("adm") + "tmp_branch_idx03 ON " + TABLE_NAME + "( component_id, release_id)",
			"collect statistics");

	/**
	 * Inserts the length-1 branches: current (valid_to at max timestamp) non-component releases
	 * whose relationship has one of the given components as its sink. A FREE pvu_type gives the
	 * FREE value, and any other type gives CHARGED.
	 */
	private static final String SQL_MOVE_BRANCHES = " insert into " + TABLE_NAME + " ("
			+ "    release_id, release_guid, component_id, is_charged, is_complex, length "
			+ " ) "
			+ " select "
			+ "   release.id, "
			+ cast("release.guid", "varchar(36)") + ","
			+ "    comp.id,"
			+ "    case "
			+ "     when relationship.pvu_type = '" + RelationshipType.FREE.getName() + "' "
			+ "     then " + RelationshipType.FREE.getValue() + " "
			+ "  else "
			+ "     " + RelationshipType.CHARGED.getValue() + " "
			+ "  end,"
			+ "    0,"
			+ "    1 "
			+ " from sam.software_relationships relationship "
			+ " join sam.software_components_persistent comp on comp.guid = relationship.sink_guid "
			+ " join sam.software_title_releases_persistent release on release.guid = relationship.source_guid "
			+ " join sam.software_title_releases_scd scd on scd.id = release.id and scd.valid_to = " + DBUtility.printMaxTimestamp()
			+ " where "
			+ "   relationship.deleted = 0 and release.deleted = 0 and "
			+ "   comp.id IN (" + IN_CLAUSE + ") and "
			+ "   scd.is_component = 0 ";

	/**
	 * One extension pass: for every branch of the bound length, each release whose relationship
	 * sinks into that branch's release becomes a new branch one step longer. The row is free if
	 * the relationship is FREE or the extended branch already has is_charged 0. Rows already
	 * present for the same component, release and charge are left alone, so a cycle of
	 * relationships adds nothing new.
	 */
	private static final String SQL_MERGE_LONG_BRANCHES = " merge into " + TABLE_NAME + " branch "
			+ " using ( "
			+ "   select distinct "
			+ "     target_release.id as release_id, "
			+ "     target_release.guid as release_guid, "
			+ "     b.component_id as component_id, "
			+ "     case "
			+ "       when relationship.pvu_type = '" + RelationshipType.FREE.getName() + "' or b.is_charged = 0 "
			+ "       then " + RelationshipType.FREE.getValue() + " "
			+ "      else " + RelationshipType.CHARGED.getValue() + " "
			+ "    end as is_charged, "
			+ "     max(b.length + 1) as length "
			+ "   from sam.software_relationships relationship "
			+ "   join sam.software_title_releases_persistent release on release.guid = relationship.sink_guid "
			+ "   join " + TABLE_NAME + " b on release.id = b.release_id "
			+ "   join sam.software_title_releases_persistent target_release on target_release.guid = relationship.source_guid "
			+ "    where "
			+ "     b.length = ? and " // current branch length, starts at 1 and grows by 1 on every pass
			+ "     relationship.deleted = 0 and release.deleted = 0 and target_release.deleted = 0 and "
			+ "     b.component_id in (" + IN_CLAUSE + ") "
			+ "    group by target_release.id, target_release.guid, b.component_id, relationship.pvu_type, b.is_charged "
			+ " ) as relation "
			+ " on ( "
			+ "  branch.component_id = relation.component_id and "
			+ "   branch.release_id = relation.release_id and "
			+ "   branch.is_charged = relation.is_charged "
			+ " ) "
			+ " when not matched then "
			+ "   insert(release_id, release_guid, component_id, is_charged, length) "
			+ "   values(relation.release_id, " + cast("relation.release_guid", "varchar(36)") + ", relation.component_id, relation.is_charged, relation.length)"
			+ semicolonForMSSQL();

	/**
	 * Takes the maximum over the whole table, including rows of components outside the current
	 * set.
	 */
	private static final String SQL_GET_MAX_LENGTH = " select max(length) "
			+ " from " + TABLE_NAME;

	/**
	 * Copies live custom branches from adm.branch. Per component, length is the rank by latest
	 * last_modified, so the newest gets 1, and is_custom 2 rows get 32760 so they rank last by
	 * length. An existing row only has its is_custom value updated.
	 */
	private static final String SQL_MOVE_CUSTOM_BRANCHES = " merge into " + TABLE_NAME + " branch "
			+ " using (  "
			+ "	select "
			+ "		release_id, "
			+ "		rel.guid as release_guid, "
			+ "		component_id, "
			+ "		is_charged, "
			+ "		max(is_custom) as is_custom, "
			+ "		row_number() over (partition by component_id order by max(last_modified) desc) as length "
			+ " 	from adm.branch b "
			+ "   join sam.software_components_persistent scp on scp.id = b.component_id and scp.deleted = 0 "
			+ "   join sam.software_title_releases_persistent rel on rel.id = b.release_id and rel.deleted = 0 "
			+ "	where is_custom <> " + 0 + " and is_deleted = 0 "
			+ "	group by release_id, rel.guid, component_id, is_charged "
			+ " ) as relation "
			+ " on ( "
			+ "  branch.component_id = relation.component_id and "
			+ "   branch.release_id = relation.release_id and "
			+ "   branch.is_charged = relation.is_charged "
			+ " ) "
			+ " when matched and (branch.is_custom <> relation.is_custom) then "
			+ " 	update set branch.is_custom = relation.is_custom "
			+ " when not matched then "
			+ "   insert (release_id, release_guid, component_id, is_charged, is_custom, length) "
			+ "   values (relation.release_id, " + cast("relation.release_guid", "varchar(36)") + ", relation.component_id, relation.is_charged, relation.is_custom, case when relation.is_custom = " + 2 + " then " + 32760 + " else relation.length end)"
			+ semicolonForMSSQL();

	/**
	 * counter is the number of distinct releases per component. Every row is flagged complex (1)
	 * unless its component reaches exactly one release; the counter >= 1 test holds for every
	 * grouped component.
	 */
	private static final String SQL_UPDATE_COMPLEX_BRANCHES = " merge into " + TABLE_NAME + " branch "
			+ " using ( "
			+ "   select "
			+ "     count(distinct release_id) as counter, "
			+ "     component_id "
			+ "   from " + TABLE_NAME
			+ "   group by component_id "
			+ " ) as component_counter "
			+ " on branch.component_id = component_counter.component_id "
			+ " when matched and component_counter.counter >= 1 then "
			+ " update set branch.is_complex = case when component_counter.counter = 1 then 0 else 1 end " + semicolonForMSSQL();

	// algorithm get shortest path and then release with higher priority on charged
	// vs free
	private static final String SQL_UPDATE_DEFAULT_BRANCHES_FOR_NOT_UI_CUSTOM = " merge into " + TABLE_NAME + " branch "
			+ " using ( "
			+ "   select "
			+ "     component_id, "
			+ "     release_id, "
			+ "     is_charged "
			+ "   from ( "
			+ "     select "
			+ "       min(length) as min_path, "
			+ "       min(lev_distance) as levensthein_distance, "
			+ "       component_id, "
			+ "       release_id, "
			+ "       is_charged, "
			+ "       row_number() over (partition by component_id order by " + "min(length), min(lev_distance), is_charged DESC, " + RELEASE_CONDITION + " ) row_number "
			+ "     from " + TABLE_NAME
			+ "		where component_id not in (select distinct component_id from " + TABLE_NAME + " where is_custom = " + 1 + ")"
			+ "      group by component_id, release_id, release_guid, is_charged "
			+ "   ) as internal "
			+ "   where row_number = 1 "
			+ " ) as d "
			+ " on branch.component_id = d.component_id and branch.release_id = d.release_id and branch.is_charged = d.is_charged "
			+ " when matched then "
			+ " update set branch.is_default = 1" + semicolonForMSSQL();

	/**
	 * For components that have is_custom 1 rows, the default comes only from those rows, ranked by
	 * length alone. Because custom lengths are recency ranks, the most recently modified one wins.
	 */
	private static final String SQL_UPDATE_DEFAULT_BRANCHES_FOR_UI_CUSTOM = " merge into " + TABLE_NAME + " branch "
			+ " using ( "
			+ "   select "
			+ "     component_id, "
			+ "     release_id, "
			+ "     is_charged "
			+ "   from ( "
			+ "     select "
			+ "       component_id, "
			+ "       release_id, "
			+ "       is_charged, "
			+ "       row_number() over (partition by component_id order by " + "min(length)) row_number "
			+ "     from " + TABLE_NAME
			+ "		where is_custom = " + 1
			+ "     group by component_id, release_id, is_charged "
			+ "   ) as internal "
			+ "   where row_number = 1 "
			+ " ) as d "
			+ " on branch.component_id = d.component_id and branch.release_id = d.release_id and branch.is_charged = d.is_charged "
			+ " when matched then "
			+ " update set branch.is_default = 1" + semicolonForMSSQL();

	/**
	 * Creates the work table, then locks it through DBUtility's lock helper, which is called with
	 * 3 and true; SQL errors surface as SlmException.
	 */
	public void prepareTable() throws SlmException {
		Connection connection = null;
		try {
			try {
				connection = getConnection();
				DBUtility.createTable(SQL_CREATE_TABLE, connection);
				DBUtility.lockTableTryMultipleTimes(connection, TABLE_NAME, 3, true);
			} catch (SQLException sqle) {
				throw SqlUtility.sqlToSlmException(sqle);
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Builds the three indexes, commits through the transaction manager, and only then runs
	 * runstats so the statistics cover the filled table and its indexes.
	 */
	public void createTempBranchIndexes() throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ITransactionManager trMgr = TransactionManagerFactory.getTransactionManager();

		try {
			stmt = conn.prepareStatement(SQL_CREATE_INDEX_ON_TMP_BRANCH_01);
			stmt.execute();
			DBUtility.close(stmt);

			stmt = conn.prepareStatement(SQL_CREATE_INDEX_ON_TMP_BRANCH_02);
			stmt.execute();
			DBUtility.close(stmt);

			stmt = conn.prepareStatement(SQL_CREATE_INDEX_ON_TMP_BRANCH_03);
			stmt.execute();
			DBUtility.close(stmt);

			trMgr.commit();

			DBUtility.runRunstatsOnTable(conn, TABLE_NAME);

		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "createTempBranchIndexes");
			throw SqlUtility.sqlToSlmException(e);
		} catch (TransactionException e) {
			LT.error("Exception during commiting createTempBranchIndexes", e);
			throw new SlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
	}

	public void dropTable() throws SlmException {
		DBUtility.dropTable(TABLE_NAME, getConnection(), true);
	}

	/**
	 * Returns every row in the table, for all components, as TempBranchVO objects; the list is
	 * empty if the table has no rows.
	 */
	public List<TempBranchVO> loadAll() throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TempBranchVO> result = new ArrayList<TempBranchVO>();
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_LOAD_ALL);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add((TempBranchVO) createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}

	/**
	 * Inserts length-1 branches for the given component ids only; the temporary id table is closed
	 * after the insert runs.
	 */
	public void moveBranches(final Set<Long> components) throws SlmException {
		Connection con = getConnection();
		PreparedStatement stmt = null;

		try (SessionTmpTable tmpTable = new SessionTmpTable(con, components)) {
			stmt = con.prepareStatement(SQL_MOVE_BRANCHES.replaceFirst(IN_CLAUSE, tmpTable.returnSelect()));
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Repeats the extension pass, binding length 1, 2, 3 and so on, until a pass leaves the
	 * table's maximum length below the next length. Example: with only length-1 rows, pass 1 adds
	 * length-2 rows and the max becomes 2, so pass 2 runs; if pass 2 adds nothing, the max stays 2
	 * and 3 <= 2 ends the loop.
	 */
	public void mergeLongBranches(final Set<Long> components) throws SlmException {
		Connection con = getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtMaxLength = null;
		short length = 1;
		short maxLength = 0;

		try (SessionTmpTable tmpTable = new SessionTmpTable(con, components)) {
			do {
				stmt = con.prepareStatement(SQL_MERGE_LONG_BRANCHES.replaceFirst(IN_CLAUSE, tmpTable.returnSelect()));
				// The post-increment binds the current length and leaves the next one for the loop
				// test.
				DBUtility.setShort(stmt, 1, length++);
				stmt.executeUpdate();

				stmtMaxLength = con.prepareStatement(SQL_GET_MAX_LENGTH);
				rs = stmtMaxLength.executeQuery();
				// max(length) returns exactly one row, so the cursor is moved onto it before it is
				// read.
				DBUtility.forceNextResultSet(rs);
				maxLength = DBUtility.getShort(rs, 1);

				DBUtility.close(stmt);
				DBUtility.close(stmtMaxLength);
				DBUtility.close(rs);
			} while (length <= maxLength);
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(stmtMaxLength);
			DBUtility.close(rs);
		}
	}

	/**
	 * Merges user-defined branches into the table for every component, not only a given set.
	 */
	public void moveCustomBranches() throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_MOVE_CUSTOM_BRANCHES);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Sets is_complex on every row of the table from the release count of its component.
	 */
	public void updateComplex() throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_UPDATE_COMPLEX_BRANCHES);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Keyed on component and release only, so rows that differ just in is_charged get the same
	 * distance.
	 */
	private static final String SQL_UPDATE_BRANCH_DISTANCE = "update " + TABLE_NAME + " set "
			+ " lev_distance = ? "
			+ "where "
			+ " component_id = ? "
			+ " and release_id = ? ";

	/**
	 * Selects the length-1 complex rows of components that have more than one such row, with the
	 * current component and release names and the release's definition source. Only these rows are
	 * scored by updateLevDistance.
	 */
	private final String SQL_SELECT_BRANCHES_TO_MODIFY_DISTANCE = "with more_than_one_default(component_id) as ( " +
			"select " +
			"   component_id " +
			"from " +
			TABLE_NAME +
			" where " +
			"   is_complex = 1 " +
			"   and length = 1 " +
			"group by " +
			"   component_id " +
			"having " +
			"   count(*) > 1) " +

			"select " +
			"   c.name," +
			"   c.id," +
			"   s.name," +
			"   s.id, " +
			"   s.definition_source_remote_id " +
			"from " +
			TABLE_NAME + " b " +
			"join " +
			"	sam.software_title_releases_scd s on " +
			"	s.id = b.release_id and s.valid_to = " + DBUtility.printMaxTimestamp() +
			" " +
			"JOIN " +
			"	sam.software_components_scd c on " +
			"	c.id = b.component_id and c.valid_to = " + DBUtility.printMaxTimestamp() +
			" " +
			"join " +
			" " +
			"	more_than_one_default mtod on " +
			" " +
			"	mtod.component_id = b.component_id " +
			"where " +
			"   b.is_complex = 1 " +
			"   and length = 1 ";

	/**
	 * Case-insensitive alternatives whose presence in only one of the two names adds a penalty in
	 * updateLevDistance.
	 */
	private static final String NOT_PREFFERED_NAMES = "lite|add-on|limited|non production|non-production|fct|express";

	/**
	 * One candidate row to score. Equality and hash use componentId and releaseId only, so rows
	 * for the same pair collapse to one map entry.
	 */
	private static class BranchInfo {
		String componentName;
		long componentId;
		String releaseName;
		long releaseId;
		long releaseDefinitionSourceRemoteId;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (componentId ^ (componentId >>> 32));
			result = prime * result + (int) (releaseId ^ (releaseId >>> 32));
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
			BranchInfo other = (BranchInfo) obj;
			if (componentId != other.componentId)
				return false;
			if (releaseId != other.releaseId)
				return false;
			return true;
		}

	}

	/**
	 * Runs the candidate query and maps each row in column order; returns an empty list when no
	 * component has several direct complex releases.
	 */
	private List<BranchInfo> getBranchesToUpdateDistance() throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BranchInfo> result = new LinkedList<>();
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_SELECT_BRANCHES_TO_MODIFY_DISTANCE);
			rs = stmt.executeQuery();
			while (rs.next()) {
				BranchInfo bi = new BranchInfo();
				int i = 1;
				bi.componentName = DBUtility.getString(rs, i++);
				bi.componentId = DBUtility.getLong(rs, i++);
				bi.releaseName = DBUtility.getString(rs, i++);
				bi.releaseId = DBUtility.getLong(rs, i++);
				bi.releaseDefinitionSourceRemoteId = DBUtility.getLong(rs, i++);
				result.add(bi);
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}

	/**
	 * Scores each candidate as the Levenshtein distance between the component and release names,
	 * adds penalties, caps the result at MAX_DISTANCE, and writes all scores in one batch.
	 */
	private void updateLevDistance() throws SlmException {
		final int penaltyFactor = 2;
		List<BranchInfo> branches = getBranchesToUpdateDistance();
		Map<BranchInfo, Integer> branchesToUpdate = new HashMap<>();
		for (BranchInfo branch : branches) {
			Integer distance = StringUtil.levenshteinDistance(branch.componentName, branch.releaseName);

			Pattern limited = Pattern.compile(NOT_PREFFERED_NAMES, Pattern.CASE_INSENSITIVE);
			Matcher softwareMatcher = limited.matcher(branch.releaseName);
			Matcher componentMatcher = limited.matcher(branch.componentName);

			boolean componentMatched = componentMatcher.find();
			// The penalty applies only when exactly one name contains a listed word: twice the
			// length of the first match. Example: component "Foo", release "Foo Express" matches
			// "Express", adding 7 * 2 = 14.
			if (componentMatched != softwareMatcher.find()) {
				distance += (componentMatched ? componentMatcher.group().length() * penaltyFactor
						: softwareMatcher.group().length() * penaltyFactor);
			}
			if (branch.releaseDefinitionSourceRemoteId == DefinitionSource.IBM_NO_LIC_ISOTAG.getId()) {
				distance += DISTANCE_PENALTY_FOR_SWID_TAGS;
			}

			// The cap keeps shortValue() below from wrapping to a negative number.
			if (distance > MAX_DISTANCE) {
				distance = MAX_DISTANCE;
			}

			branchesToUpdate.put(branch, distance);
		}
		// With no candidates, no statement is prepared.
		if (!branchesToUpdate.isEmpty()) {
			Connection con = null;
			PreparedStatement stmt = null;
			try {
				con = getConnection();
				stmt = con.prepareStatement(SQL_UPDATE_BRANCH_DISTANCE);
				for (Map.Entry<BranchInfo, Integer> entry : branchesToUpdate.entrySet()) {
					DBUtility.setShort(stmt, 1, entry.getValue().shortValue());
					DBUtility.setLong(stmt, 2, entry.getKey().componentId);
					DBUtility.setLong(stmt, 3, entry.getKey().releaseId);
					DBUtility.addBatchUpdate(stmt);
				}
				DBUtility.sendBatchUpdate(stmt);
			} catch (SQLException e) {
				throw SqlUtility.sqlToSlmException(e);
			} finally {
				DBUtility.close(stmt);
			}
		}
	}

	/**
	 * Breaks the final ranking tie by release_id.
	 */
	public void updateDefault() throws SlmException {
		updateDefault(false);
	}

	/**
	 * Distances are written first because the ranking reads lev_distance. The first merge covers
	 * components with no is_custom 1 row: it ranks by shortest length, then lowest distance, then
	 * charged before free, then the release column chosen by guidBased. The second merge covers
	 * components that have is_custom 1 rows.
	 */
	public void updateDefault(final boolean guidBased) throws SlmException {
		updateLevDistance();
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = getConnection();
			stmt = con.prepareStatement(
					SQL_UPDATE_DEFAULT_BRANCHES_FOR_NOT_UI_CUSTOM.replaceAll(RELEASE_CONDITION, guidBased ? "release_guid" : "release_id"));
			stmt.executeUpdate();

			DBUtility.close(stmt);

			stmt = con.prepareStatement(SQL_UPDATE_DEFAULT_BRANCHES_FOR_UI_CUSTOM);
			stmt.executeUpdate();

		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	@Override
	protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
		TempBranchVO vo = new TempBranchVO();
		int i = 1;
		vo.releaseId = DBUtility.getLong(rs, i++);
		vo.releaseGuid = DBUtility.getString(rs, i++);
		vo.componentId = DBUtility.getLong(rs, i++);
		vo.isCharged = DBUtility.getBoolean(rs, i++);
		vo.isComplex = DBUtility.getBoolean(rs, i++);
		vo.isDefault = DBUtility.getBoolean(rs, i++);
		vo.isCustom = DBUtility.getBoolean(rs, i++);
		vo.levDistance = DBUtility.getShort(rs, i++);
		vo.length = DBUtility.getShort(rs, i++);
		return vo;
	}

	/**
	 * One row of the work table. The getters and setters work on its fields directly, and toString
	 * leaves out isCustom.
	 */
	public static class TempBranchVO extends PersistentVO {
		private long releaseId;
		private String releaseGuid;
		private long componentId;
		private short length;
		private short levDistance;
		private boolean isComplex;
		private boolean isCharged;
		private boolean isDefault;
		private boolean isCustom;

		public boolean isCustom() {
			return isCustom;
		}

		public void setIsCustom(boolean isCustom) {
			this.isCustom = isCustom;
		}

		public long getReleaseId() {
			return releaseId;
		}

		public void setReleaseId(long releaseId) {
			this.releaseId = releaseId;
		}

		public String getReleaseGuid() {
			return releaseGuid;
		}

		public void setReleaseGuid(String releaseGuid) {
			this.releaseGuid = releaseGuid;
		}

		public long getComponentId() {
			return componentId;
		}

		public void setComponentId(long componentId) {
			this.componentId = componentId;
		}

		public boolean getIsCharged() {
			return isCharged;
		}

		public void setIsCharged(boolean isCharged) {
			this.isCharged = isCharged;
		}

		public short getLength() {
			return length;
		}

		public void setLength(short length) {
			this.length = length;
		}

		public boolean isComplex() {
			return isComplex;
		}

		public void setComplex(boolean complex) {
			isComplex = complex;
		}

		public boolean isDefault() {
			return isDefault;
		}

		public void setDefault(boolean isDefault) {
			this.isDefault = isDefault;
		}

		public short getLevDistance() {
			return levDistance;
		}

		public void setLevDistance(short levDistance) {
			this.levDistance = levDistance;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("TempBranchVO [releaseId=");
			builder.append(releaseId);
			builder.append(", releaseGuid=");
			builder.append(releaseGuid);
			builder.append(", componentId=");
			builder.append(componentId);
			builder.append(", length=");
			builder.append(length);
			builder.append(", levDistance=");
			builder.append(levDistance);
			builder.append(", isComplex=");
			builder.append(isComplex);
			builder.append(", isCharged=");
			builder.append(isCharged);
			builder.append(", isDefault=");
			builder.append(isDefault);
			builder.append("]");
			return builder.toString();
		}

	}

}
