/*
 * Keeps a table of pending aggregation requests. Each request is keyed by report group, product
 * and metric and carries a start and end date. New requests are queued whenever inventory,
 * branches, bundles, group membership, the catalog or usage tags change. Almost every writer takes
 * one of the SQL templates below, replaces its placeholder tokens with table names, selects or
 * literals, and splices the result into the shared SQL_MERGE statement. The merge never narrows an
 * existing request's date range and inserts only new keys. Lists of value objects go through a
 * session temp table that is created, batch-filled, indexed, merged and dropped, in that order, on
 * one connection.
 */
package com.ibm.license.mgmt.dao.aggregation;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.ExcludedTargetType;
import com.ibm.license.mgmt.dao.slmtag.ExpandedUsageMatchStatus;
import com.ibm.license.mgmt.dao.slmtag.ExpandedUsageMatchType;
import com.ibm.license.mgmt.dao.swinventory.SoftwareInstanceMembershipDAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.util.EqualsUtil;
import com.ibm.license.mgmt.util.HashCodeUtil;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access for adm.aggr_pending and the related running and ICP tables. Dialect-specific
 * fragments such as cast, withUrMSSQL, getTopRows and createSessionTable come from the DAO base
 * class, so the final SQL text depends on the database in use.
 */
public class AggrPendingDAO extends DAO {

	/** Copyright statement. */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/** Number of rows which are send in one batch. */
	private final int BATCH_RATE = 1000;
	
	/** Class name. */
	private static final String CLASS_NAME = AggrPendingDAO.class.getName();
	
	/**
	 * Table names are padded with spaces on both sides so they can be concatenated straight into
	 * SQL text. In this class the running table is only touched by deleteForGroups.
	 */
	public static final String RUNNING_TABLE_NAME = " adm.aggr_pending_running ";
	/** Table name. */
	public static final String TABLE_NAME = " adm.aggr_pending ";
	
	/** Table for ICP SLMTags **/
	public static final String ICP_TABLE_NAME = " adm.aggr_pending_icp ";
	
	/** Temp table name. */
	private static final String TMP_TABLE_NAME = sessionTablePrefix() 
		+ "temp_aggr_pending ";
	
	/** Placeholders. */
	private static final String TABLE_CLAUSE = "%temp_table%";
	/**
	 * Stands for the caller's id column in INNER_SELECT_OF_PROD_INV_WITH_TEMP. Callers pass either
	 * id or prod_inv_id, depending on how their temp table keys prod_inv rows.
	 */
	private static final String ID_CLAUSE = "%id_name%";
	/**
	 * Occurs twice in SQL_MERGE, once as the merge target and once as the left-joined source of
	 * existing dates, and every call replaces both occurrences with the same table. That is how
	 * current dates feed into the min/max calculation.
	 */
	private static final String MERGE_TABLE = "%merge_table%";
	/**
	 * In SQL_MERGE this token is the candidate rows: a table name or a parenthesised select with
	 * report_group_id, product_id, metric_id, start_date and end_date.
	 * INNER_SELECT_OF_PROD_INV_WITH_TEMP reuses the same token for the caller's table name.
	 */
	private static final String INNER_SELECT_TABLE = "%inner_select_table%";
	/**
	 * These four tokens, and BUNDLE_CONDITION, receive literal numbers or a printed date in the
	 * single-record templates. No bind parameters are involved.
	 */
	private static final String REPORT_GROUPS_CONDITION = "%report_groups_condition%";
	private static final String BUNDLE_CONDITION = "%bundle_condition%";
	private static final String PRODUCT_CONDITION = "%product_condition%";
	private static final String METRIC_CONDITION = "%metric_condition%";
	private static final String START_TIME_CONDITION = "%start_time_condition%";
	
	/**
	 * In SQL_CHECK_EXISTENCE this is replaced by an optional metric filter, or by an empty string.
	 * In REQUESTS_FOR_ALL_PRODUCTS_ON_NODES_WITH_GIVEN_METRIC it is replaced by a select of node
	 * ids from a session temp table.
	 */
	private static final String IN_CLAUSE = "%INCLAUSE%";
	
	
	
	/** SQL statements. */
	private static final String SQL_CREATE_TMP_TABLE = createSessionTable(TMP_TABLE_NAME,
		" ( " + 
		"    report_group_id    bigint     not null, " + 
		"    product_id         bigint     not null, " +
		"    metric_id          bigint     not null, " + 
		"    start_date         date       not null, " +
		"    end_date           date       not null " + 
		"  ) ",
		" on commit delete rows " +
		" not logged on rollback delete rows "+
		" with replace ");

	
	/**
	 * The index covers the merge key columns of the temp table. insertOrUpdate and insertToIcpTemp
	 * create it only after the batch insert and before the merge, which groups and joins on these
	 * columns.
	 */
	private static final String SQL_CREATE_INDEX = 
		" create index " + indexNamePrefix("session") + "temp_aggr_pen_i1 " +
		" on " + TMP_TABLE_NAME + " ( " +
		"    report_group_id," +
		"    product_id," +
		"    metric_id " +
		"  ) "; 
	
	/**
	 * The column order fixes the bind positions in SQL_INSERT_TO_TMP: 1 group, 2 product, 3
	 * metric, 4 start, 5 end.
	 */
	private static final String ALL_WITHOUT_ID = 
		"report_group_id, product_id, metric_id, start_date, end_date ";
	
	/**
	 * createVoFromRS reads the result of SQL_FIND_ALL by position, so this order must stay in step
	 * with it.
	 */
	private static final String ALL = 
		"id, report_group_id, product_id, metric_id, start_date, end_date ";
		
	/**
	 * Finds at most one request for a report group whose end_date is on or after the given day.
	 * Parameter 1 is that date and parameter 2 is the group id. IN_CLAUSE optionally restricts the
	 * metric.
	 */
	private static final String SQL_CHECK_EXISTENCE =
		"  select " + getTopRows(1) + " " +
		"  id " +
		"  from " + TABLE_NAME + " " + withUrMSSQL() + 
		" where end_date >= ? " +
		" and report_group_id = ? " + IN_CLAUSE + " " +
		fetchFirstRows(1) + 
		withUrDB2();
	
	/**
	 * The caller's parenthesised list or subquery is appended directly after "in". The placeholder
	 * selects which table is cleared.
	 */
	private static final String DELETE_FOR_GROUPS = 
		"delete from %QUERY_PLACEHOLDER_0% where report_group_id in ";
	
	/**
	 * Bind positions follow ALL_WITHOUT_ID. There is no id column because the temp table only
	 * stages keys and dates.
	 */
	private static final String SQL_INSERT_TO_TMP = 
		"insert into " + TMP_TABLE_NAME + 
		"(" + ALL_WITHOUT_ID + ") " +
		"values (?, ?, ?, ?, ?)";
	
	/**
	 * TABLE_CLAUSE is swapped for the real table name at call time, so the same text could read
	 * another table with the same columns.
	 */
	private static final String SQL_FIND_ALL = 
		"  select " + ALL + 
		" from " + TABLE_CLAUSE;
	
	/**
	 * For every instance in the caller's table whose branch_id differs from old_branch_id, emits
	 * one row for the new branch's product and metric and one for the old branch's. Both branches
	 * must be charged, and instances with confidence_level 0 are skipped. Rows are per instance
	 * and not aggregated. The group by in SQL_MERGE collapses them to one min/max range per key.
	 */
	private static final String REQUESTS_FOR_REBUNDLED_PRODUCTS_INNER_SELECT_TABLE =
		" ( " +
		"  select " +
		"     b.product_id, " +
		"     b.metric_id, " +
		"     sim.computer_group_id as report_group_id, " +
		cast("p.start_time", "date") + " as start_date, " +
		cast("p.end_time", "date") + " as end_date " +
		"  from " + TABLE_CLAUSE + " t " +
		"  join adm.prod_inv p on p.id = t.prod_inv_id " +
		"  join adm.software_instance_membership sim on p.id = sim.prod_inv_id " +
		"  join adm.branch b on b.id = t.branch_id " +
		"  where p.confidence_level <> 0 and t.branch_id <> t.old_branch_id " +
		"   and b.is_charged = 1 " +
		"  union " +
		"  select " +
		"    b.product_id, " +
		"    b.metric_id, " +
		"    sim.computer_group_id as report_group_id, " +
		cast("p.start_time", "date") + " as start_date, " +
		cast("p.end_time", "date") + " as end_date " +
		"  from " + TABLE_CLAUSE + " t " +
		"  join adm.prod_inv p on p.id = t.prod_inv_id " +
		"  join adm.software_instance_membership sim on p.id = sim.prod_inv_id " +
		"  join adm.branch b on b.id = t.old_branch_id " +
		"  where p.confidence_level <> 0 and t.branch_id <> t.old_branch_id " +
		"   and b.is_charged = 1 " +
		"  ) ";
	
	/**
	 * The flexpoint counterpart for rebundled instances. The bundle's product is paired with the
	 * FLEXPOINT metric id for each changed instance that belongs to a bundle (bundle_id not 0). No
	 * is_charged filter is applied here.
	 */
	private static final String REQUESTS_FOR_REBUNDLED_PRODUCTS_ASSIGNED_TO_FLEXPOINT_INNER_SELECT_TABLE =
		" ( " +
		"  select " +
		"    fb.product_id, " +
		"    " + MetricType.FLEXPOINT.getId() + " as metric_id, " +
		"    sim.computer_group_id as report_group_id, " +
		cast("p.start_time", "date") + " as start_date, " +
		cast("p.end_time", "date") + " as end_date " +
		"  from " + TABLE_CLAUSE + " t " +
		"  join adm.prod_inv p on p.id = t.prod_inv_id " +
		"  join adm.software_instance_membership sim on p.id = sim.prod_inv_id " +
		"  join ibm.bundles_v fb on fb.id = p.bundle_id " +
		"  where t.branch_id <> t.old_branch_id and p.bundle_id <> 0 " +
		" ) ";
	
	/**
	 * Widens the caller's instances to related releases. Starting from each listed prod_inv row's
	 * release, it finds every current release (valid_to at the max timestamp) that has the same
	 * release value under any version of the same software title. It then takes every charged,
	 * bundled instance on the same computer with one of those releases. The result is one
	 * flexpoint row per bundle product and group, with the earliest start and latest end.
	 * %QUERY_PLACEHOLDER_1% names the caller's join column.
	 */
	private static final String FLEXPOINT_REQUESTS_FOR_EXCLUDED_OR_INCLUDED_PRODUCTS_INNER_SELECT_TABLE =  
		" ( " +
		" 	select " +
		"     bun.product_id, " +
		"     " + MetricType.FLEXPOINT.getId() + " as metric_id, " +
		"    sim.computer_group_id as report_group_id, " +
		cast("min(pi.start_time)", "date") + " as start_date, " +
		cast("max(pi.end_time)", "date") + " as end_date " +
		"  from adm.prod_inv pi " +
		"  join adm.software_instance_membership sim on pi.id = sim.prod_inv_id  " +
		"	join adm.branch b on b.id = pi.branch_id " +
		"	join ibm.bundles_v bun on bun.id = pi.bundle_id and bun.id <> 0 " + 
		"	join ( " +
		"		select distinct p.computer_id, str2.id as release_id " +
		"		from adm.prod_inv p " +
		"     join " + TABLE_CLAUSE + " tmp on p.id = tmp.%QUERY_PLACEHOLDER_1%" +
		"		join adm.branch bb on bb.id = p.branch_id " +
		"     join sam.software_title_releases_scd str1 ON str1.id = bb.release_id AND str1.valid_to = " + DBUtility.printMaxTimestamp() +
		"     join sam.software_title_versions_scd stv1 ON stv1.id = str1.software_title_version_id AND stv1.valid_to = " + DBUtility.printMaxTimestamp() +
		"     join sam.software_title_versions_scd stv2 ON stv1.software_title_id = stv2.software_title_id AND stv2.valid_to = " + DBUtility.printMaxTimestamp() +
		"     join sam.software_title_releases_scd str2 ON str2.software_title_version_id = stv2.id AND str2.release = str1.release AND str2.valid_to = " + DBUtility.printMaxTimestamp() +
		"	) as t " +
		"		on t.computer_id = pi.computer_id and b.release_id = t.release_id " +
		"	where b.is_charged = 1 " +
		"	group by bun.product_id, sim.computer_group_id " +
		" ) ";

	
	/**
	 * Uses the same release widening as the flexpoint variant above. The rows are keyed by the
	 * charged branch's own product and metric rather than by bundle, and are grouped per product,
	 * metric and report group.
	 */
	private static final String REQUESTS_FOR_EXCLUDED_OR_INCLUDED_PRODUCTS_INNER_SELECT_TABLE =  
		" ( " +
		" 	select " +
		"     b.product_id, " +
		"     b.metric_id, " +
		"    sim.computer_group_id as report_group_id, " +
		cast("min(pi.start_time)", "date") + " as start_date, " +
		cast("max(pi.end_time)", "date") + " as end_date " +
		"  from adm.prod_inv pi " +
		"  join adm.software_instance_membership sim on pi.id = sim.prod_inv_id  " +
		"  join adm.branch b on b.id = pi.branch_id " +
		"	join ( " +
		"		select distinct p.computer_id, str2.id as release_id " +
		"		from adm.prod_inv p " +
		"     join " + TABLE_CLAUSE + " tmp on p.id = tmp.%QUERY_PLACEHOLDER_1%" +
		"		join adm.branch bb on bb.id = p.branch_id " +
		"     join sam.software_title_releases_scd str1 ON str1.id = bb.release_id AND str1.valid_to = " + DBUtility.printMaxTimestamp() +
		"     join sam.software_title_versions_scd stv1 ON stv1.id = str1.software_title_version_id AND stv1.valid_to = " + DBUtility.printMaxTimestamp() +
		"     join sam.software_title_versions_scd stv2 ON stv1.software_title_id = stv2.software_title_id AND stv2.valid_to = " + DBUtility.printMaxTimestamp() +
		"     join sam.software_title_releases_scd str2 ON str2.software_title_version_id = stv2.id AND str2.release = str1.release AND str2.valid_to = " + DBUtility.printMaxTimestamp() +
		"	) as t " +
		"		on t.computer_id = pi.computer_id and b.release_id = t.release_id " +
		"	where b.is_charged = 1 " +
		"	group by b.product_id, b.metric_id, sim.computer_group_id " +
		" ) ";

	/**
	 * Reduces the caller's listed prod_inv rows to distinct (instance_hash, branch_id) pairs. When
	 * nested into the _IN_TEMP templates, every prod_inv row sharing a hash and branch is
	 * re-aggregated, not only the listed ids.
	 */
	private static final String INNER_SELECT_OF_PROD_INV_WITH_TEMP =
		" select distinct p.instance_hash, p.branch_id " +
		" from adm.prod_inv p " +
		" join " + INNER_SELECT_TABLE + " tmp on p.id = tmp." + ID_CLAUSE;

	/**
	 * TABLE_CLAUSE must become a select yielding instance_hash and branch_id, because it is
	 * wrapped as a derived table. Only charged branches count. Dates are the minimum start and
	 * maximum end over the matching instances per product, metric and group.
	 */
	private static final String REQUESTS_FOR_INSTANCES_IN_TEMP_INNER_SELECT_TABLE =
		"  (" +
		"   select " +
		"     b.product_id, " +
		"     b.metric_id, " +
		"     sim.computer_group_id as report_group_id, " +
		cast("min(pi.start_time)", "date") + " as start_date, " +
		cast("max(pi.end_time)", "date") + " as end_date " +
		"   from adm.prod_inv pi " +
		"   join adm.software_instance_membership sim on pi.id = sim.prod_inv_id " + 
		"   join adm.branch b on b.id = pi.branch_id " + 
		"   join ( " + TABLE_CLAUSE + " ) as t" +
		" on t.instance_hash = pi.instance_hash and t.branch_id = pi.branch_id " +
		"  where b.is_charged = 1 " +
		"   group by b.product_id, b.metric_id, sim.computer_group_id " +
		" ) ";

	/**
	 * Same instance matching as the template above, restricted to bundled instances. Each bundle's
	 * product gets the FLEXPOINT metric, without an is_charged filter.
	 */
	private static final String REQUESTS_FOR_FLEXPOINTS_IN_TEMP_INNER_SELECT_TABLE =
		"  (" +
		"   select " +
		"     fb.product_id, " +
		"     " + MetricType.FLEXPOINT.getId() + " as metric_id, " +
		"     sim.computer_group_id as report_group_id, " +
		cast("min(pi.start_time)", "date") + " as start_date, " +
		cast("max(pi.end_time)", "date") + " as end_date " +
		"   from adm.prod_inv pi " +
		"   join adm.software_instance_membership sim on pi.id = sim.prod_inv_id " + 
		"   join ( " + TABLE_CLAUSE + " ) as t" +
		" on t.instance_hash = pi.instance_hash and t.branch_id = pi.branch_id " +
		"   join ibm.bundles_v fb on fb.id = pi.bundle_id " +
		"   where pi.bundle_id <> 0 " +
		"  group by fb.product_id, sim.computer_group_id " +
		" ) ";

	/**
	 * Walks from each listed node to its VMs, from the VMs to their agents, and from the agents to
	 * the instances on those computers. Only branches whose metric equals bind parameter 1 are
	 * kept, and one row is produced per product, metric and group. IN_CLAUSE becomes a select of
	 * the node ids.
	 */
	private static final String REQUESTS_FOR_ALL_PRODUCTS_ON_NODES_WITH_GIVEN_METRIC =
		" ( " +
		" select " +
		"           b.product_id, " +
		"           b.metric_id, " +
		"           sim.computer_group_id as report_group_id, " +
		cast("min(p.start_time)", "date") + " as start_date, " + 
		cast("max(p.end_time)", "date") + " as end_date " +
		" from ibm.node n " + withUrMSSQL() +
		" join ibm.vm v " + withUrMSSQL() + " on n.id = v.node_id " +
		" join ibm.agt_vm_rel rel " + withUrMSSQL() + " " +
		" on v.id = rel.vm_id " +
		" join adm.prod_inv p " + withUrMSSQL() + " " +
		" on p.computer_id = rel.agent_id " +
		" join adm.software_instance_membership sim " + withUrMSSQL() +
		" on p.id = sim.prod_inv_id " +
		" join adm.branch b " + withUrMSSQL() + " " +
		" on p.branch_id = b.id and b.metric_id = ? " + 
		" where n.id in ( " + IN_CLAUSE + " ) " + 
		" group by b.product_id, b.metric_id, sim.computer_group_id " +
		withUrDB2() +
		" ) ";
	
     /**
      * Scans all of prod_inv, not only changed rows, for instances still on a deleted branch whose
      * component now has a default, non-deleted branch. It emits requests under the old deleted
      * branch's product and metric.
      */
     private static final String NEW_CATALOG_REBUNDLED_OLD_BRANCH_INNER_SELECT_TABLE = " ( " + 
		  	"  select " + 
		  	"    b.product_id, " + 
		  	"    b.metric_id, " + 
		  	"    sim.computer_group_id as report_group_id, " + 
		  	cast("min(start_time)", "date") + " as start_date, " +
		  	cast("max(end_time)", "date") + " as end_date " + 
		  	" from adm.prod_inv p " + 
		  	" join adm.software_instance_membership sim on p.id = sim.prod_inv_id " + 
		  	" join adm.branch b on p.branch_id = b.id and b.is_deleted = 1 " + 
		  	" join adm.branch newb on newb.component_id = b.component_id and newb.is_default = 1 and newb.is_deleted = 0 " + 
		  	" group by b.product_id, b.metric_id, sim.computer_group_id " +
		  	" ) ";
	
	/**
	 * Uses the same join as the old-branch template but keys the rows by the new default branch's
	 * product and metric, so both sides of a catalog rebundle get re-aggregated.
	 */
	private static final String NEW_CATALOG_REBUNDLED_NEW_BRANCH_INNER_SELECT_TABLE = " ( " + 
		  	"  select " + 
		  	"    newb.product_id, " + 
		  	"    newb.metric_id, " + 
		  	"    sim.computer_group_id as report_group_id, " + 
		  	cast("min(start_time)", "date") + " as start_date, " +
		  	cast("max(end_time)", "date") + " as end_date " + 
		  	" from adm.prod_inv p " + 
		  	" join adm.software_instance_membership sim on p.id = sim.prod_inv_id " + 
		  	" join adm.branch b on p.branch_id = b.id and b.is_deleted = 1 " + 
		  	" join adm.branch newb on newb.component_id = b.component_id and newb.is_default = 1 and newb.is_deleted = 0 " + 
		  	" group by newb.product_id, newb.metric_id, sim.computer_group_id " +
		  	" ) ";

	/**
	 * The derived table keeps components where min(is_deleted) = 1, meaning no branch of the
	 * component has is_deleted below 1. Requests are then raised for all instances on any of those
	 * components' branches.
	 */
	private static final String NEW_CATALOG_DELETED_ALL_OLD_BRANCH_INNER_SELECT_TABLE = " ( " + 
		  	" select " + 
		  	"   b.product_id, " + 
		  	"   b.metric_id, " + 
		  	"   sim.computer_group_id as report_group_id, " + 
		  	cast("min(pi.start_time)", "date") + " as start_date, " +
		  	cast("max(pi.end_time)", "date") + " as end_date " + 
		  	" from adm.branch b " + 
		  	" join (select component_id from adm.branch group by component_id having min(is_deleted) = 1) as tmp on b.component_id = tmp.component_id " + 
		  	" join adm.prod_inv pi " + 
		  	" on pi.branch_id = b.id " + 
		  	" join adm.software_instance_membership sim on pi.id = sim.prod_inv_id " + 
		  	" group by b.product_id, b.metric_id, sim.computer_group_id " +
		  	" ) ";
	
	/**
	 * %QUERY_PLACEHOLDER_1% is a session table of fact ids with a date column. Instances that
	 * ended before the fact date are dropped, as are excluded computers (no excluded_targets
	 * match) and computers whose os_name is 'k8s_cluster'. The start is the later of instance
	 * start and fact date, minimised per key. For example, an instance starting on day 3 and a
	 * fact dated day 10 give day 10. The end is the max timestamp literal. The second branch
	 * repeats this for bundled instances under FLEXPOINT.
	 */
	private static final String NEW_SLM_TAGS_ON_COMPONENT_LEVEL =
		  	" select " + 
		  	"	b.product_id, " + 
		  	"	b.metric_id, " + 
		  	"	sim.computer_group_id as report_group_id, " + 
		  	"	cast(min(case when pi.start_time > t.date then pi.start_time else t.date end) as date) as start_date, " + 
		  	DBUtility.printMaxTimestamp() + " as end_date " + 
		  	" from %QUERY_PLACEHOLDER_1% t " +
		  	" join sam.expanded_usage_inventory_rels r on r.fact_id = t.id " +
		  	" join adm.prod_inv pi on pi.instance_hash = r.instance_hash and pi.end_time >= t.date " +
		  	" join adm.branch b on pi.branch_id = b.id and b.is_charged = 1 " +
		  	" join adm.software_instance_membership sim on pi.id = sim.prod_inv_id " +
		  	" join  ibm.computer_hw  comp on " + 
		  	"    comp.computer_id = pi.computer_id and " + 
		  	"    comp.os_name <> 'k8s_cluster' " +
		  	" left join adm.excluded_targets et on et.target_type = " + ExcludedTargetType.COMPUTER.getId() + " and et.target_id = pi.computer_id and et.release_id = b.release_id " +
		  	" where et.id is null " + 
		  	" group by b.product_id, b.metric_id, sim.computer_group_id " +
		  	" union all " +
		  	" select " + 
		  	"	bun.product_id, " + 
		  	"	" + MetricType.FLEXPOINT.getId() +" AS metric_id, " + 
		  	"	sim.computer_group_id as report_group_id, " + 
		  	"	cast(min(case when pi.start_time > t.date then pi.start_time else t.date end) as date) as start_date, " + 
		  	DBUtility.printMaxTimestamp() + " as end_date " + 
		  	" from %QUERY_PLACEHOLDER_1% t " +
		  	" join sam.expanded_usage_inventory_rels r on r.fact_id = t.id " +
		  	" join adm.prod_inv pi on pi.instance_hash = r.instance_hash and pi.end_time >= t.date " +
		  	" join adm.branch b on pi.branch_id = b.id and b.is_charged = 1 " +
		  	" join adm.software_instance_membership sim on pi.id = sim.prod_inv_id " +
		  	" join ibm.bundles_v bun on bun.id = pi.bundle_id " +
		  	" left join adm.excluded_targets et on et.target_type = " + ExcludedTargetType.COMPUTER.getId() + " and et.target_id = pi.computer_id and et.release_id = b.release_id " +
		  	" where et.id is null and pi.bundle_id <> 0 " + 
		  	" group by bun.product_id, sim.computer_group_id "; 
	
	/**
	 * Earliest instance start per product, metric and group, restricted to charged REGISTERED_USER
	 * branches on non-excluded computers. The column is named start_time, and the product-level
	 * templates compare it against first_seen.
	 */
	private static final String PROD_INV_MIN_DATES = "" +	  	
		  	"	  select " + 
		  	"	    b.product_id, " + 
		  	"	    b.metric_id, " + 
		  	"	    sim.computer_group_id as report_group_id, " + 
		  	"	    cast(min(pi.start_time) as date) as start_time " + 
		  	"	  from adm.prod_inv pi " +
		  	"	  join adm.branch b on pi.branch_id = b.id and b.metric_id = " + MetricType.REGISTERED_USER.getId() +
		  	"	  join adm.software_instance_membership sim on pi.id = sim.prod_inv_id " +
		  	"	  left join adm.excluded_targets et on et.target_type = " + ExcludedTargetType.COMPUTER.getId() + " AND et.target_id = pi.computer_id AND et.release_id = b.release_id " +
		  	"	  where b.is_charged = 1 and et.id is null " +
		  	"	  group by b.product_id, b.metric_id, sim.computer_group_id ";
	
	/**
	 * Earliest first_seen per software title over all facts whose status is not OK. Facts are
	 * mapped through PRODUCT-type persistent ids, and computers with os_name 'k8s_cluster' are
	 * skipped.
	 */
	private static final String EXPANDED_USAGE_FACTS_MIN_DATES = "" +
		  	"     select " + 
		  	"      pim.title_id, " + 
		  	"		cast(min(euf.first_seen) as date) as first_seen " + 
			"   from sam.expanded_usage_facts euf " +
		  	"    join sam.persistent_id_mappings pim on " +
		  	"      pim.persistent_id = euf.persistent_id and pim.type = " + ExpandedUsageMatchType.PRODUCT.getNum() + 
		  	"   join  ibm.computer_hw  comp on " +
		  	"      comp.computer_id = euf.computer_id and " +
		  	"      comp.os_name <> 'k8s_cluster' " +
		  	"    where euf.status <> " + ExpandedUsageMatchStatus.OK.getNum() +
		  	"   group by pim.title_id ";
	
	
	/**
	 * Same as EXPANDED_USAGE_FACTS_MIN_DATES, but limited to the facts listed in the session
	 * table, and it takes their period date in place of first_seen.
	 */
	private static final String NEW_EXPANDED_USAGE_FACTS_MIN_DATES = "" +
		  	"     select " + 
		  	"      pim.title_id, " + 
		  	"		cast(min(t.date) as date) as first_seen " + 
	  		"   from %QUERY_PLACEHOLDER_1% t " +
	  		"   join sam.expanded_usage_facts euf " +
		  	"      on t.id = euf.id " +
		  	"   join sam.persistent_id_mappings pim " +
		  	"      on pim.persistent_id = euf.persistent_id and pim.type = " + ExpandedUsageMatchType.PRODUCT.getNum() + 
		  	"   join  ibm.computer_hw  comp on " +
		  	"      comp.computer_id = euf.computer_id and " +
		  	"      comp.os_name <> 'k8s_cluster' " +
			"   where euf.status <> " + ExpandedUsageMatchStatus.OK.getNum() +
		  	"   group by pim.title_id ";
	
	
	/**
	 * Joins instance minima to fact minima by product, and the start is the later of the two. For
	 * example, an instance minimum on day 5 and a fact minimum on day 12 give day 12. Products
	 * with no matching fact produce no row. The end is the max timestamp literal.
	 */
	private static final String NEW_SLM_TAGS_ON_PRODUCT_LEVEL =	
		  	"     select " + 
		  	"      pimd.product_id, " + 
		  	"      pimd.metric_id, " + 
		  	"      pimd.report_group_id, " + 
		  	"	    case when pimd.start_time > emd.first_seen then pimd.start_time else emd.first_seen end as start_date, " + 
		  	DBUtility.printMaxTimestamp() + " as end_date " + 
		  	"   from (" +
		  		PROD_INV_MIN_DATES +
		    "   ) pimd " + 
		  	"   join ( " +
		  		NEW_EXPANDED_USAGE_FACTS_MIN_DATES +
		  	"   ) emd on  pimd.product_id = emd.title_id ";
	
	/**
	 * Combined with union all, so the same key can appear once from each level. SQL_MERGE's group
	 * by folds those duplicates into a single min/max range.
	 */
	private static final String NEW_SLM_TAGS_DATA = " ( " 
			+ NEW_SLM_TAGS_ON_COMPONENT_LEVEL 
			+ "   union all " 
			+ NEW_SLM_TAGS_ON_PRODUCT_LEVEL + " )";
	
	/**
	 * Instances with branch_id -1 are matched to their component's default, non-deleted branch,
	 * and requests are raised under that branch's product and metric.
	 */
	private static final String CATALOGLESS_REBUNDLED_MIGRATED_BRANCH_INNER_SELECT_TABLE = " ( " + 
		  	"  select " + 
		  	"    newb.product_id, " + 
		  	"    newb.metric_id, " + 
		  	"    sim.computer_group_id as report_group_id, " + 
		  	cast("min(start_time)", "date") + " as start_date, " +
		  	cast("max(end_time)", "date") + " as end_date " + 
		  	" from adm.prod_inv p " +
		  	" join adm.software_instance_membership sim on p.id = sim.prod_inv_id " +
		  	" join adm.branch newb on newb.component_id = p.component_id and newb.is_default = 1 and newb.is_deleted = 0 " +
		  	" where p.branch_id = -1 " +
		  	" group by newb.product_id, newb.metric_id, sim.computer_group_id " +
		  	" ) ";
	
	/**
	 * Re-aggregates every instance flagged suppressed = 1 in component_instance_info. Instances
	 * with branch_id -1 are excluded, and there is no is_charged filter.
	 */
	private final static String REQUESTS_FOR_FIXED_INVALID_SUPPRESS_AFTER_HOBBIT = " ( " +
		"select  " +
		"       b.product_id,  " +
		"       b.metric_id,  " +
		"       sim.computer_group_id as report_group_id,  " +
		cast("min(pi.start_time)", "date") + " as start_date,  " +
		cast("max(pi.end_time)", "date") + " as end_date " +
		" from adm.prod_inv pi " +
		" join adm.component_instance_info info on info.instance_hash = pi.instance_hash and info.suppressed = 1  " +
		" join adm.branch b on b.id = pi.branch_id  " +
		" join adm.software_instance_membership sim on pi.id = sim.prod_inv_id  " +
		" where pi.branch_id <> - 1 " +
		" group by b.product_id, b.metric_id, sim.computer_group_id " +
		" ) ";
	
	/**
	 * The caller's table lists old_component_id and new_component_id pairs. An instance on the new
	 * component's default, non-deleted, charged branch is requested only when the old component
	 * has a custom, non-deleted branch with the same release and metric. Rows are per instance,
	 * and the merge groups them.
	 */
	private static final String REQUESTS_FOR_FIXED_INVALID_ISOTAG_PRODUCTS_INNER_SELECT_TABLE =
		" (  " +
		" select " +
		"     b.product_id, " +
		"     b.metric_id, " +
		"     sim.computer_group_id as report_group_id, " +
		cast("p.start_time", "date") + " as start_date, " +
		cast("p.end_time", "date") + " as end_date " +
		" from " + TABLE_CLAUSE + " t " +
		" join adm.prod_inv p on t.new_component_id = p.component_id " +
		" join adm.software_instance_membership sim on p.id = sim.prod_inv_id " +
		" join adm.branch b on " +
		"    b.id = p.branch_id and " +
		"    b.is_default = 1 and " +
		"    b.is_deleted = 0 and " +
		"    b.is_charged = 1 " +
		" join adm.branch b2 on " +
		"    b2.component_id = t.old_component_id and " +
		"    b2.release_id = b.release_id and " +
		"    b2.metric_id = b.metric_id and " +
		"    b2.is_deleted = 0 and " +
		"    b2.is_custom = 1 " +
		" ) ";
	
	/**
	 * The derived table gathers (instance_hash, first_seen) pairs from two sources. The first is
	 * every relation in sam.slm_rels_temp. The second is existing relations of the same facts
	 * whose product and metric no longer appear among that fact's rows in slm_rels_temp. This way
	 * both the newly matched and the previously matched products are re-aggregated. The start is
	 * the later of instance start and first_seen, and the end is the latest instance end.
	 */
	private static final String MATCHED_SLM_TAGS_ON_COMPONENT_LEVEL = 
		"   select " + 
	  	"      b.product_id, " + 
	  	"      b.metric_id, " + 
	  	"      sim.computer_group_id as report_group_id, " + 
	  	"	    " + cast("min(case when pi.start_time > tmp.first_seen then pi.start_time else tmp.first_seen end)", "date") + " as start_date, " + 
	  	"	    " + cast("max(pi.end_time)", "date") + " as end_date " + 
	  	"    from (" + 
	  	"      select rel.instance_hash, fact.first_seen " +
	  	"      from sam.expanded_usage_inventory_rels rel " +
	  	"      join adm.prod_inv pi1 on pi1.instance_hash = rel.instance_hash " + 
	  	"      join adm.branch b1 on pi1.branch_id = b1.id " +
	  	"      join sam.slm_rels_temp tmp1 on tmp1.fact_id = rel.fact_id " +
	  	"      join sam.expanded_usage_facts fact on fact.id = rel.fact_id " +
	  	"      where " +
	  	"	      not exists ( " + 
	  	"          select 1 " +
	  	"          from sam.slm_rels_temp tmp2 " + 
	  	"          join adm.prod_inv pi2 on pi2.instance_hash = tmp2.instance_hash " +
	  	"          join adm.branch b2 on pi2.branch_id = b2.id " +
	  	"          where tmp2.fact_id = rel.fact_id AND b1.product_id = b2.product_id AND b1.metric_id = b2.metric_id " +
	  	"        ) " +
	  	"      union " + 
	  	"      select instance_hash, fact.first_seen  " +
	  	"      from sam.slm_rels_temp rel " +
	  	"      join sam.expanded_usage_facts fact on fact.id = rel.fact_id " +
	  	"    ) tmp " +
	  	"    join adm.prod_inv pi on pi.instance_hash = tmp.instance_hash " +
	  	"    join adm.branch b on b.id = pi.branch_id " + 
	  	"    join adm.software_instance_membership sim on pi.id = sim.prod_inv_id " + 
		"    left join adm.excluded_targets et on et.target_type = 1 AND et.target_id = pi.computer_id AND et.release_id = b.release_id " +
	  	"   where b.is_charged = 1 and et.id is null " +
	  	"    group by b.product_id, b.metric_id, sim.computer_group_id ";
	
	/**
	 * Same product-level pairing as NEW_SLM_TAGS_ON_PRODUCT_LEVEL, but it covers all non-OK facts
	 * and ends at the current UTC date instead of the max timestamp.
	 */
	private static final String MATCHED_SLM_TAGS_ON_PRODUCT_LEVEL =	
	  	"     select " + 
	  	"      pimd.product_id, " + 
	  	"      pimd.metric_id, " + 
	  	"      pimd.report_group_id, " + 
	  	"	    case when pimd.start_time > emd.first_seen then pimd.start_time else emd.first_seen end as start_date, " + 
	  	currentUTCDate() + " as end_date " + 
	  	"   from (" +
	  	PROD_INV_MIN_DATES +
	    "   ) pimd " + 
	  	"   join ( " +
	  	EXPANDED_USAGE_FACTS_MIN_DATES +
	  	"   ) emd on  pimd.product_id = emd.title_id ";
	
	/**
	 * Union all of the component and product levels. Overlapping keys are combined by the group by
	 * in the merge.
	 */
	private static final String REQUESTS_FOR_MATCHED_SLMTAGS_INNER_SELECT_TABLE =  
		" ( " + 
		MATCHED_SLM_TAGS_ON_COMPONENT_LEVEL +
		"   union all " + 
		MATCHED_SLM_TAGS_ON_PRODUCT_LEVEL +
	    " )";
	
	/**
	 * For non-OK facts that have ICP relations to a bundle (bundle_id not 0), raises flexpoint
	 * requests per bundle product and computer group. The start is the earliest usage value start
	 * and the end is today in UTC.
	 */
	private static final String FLEXPOINT_REQUESTS_FOR_MATCHED_ICP_SLMTAGS_INNER_SELECT_TABLE = " ( " + 
			" SELECT " + 
			" cm.computer_group_id AS report_group_id, " + 
			" bun.product_id, " + 
			MetricType.FLEXPOINT.getId() + " AS metric_id, " + 
			" MIN(euv.start_time) AS start_date, " + 
			currentUTCDate() + " AS end_date " + 
			" FROM sam.expanded_usage_icp_rels euir " + 
			" JOIN sam.expanded_usage_facts euf ON euf.id = euir.fact_id " + 
			" JOIN sam.expanded_usage_values euv ON euv.fact_id = euf.id " + 
			" JOIN adm.computer_membership cm ON cm.computer_id = euir.computer_id " +
			" JOIN ibm.bundles_v bun ON bun.id = euir.bundle_id " +
			" WHERE euf.status <> " + ExpandedUsageMatchStatus.OK.getNum() + " AND euir.bundle_id <> 0 " + 
			" GROUP BY bun.product_id, cm.computer_group_id " +
			" ) ";
	
	/**
	 * Only the literal product id is looked up in sam.software_titles. When that id does not exist
	 * the select is empty and no request is merged. All other columns are literals.
	 */
	private static final String REQUESTS_FOR_SINGLE_RECORD = 
		" ( " +
		" SELECT " + REPORT_GROUPS_CONDITION + " AS report_group_id, " +
		" prod.id AS product_id, " + METRIC_CONDITION + " AS metric_id, " + START_TIME_CONDITION + " AS start_date, " + currentUTCDate() + " AS end_date " +
		" FROM sam.software_titles prod " +
		" WHERE prod.id = " + PRODUCT_CONDITION +
		" ) ";
	
	/**
	 * Same pattern as REQUESTS_FOR_SINGLE_RECORD, but the row exists only if the bundle id is
	 * present in ibm.bundles_v. The bundle's product is paired with the FLEXPOINT metric.
	 */
	private static final String FLEXPOINT_REQUESTS_FOR_SINGLE_RECORD =
		" ( " +
		" SELECT " + REPORT_GROUPS_CONDITION + " AS report_group_id, " + 
		" bun.product_id AS product_id, " + MetricType.FLEXPOINT.getId() + " AS metric_id, " + START_TIME_CONDITION + " AS start_date, " + currentUTCDate() + " AS end_date " +
		" FROM ibm.bundles_v bun " +
		" WHERE bun.id = " + BUNDLE_CONDITION +
		" ) ";
	
	// We need this query for change of charge unit or change of component flag.
	private static final String SQL_GET_PRODUCTS_TO_RECALCULATE =
			" select " +
			"    sim.computer_group_id as report_group_id, " +
			"    br.product_id, " +
			"    br.metric_id, " +
			cast("min(pi.start_time)", "date") + " as start_date, " +
			cast("max(pi.end_time)", "date") + " as end_date " +
			" from adm.branch br " + withUrMSSQL() + " " +
			" inner join " + TABLE_CLAUSE + " temp " + withUrMSSQL() +
			" on temp.id1 = br.product_id and temp.id2 = br.metric_id " +
			" inner join adm.prod_inv pi " + withUrMSSQL() +
			" on br.id = pi.branch_id " +
			" inner join adm.software_instance_membership sim " + withUrMSSQL() +
			" on pi.id = sim.prod_inv_id " +
			" group by sim.computer_group_id, br.product_id, br.metric_id " +
			withUrDB2();
		
	// The source rows are grouped per report group, product and metric first,
	// so that each target row is merged only once.
	private static final String SQL_MERGE = 
		" merge into " + MERGE_TABLE + " agr " +
		" using ( " + 
		"     select " + 
		"            t1.report_group_id, " + 
		"            t1.product_id, " +
		"            t1.metric_id, " + 
		"            min( " +  
		"                case when (t2.start_date is not null) then " + 
		"                    case when (t1.start_date < t2.start_date) then " + 
		"                        t1.start_date " +
		"                    else " + 
		"                        t2.start_date " + 
		"                    end " + 
		"                else " + 
		"                    t1.start_date " +
		"                end " +  
		"            ) as start_date, " +
		"            max( " +  
		"                case when (t2.end_date is not null) then " +
		"                    case when (t1.end_date > t2.end_date) then " +
		"                        t1.end_date " +  
		"                    else " + 
		"                        t2.end_date " + 
		"                    end " + 
		"                else " + 
		"                    t1.end_date " + 
		"                end " + 
		"            ) as end_date " + 
		"        from " + INNER_SELECT_TABLE + " as t1 " +
		"        left join " + MERGE_TABLE + " t2 on " +
		"            t1.report_group_id = t2.report_group_id and " +
		"            t1.product_id = t2.product_id and " +
		"            t1.metric_id = t2.metric_id " +
		"        group by t1.report_group_id, t1.product_id, t1.metric_id " +
		" ) as tmp " + 
		"    on " +
		"        agr.report_group_id = tmp.report_group_id and " + 
		"        agr.product_id = tmp.product_id and " +
		"        agr.metric_id = tmp.metric_id " + 
		"    when matched and ( " +
		"        agr.start_date <> tmp.start_date or " +
		"        agr.end_date <> tmp.end_date ) " +
		"    then update set " + 
		"        agr.start_date = tmp.start_date, " +
		"        agr.end_date = tmp.end_date " +
		"    when not matched and " +  
		"        tmp.start_date <= tmp.end_date  then " +
		"        insert (report_group_id, product_id, metric_id, start_date, end_date) " +
		"        values ( " +
		"            tmp.report_group_id, " +
		"            tmp.product_id, " + 
		"            tmp.metric_id, " + 
		"            tmp.start_date, " +  
		"            tmp.end_date " + 
		" ) " + semicolonForMSSQL();

	/**
	 * Computes ICP requests per product, metric and group over all non-OK facts. The start is the
	 * earliest usage value start and the end is today in UTC. Nothing is written; the rows are
	 * returned to the caller.
	 */
	private static final String SQL_GET_AGGR_PENDINGS_FOR_NEW_ICP =
		" SELECT " +
		"    cm.computer_group_id AS report_group_id, " +
		"    euir.product_id, " +
		"    euir.metric_id, " +
		"    MIN(euv.start_time) AS start_date, " +
		currentUTCDate() + " AS end_date " +
		" FROM sam.expanded_usage_icp_rels euir " +
		" JOIN sam.expanded_usage_facts euf ON euf.id = euir.fact_id " +
		" JOIN sam.expanded_usage_values euv ON euv.fact_id = euf.id " +
		" JOIN adm.computer_membership cm ON cm.computer_id = euir.computer_id " +
		" WHERE euf.status <> " + ExpandedUsageMatchStatus.OK.getNum() +
		" GROUP BY euir.product_id, euir.metric_id, cm.computer_group_id ";
	
	/**
	 * Same shape as SQL_GET_AGGR_PENDINGS_FOR_NEW_ICP, but restricted to the fact ids in the
	 * session table, with no status filter.
	 */
	private static final String NEW_ICP_SLM_TAGS_ON_PRODUCT_LEVEL =
		" SELECT " +
		"    cm.computer_group_id AS report_group_id, " +
		"    euir.product_id, " +
		"    euir.metric_id, " +
		"    MIN(euv.start_time) AS start_date, " +
		currentUTCDate() + " AS end_date " +
		" FROM %QUERY_PLACEHOLDER_1% t " +
		" JOIN sam.expanded_usage_icp_rels euir ON euir.fact_id = t.id " +
		" JOIN sam.expanded_usage_values euv ON euv.fact_id = t.id " +
		" JOIN adm.computer_membership cm ON cm.computer_id = euir.computer_id " +
		" GROUP BY euir.product_id, euir.metric_id, cm.computer_group_id ";

	
	/** Constructor. */
	public AggrPendingDAO() {
		
	}
	
	/**
	 * Drops requests whose product id is no longer present in sam.software_titles, for example
	 * after catalog entries disappear.
	 */
	public void removeInvalidRecords() throws SlmException {
		update("delete from " + TABLE_NAME + " where product_id not in (select id from sam.software_titles)");
	}

	/**
	 * This method inserts new aggregation requests.
	 * 
	 * @param VOs new aggregation requests
	 * @throws SlmException
	 */
	public void insertOrUpdate(List<AggrPendingVO> VOs) throws SlmException {
		Connection con = null;

		con = getConnection();
		// Delegates with the DAO's own connection, so the staging temp table lives on that
		// session.
		insertOrUpdate(con, VOs);
	}
	
	/**
	 * Stages the value objects in the session temp table and merges them into adm.aggr_pending.
	 * For an empty list the table is still created and dropped, and the merge changes nothing.
	 */
	public void insertOrUpdate(Connection con, List<AggrPendingVO> VOs) 
		throws SlmException {
		
		PreparedStatement stmt = null;
		
		int index = 0;

		try {
			// On DB2 the create statement's "with replace" discards any earlier copy. Other
			// databases need an explicit drop first, or the create would fail on a leftover table.
			if (!isDB2()) {
				DBUtility.dropTable(TMP_TABLE_NAME, con, true);
			}
			// The table is declared "on commit delete rows", so the insert, index and merge below
			// have to run before the transaction commits or the staged rows are lost.
			stmt = con.prepareStatement(SQL_CREATE_TMP_TABLE);
			stmt.executeUpdate();
			DBUtility.close(stmt);
			stmt = con.prepareStatement(SQL_INSERT_TO_TMP);
			for (AggrPendingVO etpVO : VOs) {
				DBUtility.setLong(stmt, 1, etpVO.getGroupId());
				DBUtility.setLong(stmt, 2, etpVO.getProductId());
				DBUtility.setLong(stmt, 3, etpVO.getMetricId());
				DBUtility.setDate(stmt, 4, etpVO.getStartDate());
				DBUtility.setDate(stmt, 5, etpVO.getEndDate());
				DBUtility.addBatchUpdate(stmt);
				index++;
				// Sends a full batch every BATCH_RATE rows and resets the counter, which keeps
				// client-side batch memory bounded.
				if (index % BATCH_RATE == 0) {
					DBUtility.sendBatchUpdate(stmt);
					index = 0;
				}
			}
			// Sends the final partial batch. For example, 2500 rows leave 500 here; with an exact
			// multiple of 1000 this send is empty.
			DBUtility.sendBatchUpdate(stmt);
			DBUtility.close(stmt);
			stmt = con.prepareStatement(SQL_CREATE_INDEX);
			stmt.executeUpdate();
			// The temp table is the source and the pending table is the target. Keys already
			// present get the wider of the old and new ranges, and are updated only when a date
			// actually changes.
			stmt = con.prepareStatement(
					SQL_MERGE.replace(INNER_SELECT_TABLE, TMP_TABLE_NAME)
					         .replace(MERGE_TABLE,  TABLE_NAME));
			stmt.executeUpdate();
			// Drops the staging table explicitly once merged, so the next call starts from an
			// empty table.
			SessionTmpTable.dropSessionTableByName(con, TMP_TABLE_NAME);
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Shortcut that reuses the node-based request with the INTERNAL_PVU metric.
	 */
	public void createRequestsForAllProductsOnNodesPVUOnly(Set<Long> nodeIds) throws SlmException {
		createRequestsForAllProductsWithGivenMetric(nodeIds, MetricType.INTERNAL_PVU);
	}
	
	public void createRequestsForAllProductsWithGivenMetric(Set<Long> nodeIds, MetricType metricType) throws SlmException {
		Connection con = null;

		con = getConnection();
		createRequestsForAllProductsWithGivenMetric(con, nodeIds, metricType);
	}
	
	/**
	 * Writes node ids into a session temp table and replaces IN_CLAUSE with that table's select,
	 * then merges. Closing the try-with-resources releases the temp table only after executeUpdate
	 * has finished.
	 */
	private void createRequestsForAllProductsWithGivenMetric(Connection con, Set<Long> nodeIds, MetricType metricType) 
	throws SlmException {
		
		PreparedStatement stmt = null;

		try {
		    try(SessionTmpTable tmpTable = new SessionTmpTable(con, nodeIds)) {
    			String innerTmpTableSelect = REQUESTS_FOR_ALL_PRODUCTS_ON_NODES_WITH_GIVEN_METRIC.replaceFirst(IN_CLAUSE, tmpTable.returnSelect());
        
    			stmt = con.prepareStatement(
    					SQL_MERGE.replace(INNER_SELECT_TABLE, innerTmpTableSelect)
    					         .replace(MERGE_TABLE,  TABLE_NAME));
    			// This is the only bind parameter in the final statement: the metric filter on
    			// adm.branch inside the inner select. SQL_MERGE itself has no parameters.
    			DBUtility.setShort(stmt, 1, metricType.getId());
    			stmt.executeUpdate();
			}
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	public void createRequestsForAllProductsMigratedFromCatalogless() throws SlmException {
		createRequestsForProvidedSubquery(CATALOGLESS_REBUNDLED_MIGRATED_BRANCH_INNER_SELECT_TABLE);
	}
	
	public void createRequestsForSuppressAfterHobbit() throws SlmException {
		createRequestsForProvidedSubquery(REQUESTS_FOR_FIXED_INVALID_SUPPRESS_AFTER_HOBBIT);
	}
	
	
	/**
	 * Core writer used by most request builders. The query must yield the five merge columns. The
	 * merge groups rows per key, widens against any existing row and inserts new keys only when
	 * start is not after end. For example, candidate ranges day 3 to 9 and day 1 to 5 plus an
	 * existing day 4 to 6 become day 1 to 9.
	 */
	public void createRequestsForProvidedSubquery(String query) throws SlmException {
		
		PreparedStatement stmt = null;
		Connection con = null;

		try {
			con = getConnection();
			stmt = con.prepareStatement(
					SQL_MERGE.replace(INNER_SELECT_TABLE, query)
					         .replace(MERGE_TABLE,  TABLE_NAME));
			stmt.executeUpdate();
			DBUtility.close(stmt);
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(stmt);
		}
	}

	public void createNewAggrPendingsForSlmTags(Map<Long, Date> updatedFactsWithPeriodStartDate) throws SlmException {
		// The map becomes a session table of fact ids with their period start dates.
		// String.replace substitutes every %QUERY_PLACEHOLDER_1% occurrence across all four
		// unioned selects.
		try (SessionTmpTable tmpTable = new SessionTmpTable(getConnection(), updatedFactsWithPeriodStartDate)) {
			try(Statement stmt = getConnection().createStatement()) {
				// A plain Statement is enough because every value is already inlined in the SQL
				// text.
				stmt.executeUpdate(
					SQL_MERGE.replace(AggrPendingDAO.INNER_SELECT_TABLE,
                            AggrPendingDAO.NEW_SLM_TAGS_DATA.replace("%QUERY_PLACEHOLDER_1%", tmpTable.getTableName()))
					    .replace(AggrPendingDAO.MERGE_TABLE, AggrPendingDAO.TABLE_NAME));
			}	
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "createNewAggrPendingsForSlmFags", e);
			throw SqlUtility.sqlToSlmException(e);
		}
	}
	
	/**
	 * Reads ICP requests for the given facts without writing them, leaving the caller to stage
	 * them, for example through insertToIcpTemp.
	 */
	public List<AggrPendingVO> getNewIcpAggrPendingsForSlmTags(Map<Long, Date> updatedFactsWithPeriodStartDate) throws SlmException {
		ResultSet rs = null;
		try (SessionTmpTable tmpTable = new SessionTmpTable(getConnection(), updatedFactsWithPeriodStartDate)) {
			try(Statement stmt = getConnection().createStatement()) {
				rs = stmt.executeQuery(NEW_ICP_SLM_TAGS_ON_PRODUCT_LEVEL.replace("%QUERY_PLACEHOLDER_1%", tmpTable.getTableName()));
				List<AggrPendingVO> result = new ArrayList<>();
				while (rs.next()) {
					// Goes through createVoFromRSWithoutID, so the metric read from the query is
					// translated into the internal metric id.
					result.add(createVoFromRSWithoutID(rs));
				}
				return result;
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "getNewIcpAggrPendingsForSlmTags", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
		}
	}
	
	public void createRequestsForNewGroups(Set<Long> groups, Date currentDate) throws SlmException {
		
		// An empty set is a no-op, and no temp table is created.
		if (groups.size() > 0) {
			PreparedStatement stmt = null;
			
			Connection con = getConnection();
			
			try {
				try (SessionTmpTable tmpTable = new SessionTmpTable(con, groups)) {
					// The membership query comes from SoftwareInstanceMembershipDAO. Its
					// %SQL_QUERY_PLACEHOLDER_1% token takes the session table of group ids, and
					// %DATE_PLACEHOLDER% is filled after the merge text is assembled.
					String subQuery = SoftwareInstanceMembershipDAO.SQL_SELECT_INSTANCES_FOR_NEW_ENABLED_GROUPS_FOR_REAGGREGATION.replace("%SQL_QUERY_PLACEHOLDER_1%", tmpTable.getTableName());
					stmt = con.prepareStatement(
							SQL_MERGE.replace(INNER_SELECT_TABLE, subQuery)
							         .replace(MERGE_TABLE,  TABLE_NAME)
					                 .replace("%DATE_PLACEHOLDER%", DBUtility.printDay(currentDate)));
					stmt.executeUpdate();

					DBUtility.close(stmt);
					
					// The second merge covers the flexpoint side for the same groups. It runs
					// while the temp table is still open, inside the same try-with-resources
					// block.
					subQuery = SoftwareInstanceMembershipDAO.SQL_SELECT_FLEXPOINTS_FOR_NEW_ENABLED_GROUPS_FOR_REAGGREGATION.replace("%SQL_QUERY_PLACEHOLDER_1%", tmpTable.getTableName());
					stmt = con.prepareStatement(
							SQL_MERGE.replace(INNER_SELECT_TABLE, subQuery)
							         .replace(MERGE_TABLE,  TABLE_NAME)
					                 .replace("%DATE_PLACEHOLDER%", DBUtility.printDay(currentDate)));
					stmt.executeUpdate();
					
				}
			} catch (SQLException e) {
				LT.error(CLASS_NAME, "createRequestsForInstancesToGroupsMembershipChanges", e);
				throw SqlUtility.sqlToSlmException(e);
			} finally {
				DBUtility.close(stmt);
			}
		}
	}
	
	/**
	 * Same two-step merge as createRequestsForNewGroups, instances first and flexpoints second,
	 * using the queries that are not limited to new groups. currentDate is printed as a day
	 * literal.
	 */
	public void createRequestsForInstancesToGroupsMembershipChanges(Date currentDate) throws SlmException {
		
		PreparedStatement stmt = null;

		try {
			stmt = getConnection().prepareStatement(
					SQL_MERGE.replace(INNER_SELECT_TABLE, SoftwareInstanceMembershipDAO.SQL_SELECT_INSTANCES_FOR_REAGGREGATION)
					         .replace(MERGE_TABLE,  TABLE_NAME)
					         .replace("%DATE_PLACEHOLDER%", DBUtility.printDay(currentDate)));
			stmt.executeUpdate();

			DBUtility.close(stmt);
			
			stmt = getConnection().prepareStatement(
					SQL_MERGE.replace(INNER_SELECT_TABLE, SoftwareInstanceMembershipDAO.SQL_SELECT_FLEXPOINTS_FOR_REAGGREGATION)
					         .replace(MERGE_TABLE,  TABLE_NAME)
					         .replace("%DATE_PLACEHOLDER%", DBUtility.printDay(currentDate)));
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "createRequestsForInstancesToGroupsMembershipChanges", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	/**
	 * Create requests for ibm products for instances with updated branch.
	 * @param tableName - table with ids of instances with updated branch.
	 * @throws SlmException 
	 */
	public void createRequestsForRebundledProducts(String tableName) throws SlmException {
		// The caller's table must have prod_inv_id, branch_id and old_branch_id columns, as the
		// template joins on them.
		createRequestsForProvidedSubquery(REQUESTS_FOR_REBUNDLED_PRODUCTS_INNER_SELECT_TABLE.replaceAll(TABLE_CLAUSE, tableName));
	}
	
	
	/**
	 * Flexpoint counterpart of createRequestsForRebundledProducts. It reads the same caller table
	 * columns.
	 */
	public void createRequestsForRebundledProductsAssignedToFlexpoint(String tableName) throws SlmException {
		createRequestsForProvidedSubquery(REQUESTS_FOR_REBUNDLED_PRODUCTS_ASSIGNED_TO_FLEXPOINT_INNER_SELECT_TABLE.replaceAll(TABLE_CLAUSE, tableName));
	}
	
	/**
	 * sessionTable chooses the join column: session tables key prod_inv rows by id, other tables
	 * by prod_inv_id. Component requests are merged first, then flexpoint requests.
	 */
	public void createRequestsForExcludedOrIncludedInvenories(String tableName, boolean sessionTable) throws SlmException {
		createRequestsForProvidedSubquery(REQUESTS_FOR_EXCLUDED_OR_INCLUDED_PRODUCTS_INNER_SELECT_TABLE
				.replace(TABLE_CLAUSE, tableName).replace("%QUERY_PLACEHOLDER_1%", sessionTable ? "id" : "prod_inv_id"));
		createRequestsForProvidedSubquery(FLEXPOINT_REQUESTS_FOR_EXCLUDED_OR_INCLUDED_PRODUCTS_INNER_SELECT_TABLE
				.replace(TABLE_CLAUSE, tableName).replace("%QUERY_PLACEHOLDER_1%", sessionTable ? "id" : "prod_inv_id"));
	}

	public void createRequestsForProdInvIdsInTemp(String tableName) throws SlmException {
		createRequestsForProdInvsInTemp(tableName, "prod_inv_id");
	}

	public void createRequestsForIdsInTemp(String tableName) throws SlmException {
		createRequestsForProdInvsInTemp(tableName, "id");
	}

	/**
	 * The replace order matters. TABLE_CLAUSE must be filled first because the inserted
	 * INNER_SELECT_OF_PROD_INV_WITH_TEMP brings in the ID_CLAUSE and INNER_SELECT_TABLE tokens
	 * that the next two replaces resolve. Without that, the merge would later substitute its own
	 * source into INNER_SELECT_TABLE.
	 */
	private void createRequestsForProdInvsInTemp(String tableName, String idAlias) throws SlmException {
		String innerTmpTableSelect =
				REQUESTS_FOR_INSTANCES_IN_TEMP_INNER_SELECT_TABLE
				.replace(TABLE_CLAUSE, INNER_SELECT_OF_PROD_INV_WITH_TEMP)
				.replace(ID_CLAUSE, idAlias)
				.replace(INNER_SELECT_TABLE,tableName);

		createRequestsForProvidedSubquery(innerTmpTableSelect);
	}

	public void createRequestsForChangedFlexpoint(String tableName) throws SlmException {
		createRequestsForChangedFlexpoint(tableName, "id");
	}

	public void createRequestsForChangedFlexpointWithProdInvIds(String tableName) throws SlmException {
		createRequestsForChangedFlexpoint(tableName, "prod_inv_id");
	}

	/**
	 * Same three-step substitution as createRequestsForProdInvsInTemp, applied to the flexpoint
	 * template.
	 */
	private void createRequestsForChangedFlexpoint(String tableName, String idAlias) throws SlmException {
		String innerTmpTableSelect =
				REQUESTS_FOR_FLEXPOINTS_IN_TEMP_INNER_SELECT_TABLE
						.replace(TABLE_CLAUSE, INNER_SELECT_OF_PROD_INV_WITH_TEMP)
						.replace(ID_CLAUSE, idAlias)
						.replace(INNER_SELECT_TABLE,tableName);

		createRequestsForProvidedSubquery(innerTmpTableSelect);
	}

	/**
	 * Here tableName is placed inside parentheses as a derived table, so it is expected to be a
	 * select yielding instance_hash and branch_id rather than a list of prod_inv ids.
	 */
	public void createRequestsForProdInvsInTemp(String tableName) throws SlmException {
		createRequestsForProvidedSubquery(REQUESTS_FOR_INSTANCES_IN_TEMP_INNER_SELECT_TABLE.replaceAll(
				TABLE_CLAUSE, tableName));
	}
	
	/**
	 * Flexpoint counterpart of the overload above. It likewise takes a select of instance_hash and
	 * branch_id.
	 */
	public void createRequestsForChangedFlexpointWithSubquery(String tableName) throws SlmException {
		createRequestsForProvidedSubquery(
				REQUESTS_FOR_FLEXPOINTS_IN_TEMP_INNER_SELECT_TABLE.replaceAll(TABLE_CLAUSE, tableName));
	}
	
	/**
	 * Three merges run in sequence. The first covers old deleted-branch products and the second
	 * the new default-branch products of rebundled instances. The third covers components whose
	 * branches are all deleted.
	 */
	public void createRequestsForRebundledInvenoriesWithDeletedBranchesAfterCatalogUpdate() throws SlmException {
		PreparedStatement stmt = null;

		Connection con = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_MERGE.replace(INNER_SELECT_TABLE, 
			                                     NEW_CATALOG_REBUNDLED_OLD_BRANCH_INNER_SELECT_TABLE)
			                          .replace(MERGE_TABLE, TABLE_NAME));
			stmt.executeUpdate();
			DBUtility.close(stmt);

			stmt = con.prepareStatement(SQL_MERGE.replace(INNER_SELECT_TABLE, 
                    NEW_CATALOG_REBUNDLED_NEW_BRANCH_INNER_SELECT_TABLE)
                 .replace(MERGE_TABLE, TABLE_NAME));
			stmt.executeUpdate();

			stmt = con.prepareStatement(SQL_MERGE.replace(INNER_SELECT_TABLE, 
                                              NEW_CATALOG_DELETED_ALL_OLD_BRANCH_INNER_SELECT_TABLE)
                                        .replace(MERGE_TABLE, TABLE_NAME));
                stmt.executeUpdate();

			DBUtility.close(stmt);
			
			DBUtility.close(stmt);
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	/**
	 * The caller's table must provide old_component_id and new_component_id columns.
	 */
	public void createRequestsForFixedInvalidIsotagProducts(String tableName) throws SlmException {
		createRequestsForProvidedSubquery(
				REQUESTS_FOR_FIXED_INVALID_ISOTAG_PRODUCTS_INNER_SELECT_TABLE.replaceAll(TABLE_CLAUSE, tableName));
	}
	
	/**
	 * Method detects which products are affected by change of charge unit and/or change of component oid.
	 * 
	 * @param productsWithMetrics collection of list of pairs (productId, metricId)
	 * @throws SlmException
	 */
	public void createRequestsForChangedChargeUnits(Collection<List<Long>> productsWithMetrics) throws SlmException {
		PreparedStatement stmt = null;
		Connection conn = getConnection();
		
		ResultSet rs = null;
		try {
			try (SessionTmpTable tmpTable = new SessionTmpTable(conn, productsWithMetrics, 2)) {
				// The query selects report_group_id first, so its column positions match what
				// createVoFromRSWithoutID reads.
				stmt = conn.prepareStatement(SQL_GET_PRODUCTS_TO_RECALCULATE.replaceAll(TABLE_CLAUSE, tmpTable.getTableName()));
				rs = stmt.executeQuery();
	
				List<AggrPendingVO> voList = new ArrayList<>();
				while (rs.next()) {
					voList.add(createVoFromRSWithoutID(rs));
				}
	            
				// The rows found are sent through insertOrUpdate, so they are merged like any
				// staged request list. Nothing is staged when no branch matches.
				if (voList.size() > 0) {
					insertOrUpdate(voList);
				}
			}
		} catch (SQLException sqle) {
			LT.error(CLASS_NAME, "createRequestsForChangedChargeUnits(Set)", sqle);
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
	}
	
	public void createRequestsForMatchedSlmTags() throws SlmException {
		createRequestsForProvidedSubquery(REQUESTS_FOR_MATCHED_SLMTAGS_INNER_SELECT_TABLE);
	}

	public void deleteForGroups(String surroundedSelect) throws SlmException {
		Connection conn = null;
		
		try {
			conn = getConnection(); 
            // The same group filter is applied to the pending table and then to the running table,
            // so requests for removed groups disappear from both.
            DBUtility.executeUpdate(DELETE_FOR_GROUPS.replace("%QUERY_PLACEHOLDER_0%", TABLE_NAME) + surroundedSelect, conn);
            DBUtility.executeUpdate(DELETE_FOR_GROUPS.replace("%QUERY_PLACEHOLDER_0%", RUNNING_TABLE_NAME) + surroundedSelect, conn);
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "deleteForGroups", e);
			throw SqlUtility.sqlToSlmException(e);
		} 
	}   
	
	/**
	 * Returns all aggregation requests.
	 * 
	 * @return list of aggregation requests
	 * @throws SlmException 
	 */
	public List<AggrPendingVO> findAll() 
		throws SlmException {
		Connection con = null;
		
		con = getConnection();
		return findAll(con);
	}
	
	/**
	 * Reads every request, with its id, through createVoFromRS. An empty table yields an empty
	 * list.
	 */
	public List<AggrPendingVO> findAll(Connection con) 
		throws SlmException {
		
		List<AggrPendingVO> result = new ArrayList<AggrPendingVO>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = con.prepareStatement(
				SQL_FIND_ALL.replace(TABLE_CLAUSE, TABLE_NAME));
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(createVoFromRS(rs));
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
	 * Returns ICP requests for all non-OK facts, with the metric mapped to its internal id.
	 * Nothing is persisted.
	 */
	public List<AggrPendingVO> findForNewIcpSlmTags() throws SlmException {
		try(Statement stmt = getConnection().createStatement()) {
			try (ResultSet rs = stmt.executeQuery(SQL_GET_AGGR_PENDINGS_FOR_NEW_ICP)) {
				List<AggrPendingVO> result = new ArrayList<>();
				while (rs.next()) {
					result.add(createVoFromRSWithoutID(rs));
				}
				return result;
				
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "findForNewIcpSlmTags", "Unexpected exception occured.");
			throw SqlUtility.sqlToSlmException(e);
		}
	}
	
	/**
	 * Merges flexpoint requests for bundled ICP relations directly into adm.aggr_pending.
	 */
	public void createFlexpointRequestForNewIcpSlmTags() throws SlmException {
		createRequestsForProvidedSubquery(FLEXPOINT_REQUESTS_FOR_MATCHED_ICP_SLMTAGS_INNER_SELECT_TABLE);
	}
	
	public void createRequestForSingleRecord(long computerGroupId, long productId, long metricId, Date startDate) throws SlmException {
		// All values are inlined as literals, with the start date printed as a GMT date. The end
		// is today, so a new key whose start lies after today fails the start <= end check and is
		// not inserted.
		String sql = REQUESTS_FOR_SINGLE_RECORD
			.replace(REPORT_GROUPS_CONDITION, String.valueOf(computerGroupId))
			.replace(START_TIME_CONDITION, DBDateUtility.printGmtDate(startDate))
			.replace(PRODUCT_CONDITION, String.valueOf(productId))
			.replace(METRIC_CONDITION, String.valueOf(metricId));
		createRequestsForProvidedSubquery(sql);
	}
	
	public void createFlexpointRequestForSingleRecord(long computerGroupId, long bundleId, Date startDate) throws SlmException {
		// Flexpoint variant: the bundle id selects the product and the metric is always FLEXPOINT.
		String sql = FLEXPOINT_REQUESTS_FOR_SINGLE_RECORD
			.replace(REPORT_GROUPS_CONDITION, String.valueOf(computerGroupId))
			.replace(START_TIME_CONDITION, DBDateUtility.printGmtDate(startDate))
			.replace(BUNDLE_CONDITION, String.valueOf(bundleId));
		createRequestsForProvidedSubquery(sql);
	}
	
	/**
	 * Uses the same staging steps as insertOrUpdate, but merges into the ICP table rather than
	 * adm.aggr_pending.
	 */
	public void insertToIcpTemp(List<AggrPendingVO> VOs) throws SlmException {
        PreparedStatement pstmt = null;
        Statement stmt = null;
		
		Connection con = getConnection();
		try {
			if (!isDB2()) {
				DBUtility.dropTable(TMP_TABLE_NAME, con, true);
			}
			stmt = con.createStatement();
			stmt.executeUpdate(SQL_CREATE_TMP_TABLE);
			DBUtility.close(stmt);
			pstmt = con.prepareStatement(SQL_INSERT_TO_TMP);
			// CollectionUtils.split cuts the list into chunks of BATCH_RATE, and each chunk's
			// batch is sent once its rows are added.
			for (List<AggrPendingVO> subVOs : CollectionUtils.split(VOs, BATCH_RATE)) {
				for (AggrPendingVO etpVO : subVOs) {
					DBUtility.setLong(pstmt, 1, etpVO.getGroupId());
					DBUtility.setLong(pstmt, 2, etpVO.getProductId());
					DBUtility.setLong(pstmt, 3, etpVO.getMetricId());
					DBUtility.setDate(pstmt, 4, etpVO.getStartDate());
					DBUtility.setDate(pstmt, 5, etpVO.getEndDate());
					DBUtility.addBatchUpdate(pstmt);
				}
				DBUtility.sendBatchUpdate(pstmt);
			}
			DBUtility.close(pstmt);
			stmt = con.createStatement();
			stmt.executeUpdate(SQL_CREATE_INDEX);
			DBUtility.close(stmt);
			String sql = SQL_MERGE
					.replace(INNER_SELECT_TABLE, TMP_TABLE_NAME)
					.replace(MERGE_TABLE, ICP_TABLE_NAME);
			stmt = con.createStatement();
			stmt.executeUpdate(sql);
			SessionTmpTable.dropSessionTableByName(con, TMP_TABLE_NAME);
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(pstmt);
		}
	}
	
	/**
	 * Tells whether a request exists for the group ending on or after startTime. A null metricsIds
	 * means any metric. Otherwise ifIn decides whether the metric must be in, or not in, the list
	 * built by DBUtility.buildInClause.
	 */
	public boolean checkExistence(Date startTime, long computerGroupId, 
			short[] metricsIds, boolean ifIn) 
		throws SlmException {
		
		boolean result = false;

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			con = getConnection();
			String sql;
			if (metricsIds == null) {
				sql = SQL_CHECK_EXISTENCE.replace(IN_CLAUSE, "");
			} else {
				sql = SQL_CHECK_EXISTENCE.replace(
					IN_CLAUSE,
					(ifIn ? " and metric_id " : " and metric_id not ") + 
					DBUtility.buildInClause(metricsIds));
			}
			stmt = con.prepareStatement(sql);
			int i = 1;
			DBUtility.setDate(stmt, i++, startTime);
			DBUtility.setLong(stmt, i++, computerGroupId);
			
			rs = stmt.executeQuery();
			// One row is enough, because the query already limits the result to its first row.
			if (rs.next()) {
				result = true;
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
	 * Positions follow the ALL column list: id, group, product, metric, start, end.
	 */
	private AggrPendingVO createVoFromRS(ResultSet rs) 
		throws SQLException {
		
		AggrPendingVO result = new AggrPendingVO();

		result.setOid(DBUtility.getLong(rs, 1)); 
		result.setGroupId(DBUtility.getLong(rs, 2));
		result.setProductId(DBUtility.getLong(rs, 3));
		result.setMetricId(DBUtility.getShort(rs, 4));
		result.setStartDate(DBUtility.getDate(rs, 5));
		result.setEndDate(DBUtility.getDate(rs, 6));
		
		return result;
	}
	
	private AggrPendingVO createVoFromRSWithoutID(ResultSet rs)
			throws SQLException {
			
		AggrPendingVO result = new AggrPendingVO();
		result.setGroupId(DBUtility.getLong(rs, 1));
		result.setProductId(DBUtility.getLong(rs, 2));
		// The stored value is translated via MetricType lookup and getInternalMetricId, so it can
		// differ from the metric id the query returned.
		result.setMetricId(MetricType.getInternalMetricId(MetricType.getInstanceByValue(DBUtility.getShort(rs, 3))));
		result.setStartDate(DBUtility.getDate(rs, 4));
		result.setEndDate(DBUtility.getDate(rs, 5));
			
		return result;


	}
		
		
	/** VO */
	public static class AggrPendingVO 
	    extends PersistentVO
	    implements Cloneable {
		
		/**
		 * Defaults used by the no-argument constructor are product 0, metric -1 and group 1. The
		 * DAO readers overwrite all of them.
		 */
		private long productId = 0; 
		private short metricId = -1;
		private long groupId = 1;
		private Date startDate;
		private Date endDate = null;
		
		/** Constructor. */
		public AggrPendingVO() {
		}
		
		/**
		 * Stores the given references as they are. The dates are not copied, unlike in clone.
		 */
		public AggrPendingVO(long productId, short metricId, 
			long groupId, Date startDate, Date endDate) {
			
			this.productId = productId;
			this.metricId = metricId;
			this.groupId = groupId;
			this.startDate = startDate;
			this.endDate = endDate;
		}

		/** Clone an object.
		 * @return - clone of object
		 */
		public Object clone() {
		    // super.clone copies the primitives and oid. The two Date fields are mutable, so they
		    // are cloned so that changing a copy's dates cannot change the original.
		    try {
		        AggrPendingVO vo = (AggrPendingVO)(super.clone());
		        vo.startDate = (startDate == null ? null : (Date)startDate.clone());
		        vo.endDate = (endDate == null ? null : (Date)endDate.clone());
		        return vo;
		    } catch (CloneNotSupportedException e) {
		        throw new InternalError(e.toString());
		    } 
		}

		/** Get hash code of object.
		 * @return hash code
		 * 
		 * @see java.lang.Object#hashCode()
		 * 
		 */
		public int hashCode() {
			// Starts from 23 and folds in oid, group, metric, product and both dates, one after
			// another, through HashCodeUtil.
			int hashCode = 23;
			hashCode = HashCodeUtil.hash(hashCode, oid);
			hashCode = HashCodeUtil.hash(hashCode, groupId);
			hashCode = HashCodeUtil.hash(hashCode, metricId);
			hashCode = HashCodeUtil.hash(hashCode, productId);
			hashCode = HashCodeUtil.hash(hashCode, startDate);
			hashCode = HashCodeUtil.hash(hashCode, endDate);
			return hashCode;
		}
		
		/** Override equals method of object.
		 * @param o object of verification
		 * @return true if objects are equals
		 * <br>false when objects are not equals
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 * 
		 */
		public boolean equals(Object o) {
			
			if (o instanceof AggrPendingVO) {
				
				AggrPendingVO apVO = (AggrPendingVO)o;
				
				// Equality compares product, metric, group and both dates but not oid. A request
				// read by findAll can therefore equal one built from the no-id readers.
				boolean basicParametersEqual = EqualsUtil.areEqual(productId, apVO.productId) &&
					EqualsUtil.areEqual(metricId, apVO.metricId) && EqualsUtil.areEqual (groupId, apVO.groupId);
				boolean datesEqual = EqualsUtil.areEqual(startDate, apVO.startDate) &&
					EqualsUtil.areEqual(endDate, apVO.endDate);

				return basicParametersEqual && datesEqual;
			} else {
				return false;
			}
		}
		
		/** Represent object as string.
		 * @return string of object
		 * 
		 * @see java.lang.Object#toString()
		 * 
		 */
		public String toString() {
			// Includes oid, which is unset for objects built without an id.
			return "AggrPendingVO: ID: " + oid + 
			    ", productId: " + productId +
			    ", metricId: " + metricId +
			    ", groupId: " + groupId +
			    ", startDate: " + startDate + 
				", endDate: " + endDate;
		}

		public Date getEndDate() {
			return endDate;
		}

		public void setEndDate(Date date) {
			endDate = date;
		}

		public long getProductId() {
			return productId;
		}

		public void setProductId(long prodId) {
			productId = prodId;
		}

		public short getMetricId() {
			return metricId;
		}

		/**
		 * Takes the short metric id. createVoFromRSWithoutID passes the internal id produced by
		 * MetricType rather than the raw query value.
		 */
		public void setMetricId(short metricId) {
			this.metricId = metricId;
		}

		public Date getStartDate() {
			return startDate;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

		public long getGroupId() {
			return groupId;
		}

		public void setGroupId(long groupId) {
			this.groupId = groupId;
		}
	}

}
