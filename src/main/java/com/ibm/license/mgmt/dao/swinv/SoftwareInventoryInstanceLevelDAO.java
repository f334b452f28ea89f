/*
 * Builds and runs the SQL for a software inventory report at the level of single product
 * instances, for one release and one computer group within a day-aligned date range. Two public
 * queries share one filter mechanism: `returnNewSQL` turns the caller's
 * `SoftwareInventoryDetailsFilters` into an INTERSECT of id-returning subqueries and joins it in
 * at `%FILTER_SECTION%`, then substitutes the sort order. `findInstances` returns one page of
 * detail rows mapped by column position into `SoftwareInventoryDetailsVO`.
 * `findInstancesIdsToConfirm` returns only the ids of unconfirmed instances. Both bind their four
 * parameters in the same order: period start, period end, release id, computer group id.
 */
package com.ibm.license.mgmt.dao.swinv;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.constants.ExcludedTargetType;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.ExclusionReason;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no per-call state; every query method opens its own statement and result set and closes
 * both in `finally`, so one instance can serve calls one after another.
 */
public class SoftwareInventoryInstanceLevelDAO extends SoftwareInventoryAbstractDAO {
    
    /**
     * Copyright string
     */
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Passed to `LT.error` so that logged SQL failures name this class.
     */
    private static final String CLASS_NAME = SoftwareInventoryInstanceLevelDAO.class.getName();
    
    /**
     * Marker in both base queries where the joined filter subquery is inserted, or which is
     * removed entirely when no filter produces SQL.
     */
    private final static String FILTERS_SECTION_PLACEHOLDER  = "%FILTER_SECTION%";
    /**
     * Marker inside `SQL_FILTERS_ALL` that receives the INTERSECT of the individual filter
     * subqueries.
     */
    private final static String FILTER_PLACEHOLDER  = "%FILTER%";
    
    // Optimalization by creating WITH block - all available instances for provided
    // period and group + filter by installed initially once per reinstallation period +
    // detect one_id_per_reinstalled_initally_filtered
    // then instances with joined data from adm.branch + adm.prod_inv
    // finaly filtered_instances added to get all needed data joined together
    private static final String SQL_INSTANCES_ALL =
   " with aggregation_period(start_date, end_date) as( " 
   + " select " + cast("?", timestamp())
   + " as start_date, " + cast("?", timestamp()) + " as end_date "
   + fromSysDummy()
   + "), one_id_per_reinstalled_initally_filtered ( id ) as("
   + " select   max(p.id) from adm.prod_inv p "
   + " inner join adm.branch b on p.branch_id = b.id and b.release_id = ? "
   + " inner join adm.software_instance_membership sim on p.id = sim.prod_inv_id and sim.computer_group_id = ? "
   + " inner join aggregation_period on (p.end_time >= aggregation_period.start_date and p.start_time <= aggregation_period.end_date) "
   + " where p.end_time > p.start_time "
   + " group by  p.branch_id,  p.instance_hash "
   + "), duplicated_computers ( computer_id ) as("
   + "      select computer_id from ( "
   + "               select ch.computer_id, row_number() over (partition by rel.vm_id order by ch.last_seen desc) as rownumber from ibm.computer_hw ch"
   + "              join ibm.agt_vm_rel rel on rel.agent_id = ch.computer_id and rel.end_time = " + DBUtility.printMaxTimestamp()
   + "      ) tmp where rownumber > 1"
   + "), instances( id, path_id, bundle_type, last_modified, is_confirmed, confidence_level, bundle_rules, component_id, release_id, product_id, is_charged, computer_id, " 
   + " start_time, "
   + " end_time "
   + " ) as( " 
   + " select " 
   + "   one.id, " 
   + "   p.path_id, " 
   + "   p.bundle_type, " 
   + "   p.last_modified, " 
   + "   p.status, " 
   + "   p.confidence_level, " 
   + "   p.bundle_rules, " 
   + "   b.component_id, " 
   + "   b.release_id, " 
   + "   b.product_id, " 
   + "   b.is_charged, "
   + "  p.computer_id, " 
   + "   p.start_time, " 
   + "   p.end_time " 
   + " from one_id_per_reinstalled_initally_filtered one inner join adm.prod_inv p on one.id = p.id " 
   + " inner join adm.branch b on p.branch_id = b.id "
   + "), filtered_instances( "
   + " id, "
   + " bundle_type, "
   + " last_modified, "
   + " is_confirmed, "
   + " confidence_level, "
   + " bundle_rules, "
   + " is_charged, "
   + " component_name, "
   + " hostname, "
   + " os_name, "
   + " deleted, "
   + " tag, "
   + " pvu, "
   + " procc, "
   + " path, "
   + " exc_reason, "
   + " exc_comment, "
   + " duplicate_agent, "
   + " start_time, "
   + " end_time "
   + " ) as ("
   + " select "
   + "  i.id, "
   + "  i.bundle_type, "
   + "  i.last_modified, "
   + "  i.is_confirmed, "
   + "  i.confidence_level, "
   + "  i.bundle_rules, "
   + "  i.is_charged, "
   + "  scp.name " + concat() + " ' ' " + concat() + " scp.release, "
   + "  chw.hostname, "
   + "  chw.os_full_name, "
   + "  chw.deleted, "
   + "  n.tag, "
   + "  scrc.pvu, "
   + "  scrc.processor_name, "
   + "  fp.path as path, "
   + "  et.reason as exclusion_reason, "
   + "  et.comment as exclusion_comment, "
   + "  case when dup.computer_id is null then 0 else 1 end as duplicate_agent, "
   + "  i.start_time, "
   + "  i.end_time "
   + " from instances i "
   + " inner join sam.software_components_scd scp on scp.id = i.component_id and scp.valid_to = " + DBUtility.printMaxTimestamp()
   + " inner join ibm.computer_hw chw on chw.computer_id = i.computer_id "
   + FILTERS_SECTION_PLACEHOLDER
   + " left outer join duplicated_computers dup on chw.computer_id = dup.computer_id "
   + " left outer join ibm.node n on n.id = chw.node_id "
   + " left outer join ibm.server_coretype_rel_current scrc on n.id = scrc.node_id " 
   + " left outer join adm.paths fp on i.path_id = fp.id " 
   + " left join adm.excluded_targets et " 
   + "  on et.target_type = " + ExcludedTargetType.COMPUTER.getId() 
   + "  and et.release_id = i.release_id "
   + "  and et.target_id = i.computer_id "
   + " ), rn(rn) "
   + " as ( "
   + " select count(id) "
   + " from filtered_instances "
   + " ) "
   + " select "
   + " id, "
   + " bundle_type, "
   + " last_modified, "
   + " is_confirmed, "
   + " confidence_level, "
   + " bundle_rules, "
   + " is_charged, "
   + " component_name, "
   + " hostname, "
   + " os_name, "
   + " deleted, "
   + " tag, "
   + " pvu, "
   + " procc, "
   + " path, "
   + " exc_reason, "
   + " exc_comment, "
   + " duplicate_agent, "
   + " start_time, "
   + " end_time, "
   + " rn "
   + " from filtered_instances "
   + " join rn on 1=1 "
   + " order by " + "%sort_column_order%";
   
   /**
    * Inner-joins the combined filter result, a one-column derived table of instance ids, to the
    * alias `i`. This keeps only instances that every active filter returned. It depends on each
    * base query exposing an `instances` CTE aliased `i`.
    */
   private static final String SQL_FILTERS_ALL = " inner join ( " + FILTER_PLACEHOLDER + ") as d(prod_inv_id) on i.id = d.prod_inv_id ";
   
   /**
    * Each filter constant selects the distinct instance ids whose column, upper-cased, contains a
    * token such as `name_host_filter`. `fillValue` replaces that token with the escaped,
    * upper-cased user text. The `'%...%'` around the token makes it a substring match, and `escape
    * '\'` lets a literal `%` or `_` be matched as typed.
    */
   private static final String SQL_FILTER_AGENT = " select distinct i.id " 
       + " from instances i "
       + " inner join ibm.computer_hw chw on i.computer_id = chw.computer_id " 
       + " where upper(chw.hostname) like '%name_host_filter%' "
       + "escape '\\' ";

   /**
    * Matches the instance's computer on the full operating system name reported for its hardware
    * row.
    */
   private static final String SQL_FILTER_OS_NAME = " select distinct i.id "
       + " from instances i "
       + " inner join ibm.computer_hw chw on i.computer_id = chw.computer_id "
       + " where upper(chw.os_full_name) like '%operating_system_filter%' "
       + "escape '\\' ";

   /**
    * Holds three tokens in one statement joined by OR, so an instance passes if its component name
    * plus release, its title release name plus release, or its product name contains the matching
    * text. `getFilterString` fills all three tokens whenever any one of the three keys is present.
    */
   private static final String SQL_FILTER_PROD_REL_COMP = " select distinct i.id "
       + " from instances i "
       + " inner join sam.software_titles prod on i.product_id = prod.id "
       + " inner join sam.software_title_releases rel on i.release_id = rel.id "
       + " inner join sam.software_components_scd comp on i.component_id = comp.id and comp.valid_to = " + DBUtility.printMaxTimestamp()
       + " where    comp.valid_to = " + DBUtility.printMaxTimestamp()
       + "   and ((upper(comp.name " + concat() + " ' ' " + concat() + " comp.release) like '%" + "name_filter"
       + "%' " + "escape '\\' " + " )  "
       + " or  (upper(rel.name " + concat() + " ' ' " + concat() + " rel.release) like '%" + "name_release_filter"
       + "%' " + "escape '\\' " + " )  "
       + " or  (upper(prod.name) like '%" + "name_product_filter"
       + "%' " + "escape '\\' " + " ))";
    
    /**
     * Reaches the vendor through the product's software title and its publisher, so an instance
     * matches on its product's publisher name.
     */
    private static final String SQL_FILTER_VENDOR = " select distinct i.id " 
    + " from instances i "
    + " inner join sam.software_titles st on i.product_id = st.id "
    + " inner join sam.publishers v on v.id = st.publisher_id "
    + " where upper(v.name) like '%vendor_filter%' "
    + "escape '\\' ";

    /**
     * Matches on the tag of the node that the instance's computer hardware row belongs to.
     */
    private static final String SQL_FILTER_NODE = " select distinct i.id "
    + " from instances i "
    + " inner join ibm.computer_hw chw on i.computer_id = chw.computer_id "
    + " inner join ibm.node n on chw.node_id = n.id "
    + "where upper(n.tag) like '%name_server_filter%' "
    + "escape '\\' ";

    /**
     * Needs a current core-type row for the computer's node; instances whose node has no such row
     * never match this filter.
     */
    private static final String SQL_FILTER_PROCESSOR_NAME = " select distinct i.id "
    + " from instances i "
    + " inner join ibm.computer_hw chw on i.computer_id = chw.computer_id "
    + " inner join ibm.node n on chw.node_id = n.id "
    + " inner join ibm.server_coretype_rel_current scrc on n.id = scrc.node_id "
    + " where upper(scrc.processor_name) like '%processor_filter%' "
    + "escape '\\' ";        

    /**
     * Here `confirmed_filter` is not a LIKE value. `getFilterString` replaces it with an SQL
     * comparison, `= 1` or `= 0`, on the instance status column.
     */
    private static final String SQL_FILTER_CONFIRMED = " select distinct i.id"
    + " from instances i"
    + " where i.is_confirmed confirmed_filter ";
    
    /**
     * Keeps only instances whose component has a component info row with `is_free = 0`. Components
     * with no component info row are dropped as well.
     */
    private static final String SQL_FILTER_EXCLUDE_FREE_COMPONENTS = " select distinct i.id"
    + " from instances i"
    + " inner join adm.component_info ci on i.component_id = ci.component_id "
    + " where ci.is_free = 0 ";
    
    /**
     * Looks up every instance hash that has a row for the release and group overlapping the
     * period. It then takes all `prod_inv` rows with those hashes and status 0 as candidates.
     * Filters are appended after `from instances i`, so the filter subqueries apply to the same
     * CTE. The filter SQL adds no `?` markers, so the four bind positions stay fixed.
     */
    private static final String SQL_FIND_ALL_IDS_TO_CONFIRM = new StringBuilder()
    .append(" with aggregation_period(start_date, end_date) as ")
    .append(" (  select cast(? as ").append(timestamp()).append(") as start_date, cast(? as ").append(timestamp()).append(") end_date ")
    .append(fromSysDummy())
    .append(" ), ")
    .append(" tmp (  hash  ) as ")
    .append(" (  select   pi.instance_hash from adm.prod_inv pi ")
    .append(" inner join adm.branch b on pi.branch_id = b.id and b.release_id = ? ")
    .append(" inner join adm.software_instance_membership sim on pi.id = sim.prod_inv_id and sim.computer_group_id = ? ")
    .append(" inner join aggregation_period on (pi.end_time >= aggregation_period.start_date and pi.start_time <= aggregation_period.end_date) group by  pi.instance_hash  ), ")
    .append(" instances ( ")
    .append(" \tid,  \tcomputer_id,  \tproduct_id,  \trelease_id,  \tcomponent_id,  \tis_confirmed,  \tconfidence_level  ")
    .append(") as  (  \tselect \t\tp.id,  \t\tp.computer_id,  \t\tb.product_id,  \t\tb.release_id,  \t\tb.component_id,  \t\tp.status,  \t\tp.confidence_level ")
    .append(" from adm.prod_inv p  join tmp t on t.hash = p.instance_hash  join adm.branch b on b.id = p.branch_id  \twhere p.status = 0 ")
    .append(" ) ")
    .append(" select \tid ")
    .append(" from instances i")
    .append(FILTERS_SECTION_PLACEHOLDER).toString();
    /**
     * Finds ids of all unconfirmed instances in all computers for given release id, from given startDate+00:00:00 to
     * endDate+23:59:59 (Time section will be cut off from date objects).
     * 
     * @param startDate
     * @param endDate
     * @param releaseId
     * @param computerGroupId 
     * @param filters
     * @return list
     * @throws SlmException
     */
    public List<Long> findInstancesIdsToConfirm( final Date startDate, final Date endDate, final long releaseId,
            final long computerGroupId, final SoftwareInventoryDetailsFilters filters )
            throws SlmException {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // Receives ids in the order the database returns them; this query has no ORDER BY.
        final List<Long> list = new LinkedList<Long>();
        try {
            conn = getConnection();
            // Unlike `findInstances`, this query has no `%sort_column_order%` marker, so the sort
            // substitution in `returnNewSQL` leaves the text unchanged. `filters` must still be
            // non-null.
            final String newSql = returnNewSQL(SQL_FIND_ALL_IDS_TO_CONFIRM, filters);
            stmt = conn.prepareStatement(newSql);
            
            // Bind order must match the `?` order in the WITH clause: period start and end first,
            // then release id and group id.
            int i = 1;
            // Only the day part of each date is kept. The start is widened to 00:00:00.000 and the
            // end to 23:59:59.000, so a range from one day to the same day covers that whole day.
            DBUtility.setGmtTimestamp(stmt, i++, DBUtility.parseTimestamp(DBUtility.formatDay(startDate)
                    + " 00:00:00.000"));
            DBUtility.setGmtTimestamp(stmt, i++, DBUtility.parseTimestamp(DBUtility.formatDay(endDate)
                    + " 23:59:59.000"));
            DBUtility.setLong(stmt, i++, releaseId);
            DBUtility.setLong(stmt, i++, computerGroupId);
            
            // The result set has a single column, `id`, which is why the loop reads column 1.
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                list.add( DBUtility.getLong(rs, 1));
            }
        }
        catch (final SQLException e) {
            // The SQL error is logged here before it is converted to `SlmException`, so callers
            // get the domain exception and the cause is still logged.
            LT.error(CLASS_NAME, "findInstancesIdsToConfirm", e);
            throw SqlUtility.sqlToSlmException(e);
        }
        finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        return list;
    }
    
    /**
     * Finds all instances in all computers for given release id, from given startDate+00:00:00 to
     * endDate+23:59:59 (Time section will be cut off from date objects).
     * 
     * @param startDate
     * @param endDate
     * @param releaseId
     * @param filters
     * @param computerGroupId 
     * @return list
     * @throws SlmException
     */
    public List<SoftwareInventoryDetailsVO> findInstances( final Date startDate, final Date endDate, final long releaseId, final SoftwareInventoryDetailsFilters filters, final Long computerGroupId )
        throws SlmException {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // Each element is one row of the requested page; the total size of the filtered set
        // travels inside every element as `nmbOfAllRows`.
        final List<SoftwareInventoryDetailsVO> list = new ArrayList<SoftwareInventoryDetailsVO>();
        try {
            conn = getConnection();
            // The query keeps the highest `prod_inv` id per branch and instance hash, among rows
            // that overlap the period and have an end time after their start time. It joins each
            // kept instance to component, hardware, node, core type, path, exclusion and
            // duplicate-agent data. A separate `rn` CTE counts the filtered rows and is
            // cross-joined so that every row carries the total.
            final String sql = returnNewSQL(SQL_INSTANCES_ALL, filters);
            // The result set must be scrollable because paging jumps with `absolute`; a
            // forward-only result set would not support that call.
            stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            getConnection().commit();
            
            // Same bind order as the confirm query: start, end, release id, group id.
            int i = 1;
            DBUtility.setGmtTimestamp(stmt, i++, DBUtility.parseTimestamp(DBUtility.formatDay(startDate)
                                                                          + " 00:00:00.000"));
            DBUtility.setGmtTimestamp(stmt, i++, DBUtility.parseTimestamp(DBUtility.formatDay(endDate)
                                                                          + " 23:59:59.000"));
            DBUtility.setLong(stmt, i++, releaseId);
            DBUtility.setLong(stmt, i++, computerGroupId);
            
            final int start = filters.getRowStart();
            final int rowCount = filters.getRowCount();
            rs = stmt.executeQuery();
            // Positions the cursor on row `start` so the loop's first `next()` reads row `start +
            // 1`. For example, with start 0 the cursor sits before the first row and the page
            // begins at row 1; with start 20 it begins at row 21.
            rs.absolute(start);
            int count = 0;
            
            // `rs.next()` is evaluated first, and the counter stops the loop once `rowCount` rows
            // have been added. With rowCount 10, at most 10 VOs are returned even if more rows
            // remain.
            while (rs.next() && count++ < rowCount) {
                list.add(createVOFromResultSetNew(rs));
            }
        }
        catch (final SQLException e) {
            LT.error(CLASS_NAME, "findInstances", e);
            throw SqlUtility.sqlToSlmException(e);
        }
        finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        return list;
    }
    
    /**
     * Produces the final SQL text in two passes: the filter section first, then the sort column.
     * The input constant itself is never changed.
     */
    private String returnNewSQL(final String sql, final SoftwareInventoryDetailsFilters filters)
            throws SlmException {
        AbstractFilter[] tmpFilters = filters.getFilters();
        // A null filter array is treated as no filters, so the placeholder is simply removed
        // further down.
        if (null == tmpFilters) {
            tmpFilters = new AbstractFilter[0];
        }
        String newSQL = sql;
        final Map<String, AbstractFilter> filtersMap = new HashMap<String, AbstractFilter>();
        // Filters are keyed by column name, so if two filters share a column name the later one in
        // the array replaces the earlier.
        for (AbstractFilter filter : tmpFilters) {
            filtersMap.put(filter.getColumnName(), filter);
        }

        // put filters into sql
        String appliedFilters = "";
        // Even with filters present, `appliedFilters` can stay empty. This happens, for example,
        // when the only filter is `exclude_free_filter` with a value other than `"true"`, or when
        // no key is recognised.
        if (tmpFilters.length != 0) {
            appliedFilters = getFilterString(filtersMap);      
        }
   
        // The whole join is inserted only when there is filter SQL. An empty join would leave
        // `inner join ( ) as d(...)`, which is not valid SQL.
        if (!appliedFilters.isEmpty()) {
            newSQL = newSQL.replace(FILTERS_SECTION_PLACEHOLDER, SQL_FILTERS_ALL.replace(FILTER_PLACEHOLDER, appliedFilters));
        } else {
            newSQL = newSQL.replace(FILTERS_SECTION_PLACEHOLDER, "");
        }

        // put sort order column value in sql
        newSQL = fillSortOrderColumnValue(filters,newSQL);
        return newSQL;
    }
    
    /**
     * Checks the known filter keys in a fixed order and builds one id subquery per active group.
     * The subqueries are then intersected. It returns an empty string when none applies, and
     * callers treat that as no filtering.
     */
    public static String getFilterString(Map<String, AbstractFilter> filtersMap) {
        String filterString = "";
        
        // Collects the subqueries in the order the keys are checked below, so the INTERSECT text
        // is always built in the same order for the same set of filters.
        List<String> columnFilters = new ArrayList<String>();
        
        String filterSQL;
        // filter hostname else do not filter
        if (filtersMap.containsKey("name_host_filter")) {
            filterSQL = SQL_FILTER_AGENT;
            filterSQL = fillValue("name_host_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);
        }

        // filter OS else do not filter
        if (filtersMap.containsKey("operating_system_filter")) {
            filterSQL = SQL_FILTER_OS_NAME;
            filterSQL = fillValue("operating_system_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);
        }

        // filter software else do not filter
        if (filtersMap.containsKey("name_filter")
            || filtersMap.containsKey("name_release_filter")
            || filtersMap.containsKey( "name_product_filter")) {

            // Every token in this statement must be replaced. `fillValue` blanks the tokens whose
            // keys are absent, so the raw token names are not left inside the LIKE patterns.
            filterSQL = SQL_FILTER_PROD_REL_COMP;
            filterSQL = fillValue("name_filter", filtersMap, filterSQL);
            filterSQL = fillValue("name_release_filter", filtersMap, filterSQL);
            filterSQL = fillValue("name_product_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);
        }

        // filter vendor else do not filter
        if (filtersMap.containsKey("vendor_filter")) {
            filterSQL = SQL_FILTER_VENDOR;
            filterSQL = fillValue("vendor_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);
        }
        
        // filter node else do not filter
        if (filtersMap.containsKey("name_server_filter")) {
            filterSQL = SQL_FILTER_NODE;
            filterSQL = fillValue("name_server_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);
        }
        
        // filter processor else do not filter
        if (filtersMap.containsKey("processor_filter")) {
            filterSQL = SQL_FILTER_PROCESSOR_NAME;
            filterSQL = fillValue("processor_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);
        }
        
        // filter confirmed else do not filter
        if (filtersMap.containsKey("confirmed_filter")) {
            filterSQL = SQL_FILTER_CONFIRMED;
            // The value is parsed with `Boolean.parseBoolean`, so `"true"` in any letter case
            // gives `= 1`, and anything else, including `"yes"`, gives `= 0`.
            String value = filtersMap.get("confirmed_filter").getValue().toString();
            boolean confirmed = Boolean.parseBoolean(value);
            if (confirmed) {
                filterSQL = filterSQL.replaceAll("confirmed_filter", " = 1 ");  
            } else {
                filterSQL = filterSQL.replaceAll("confirmed_filter", " = 0 ");
            }  
            columnFilters.add(filterSQL);

        }
        
        if (filtersMap.containsKey("exclude_free_filter")) {
            // Unlike the confirmed filter, this value is compared case-sensitively. Only the exact
            // text `"true"` adds the subquery; `"TRUE"` adds nothing.
            String value = filtersMap.get("exclude_free_filter").getValue().toString();
            if (value.equals("true")) {
                filterSQL = SQL_FILTER_EXCLUDE_FREE_COMPONENTS;
                columnFilters.add(filterSQL);
            }
        }
        
        // With one active filter the result is that subquery alone; with none, the empty string is
        // returned unchanged.
        if (!columnFilters.isEmpty()) {
            filterString = getIntersectOfFilters(columnFilters);
        }
        return filterString;
    }

    /**
     * Joins the subqueries with INTERSECT, so an id survives only if every subquery returns it.
     * For example, host and vendor filters give `hostSQL INTERSECT vendorSQL`.
     */
    private static String getIntersectOfFilters(List<String> columnFilters) {
        String filtersSQL = "";
        for (String filter : columnFilters) {
            // The first subquery is added bare, and every later one is prefixed with ` INTERSECT
            // `, so the text never starts with the keyword.
            filtersSQL += (filtersSQL.isEmpty()) ? filter : " INTERSECT " + filter;
        }

        return filtersSQL;
    }

    /**
     * Escapes the user text for the single-quoted LIKE literal, upper-cases it to match the
     * upper-cased columns, and puts it in place of every occurrence of the token.
     */
    protected static String fillValue(final String placeholder, Map<String, AbstractFilter> filtersMap, String sql) {

        if (filtersMap.containsKey(placeholder)) {
            String value = filtersMap.get(placeholder).getValue().toString();
            // Backslashes are doubled first so the escape backslashes added on the next lines are
            // not doubled again. For example, `a_b%` becomes `a\_b\%` and then `A\_B\%`, while
            // `O'Neil` becomes `O''NEIL`.
            value = value.replace("\\", "\\\\");
            value = value.replace("'", "''");
            value = value.replace("%", "\\%");
            value = value.replace("_", "\\_");
            
            // literal replacement keeps the LIKE escapes intact
            sql = sql.replace(placeholder, value.toUpperCase(Locale.US));
        } else {
            // For an absent key the token is replaced with nothing, which leaves `'%%'` in its
            // LIKE pattern. The token is used as a regular expression here, which works because
            // these tokens contain only letters and underscores.
            sql = sql.replaceAll(placeholder, "");
        }

        return sql;
    }
    
    /**
     * Only the first `%sort_column_order%` is replaced, and the ordering text from the filters is
     * inserted as given. This marker exists only in `SQL_INSTANCES_ALL`.
     */
    private static String fillSortOrderColumnValue(
            final SoftwareInventoryDetailsFilters filters, final String sql) {
        String newSql = sql;
        // Confidence sorting adds `component_name` as a secondary key with the database's default
        // direction. For example, a descending ordering gives `confidence_level DESC,
        // component_name`. Any other order column sorts by component name alone.
        if (filters.getOrderColumn() == SoftwareInventoryDetailsFilters.OrderColumn.CONFIDENCE) {
            newSql = newSql.replaceFirst("%sort_column_order%",
                "confidence_level " + filters.getOrdering() + ", component_name");
        } else {
            newSql = newSql.replaceFirst("%sort_column_order%",
                "component_name " + filters.getOrdering());
        }
        return newSql;
    }
    
    /**
     * Reads columns strictly by position, 1 through 21, in the order of the outer SELECT of
     * `SQL_INSTANCES_ALL`. Adding, removing or reordering a selected column there requires the
     * same change here.
     */
    private SoftwareInventoryDetailsVO createVOFromResultSetNew(final ResultSet rs) throws SQLException {
        SoftwareInventoryDetailsVO vo = new SoftwareInventoryDetailsVO();

        int counter = 1;
        vo.prodInvId = DBUtility.getLong(rs, counter++);
        final short bundleType = DBUtility.getShort(rs, counter++);
        // True only when the stored bundle type equals the simple bundle's database value; every
        // other type maps to false.
        vo.simple = (BundleType.SIMPLE.getDbValue() == bundleType) ? true : false;
        vo.updateTime = DBUtility.getGmtTimestamp(rs, counter++);
        vo.confirmed = DBUtility.getBoolean(rs, counter++);
        // A null confidence leaves the field at its default of null rather than assigning from a
        // null value.
        Integer confidence = DBUtility.getOptInteger(rs, counter++);
        if (confidence != null) {
            vo.confidence = confidence;
        }
        
        vo.bundleRules = DBUtility.getOptString(rs, counter++);
        vo.charged = DBUtility.getOptBoolean(rs, counter++);
        vo.softwareName = DBUtility.getString(rs, counter++);
        String hostname = DBUtility.getString(rs, counter++);
        // A missing hostname becomes an empty string, and surrounding whitespace is trimmed.
        vo.hostName = hostname == null ? "" : hostname.trim();
        vo.osVersion = DBUtility.getString(rs, counter++);
        vo.deleted = DBUtility.getOptBoolean(rs, counter++);
        vo.serverName = DBUtility.getOptString(rs, counter++);        
        vo.pvuPerCore = DBUtility.getInteger(rs, counter++);        
        vo.processorFullName = DBUtility.getOptString(rs, counter++);
        vo.path = DBUtility.getOptString(rs, counter++);
        Integer exclusionReasonInt = DBUtility.getOptInteger(rs, counter++);
        // The exclusion columns come from a left join, so a null reason means no exclusion row
        // matched. In that case the instance counts as included and has no reason; any non-null
        // code is converted with `ExclusionReason.valueOf`.
        vo.exclusionReason = (exclusionReasonInt == null) ? null : ExclusionReason.valueOf(exclusionReasonInt.intValue());
        vo.included = (exclusionReasonInt == null);
        vo.exclusionComment = DBUtility.getOptString(rs, counter++);
        // Comes from the CASE expression, which is 1 when the computer appears in
        // `duplicated_computers`. That CTE lists every agent on a virtual machine with a current
        // relation except the most recently seen agent on that machine.
        vo.duplicatedAgent = DBUtility.getBoolean(rs, counter++);
        vo.startDate = DBUtility.getGmtTimestamp(rs, counter++);
        vo.endDate = DBUtility.getGmtTimestamp(rs, counter++);
        // The `rn` column holds the count of the whole filtered set, not just this page, so every
        // VO on a page has the same value.
        vo.nmbOfAllRows = DBUtility.getInteger(rs, counter++);        

        return vo;
    }
    
    /**
     * Carries one report row as read by `createVOFromResultSetNew`. Its fields are filled directly
     * by the enclosing DAO, and the setters and getters serve other callers.
     */
    public static class SoftwareInventoryDetailsVO extends DAO.PersistentVO {

       
        private String softwareName;
        private String hostName;
        private String osVersion;
        private Integer confidence;
        private String bundleRules;
        private String serverName;
        private String path;
        private Boolean charged;
        /**
         * Set by the DAO to true exactly when `exclusionReason` is null, so the two fields agree
         * when filled from the database.
         */
        private Boolean included;
        private Boolean confirmed;
        private Boolean simple;
        private String exclusionComment;
        private ExclusionReason exclusionReason;
        private Date updateTime;
        private Integer pvuPerCore;
        private String processorFullName;
        private Boolean deleted;
        /**
         * Holds the highest `prod_inv` id chosen for this instance's branch and instance hash
         * within the period.
         */
        private Long prodInvId;
        /**
         * Total number of filtered rows the query found, used for paging; it is not the size of
         * the returned list.
         */
        private int nmbOfAllRows;
        /**
         * True when this row's computer is one of the older agents on the same virtual machine, as
         * flagged by the query.
         */
        private Boolean duplicatedAgent;
        private Date startDate;
        private Date endDate;
        
        public void setDuplicatedAgent(Boolean duplicatedAgent) {
            this.duplicatedAgent = duplicatedAgent;
        }

        public SoftwareInventoryDetailsVO() {
            super();
        }

        @Override
        public String toString() {
            return "SoftwareInventoryDetailsVO [softwareName=" + softwareName + ", hostName=" + hostName + ", osVersion="
                   + osVersion + ", confidence=" + confidence + ", bundleRules=" + bundleRules + ", serverName="
                   + serverName + ", path=" + path + ", charged=" + charged + ", included=" + included
                   + ", confirmed=" + confirmed + ", simple=" + simple + ", exclusionComment=" + exclusionComment
                   + ", exclusionReason=" + exclusionReason + ", updateTime=" + updateTime + ", pvuPerCore="
                   + pvuPerCore + ", processorFullName=" + processorFullName + ", deleted=" + deleted + ", prodInvId="
                   + prodInvId + ", nmbOfAllRows=" + nmbOfAllRows + ", duplicatedAgent=" + duplicatedAgent
                   + ", startDate=" + startDate + ", endDate=" + endDate + "]";
        }

        public String getSoftwareName() {
            return softwareName;
        }

        public void setSoftwareName(String softwareName) {
            this.softwareName = softwareName;
        }

        public String getHostName() {
            return hostName;
        } 
        
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public String getOsVersion() {
            return osVersion;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }
        
        public void setConfidence(Integer confidence) {
            this.confidence = confidence;
        }

        public Integer getConfidence() {
            return confidence;
        }

        public void setBundleRules(String bundleRules) {
            this.bundleRules = bundleRules;
        }
        
        public String getBundleRules() {
            return bundleRules;
        }
       
        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setIncluded(Boolean included) {
            this.included = included;
        }

        public String getExclusionComment() {
            return exclusionComment;
        }
        public void setExclusionComment (String exclusionComment) {
            this.exclusionComment= exclusionComment;
        }   
        
        public ExclusionReason getExclusionReason () {
            return exclusionReason;
        }
        
        public void setExclusionReason(ExclusionReason exclusionReason) {
            this.exclusionReason = exclusionReason;
        }
        
        public Date getUpdateTime () {
            return updateTime;
        }
        
        public void setUpdateTime(Date updateTime) {
            this.updateTime = updateTime;
        }
        
        public Integer getPvuPerCore() {
            return pvuPerCore;
        }
        
        public void setPvuPerCore(Integer pvuPerCore) {
            this.pvuPerCore = pvuPerCore;
        }

        public String getProcessorFullName() {
            return processorFullName;
        }
        
        public void setProcessorFullName(String processorFullName) {
            this.processorFullName = processorFullName;
        }

        
        public Boolean isCharged() {
            return charged;
        }
        
        public void setCharged(Boolean isCharged) {
            this.charged = isCharged;
        }

        public Boolean isConfirmed() {
            return confirmed;
        }

        public void setConfirmed(Boolean isConfirmed) {
            this.confirmed = isConfirmed;
        }
        
        public Boolean isSimple() {
            return simple;
        }

        public void setSimple(Boolean isSimple) {
            this.simple = isSimple;
        }                

        public Boolean isDeleted() {
            return deleted;
        }
        
        public void setDeleted(Boolean deleted) {
            this.deleted = deleted;
        }
        
        public void setProdInvId(Long prodInvId) {
            this.prodInvId = prodInvId;
        }
        
        public Long getProdInvId() {
            return this.prodInvId;
        }

        public void setNmbOfAllRows(int nmbOfAllRows) {
            this.nmbOfAllRows = nmbOfAllRows;
        }

        public int getNmbOfAllRows() {
            return nmbOfAllRows;
        }

        public Boolean isDuplicatedAgent() {
            return this.duplicatedAgent;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }     
       
    }

}
