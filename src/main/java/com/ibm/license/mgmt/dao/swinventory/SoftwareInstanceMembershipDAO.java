/*
 * Keeps the adm.software_instance_membership table, which pairs each product inventory row
 * (prod_inv) with the computer groups its computer belongs to, and provides SQL fragments that
 * pick out which product, metric and group combinations need reaggregation. A full refresh runs in
 * three steps. First, createAndFillTempTable writes the current pairs from the group membership
 * view into a scratch table. Next, createIndexes indexes that table and gathers statistics. Last,
 * mergeNewGroupMembers adds missing pairs, removes stale ones and adds group 0 rows. The
 * reaggregation fragments compare the scratch table with the main table, so they only give results
 * between the fill and the merge. insertGroupMembers merges a filtered subset without the scratch
 * table. All methods work on the connection returned by getConnection.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SoftwareInstanceMembershipDAO extends DAO {
	//~ Static fields ------------------------------------------------------------------------------

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = SoftwareInstanceMembershipDAO.class.getName();

	private static final String TABLE_NAME = "adm.software_instance_membership";

	/**
	 * The scratch table holds freshly computed pairs and is dropped and rebuilt on each refresh.
	 */
	private static final String TMP_TABLE_NAME = notLoggedTablePrefix("adm") + "tmp_instance_membership";
	private static final String COMPUTER_GROUP_MEMBERSHIPS_VIEW_NAME = "forlmt.computer_group_memberships_v";

	/**
	 * Callers swap these tokens for real SQL with String.replace; DATE_PLACEHOLDER is the cutoff
	 * date the reaggregation queries compare against.
	 */
	public static final String DATE_PLACEHOLDER = "%DATE_PLACEHOLDER%";
	public static final String WHERE_PLACEHOLDER = "%WHERE_PLACEHOLDER%";

	/**
	 * new_rels is the union of pairs found only in the scratch table (memberships gained) and
	 * pairs found only in the main table for computers that are live or were deleted on or after
	 * the cutoff (memberships lost). Example: prod_inv 7 moves from group 3 to group 5, so the
	 * scratch table has (7,5) and the main table has (7,3). Both pairs land in new_rels, and both
	 * groups get a row. Rows are grouped per bundle product and group, with the flexpoint metric
	 * id written as a constant and the date range taken as min start to max end.
	 */
	public static final String SQL_SELECT_FLEXPOINTS_FOR_REAGGREGATION = "( "
	+ "select    b.product_id, " + MetricType.FLEXPOINT.getId() + " as metric_id,   new_rels.computer_group_id as report_group_id, "
	+ cast("min(p.start_time)", "date") + " as start_date, " + cast("max(p.end_time)", "date") + " as end_date"
	+ "  from ( (   select prod_inv_id, computer_group_id from " + TMP_TABLE_NAME + " " + withUrMSSQL()
	+ "  except   select prod_inv_id, computer_group_id from " + TABLE_NAME + " " + withUrMSSQL() + " ) union  (   "
	+ "select prod_inv_id, computer_group_id from " + TABLE_NAME + " sim " + withUrMSSQL() + "  join " 
	+ "adm.prod_inv pi " + withUrMSSQL() + " on sim.prod_inv_id = pi.id   join "  + "ibm.computer_hw hw "  + withUrMSSQL() + 
	" on hw.computer_id = pi.computer_id and (hw.deleted = 0 or (hw.deleted = 1 and hw.deleted_time >= " 
	+ DATE_PLACEHOLDER + "))   except   select prod_inv_id, computer_group_id from " + TMP_TABLE_NAME
	+ " " + withUrMSSQL() + " )) as new_rels  inner join " + "adm.prod_inv p "
	+ withUrMSSQL() + "  on p.id = new_rels.prod_inv_id and "  + cast("p.start_time", "date")
	+ " < " +  DATE_PLACEHOLDER + " inner join "  + "ibm.bundles_v b "
	+ withUrMSSQL() + "  on p.bundle_id = b.id and b.id <> 0  inner join dbo.computer_groups cg "
	+ withUrMSSQL() + " on cg.id = new_rels.computer_group_id  where cg.skip_calculate_software_aggregates = 0  group by b.product_id, new_rels.computer_group_id "
	+ withUrDB2() + " ) ";
	
	/**
	 * Matches the flexpoint query, except that product and metric come from the prod_inv branch,
	 * and the grouping also includes the branch metric.
	 */
	public static final String SQL_SELECT_INSTANCES_FOR_REAGGREGATION = "( "
	+ "select    b.product_id,    b.metric_id,    new_rels.computer_group_id as report_group_id, "
	+ cast("min(p.start_time)", "date") + " as start_date, " + cast("max(p.end_time)", "date") + " as end_date"
	+ "  from ( (   select prod_inv_id, computer_group_id from " + TMP_TABLE_NAME + " " + withUrMSSQL()
	+ "  except   select prod_inv_id, computer_group_id from " + TABLE_NAME + " " + withUrMSSQL() + " ) union  (   "
	+ "select prod_inv_id, computer_group_id from " + TABLE_NAME + " sim " + withUrMSSQL() + "  join " 
	+ "adm.prod_inv pi " + withUrMSSQL() + " on sim.prod_inv_id = pi.id   join "  + "ibm.computer_hw hw "  + withUrMSSQL() + 
	" on hw.computer_id = pi.computer_id and (hw.deleted = 0 or (hw.deleted = 1 and hw.deleted_time >= " 
	+ DATE_PLACEHOLDER + "))   except   select prod_inv_id, computer_group_id from " + TMP_TABLE_NAME
	+ " " + withUrMSSQL() + " )) as new_rels  inner join " + "adm.prod_inv p "
	+ withUrMSSQL() + "  on p.id = new_rels.prod_inv_id and "  + cast("p.start_time", "date")
	+ " < " +  DATE_PLACEHOLDER + " inner join " + "adm.branch b " + withUrMSSQL()
	+ "  on p.branch_id = b.id  inner join dbo.computer_groups cg " + withUrMSSQL()
	+ " on cg.id = new_rels.computer_group_id  where cg.skip_calculate_software_aggregates = 0  group by b.product_id, b.metric_id, new_rels.computer_group_id "
	+ withUrDB2() + " ) ";
	
	/**
	 * Stands for a subquery text that must expose an id column of computer group ids.
	 */
	public static final String SQL_QUERY_PLACEHOLDER_1 = "%SQL_QUERY_PLACEHOLDER_1%";
	
	/**
	 * Takes every stored membership of the groups that the placeholder subquery lists, not a
	 * difference. The inner join to aggr_last_dates keeps only groups that already have a last
	 * date for the branch metric, and only instances that started before that date. The end date
	 * is capped at the last date. Example: if max end_time falls in June and last_date falls in
	 * March, end_date is March.
	 */
	public static final String SQL_SELECT_INSTANCES_FOR_NEW_ENABLED_GROUPS_FOR_REAGGREGATION = "( "
	+ "select    b.product_id,    b.metric_id,    new_rels.computer_group_id as report_group_id, "
	+ cast("min(p.start_time)", "date") + " as start_date,    "
	+ "case when (max(ald.last_date) is not null and max(ald.last_date) < max(p.end_time)) then max(ald.last_date) "
	+ "else " + cast("max(p.end_time)", "date") + " end as end_date"
	+ "  from (  select tt.prod_inv_id, tt.computer_group_id from " + TABLE_NAME + " tt " + withUrMSSQL()
	+ "  join " +  SQL_QUERY_PLACEHOLDER_1 + " tmp on tmp.id = tt.computer_group_id ) as new_rels  inner join " 
	+ "adm.prod_inv p " + withUrMSSQL()
	+ "  on p.id = new_rels.prod_inv_id and "  + cast("p.start_time", "date") + " < "
	+ DATE_PLACEHOLDER + " inner join " + "adm.branch b " + withUrMSSQL()
	+ "  on p.branch_id = b.id and b.id <> 0  inner join dbo.computer_groups cg " + withUrMSSQL()
	+ " on cg.id = new_rels.computer_group_id  inner join "
	+ "adm.aggr_last_dates ald on ald.report_group_id = new_rels.computer_group_id and ald.metric_type_id = b.metric_id  "
	+ "where    cg.skip_calculate_software_aggregates = 0    and p.start_time < ald.last_date  group by b.product_id, b.metric_id, new_rels.computer_group_id "
	+ withUrDB2() + " ) ";
	
	/**
	 * Flexpoint counterpart of the query above; it looks up aggr_last_dates by the flexpoint
	 * metric id instead of the branch metric.
	 */
	public static final String SQL_SELECT_FLEXPOINTS_FOR_NEW_ENABLED_GROUPS_FOR_REAGGREGATION = "( "
	+ "select    b.product_id, " + MetricType.FLEXPOINT.getId() + " as metric_id,   new_rels.computer_group_id as report_group_id, "
	+ cast("min(p.start_time)", "date") + " as start_date,    "
	+ "case when (max(ald.last_date) is not null and max(ald.last_date) < max(p.end_time)) then max(ald.last_date) "
	+ "else " + cast("max(p.end_time)", "date") + " end as end_date"
	+ "  from (  select tt.prod_inv_id, tt.computer_group_id from " +  TABLE_NAME + " tt " + withUrMSSQL()
	+ "  join " +  SQL_QUERY_PLACEHOLDER_1 + " tmp on tmp.id = tt.computer_group_id ) as new_rels  inner join " 
	+ "adm.prod_inv p " + withUrMSSQL()
	+ "  on p.id = new_rels.prod_inv_id and "  + cast("p.start_time", "date") + " < "
	+ DATE_PLACEHOLDER + " inner join "  + "ibm.bundles_v b " + withUrMSSQL()
	+ "  on p.bundle_id = b.id  inner join dbo.computer_groups cg " + withUrMSSQL()
	+ " on cg.id = new_rels.computer_group_id  inner join " + "adm.aggr_last_dates ald on ald.report_group_id = new_rels.computer_group_id and ald.metric_type_id = "
	+ MetricType.FLEXPOINT.getId() + " where    cg.skip_calculate_software_aggregates = 0   and p.start_time < ald.last_date  "
	+ "group by b.product_id, new_rels.computer_group_id "
	+ withUrDB2() + " ) ";
	
	/**
	 * Both columns are not null, so every scratch row is a complete pair.
	 */
	private static final String CREATE_TMP_TABLE = createTable(TMP_TABLE_NAME,
	" ( prod_inv_id bigint not null,"
			+ "computer_group_id bigint not null ) ", " not logged initially ");
	
	/**
	 * The index covers exactly the two columns used by the except clauses, the merge join and the
	 * outer join in the stale-row removal.
	 */
	private static final String SQL_CREATE_INDEX_01 =
		createIndex("create index " + indexNamePrefix("adm") + "tmp_instance_idx01 ON " + TMP_TABLE_NAME
	+ "( prod_inv_id, computer_group_id)", "collect statistics");
	
	/**
	 * distinct collapses repeated group and computer pairs from the view before they fan out to
	 * prod_inv rows. Example: computer 10 listed twice in group 2 with 3 prod_invs yields 3
	 * scratch rows, not 6.
	 */
	private static final String SQL_FILL_TMP_TABLE_PART_1 = 
			"with "
			+ 	"tmpUnion(computer_group_id, computer_id) as ( " 
			+ 	"\tselect computer_group_id, computer_id from "+ COMPUTER_GROUP_MEMBERSHIPS_VIEW_NAME + "), "
			+ 	"tmpDistinctUnion(computer_group_id, computer_id) as ("
			+ 	"\tselect distinct computer_group_id, computer_id from tmpUnion) ";
	
	/**
	 * The inner join drops computers that have no prod_inv rows and gives one row per prod_inv on
	 * each member computer.
	 */
	private static final String SQL_FILL_TMP_TABLE_PART_2 =
			" select pi.id, tmp.computer_group_id  from tmpDistinctUnion tmp  inner join " 
		    + "adm.prod_inv pi on tmp.computer_id = pi.computer_id ";

	/**
	 * The common table expression sits after the insert target on DB2 and before the insert
	 * keyword on other databases, because the two dialects accept it only in those positions.
	 */
	private static final String SQL_FILL_TMP_TABLE = 
			(isDB2() ? "" : SQL_FILL_TMP_TABLE_PART_1)
		+ " insert into " + TMP_TABLE_NAME + " " 
		+ (isDB2() ? SQL_FILL_TMP_TABLE_PART_1 : "")
		+ SQL_FILL_TMP_TABLE_PART_2;
	
	/**
	 * Only inserts pairs missing from the main table, so rerunning it adds nothing and never
	 * creates duplicates.
	 */
	private static final String SQL_MERGE_NEW_ASSIGNMENTS = "merge into " + TABLE_NAME + " sim " + "using "
			+ "( select   prod_inv_id,  computer_group_id  from " + TMP_TABLE_NAME + ") as tmp " + "on sim.prod_inv_id = tmp.prod_inv_id "
			+ "and sim.computer_group_id = tmp.computer_group_id " + "when not matched then "
			+ "insert (prod_inv_id, computer_group_id)" + "values(tmp.prod_inv_id, tmp.computer_group_id)"
			+ semicolonForMSSQL();

	/**
	 * Reads the membership view directly rather than the scratch table; WHERE_PLACEHOLDER
	 * restricts which prod_inv rows take part.
	 */
	private static final String SQL_MERGE_NEW_ASSIGNMENTS_WITHOUT_TEMP = "merge into " + TABLE_NAME + " sim " + "using "
	+ "( select   pi.id as prod_inv_id,   tmp.computer_group_id  from (    "
	+ "select computer_group_id, computer_id    from "
	+ COMPUTER_GROUP_MEMBERSHIPS_VIEW_NAME + " ) tmp  join " 
	+ "adm.prod_inv pi on tmp.computer_id = pi.computer_id " + WHERE_PLACEHOLDER + ") as tmp "
	+ "on sim.prod_inv_id = tmp.prod_inv_id " + "and sim.computer_group_id = tmp.computer_group_id " 
	+ "when not matched then "
	
	+ "insert (prod_inv_id, computer_group_id)" + "values(tmp.prod_inv_id, tmp.computer_group_id)"
	+ semicolonForMSSQL();
	
	/**
	 * Deletes stored pairs absent from the scratch table, but only for computers whose hardware
	 * row has deleted = 0. Pairs of deleted computers stay, which is why the reaggregation queries
	 * check deleted_time. Any group 0 row missing from the scratch table also matches here; the
	 * all-computers merge that mergeNewGroupMembers runs next adds it back.
	 */
	private static final String SQL_REMOVE_OLD_ASSIGNMENTS = "merge into " + TABLE_NAME + " sim " + "using "
			+ "( select   sim.prod_inv_id,  sim.computer_group_id  from " + TABLE_NAME + " sim " + " join " 
			+ "adm.prod_inv pi on sim.prod_inv_id = pi.id  join " + "ibm.computer_hw hw "
			+ "on hw.computer_id = pi.computer_id and hw.deleted = 0  left outer join " + TMP_TABLE_NAME
			+ " ts on sim.prod_inv_id = ts.prod_inv_id and sim.computer_group_id = ts.computer_group_id  "
			+ "where ts.prod_inv_id is null ) as tmp " + "on sim.prod_inv_id = tmp.prod_inv_id "
			+ "and sim.computer_group_id = tmp.computer_group_id " + "when matched then " + "delete "
			+ semicolonForMSSQL();

	/**
	 * Pairs each selected prod_inv with group id 0 and inserts only the pairs not yet stored.
	 */
	private static final String SQL_MERGE_ASSIGNMENTS_FOR_ALL_COMPUTERS = 
		"merge into " + TABLE_NAME + " sim using ( select   id as prod_inv_id,  0 as computer_group_id  "
		+ "from " + "adm.prod_inv " + WHERE_PLACEHOLDER + ") as tmp " 
		+ "on sim.prod_inv_id = tmp.prod_inv_id "
		+ "and sim.computer_group_id = tmp.computer_group_id when not matched then "
		+ "insert (prod_inv_id, computer_group_id)" + "values(tmp.prod_inv_id, tmp.computer_group_id)"
		+ semicolonForMSSQL();

	/**
	 * Group 0 is excluded because it has no entry in dbo.computer_groups and would otherwise
	 * always be deleted.
	 */
	private static final String SQL_DELETE_FOR_DELETED_COMPUTER_GROUPS = 
		"delete from " + TABLE_NAME + " where  computer_group_id <> 0 and computer_group_id not in (select id from dbo.computer_groups) ";

	/**
	 * The caller appends a parenthesised id subquery after the trailing in.
	 */
	private static final String SQL_DELETE_FOR_PROD_INVS =
		"delete from " + TABLE_NAME + " where prod_inv_id in ";

	private static final String SQL_FIND_GROUPS_FOR_INSTANCE = 
		"select computer_group_id from " + TABLE_NAME + " where prod_inv_id = ? ";
	
	
	private static final String SQL_INSERT = 
		"insert into " + TABLE_NAME + " (prod_inv_id, computer_group_id )values (?,?) ";

	
	//~ Constructors -------------------------------------------------------------------------------
	public SoftwareInstanceMembershipDAO() {
		super();
	}

	//~ Methods ------------------------------------------------------------------------------------
	/**
	 * Deletes links to groups for deleted prod_invs
	 */
	public void deleteForProdInvs (Collection<Long> deletedProdInvs) throws SlmException {
	    // An empty collection returns at once, so no session table is built and no delete runs.
	    if (!deletedProdInvs.isEmpty()) {
    		Connection conn = getConnection();
    		try {
    		    SessionTmpTable table = new SessionTmpTable(conn, deletedProdInvs);
    		    // try-with-resources closes the session table once the delete finishes, whether it
    		    // succeeds or throws.
    		    try (SessionTmpTable t = table) {
    		        DBUtility.executeUpdate(
    	                SQL_DELETE_FOR_PROD_INVS + t.returnSurroundedSelect(), conn);
    		    }
            } catch (SQLException e) {
                LT.error(CLASS_NAME, "deleteForGroups", e);
                throw SqlUtility.sqlToSlmException(e);
            }
	    }
	}

	/**
	 * Deletes memberships of computer groups that no longer exist.
	 * 
	 * @throws SlmException
	 */
	public void deleteForDeletedGroups() throws SlmException {
		Connection conn = getConnection();
		try {
			DBUtility.executeUpdate(SQL_DELETE_FOR_DELETED_COMPUTER_GROUPS, conn);
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "deleteForDeletedGroups", e);
			throw SqlUtility.sqlToSlmException(e);
		}
	}
	
	public void dropTempTable() throws SlmException {
		DBUtility.dropTable(TMP_TABLE_NAME, getConnection(), true);
	}
	
	/**
	 * Returns the ids of the computer groups the given instance belongs to.
	 * @param instanceId
	 * @throws SlmException
	 */
	public Set<Long> getComputerGroupsForInstance(Long instanceId) throws SlmException {
		// Yields an empty set when the instance has no memberships; the set also drops repeated
		// group ids.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<Long> result = new HashSet<Long>();
		try {
			stmt = getConnection().prepareStatement(SQL_FIND_GROUPS_FOR_INSTANCE);
			
			DBUtility.setLong(stmt, 1, instanceId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(DBUtility.getLong(rs, 1));
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			// The result set and statement are closed even when the query fails.
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * Must run before createIndexes and mergeNewGroupMembers, because both read the scratch table.
	 * It commits nothing itself.
	 */
	public void createAndFillTempTable() throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		try {
			// Dropping first lets a rerun succeed when a previous run left the table behind.
			DBUtility.dropTable(TMP_TABLE_NAME, conn, true);
			stmt = conn.prepareStatement(CREATE_TMP_TABLE);
			stmt.executeUpdate();
			// The create statement is closed before stmt is reused, so only the fill statement is
			// left for the finally block.
			DBUtility.close(stmt);
			
			stmt = conn.prepareStatement(SQL_FILL_TMP_TABLE);
			stmt.executeUpdate();
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "prepareAndFillTempTable", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Uses the same distinct membership expression and the same DB2 placement rule as the scratch
	 * fill, but stores group and computer pairs in adm.computer_membership.
	 */
	private static final String SQL_FILL_COMPUTER_MEMBERSHIP_TABLE = 
		(isDB2() ? "" : "with "
				+ "tmpUnion(computer_group_id, computer_id) as ( " 
				+ "\tselect computer_group_id, computer_id from "
				+ COMPUTER_GROUP_MEMBERSHIPS_VIEW_NAME + "), "
				+ "tmpDistinctUnion(computer_group_id, computer_id) as ("
				+ "\tselect distinct computer_group_id, computer_id from tmpUnion) ")
		+ " insert into " + "adm.computer_membership "
		+ "(computer_group_id, computer_id) "
		+ (isDB2() ? "with "
				+ "tmpUnion(computer_group_id, computer_id) as ( " 
				+ "\tselect computer_group_id, computer_id from "
				+ COMPUTER_GROUP_MEMBERSHIPS_VIEW_NAME + "), "
				+ "tmpDistinctUnion(computer_group_id, computer_id) as ("
				+ "\tselect distinct computer_group_id, computer_id from tmpUnion) " : "")
		+ " select computer_group_id, computer_id from tmpDistinctUnion ";
	
	public void updateComputerMembershipTable() throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		try {
			// Commits pending work first so that the truncate starts in a new transaction and
			// cannot be undone together with earlier changes.
			conn.commit();
			stmt = conn.prepareStatement(truncateTable("adm.computer_membership"));
			stmt.executeUpdate();
			
			DBUtility.close(stmt);
			// From this commit until the fill commits, other sessions see adm.computer_membership
			// empty.
			conn.commit();
			
			stmt = conn.prepareStatement(SQL_FILL_COMPUTER_MEMBERSHIP_TABLE);
			stmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "prepareAndFillTempTable", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		};
	}

	/**
	 * Expects the scratch table to exist already; rs is never opened, so closing it only handles
	 * null.
	 */
	public void createIndexes() throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ITransactionManager trMgr = TransactionManagerFactory.getTransactionManager();
		try {
			// create index and run statistics
			stmt = conn.prepareStatement(SQL_CREATE_INDEX_01);
			stmt.execute();
			DBUtility.close(stmt);
			// The commit through the transaction manager makes the new index durable before
			// statistics are collected, so the statistics cover it.
			trMgr.commit();
			DBUtility.runRunstatsOnTable(conn, TMP_TABLE_NAME);
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "createIndexes");
			throw SqlUtility.sqlToSlmException(e);
		} catch (TransactionException e) {
			LT.error("Exception during commiting createIndexes", e);
			throw new SlmException(e.getErrorCode(), e.getImplementation().getTextParameters());			
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
	}
	
	/**
	 * The order matters. New pairs are added first, then stale pairs are removed against the same
	 * scratch table, then group 0 rows are added back for every prod_inv, and finally statistics
	 * are refreshed for the changed table.
	 */
	public void mergeNewGroupMembers() throws SlmException {
		Connection conn = getConnection();
		try {
			DBUtility.executeUpdate(SQL_MERGE_NEW_ASSIGNMENTS, conn);
			DBUtility.executeUpdate(SQL_REMOVE_OLD_ASSIGNMENTS, conn);
			// Replacing the placeholder with an empty string applies the merge to all of
			// adm.prod_inv.
			DBUtility.executeUpdate(SQL_MERGE_ASSIGNMENTS_FOR_ALL_COMPUTERS.replace(WHERE_PLACEHOLDER, ""), conn);
			DBUtility.runRunstatsOnTable(conn, TABLE_NAME);
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "mergeNewGroupMembers", e); 
			throw SqlUtility.sqlToSlmException(e);
		}
	}
	
	/**
	 * prodInvQuery is raw SQL spliced inside an in list, and it must select instance_hash values.
	 * Nothing is removed here, only added.
	 */
	public void insertGroupMembers(String prodInvQuery) throws SlmException {
		Connection conn = getConnection();
		try {
			// Both merges get the same filter, so group 0 rows are added only for the prod_invs
			// that got group rows.
			String whereStatement = " WHERE instance_hash IN ( " + prodInvQuery + " ) ";

			DBUtility.executeUpdate(SQL_MERGE_NEW_ASSIGNMENTS_WITHOUT_TEMP.replace(
					 WHERE_PLACEHOLDER, whereStatement), conn);
			
			DBUtility.executeUpdate(SQL_MERGE_ASSIGNMENTS_FOR_ALL_COMPUTERS.replace(WHERE_PLACEHOLDER
					, whereStatement), conn);
			DBUtility.runRunstatsOnTable(conn, TABLE_NAME);
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "mergeNewGroupMembers", e); 
			throw SqlUtility.sqlToSlmException(e);
		}
	}
	
	/**
	 * Runs one insert per value object on the supplied connection without batching, and it does
	 * not commit. Any element that is not a SoftwareInstanceMembershipVO raises a
	 * ClassCastException.
	 */
	@Override
	protected void doInsert(Connection con, Collection<PersistentVO> pVOs) throws SlmException, SlmException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(SQL_INSERT);
			for (PersistentVO vo : pVOs) {
				SoftwareInstanceMembershipVO simvo = (SoftwareInstanceMembershipVO) vo;
				DBUtility.setLong(stmt, 1, simvo.getProdInvId());
				DBUtility.setLong(stmt, 2, simvo.getComputerGroupId());
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			LT.error("doInsert", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	
	//~ Inner Classes ------------------------------------------------------------------------------

	public static class SoftwareInstanceMembershipVO extends PersistentVO {
		/**
		 * Primitive longs, so a membership cannot carry a null id.
		 */
		private long prodInvId;
		private long computerGroupId;

		public SoftwareInstanceMembershipVO(long prodInvId, long computerGroupId) {
			super();
			this.prodInvId = prodInvId;
			this.computerGroupId = computerGroupId;
		}

		public long getProdInvId() {
			return prodInvId;
		}

		public void setProdInvId(long prodInvId) {
			this.prodInvId = prodInvId;
		}

		public long getComputerGroupId() {
			return computerGroupId;
		}

		public void setComputerGroupId(long computerGroupId) {
			this.computerGroupId = computerGroupId;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("SoftwareInstanceMembershipVO [prodInvId=");
			builder.append(prodInvId);
			builder.append(", computerGroupId=");
			builder.append(computerGroupId);
			builder.append("]");
			return builder.toString();
		}
	}

}
