/*
 * Builds and runs the SQL for license-use reports of one computer group: a period summary of peak
 * quantities per product, metric and bundle, plus drill-down lists of the nodes and computers
 * behind one peak, each with a count companion. Queries are string templates whose %...%
 * placeholders are filled by String.replace with IDs, GMT dates and per-group view names, and
 * FilterHelper then adds the ReportFilter conditions and sorting. getLicenseUseForReport picks
 * columns with generateSelectedColumnsPart, maps rows with getOneRow, and may then attach
 * day-by-day history from getHwmHistory. The select list and the row reader walk the same columns
 * in the same order.
 */
package com.ibm.license.mgmt.dao.reports;

import com.ibm.ilmt.common.util.constants.Platform;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedHWMTimeDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedNodeDetailsPvuFullDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedNodeDetailsPvuSubDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedNodeDetailsRvuFullDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedNodeDetailsRvuSubDAO;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.ilmt.core.dao.hwinventory.NodeDAO;
import com.ibm.license.mgmt.beans.report.HwmHistoryObject;
import com.ibm.license.mgmt.beans.report.PVUFullReportNodeBean;
import com.ibm.license.mgmt.beans.report.PVUSubReportNodeBean;
import com.ibm.license.mgmt.beans.report.RVUFullReportNodeBean;
import com.ibm.license.mgmt.beans.report.RVUSubReportNodeBean;
import com.ibm.license.mgmt.beans.report.ReportBean;
import com.ibm.license.mgmt.beans.report.ReportComputerBean;
import com.ibm.license.mgmt.beans.report.ReportNodeBeanAbstract;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.aggregation.AggrMetricVO;
import com.ibm.license.mgmt.dao.aggregation.AggregatedMetricDAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.sam.AggrMetricCustomFieldsDAO.AggrMetricCustomFieldsVO;
import com.ibm.license.mgmt.dao.util.FilterHelper;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.ExclusionReason;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.ReportFilter;
import com.ibm.license.mgmt.util.filters.SortedColumnHelper;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ReportDAO extends DAO {
	
	/**
	 * Passed, together with the method name, to LT.enter and LT.exit in the query methods below.
	 */
	private static final String CLASS_NAME = ReportDAO.class.getName();
	// Constants:
	// Database table names:
	private static final String PRODUCT_TABLE = "sam.software_titles";
	/**
	 * Node view joined by every node drill-down query to supply the node id and tag.
	 */
	private static final String NODE_VIEW = "ibm.node";
	/**
	 * Supplies processor_name. The node queries keep only nodes that have a row here, either
	 * through sc.node_id is not null after a left join or through an inner join in the RVU
	 * full-capacity list query.
	 */
	private static final String SERVER_CORETYPE_VIEW = "ibm.server_coretype_rel_current";
	
	/**
	 * Default sort, used when no ReportFilter is given. It depends on the alias am, which the main
	 * report query gives to the maxquantity CTE.
	 */
	public static final String SQL_GET_LICENSE_USE_FOR_PVU_ORDER_BY = " order by am.product_id, am.metric_type_id, am.bundle_id ";
	/**
	 * Replaced with the name of a session temporary table that holds product, metric and bundle ID
	 * triples in its id1, id2 and id3 columns.
	 */
	private static final String TMP_TABLE_NAME_PLACEHOLDER = "%tmptableplaceholder%";
	/**
	 * Filled with the computer group ID in the part-number join. It is replaced separately from
	 * %QUERY_PLACEHOLDER_3%, although both receive the same value.
	 */
	private static final String REPORT_GROUP_CONDITION_PLACEHOLDER = "%REPORT_GROUP_CONDITION_PLACEHOLDER%";
	/**
	 * Filled with the select list built by generateSelectedColumnsPart.
	 */
	private static final String SELECTED_COLUMNS_PLACEHOLDER = "%SELECTED_COLUMNS_PLACEHOLDER%";
	
	/**
	 * Reads every aggregated period of the listed triples that overlaps the report range. A period
	 * qualifies when it starts on or before the end date (placeholder 1) and ends on or after the
	 * start date (placeholder 2). getMetricQuantitiesFromDb reads the six columns by position, so
	 * their order is fixed.
	 */
	private static final String SQL_GET_HISTORY_QUANTITIES_FOR_CHART = 
		" select 	"+
		" 	am.product_id, "+
		" 	am.metric_type_id, 	"+
		" 	am.bundle_id, 	"+
		" 	am.quantity, 	"+
		" 	am.start_time, 	"+
		" 	am.end_time " +
		" from %AGGR_FULL_VIEW_PLACEHOLDER% am "+
		" join "+ TMP_TABLE_NAME_PLACEHOLDER+" tmp on 	"+
		" 	tmp.id1 = am.product_id and 	"+
		" 	tmp.id2 = am.metric_type_id and 	"+
		" 	tmp.id3 = am.bundle_id " +
		" where 	"+
		" 	am.start_time <= %QUERY_PLACEHOLDER_1%"+
		"	and am.end_time >= %QUERY_PLACEHOLDER_2% "+
		" order by am.product_id, am.metric_type_id, am.bundle_id, am.start_time";

	/**
	 * Same shape as the history query, but over the manual per-period customizations of the
	 * computer group in placeholder 3. custom_quantity is the fourth column, which is where
	 * getMetricQuantitiesFromDb expects the quantity.
	 */
	private static final String SQL_GET_CUSTOM_QUANTITIES_FOR_CHART = 
		" select 	"+
		" 	custom.product_id, "+
		" 	custom.metric_id, 	"+
		" 	custom.bundle_id, 	"+
		" 	custom.custom_quantity, 	"+
		" 	custom.start_time, 	"+
		" 	custom.end_time " +
		" from adm.aggr_metric_periodic_customizations custom "+
		" join "+ TMP_TABLE_NAME_PLACEHOLDER+" tmp on 	"+
		" 	tmp.id1 = custom.product_id and 	"+
		" 	tmp.id2 = custom.metric_id and 	"+
		" 	tmp.id3 = custom.bundle_id " +
		" where 	"+
		" 	custom.start_time <= %QUERY_PLACEHOLDER_1%"+
		"	and custom.end_time >= %QUERY_PLACEHOLDER_2%   "+
		"  and custom.computer_group_id = %QUERY_PLACEHOLDER_3% "+  
		" order by custom.product_id, custom.metric_id, custom.bundle_id, custom.start_time";
		
	/**
	 * First CTE of the report: one row per product, metric and bundle, holding the highest
	 * quantity in the range. The first branch takes the maximum from the aggregated view, or the
	 * maximum customized quantity when an overlapping customization exists for the group. For
	 * flexpoint rows that have a bundle, the bundle's own metric and type replace the flexpoint
	 * metric, flex_id keeps the original bundle ID, and bundle_id becomes 0. The second branch
	 * adds customizations that have no matching aggregated row in the range (am.product_id is
	 * null).
	 */
	private static final String MAXQUANTITY_PART_FOR_MAIN_ALL_METRICS_PANEL = " with maxquantity (product_id, metric_type_id, flex_id, bundle_id, bundle_type, quantity) as ( "+
    	" select "+
    	" 		am.product_id, "+
		" 		case when b.type is null then am.metric_type_id else b.metric_id end as metric_type_id, "+
		" 		am.bundle_id as flex_id, "+
		" 		case when am.metric_type_id = "+ MetricType.FLEXPOINT.getId()+" then 0 else am.bundle_id end as bundle_id, "+
		" 		case when b.type is null then "+ProductBundleType.NONE.getId()+" else b.type end as bundle_type, "+
		" 		case "+
	    " 	        when cus.product_id is null then max(am.quantity) "+
		" 	        else max(cus.custom_quantity) "+
		" 	      end "+
		" 	from %AGGR_FULL_VIEW_PLACEHOLDER% am "+
		"   left join adm.aggr_metric_periodic_customizations cus on "+
		" 		cus.product_id = am.product_id and "+
		" 		cus.metric_id = am.metric_type_id and "+
		" 		cus.bundle_id = am.bundle_id and "+
		" 		cus.computer_group_id = %QUERY_PLACEHOLDER_3% and "+ 
		" 		cus.start_time <= %QUERY_PLACEHOLDER_1% and "+
		" 		cus.end_time >= %QUERY_PLACEHOLDER_2%"+
		"   left join ibm.bundles_v b on "+
		" 		am.product_id = b.product_id and "+
		" 		am.metric_type_id = "+MetricType.FLEXPOINT.getId()+" "+ 
    	"   where "+
    	" 		am.start_time <= %QUERY_PLACEHOLDER_1%"+ 
    	"		and am.end_time >= %QUERY_PLACEHOLDER_2%"+
    	"	group by am.product_id, am.metric_type_id, am.bundle_id, cus.product_id, b.type, b.metric_id "+
    	"	union all "+
    	" 	select "+
    	" 		cus.product_id, "+
    	" 		cus.metric_id, "+
    	" 		cus.bundle_id as flex_id, "+
    	" 		cus.bundle_id as bundle_id, "+
		" 		case when b.type is null then "+ProductBundleType.NONE.getId()+" else b.type end as bundle_type, "+		
    	" 		max(cus.custom_quantity) "+ 
    	"   from adm.aggr_metric_periodic_customizations cus "+   
    	" left join %AGGR_FULL_VIEW_PLACEHOLDER% am on "+
		" 		am.product_id = cus.product_id and "+
		" 		am.metric_type_id = cus.metric_id and "+
		" 		am.bundle_id = cus.bundle_id and "+
		" 		am.start_time <= %QUERY_PLACEHOLDER_1% and "+
		" 		am.end_time >= %QUERY_PLACEHOLDER_2%"+
		"   left join ibm.bundles_v b on "+
		" 		am.product_id = b.product_id and "+
		" 		am.metric_type_id = "+MetricType.FLEXPOINT.getId()+" "+ 
    	"   where  "+ 
    	"       am.product_id is null and "+		
		" 		cus.computer_group_id = %QUERY_PLACEHOLDER_3% and "+
		" 		cus.start_time <= %QUERY_PLACEHOLDER_1% and "+
		" 		cus.end_time >= %QUERY_PLACEHOLDER_2%"+
		"	group by cus.product_id, cus.metric_id, cus.bundle_id, b.type "+ 
    	"  ) " ;
	
	/**
	 * Joins the hwm_times CTE for the hwm_peak_time column. It only works when SQL_HWM_TIMES_PART
	 * is also inserted, so both are switched on by the same condition.
	 */
	private static final String SQL_HWM_TIMES_JOIN_PART = " join hwm_times htimes on am.product_id = htimes.product_id and am.metric_type_id = htimes.metric_type_id and am.bundle_id = htimes.bundle_id ";
	
	/**
	 * For each maxquantity row, finds the aggregated periods or customizations whose quantity
	 * equals that maximum and numbers them newest first within product, metric and flex_id, so nr
	 * = 1 is the latest peak. end_time is capped at the range end, so a peak that runs past the
	 * end date reports the end date; a maximum of -1 gives null. Bundled rows also match flexpoint
	 * periods whose bundle_id equals flex_id. Rows with neither a matching period nor a
	 * customization are dropped.
	 */
	private static final String SQL_PEAK_PART =
		" , peak_dates (end_time, product_id, metric_type_id, flex_id, bundle_id, bundle_type, quantity, nr) AS ( "+
		"   SELECT "+
		"		case  "+
		"			when am.quantity = -1 then null "+ 
		"   		when cus.product_id is null and v.end_time >= %QUERY_PLACEHOLDER_1% then %QUERY_PLACEHOLDER_1%"+
		"  	when cus.product_id is not null and cus.end_time >= %QUERY_PLACEHOLDER_1% then %QUERY_PLACEHOLDER_1% "+
		"			when cus.product_id is null then v.end_time  "+
		"			else cus.end_time "+
		"		end as end_time,  "+
		"		am.product_id,  "+
		"		am.metric_type_id,  "+
		"		am.flex_id,  "+
		"		am.bundle_id,  "+
		"		am.bundle_type,  "+
		"		am.quantity,  "+
		"		ROW_NUMBER() OVER (PARTITION BY am.product_id, am.metric_type_id, am.flex_id ORDER BY COALESCE(cus.start_time, v.start_time) DESC) AS nr "+
		"   FROM maxquantity AS am "+
		"   LEFT JOIN %AGGR_FULL_VIEW_PLACEHOLDER% v ON  "+
		"		am.product_id = v.product_id  "+
		"		AND (  "+
		"				am.metric_type_id = v.metric_type_id  "+
		"				OR  "+
		"				(am.bundle_type <> "+ProductBundleType.NONE.getId()+" AND v.metric_type_id = "+MetricType.FLEXPOINT.getId()+")"+
		"		) "+
		"		AND am.flex_id = v.bundle_id  "+
		"		AND am.quantity = v.quantity  "+
		"		AND v.start_time <= %QUERY_PLACEHOLDER_1%"+
		"		AND v.end_time >= %QUERY_PLACEHOLDER_2%" +
		"   LEFT JOIN adm.aggr_metric_periodic_customizations cus ON  "+
		"		am.product_id = cus.product_id  "+
		"		AND am.metric_type_id = cus.metric_id  "+
		"		AND am.flex_id = cus.bundle_id  "+
		"		AND am.quantity = cus.custom_quantity  "+
		"		AND cus.computer_group_id = %QUERY_PLACEHOLDER_3%"+
		"		AND cus.start_time <= %QUERY_PLACEHOLDER_1%"+
		"		AND cus.end_time >= %QUERY_PLACEHOLDER_2%" +
		"	WHERE v.product_id IS NOT NULL OR cus.product_id IS NOT NULL "+
		"  ) ";

	/**
	 * Derives a peak timestamp per product, metric and bundle from the latest peak (nr = 1). Rows
	 * whose bundle_id is 0 look up the HWM time table on their own peak day. Bundled rows use the
	 * bundle's peak day from flexpoint_peak_dates. When no stored time falls on that day, the day
	 * itself is cast to a timestamp. Because it reads flexpoint_peak_dates, it is inserted after
	 * that CTE, at %QUERY_PLACEHOLDER_0%.
	 */
	private static final String SQL_HWM_TIMES_PART =
		" , hwm_times (product_id, metric_type_id, bundle_id, hwm_time) AS ( "+
		"   SELECT "+
		"		pd.product_id, "+
		"		pd.metric_type_id, "+
		"		case when pd.metric_type_id = "+MetricType.FLEXPOINT.getId()+" then 0 else pd.bundle_id end as bundle_id, "+
		"		case when t.hwm_time is null then "+ cast("pd.end_time", timestamp()) +" else t.hwm_time end as hwm_time "+
		"   FROM peak_dates pd "+
		"   LEFT JOIN %AGGR_HWM_TIME_TABLE_PLACEHOLDER% t ON "+
		"		pd.end_time = "+ cast("t.hwm_time", "DATE") +" AND "+
		"		pd.product_id = t.product_id AND "+
		"		pd.metric_type_id = t.metric_type_id AND "+
		"		pd.flex_id = t.bundle_id "+
		"   WHERE pd.nr = 1 AND pd.bundle_id = 0 "+
		"   UNION ALL "+
		"   SELECT "+
		"		pd.product_id, "+
		"		pd.metric_type_id, "+
		"		case when pd.metric_type_id = "+MetricType.FLEXPOINT.getId()+" then 0 else pd.bundle_id end as bundle_id, "+
		"		case when t.hwm_time is null then "+ cast("fpd.end_time", timestamp()) +" else t.hwm_time end as hwm_time "+
		"   FROM flexpoint_peak_dates fpd "+
		"   JOIN peak_dates pd on "+
		"		fpd.flex_id = pd.flex_id AND "+
		"		pd.bundle_id > 0 "+
		"   LEFT JOIN %AGGR_HWM_TIME_TABLE_PLACEHOLDER% t ON "+
		"		fpd.end_time = "+ cast("t.hwm_time", "DATE") +" AND "+
		"		pd.product_id = t.product_id AND "+
		"		pd.metric_type_id = t.metric_type_id AND "+
		"		pd.bundle_id = t.bundle_id "+
		"   WHERE pd.nr = 1 "+
		"  ) " ;
			
	/**
	 * Keeps the latest peak day of each bundled entry (bundle_type other than NONE).
	 * flexpoint_peak_values and hwm_times read the bundle's peak day from here.
	 */
	private static final String SQL_BUNDLES_PEAK_DATES_PART =
		", flexpoint_peak_dates(end_time,product_id,flex_id) as ( "+
		"	select "+
		"		end_time, product_id, flex_id "+
		"	from peak_dates pd "+
		"	where pd.bundle_type <> "+ProductBundleType.NONE.getId()+
		"	and pd.nr = 1 "+
		" ) ";
	
	/**
	 * For each bundle peak day, lists the member products' quantities on that day and their
	 * flexpoint contribution, computed in decimal(31,3) as ceiling(quantity / divider * factor). A
	 * customized quantity wins over the aggregated one. A null or non-positive aggregated value
	 * counts as 0, and a zero factor or divider gives 0. Example: quantity 250, divider 100 and
	 * factor 3 give 2.5 * 3 = 7.5, rounded up to 8. Metric IDs 4 and 8 are mapped to 5 and 6
	 * before the bundle details are matched. UNION then drops duplicate rows across both branches.
	 */
	private static final String SQL_BUNDLES_PEAK_VALUES_PART =
		 " , flexpoint_peak_values (product_id, bundle_id, metric_type_id, quantity, flexpoint_peak_date, flexpoint_quantity, factor, divider) AS ( "+
		 " 	SELECT  " +
		 " 	distinct  " +
		 " 	v.product_id,  " +
		 " 	v.bundle_id,  " +
		 " 	v.metric_type_id,  " +
		 " 	CASE WHEN ampc.product_id IS NULL THEN v.quantity ELSE ampc.custom_quantity END as quantity, "+ 
		 "	case when v.quantity = -1 and ampc.custom_quantity is null then null else pd.end_time end as flexpoint_peak_date, "+ 
		 "	case when (fbd.factor = 0 or fbd.divider = 0) then 0 else "+ 
		 "		( "+
		 "			CEILING "+
		 "			( "+
		 "				("+
		 "					cast "+
		 "					( "+
		 "						("+
		 "							case when ampc.custom_quantity is not null then ampc.custom_quantity else "+
		 "							("+
		 "								case when "+
		 "								( "+
		 "							 	 	v.quantity is not null "+
		 "							 	 	and v.quantity > 0 "+
		 "							  	"+
		 "								) "+
		 "							  	then v.quantity else 0 end "+
		 "							)"+
		 "							end "+
		 "						) as decimal(31,3) "+
		 "					) / fbd.divider "+
		 "				) * fbd.factor "+
		 "			) "+
		 "		) "+
		 "	end as flexpoint_quantity, "+ 
		 "	fbd.factor, "+ 
		 "	fbd.divider "+
		 " 	FROM %AGGR_FULL_VIEW_PLACEHOLDER% v "+
		 " 	JOIN flexpoint_peak_dates AS pd ON pd.flex_id = v.bundle_id "+
		 " 	AND v.start_time <= pd.end_time "+
		 " 	AND v.end_time >= pd.end_time "+
		 "  	join ibm.flexpoint_bundles_details_v fbd on fbd.bundle_id = v.bundle_id "+ 
		 "    and fbd.product_id = v.product_id "+ 
		 "    and fbd.metric_id = "+  
		 "    ( "+
		 "       case when v.metric_type_id = 4 then 5 when v.metric_type_id = 8 then 6 else v.metric_type_id end "+
		 "    ) "+
		 " 	LEFT JOIN adm.aggr_metric_periodic_customizations ampc ON "+
		 "	v.product_id = ampc.product_id "+ 
		 "   AND v.metric_type_id = ampc.metric_id "+   
		 "   AND v.bundle_id = ampc.bundle_id "+    
		 "   AND ampc.computer_group_id = %QUERY_PLACEHOLDER_3%" +
		 "  AND ampc.start_time <= pd.end_time "+ 
		 "   AND ampc.end_time >= pd.end_time "+
		 "	UNION "+
	     " 	SELECT  "+
	     " 	distinct  "+
		 " 	ampc.product_id,  " +
		 " 	ampc.bundle_id,  " +
		 " 	ampc.metric_id,  " +
		 " 	ampc.custom_quantity,  " +
		 "	pd.end_time as flexpoint_peak_date, "+ 
		 "	case when (fbd.factor = 0 or fbd.divider = 0) then 0 else "+ 
		 "		( "+
		 "			CEILING "+
		 "			( "+
		 "				( "+
		 "					cast ( ampc.custom_quantity as decimal(31,3) ) / fbd.divider "+
		 "				) * fbd.factor "+
		 "			) "+
		 "		) "+
		 "	end as flexpoint_quantity, "+ 
		 "	fbd.factor, "+ 
		 "	fbd.divider "+
		 " 	FROM adm.aggr_metric_periodic_customizations ampc "+
		 " 	JOIN flexpoint_peak_dates AS pd ON pd.flex_id = ampc.bundle_id "+
		 " 	AND ampc.start_time <= pd.end_time "+
		 " 	AND ampc.end_time >= pd.end_time "+
		 " 	AND ampc.computer_group_id = %QUERY_PLACEHOLDER_3%" +
		 "  join ibm.flexpoint_bundles_details_v fbd on fbd.bundle_id = ampc.bundle_id "+ 
		 "    and fbd.product_id = ampc.product_id "+ 
		 "    and fbd.metric_id = "+  
		 "    ( "+
		 "       case when ampc.metric_id = 4 then 5 when ampc.metric_id = 8 then 6 else ampc.metric_id end "+
		 "    ) "+
		 "  ) ";
	
			
	/**
	 * Main report query: the CTE chain, then the optional hwm_times CTE at placeholder 0, then the
	 * select over maxquantity. Placeholder 7 may add a join to a bundle ID table, and placeholder
	 * 6 may add the hwm_times join. Left joins supply the peak day, flexpoint values, part
	 * numbers, pending re-aggregation and thresholds without dropping rows. The final condition
	 * keeps bundled entries and rows with bundle_id 0. Rows with any other bundle_id survive only
	 * when a flexpoint value row matches them. Callers append filter and order clauses after this
	 * condition.
	 */
	private static final String SQL_MAX_LICENSE_USE_FOR_REPORT = 
		MAXQUANTITY_PART_FOR_MAIN_ALL_METRICS_PANEL+
		SQL_PEAK_PART+
		SQL_BUNDLES_PEAK_DATES_PART+
		SQL_BUNDLES_PEAK_VALUES_PART+
		"%QUERY_PLACEHOLDER_0%"+
		" select "+SELECTED_COLUMNS_PLACEHOLDER+
		" from maxquantity am %QUERY_PLACEHOLDER_7%%QUERY_PLACEHOLDER_6% "+
		" join ibm.bundles_v bundles on bundles.id = am.bundle_id "+
		" join sam.software_titles st on "+
		" 	am.product_id = st.id "+
		" join sam.publishers pub on "+
		" 	pub.id = st.publisher_id "+
		" join adm.all_metrics m on m.id = am.metric_type_id "+
		" left join sam.software_titles bundle_st on "+
		" 	bundles.product_id = bundle_st.id "+
		" left join peak_dates pd on  "+
		" 	am.product_id = pd.product_id  "+
		" 	and am.flex_id = pd.flex_id  "+
		" 	and am.metric_type_id = pd.metric_type_id "+   
		" 	and pd.nr = 1 "+
		" left join flexpoint_peak_values fpv on  "+
		" 	am.product_id = fpv.product_id  "+   
		"   and am.bundle_id = fpv.bundle_id  "+  
		"   and am.metric_type_id = fpv.metric_type_id "+
		" left join sam.part_numbers_matched pn on "+
        "   pn.product_id = st.id "+	
        "	and pn.metric_id = (case when am.metric_type_id in (3,4) then 5 else (case when am.metric_type_id in (7,8) then 6 else am.metric_type_id end ) end ) "+
        "   and pn.computer_group_id = "+REPORT_GROUP_CONDITION_PLACEHOLDER+
        " left join adm.aggr_pending r on "+
		"	am.product_id = r.product_id "+
		"	and r.metric_id = "+
		"					( "+
		"						case "+
		"							when am.bundle_type <> "+ProductBundleType.NONE.getId()+
		"								then "+MetricType.FLEXPOINT.getId()+
		"							else ( "+
		"								case "+
		"									when am.metric_type_id in (3,4) "+
		"									then 5 "+
		"									else (case when am.metric_type_id in (7,8) then 6 else am.metric_type_id end ) "+
		"							end ) "+
		"						end ) "+ 		
		"	and r.report_group_id = %QUERY_PLACEHOLDER_3%"+
		"	and r.start_date <= %QUERY_PLACEHOLDER_1%"+
		"	and r.end_date >= %QUERY_PLACEHOLDER_2%"+
		" left join adm.aggr_metric_thresholds amt "+
		"   on amt.metric_type_id = am.metric_type_id "+   
		"   and amt.product_id = am.product_id "+    
		"   and amt.bundle_id = am.bundle_id "+
		"   and amt.computer_group_id = %QUERY_PLACEHOLDER_3%"+	
		" where (am.bundle_type <> "+ProductBundleType.NONE.getId()+" OR am.bundle_id = 0 OR fpv.product_id is not null) ";

	/**
	 * Count variant of the main query. It uses the same CTEs and joins, minus the pending
	 * re-aggregation join, and feeds a tmp_count CTE of distinct product, metric and bundle
	 * triples. The caller appends its filter conditions between this part and PART_2, so the
	 * filters apply inside tmp_count.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_REPORT_COUNT_PART_1 = 
		MAXQUANTITY_PART_FOR_MAIN_ALL_METRICS_PANEL+
		SQL_PEAK_PART+
		SQL_BUNDLES_PEAK_DATES_PART+
		SQL_BUNDLES_PEAK_VALUES_PART+
		"%QUERY_PLACEHOLDER_0%"+
		" , tmp_count(id, type_id, bundle_id) as  ( " +
		" 	select distinct st.id, am.metric_type_id, am.bundle_id  "+
		"   from maxquantity am %QUERY_PLACEHOLDER_6%"+
		"  join ibm.bundles_v bundles on bundles.id = am.bundle_id "+
		" 	join "+PRODUCT_TABLE +" st on am.product_id = st.id "+ 
		" 	join sam.publishers pub on pub.id = st.publisher_id  "+
		" 	join adm.all_metrics m on m.id = am.metric_type_id "+  
		" 	left join sam.software_titles bundle_st on "+
		" 		bundles.product_id = bundle_st.id "+   
		" 	left join peak_dates pd on  "+
		" 		am.product_id = pd.product_id  "+
		" 		and am.flex_id = pd.flex_id  "+
		" 		and am.metric_type_id = pd.metric_type_id "+    
		" 	and pd.nr = 1 "+
		" 	left join flexpoint_peak_values fpv on  "+
		" 		am.product_id = fpv.product_id  "+
		" 	and am.bundle_id = fpv.bundle_id  "+ 
		" 	and am.metric_type_id = fpv.metric_type_id "+
		"  left join sam.part_numbers_matched pn "+
		"     on pn.product_id = st.id "+
		"	  and pn.metric_id = (case when am.metric_type_id in (3,4) then 5 else (case when am.metric_type_id in (7,8) then 6 else am.metric_type_id end ) end ) "+ 
		"     and pn.computer_group_id = "+REPORT_GROUP_CONDITION_PLACEHOLDER+
		"  left join adm.aggr_metric_thresholds amt on amt.metric_type_id = am.metric_type_id "+  
		" and amt.product_id = am.product_id "+   
		" and amt.bundle_id = am.bundle_id "+
		" and amt.computer_group_id = %QUERY_PLACEHOLDER_3%"+
		" where (am.bundle_type <> "+ProductBundleType.NONE.getId()+" OR am.bundle_id = 0 OR fpv.product_id is not null) ";
	
	/**
	 * Closes tmp_count and counts its rows. tmp_count already holds distinct triples, so repeated
	 * join rows are counted once.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_REPORT_COUNT_PART_2 =
		" )  select count(id) from tmp_count ";
			
	/**
	 * Nodes with PVU subcapacity use of one product bundle on the peak day. Placeholder 1 is the
	 * product, 2 the bundle and 3 the day, which must fall inside the node row's period. The eight
	 * columns are read by position into PVUSubReportNodeBean.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_PVU_SUB_NODE_REPORT = 
		"select n.id, n.type_id, n.tag, sc.processor_name, am.cores_limit, am.cores, am.pvus_limit, am.pvus from %AGGR_NODE_PVU_SUB_TABLE_PLACEHOLDER% am "+
		" join "+NODE_VIEW+" n on am.node_id = n.id "+
		" left join "+SERVER_CORETYPE_VIEW+" sc on am.node_id = sc.node_id "+
		" where sc.node_id is not null and "+
		" am.product_id = %QUERY_PLACEHOLDER_1%"+ 
		" and am.bundle_id = %QUERY_PLACEHOLDER_2%"+ 
		" and am.start_time <= %QUERY_PLACEHOLDER_3%"+
		"and am.end_time >= %QUERY_PLACEHOLDER_3%";
	
	/**
	 * RVU subcapacity variant that also matches the metric: placeholder 1 is the product, 2 the
	 * metric, 3 the bundle and 4 the day. Its six columns feed RVUSubReportNodeBean in order.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_RVU_SUB_NODE_REPORT = 
		" select n.id, n.type_id, n.tag, sc.processor_name, am.cores_limit, am.cores from %AGGR_NODE_RVU_SUB_TABLE_PLACEHOLDER% am "+
		" join "+NODE_VIEW+" n on am.node_id = n.id "+
		" left join "+SERVER_CORETYPE_VIEW+" sc on am.node_id = sc.node_id "+
		" where sc.node_id is not null and "+
		"  am.product_id = %QUERY_PLACEHOLDER_1%"+ 
		" and am.metric_type_id = %QUERY_PLACEHOLDER_2%"+ 
		" and am.bundle_id = %QUERY_PLACEHOLDER_3%"+
		" and am.start_time <= %QUERY_PLACEHOLDER_4%"+
		" and am.end_time >= %QUERY_PLACEHOLDER_4%";
	
	/**
	 * PVU full-capacity variant with six columns (no limit columns) and the same placeholders as
	 * the PVU subcapacity query.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_PVU_FULL_NODE_REPORT = 
		"select n.id, n.type_id, n.tag, sc.processor_name, am.cores, am.pvus from %AGGR_NODE_PVU_FULL_TABLE_PLACEHOLDER% am "+
		" join "+NODE_VIEW+" n on am.node_id = n.id "+
		" left join "+SERVER_CORETYPE_VIEW+" sc on am.node_id = sc.node_id "+
		" where sc.node_id is not null and "+
		" am.product_id = %QUERY_PLACEHOLDER_1%"+ 
		" and am.bundle_id = %QUERY_PLACEHOLDER_2%"+ 
		" and am.start_time <= %QUERY_PLACEHOLDER_3%"+
		" and am.end_time >= %QUERY_PLACEHOLDER_3%";
	
	/**
	 * RVU full-capacity variant. It selects no type_id, so the reader supplies a fixed node type.
	 * It inner-joins the core type view instead of testing a left join for null.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_RVU_FULL_NODE_REPORT = 
		" select n.id, n.tag, sc.processor_name, am.cores  from %AGGR_NODE_RVU_FULL_TABLE_PLACEHOLDER% am "+
		" join "+NODE_VIEW+" n on am.node_id = n.id "+
		" join "+SERVER_CORETYPE_VIEW+" sc on am.node_id = sc.node_id "+
		" where  am.product_id = %QUERY_PLACEHOLDER_1%"+ 
		" and am.bundle_id = %QUERY_PLACEHOLDER_2%"+
		" and am.start_time <= %QUERY_PLACEHOLDER_3%"+
		"and am.end_time >= %QUERY_PLACEHOLDER_3%";
	
	private static final String SQL_GET_LICENSE_USE_NODE_REPORT_COUNT_COMMON_PART = 
		" join "+NODE_VIEW+" n on am.node_id = n.id "+
		" left join "+SERVER_CORETYPE_VIEW+" sc on am.node_id = sc.node_id "+
		" where  "+
		" sc.node_id is not null and "+
		" am.product_id = %QUERY_PLACEHOLDER_1%"+ 
		" and am.bundle_id = %QUERY_PLACEHOLDER_2%"+ 
		" and am.start_time <= %QUERY_PLACEHOLDER_3%"+
		"and am.end_time >= %QUERY_PLACEHOLDER_3%";
	
	/**
	 * Counts the rows the PVU subcapacity node query returns for the same placeholders. The caller
	 * adds the ReportFilter conditions.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_PVU_SUB_NODE_REPORT_COUNT = 
		"select count(*)  from %AGGR_NODE_PVU_SUB_TABLE_PLACEHOLDER% am "+
		" join "+NODE_VIEW+" n on am.node_id = n.id "+
		" left join "+SERVER_CORETYPE_VIEW+" sc on am.node_id = sc.node_id "+
		" where  "+
		" sc.node_id is not null and "+
		" am.product_id = %QUERY_PLACEHOLDER_1%"+ 
		" and am.bundle_id = %QUERY_PLACEHOLDER_2%"+ 
		" and am.start_time <= %QUERY_PLACEHOLDER_3%"+
		"and am.end_time >= %QUERY_PLACEHOLDER_3%";
	
	/**
	 * Counts RVU subcapacity nodes. The placeholder numbers differ from the list query: here 2 is
	 * the bundle, 3 the day and 4 the metric.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_RVU_SUB_NODE_REPORT_COUNT = 
		"  select count(*) from %AGGR_NODE_RVU_SUB_TABLE_PLACEHOLDER% am "+
		" join "+NODE_VIEW+" n on am.node_id = n.id "+
		" left join "+SERVER_CORETYPE_VIEW+" sc on am.node_id = sc.node_id "+
		" where  "+
		" sc.node_id is not null and "+
		" am.product_id = %QUERY_PLACEHOLDER_1%"+ 
		" and am.bundle_id = %QUERY_PLACEHOLDER_2%"+
		" and am.start_time <= %QUERY_PLACEHOLDER_3%"+
		"and am.end_time >= %QUERY_PLACEHOLDER_3%"+
		" and am.metric_type_id = %QUERY_PLACEHOLDER_4%";
	
	/**
	 * Count companion of the PVU full-capacity node query, with the same placeholders.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_PVU_FULL_NODE_REPORT_COUNT = 
		"select count(*)  from %AGGR_NODE_PVU_FULL_TABLE_PLACEHOLDER% am "+
		" join "+NODE_VIEW+" n on am.node_id = n.id "+
		" left join "+SERVER_CORETYPE_VIEW+" sc on am.node_id = sc.node_id "+
		" where  "+
		" sc.node_id is not null and "+
		" am.product_id = %QUERY_PLACEHOLDER_1%"+ 
		" and am.bundle_id = %QUERY_PLACEHOLDER_2%"+ 
		" and am.start_time <= %QUERY_PLACEHOLDER_3%"+
		"and am.end_time >= %QUERY_PLACEHOLDER_3%";
	
	/**
	 * Count companion of the RVU full-capacity node query. Where the list query uses an inner
	 * join, this one uses a left join with a not-null test, which keeps the same rows.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_RVU_FULL_NODE_REPORT_COUNT = 
		"select count(*) from %AGGR_NODE_RVU_FULL_TABLE_PLACEHOLDER% am "+
		" join "+NODE_VIEW+" n on am.node_id = n.id "+
		" left join "+SERVER_CORETYPE_VIEW+" sc on am.node_id = sc.node_id "+
		" where  "+
		" sc.node_id is not null and "+
		" am.product_id = %QUERY_PLACEHOLDER_1%"+ 
		" and am.bundle_id = %QUERY_PLACEHOLDER_2%"+ 
		" and am.start_time <= %QUERY_PLACEHOLDER_3%"+
		"and am.end_time >= %QUERY_PLACEHOLDER_3%";
	
	/**
	 * Shared FROM part of the computers drill-down. It walks from a node's VMs through agent-VM
	 * relations to computers and their charged software inventory for the metric in placeholder 1.
	 * It joins only release and component rows whose valid_to equals the maximum timestamp. The
	 * path is a left join, so inventory without a path keeps a null path.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_COMPUTERS_REPORT_COMMON_PART_FROM = 
		" from ibm.vm vm " +
	    " join ibm.node n on n.id = vm.node_id " +
		" join ibm.agt_vm_rel av on vm.id = av.vm_id " +
		" join ibm.computer_hw chw on av.agent_id = chw.computer_id " +
		" join forlmt.software_inventory swinv on chw.computer_id = swinv.computer_id " +
		" 	and swinv.is_charged = 1 " +
		" and swinv.metric_id = %QUERY_PLACEHOLDER_1%" +
		" join sam.software_title_releases_scd str on str.id = swinv.release_id and str.valid_to = "+DBUtility.printMaxTimestamp()+
		" join sam.software_components_scd sc on sc.id = swinv.component_id and sc.valid_to = "+DBUtility.printMaxTimestamp()+
		" left join adm.paths fp on swinv.path_id = fp.id ";

	/**
	 * Placeholder 2 is the peak time: relations and inventory rows qualify when they start on or
	 * before it and end strictly after it. Placeholders 3 to 6 are the product, bundle, node and
	 * computer group.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_COMPUTERS_REPORT_COMMON_PART_WHERE = 
		" where  swinv.product_id = %QUERY_PLACEHOLDER_3%"+
		" and swinv.bundle_id = %QUERY_PLACEHOLDER_4%"+ 
		" and vm.node_id = %QUERY_PLACEHOLDER_5%"+	
		" and av.start_time <= %QUERY_PLACEHOLDER_2%"+
		" and av.end_time > %QUERY_PLACEHOLDER_2%"+
		" and swinv.start_time  <= %QUERY_PLACEHOLDER_2%"+
		" and swinv.end_time  > %QUERY_PLACEHOLDER_2%"+
		" and swinv.computer_group_id  = %QUERY_PLACEHOLDER_6%";
	
	/**
	 * Computers behind one node's peak, with a computed vcpu. On x86 platforms, a VM whose layer
	 * name matches 'TLM_VM_%' uses its logical processor measure (ml) when present. A VM at depth
	 * 0 uses the smaller of ml and its total-core measure (mv), or whichever one exists, else 0.
	 * Deeper VMs use ml, then mv, then 0. On other platforms mv is used, then the total-core
	 * measure m joined through vm2, then 0. Every measure must be valid at the peak time.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_COMPUTERS_REPORT = 
	" select distinct "+ 
	"	sc.name " + concat() + " ' ' " + concat() +" sc.release as component, " +
	"	fp.path, " +
	"	vm.id, " +
	"	chw.hostname, " +
	"	chw.creation_time, " +
	"	coalesce(chw.deleted_time,chw.last_seen) as chw_last_seen, " +
	" 	chw.os_full_name, " +
	"	chw.ip, " +
	"	str.release, " +
	"	agent_excluded_targets.reason, " +
	"	agent_excluded_targets.comment, " +
	"	chw.deleted_time, " +
	"	swinv.bundle_type, " +
	"	swinv.instance_hash " +
	"	," +
	"				case when n.platform in ( " + Platform.getX86PlatformsCommaDellimited() + ") " +
	"					then " +
	"						case when (vm.layer_name like 'TLM_VM_%' and ml.quantity is not null) then" +
	"							ml.quantity " +
	"						else " +
	"							case when vm.depth = 0 then" +
	"								case when ml.quantity is null then" +
	"									case when mv.quantity is null then" +
	"										0" +
	"									else" +
	"										mv.quantity" +
	"									end" +
	"								else" +
	"									case when mv.quantity is null then" +
	"										ml.quantity" +
	"									else" +
	"										case when ml.quantity > mv.quantity then " +
	"											mv.quantity" +
	"										else" +
	"											ml.quantity" +
	"										end" +
	"									end" +
	"								end" +
	"							else" +
	"								case when ml.quantity is not null then " +
	"									ml.quantity          " +
	"								else          " +
	"									case when mv.quantity is not null then          " +
	"										mv.quantity          " +
	"									else          " +
	"										0           " +
	"									end           " +
	"								end           " +
	"							end " +
	"						end          " +
	"				else  " +
	"					case when mv.quantity is null " +
	"						then ( case when m.quantity is null then 0 else  m.quantity end) " +
	"						else  mv.quantity  " +
	"						end  " +
	"				end as vcpu " +
		SQL_GET_LICENSE_USE_FOR_COMPUTERS_REPORT_COMMON_PART_FROM +
		" left join forlmt.excluded_targets agent_excluded_targets " +     
		" 	on   "+
		" 	agent_excluded_targets.computer_id = chw.computer_id and "+
		" 	agent_excluded_targets.release_id = swinv.release_id " +
		" left join ibm.vm vm2 on vm2.node_id = vm.node_id and vm.type = 0 "+
		" 			left outer join ibm.measure m on " +
		" 				m.target_id = vm2.id " +
		" 				and m.metric_id =  "+
		Metric.TOTAL_CORES.getId() +
		" 				and m.start_time <= %QUERY_PLACEHOLDER_2%"+
		" 				and m.end_time > %QUERY_PLACEHOLDER_2%"+
		" 			left outer join ibm.measure mv on   " +
		" 				mv.target_id = vm.id " +
		" 				and mv.metric_id = "+Metric.TOTAL_CORES.getId()+
		" 				and mv.start_time <= %QUERY_PLACEHOLDER_2%"+
		" 				and mv.end_time > %QUERY_PLACEHOLDER_2%"+
		" 			left outer join ibm.measure ml on   " +
		" 				ml.target_id = vm.id " +
		" 				and ml.metric_id = "+Metric.LOGICAL_PROCESSORS.getId()+
		" 				and ml.start_time <= %QUERY_PLACEHOLDER_2%"+
		" 				and ml.end_time > %QUERY_PLACEHOLDER_2%"+
		SQL_GET_LICENSE_USE_FOR_COMPUTERS_REPORT_COMMON_PART_WHERE;

	/**
	 * Counts distinct inventory instances under the same FROM and WHERE. The exclusion and measure
	 * left joins of the list query are left out of this count.
	 */
	private static final String SQL_GET_LICENSE_USE_FOR_COMPUTERS_REPORT_COUNT = 
		" select  count(distinct swinv.instance_hash) "+ SQL_GET_LICENSE_USE_FOR_COMPUTERS_REPORT_COMMON_PART_FROM +
		SQL_GET_LICENSE_USE_FOR_COMPUTERS_REPORT_COMMON_PART_WHERE ;

	
	
	/**
	 * Returns the license use report rows of a computer group for the given period,
	 * limited to the given bundle IDs.
	 * 
	 * @param computerGroupId ID of a computer group for which the data is to be returned.
	 * @param bundleIds IDs of the bundles to be included in the report.
	 * @return List of {@link ReportBean} beans with report data.
	 * @throws SlmException
	 */
	public List<ReportBean> getLicenseUseForReport(final Date startDate, final Date endDate, final long computerGroupId ,final Set<String> columns, final Collection<AggrMetricCustomFieldsVO> availableCustomFields,
			boolean getHistoryForAll, Set<Long> bundleIds) throws SlmException{
		// Writes the bundle IDs into a session temporary table used only for this query.
		// try-with-resources closes it once the list is built, and an SQLException from creating
		// or closing it becomes an SlmException.
		try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), bundleIds)) {
			return getLicenseUseForReport(startDate, endDate, computerGroupId, null, columns, availableCustomFields, getHistoryForAll, tmpTable.getTableName());
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} 
	}
	
	/**
	 * Returns the license use report rows of a computer group for the given period.
	 * 
	 * @param computerGroupId ID of a computer group for which the data is to be returned.
	 * @param fc Filter/comparator object used to filter, sort and page the data.
	 * @return List of {@link ReportBean} beans with report data.
	 * @throws SlmException
	 */
	public List<ReportBean> getLicenseUseForReport(final Date startDate, final Date endDate, final long computerGroupId ,final ReportFilter fc, 
		final Set<String> columns, final Collection<AggrMetricCustomFieldsVO> availableCustomFields,boolean getHistoryForAll) throws SlmException{
		// A null table name leaves placeholder 7 empty, so no bundle restriction applies.
		return getLicenseUseForReport(startDate, endDate, computerGroupId, fc, columns,  availableCustomFields, getHistoryForAll, null);
	}

	/**
	 * Inner join that keeps only maxquantity rows whose bundle_id is in the given table and drops
	 * rows of the flexpoint metric.
	 */
	private String getBundleIdsFilterPart(String bundleIdsTableName) {
		return " join "+bundleIdsTableName+" tmp on tmp.id = am.bundle_id and am.metric_type_id <> "+MetricType.FLEXPOINT.getId();
	}
	
	/**
	 * Returns the license use report rows of a computer group for the given period.
	 * When the history columns are requested, the high water mark history is attached to the beans.
	 * 
	 * @param computerGroupId ID of a computer group for which the data is to be returned.
	 * @param fc Filter/comparator object used to filter, sort and page the data; may be null.
	 * @param bundleIdsTableName name of the temporary table with bundle IDs to be included; null for all.
	 * @return List of {@link ReportBean} beans with report data.
	 * @throws SlmException
	 */
	private List<ReportBean> getLicenseUseForReport(final Date startDate, final Date endDate, final long computerGroupId ,final ReportFilter fc, 
			final Set<String> columns, final Collection<AggrMetricCustomFieldsVO> availableCustomFields,boolean getHistoryForAll, String bundleIdsTableName) throws SlmException{
		LT.enter(CLASS_NAME,"getLicenseUseForReport");
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ReportBean> result = new LinkedList<ReportBean>();
		try {
			connection = getConnection();
			
			// Placeholders 0 and 6 are switched by the same hwm_peak_time test, because the join
			// in 6 refers to the CTE added in 0. Dates are printed as GMT dates: placeholder 1 is
			// the range end and placeholder 2 the range start.
			String baseSql = 	SQL_MAX_LICENSE_USE_FOR_REPORT.
							replace("%QUERY_PLACEHOLDER_0%", 	(columns.contains("hwm_peak_time") ? SQL_HWM_TIMES_PART : "")).
							replace("%QUERY_PLACEHOLDER_1%", DBUtility.printGmtDate(endDate)).
							replace("%QUERY_PLACEHOLDER_2%", DBUtility.printGmtDate(startDate)).
							replace("%QUERY_PLACEHOLDER_3%", String.valueOf(computerGroupId)).
							replace("%QUERY_PLACEHOLDER_6%", ( 
									columns.contains("hwm_peak_time") ? 
											SQL_HWM_TIMES_JOIN_PART : "")
								).
							replace(REPORT_GROUP_CONDITION_PLACEHOLDER, "" + computerGroupId).
							replace("%QUERY_PLACEHOLDER_7%", bundleIdsTableName == null ? "" : getBundleIdsFilterPart(bundleIdsTableName));
							
			
			// View names depend on the computer group. The select list is inserted last because it
			// is built from the requested columns.
			String sql = baseSql.
						 replace("%AGGR_FULL_VIEW_PLACEHOLDER%", AggregatedMetricDAO.getFullViewNameById(computerGroupId)).
						 replace("%AGGR_HWM_TIME_TABLE_PLACEHOLDER%", IBMAggregatedHWMTimeDAO.getViewInterfaceNameStatic(computerGroupId)).
						 replace(SELECTED_COLUMNS_PLACEHOLDER, generateSelectedColumnsPart(columns, availableCustomFields));
			
			
			
			
			if(fc == null){
				sql += SQL_GET_LICENSE_USE_FOR_PVU_ORDER_BY;
			} else{
				// Metric and product are added as ascending sort keys when absent. This changes
				// the caller's ReportFilter, which keeps them afterwards.
				if(!fc.isSortedColumnPresent("am.metric_type_id")){
					fc.addSortedColumn("am.metric_type_id",true);
				}
				if(!fc.isSortedColumnPresent("st.id")){
					fc.addSortedColumn("st.id",true);
				}
				// Filter conditions join the final WHERE with 'and'. The default order would apply
				// only when no sorted columns remain, and after the two additions above at least
				// two always remain.
				sql += FilterHelper.getFilteringStmt(" and ",fc) 
				+ (fc.getSortedColumns() == null || fc.getSortedColumns().size() == 0 ? " "+SQL_GET_LICENSE_USE_FOR_PVU_ORDER_BY :  SortedColumnHelper.getSortOrderStmt("order by",fc));
			}

			sql += forceOrder();
			
			stmt = FilterHelper.createPreparedStatement(connection, sql);
			
			// With no filter, reading starts at the first row and is not limited in count.
			int rowStart = (fc == null)? 0 : fc.getRowStart();
			int rowCount = (fc == null)? Integer.MAX_VALUE : fc.getRowCount();
			
			// Caps the rows the driver returns at rowStart + rowCount. Example: rowStart 20 and
			// rowCount 10 give a cap of 30; absolute(20) leaves the cursor on row 20, and next()
			// then reads rows 21 to 30. absolute(0) places the cursor before the first row.
			stmt.setMaxRows(rowStart + rowCount);
			
			rs = stmt.executeQuery();
			rs.absolute(rowStart);
			
			HashMap<String,ReportBean> beanHash  = new HashMap<String,ReportBean>();
			Collection<List<Long>> prodBundleMetricToGetHistoryList = new HashSet<>();

			// The loop stops after rowCount distinct bean keys rather than rowCount rows read,
			// because beanHash keeps one entry per key.
			while (rs.next() && beanHash.size() < rowCount) {
				getOneRow(rs, beanHash, prodBundleMetricToGetHistoryList, columns, availableCustomFields, result, getHistoryForAll);
			}
			
			// The statement is closed here, before the history queries run on the same connection.
			DBUtility.close(stmt);
			DBUtility.close(rs);
			
			
			
			
			// History columns start a second phase, which reads the collected product, metric and
			// bundle triples from both the aggregated view and the customization table.
			if(result.size() > 0 && columns.contains("rollup_history.time") || columns.contains("rollup_history.hwm")) {
				// The triples collected by getOneRow become a three-column temporary table that is
				// closed when this block ends. Both history queries join it on id1 to id3.
				try (SessionTmpTable tmpTable = new SessionTmpTable(connection, prodBundleMetricToGetHistoryList, 3)) {
					String hwmHistorySql = SQL_GET_HISTORY_QUANTITIES_FOR_CHART.
							replace("%AGGR_FULL_VIEW_PLACEHOLDER%", AggregatedMetricDAO.getFullViewNameById(computerGroupId)).
							replace(TMP_TABLE_NAME_PLACEHOLDER, tmpTable.getTableName()).
							replace("%QUERY_PLACEHOLDER_1%", DBUtility.printGmtDate(endDate)).
							replace("%QUERY_PLACEHOLDER_2%", DBUtility.printGmtDate(startDate));
					// Aggregated periods are expanded into one entry per day within the range.
					Map<String, LinkedList<HwmHistoryObject>> hwmHistory = getHwmHistory(connection, hwmHistorySql, startDate, endDate, false);

					String customQuantitySql = SQL_GET_CUSTOM_QUANTITIES_FOR_CHART.
							replace(TMP_TABLE_NAME_PLACEHOLDER, tmpTable.getTableName()).
							replace("%QUERY_PLACEHOLDER_1%", DBUtility.printGmtDate(endDate)).
							replace("%QUERY_PLACEHOLDER_2%", DBUtility.printGmtDate(startDate)).
							replace("%QUERY_PLACEHOLDER_3%", String.valueOf(computerGroupId));
					// Customized periods are expanded the same way, with the custom flag set.
					Map<String, LinkedList<HwmHistoryObject>> customQuantity = getHwmHistory(connection, customQuantitySql, startDate, endDate, true);

					// A key present in both maps gets one combined list, with aggregated entries
					// first and then custom entries. A key found only in the custom map is added
					// as it is.
					customQuantity.forEach(
						(key, value) -> {
							hwmHistory.merge(key,value,
							(v1, v2) -> Stream.concat(v1.stream(), v2.stream()).collect(Collectors.toCollection(LinkedList::new)));
						}
					);

					// Each history list is attached to the bean stored under the same key string.
					for(String hash : hwmHistory.keySet()) {
						LinkedList<HwmHistoryObject> history = hwmHistory.get(hash);
						ReportBean reportBean = beanHash.get(hash);
						reportBean.setHWMHistory(history);
					}
				}
			
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		LT.exit(CLASS_NAME,"getLicenseUseForReport");
		return result;
	}
	
	/**
	 * Turns query rows into per-key lists of days. Each period is clipped to the filter range by
	 * UTC calendar day and then yields one HwmHistoryObject per day, each carrying the period's
	 * quantity. Example: a period that starts two days before the filter start and ends one day
	 * after it is clipped to the filter start and the next day; DAYS.between gives 1, so the loop
	 * adds two entries. A period wholly outside the range ends up with start after end and is
	 * skipped.
	 */
	private static final Map<String, LinkedList<HwmHistoryObject>> getHwmHistory(Connection con, String query, Date filterStartDate, 
			Date filterEndDate, boolean custom) throws SQLException {
		Map<String, LinkedList<HwmHistoryObject>> result = new HashMap<>();
		List<AggrMetricVO> aggrMetrics = getMetricQuantitiesFromDb(con, query);
		LocalDate filterStart = LocalDateTime.ofInstant(filterStartDate.toInstant(), ZoneOffset.UTC).toLocalDate();
		LocalDate filterEnd = LocalDateTime.ofInstant(filterEndDate.toInstant(), ZoneOffset.UTC).toLocalDate();

		for(AggrMetricVO vo : aggrMetrics) {
			LocalDate start = LocalDateTime.ofInstant(vo.getStartTime().toInstant(), ZoneOffset.UTC).toLocalDate();
			LocalDate end = LocalDateTime.ofInstant(vo.getEndTime().toInstant(), ZoneOffset.UTC).toLocalDate();
			if(start.isBefore(filterStart)) {
				start = filterStart;
			}
			if(end.isAfter(filterEnd)) {
				end = filterEnd;
			}
			
			if(start.isAfter(end))
				continue;
			
			String hash = beanHash(vo.getProductId(), (int) vo.getMetricId(), vo.getBundleId());
			
			// New days are appended after the days already stored under the key, so within each
			// key they follow the query's order by start_time.
			LinkedList<HwmHistoryObject> history = result.getOrDefault(hash, new LinkedList<>()); 
			for (int i = 0; i <= ChronoUnit.DAYS.between(start, end); i++) {
				history.add(new HwmHistoryObject(start.plus(i, ChronoUnit.DAYS), vo.getQuantity(), custom));
			}		
			result.put(hash, history);
		}
		
		return result;
	}
	
	/**
	 * Runs a query whose columns are product, metric, bundle, quantity, start time and end time,
	 * in that order, and builds one AggrMetricVO per row. try-with-resources closes the statement
	 * and result set even when a read fails.
	 */
	private static final List<AggrMetricVO> getMetricQuantitiesFromDb(Connection con, String query) throws SQLException {

		try (PreparedStatement stmt = FilterHelper.createPreparedStatement(con, query)) {
			try (ResultSet rs = stmt.executeQuery()) {
				List<AggrMetricVO> result = new ArrayList<>();
				while (rs.next()) {
					// product_id, metric_type_id, bundle_id, quantity, start_time, end_time
					int i = 1;
					long productId = DBUtility.getLong(rs, i++);
					int metricId = DBUtility.getInteger(rs, i++);
					long bundleId = DBUtility.getLong(rs, i++);
					long quantity = DBUtility.getLong(rs, i++);
					Date sDate = DBUtility.getGmtTimestampAsDate(rs, i++);
					Date eDate = DBUtility.getGmtTimestampAsDate(rs, i++);
					AggrMetricVO vo = new AggrMetricVO.Builder(productId, metricId, quantity)
							.bundleId(bundleId)
							.startTime(sDate)
							.endTime(eDate)
							.build();
					result.add(vo);
				}
				return result;
			}
		}
	}
	
	
	/**
	 * Transforms the current row of the result set into a report bean.
	 * @param rs
	 * @param beanHash
	 * @param prodBundleMetricToGetHistoryList
	 * @throws SQLException
	 */
	private void getOneRow(final ResultSet rs, final HashMap<String, ReportBean> beanHash, 
			Collection<List<Long>> prodBundleMetricToGetHistoryList, final Set<String> columns, 
			final Collection<AggrMetricCustomFieldsVO> availableCustomFields, List<ReportBean> result,
			boolean getHistoryForAll) throws SQLException {
		// The column index i advances only for columns present in the select list, in the same
		// order as generateSelectedColumnsPart. st.id, am.bundle_id, am.flex_id, am.bundle_type
		// and am.metric_type_id are always present. Reading one column out of order shifts every
		// later column.
		int i = 1;
		long productId = DBUtility.getLong(rs,i++);
		String productName = null;
		if(columns.contains("product"))
			productName = DBUtility.getString(rs,i++);
		String productGUID = null;
		if(columns.contains("product_family_guid"))
			productGUID = DBUtility.getString(rs,i++);
		long bundleId = DBUtility.getLong(rs,i++);
		long flexId = DBUtility.getLong(rs,i++);
		short bundleType = DBUtility.getShort(rs,i++);
		String bundleName = null;
		if(columns.contains("bundle_name"))
			bundleName = DBUtility.getString(rs,i++);
		String bundleGUID = null;
		if(columns.contains("bundle_guid"))
			bundleGUID = DBUtility.getString(rs,i++);
		Integer bundleMetricTypeId = null;
		if(columns.contains("bundle_metric_type"))
			bundleMetricTypeId = DBUtility.getOptInteger(rs,i++);
		Integer bundleFactor = null;
		if(columns.contains("product_bundle_ratio_factor"))
			bundleFactor = DBUtility.getOptInteger(rs,i++);
		Integer bundleDivider = null;
		if(columns.contains("product_bundle_ratio_divider"))
			bundleDivider = DBUtility.getOptInteger(rs,i++);		
		String publisherName = null;
		if(columns.contains("publisher"))
			publisherName = DBUtility.getString(rs,i++);
		// -1 marks the quantity and the flexpoint contribution as not selected. The query also
		// returns -1 for a missing contribution.
		long quantity = -1;
		if(columns.contains("quantity"))
			quantity = DBUtility.getLong(rs,i++);
		long flexpointQuantity = -1;
		if(columns.contains("bundle_metric_contribution"))
			flexpointQuantity = DBUtility.getLong(rs,i++);
		Date quantityPeakDate = null;
		if(columns.contains("peak_date"))
			quantityPeakDate = DBUtility.getDate(rs,i++);
		Integer threshold = null;
		if(columns.contains("threshold"))
			threshold = DBUtility.getOptInteger(rs,i++);
		Integer threshold_delta = null;
		if(columns.contains("threshold_delta"))
			threshold_delta = DBUtility.getOptInteger(rs,i++);
		boolean isRecalcNeeded = false;
		if(columns.contains("isreaggregationneeded"))
			isRecalcNeeded = DBUtility.getBoolean(rs,i++);
		int metricTypeId = DBUtility.getInteger(rs,i++);
		
		String metricName = null;
		if(columns.contains("metric_name"))
			metricName = DBUtility.getString(rs,i++);
		String metricCodeName = null;
		if(columns.contains("metric_code_name"))
			metricCodeName = DBUtility.getString(rs,i++);
		String importedPartNumbers = null;
		if (columns.contains("imported_part_numbers"))
			importedPartNumbers = DBUtility.getString(rs, i++);
		Date quantityPeakTime = null;
		if(columns.contains("hwm_peak_time"))
			quantityPeakTime = DBUtility.getGmtTimestamp(rs, i++);
		// Custom fields are read in the iteration order of availableCustomFields, the same order
		// generateSelectedColumnsPart uses to add them. Integer and float fields come back as
		// optional longs, booleans as optional shorts, and all other types as optional strings.
		Map<String, Object> customFieldsMap = new HashMap<String, Object>();
		if (availableCustomFields != null) {
			for(AggrMetricCustomFieldsVO vo : availableCustomFields) {
				if(columns.contains(vo.getColumnName()))
					switch(vo.getType()){
						case INTEGER: 
						case FLOAT:
							customFieldsMap.put(vo.getColumnName(), DBUtility.getOptLong(rs,i++));
							break;
						case DATE:
							customFieldsMap.put(vo.getColumnName(), DBUtility.getDate(rs,i++));
							break;
						case BOOLEAN:
							customFieldsMap.put(vo.getColumnName(), DBUtility.getOptShort(rs,i++));
							break;
						default:
							customFieldsMap.put(vo.getColumnName(), DBUtility.getOptString(rs,i++));
							break;
					}
			}
		}
		ReportBean reportBean = new ReportBean(publisherName, importedPartNumbers, productId, productName, productGUID, 
				quantity, flexpointQuantity, metricTypeId, metricName, metricCodeName,
				bundleId, flexId, bundleType, bundleName, bundleGUID, bundleMetricTypeId, 
				threshold, threshold_delta, isRecalcNeeded, quantityPeakDate, quantityPeakTime,
				bundleFactor, bundleDivider);

		reportBean.setCustomFieldsMap(customFieldsMap);

		// Key for the history lookup. Any bundleType of 0 or more uses the flexpoint metric ID;
		// otherwise the row's own metric is used, and flexId names the bundle. A later row with
		// the same key replaces the earlier one in the map, but both rows stay in result.
		beanHash.put(ReportDAO.beanHash(productId, bundleType >= 0 ? (int)MetricType.FLEXPOINT.getId() : metricTypeId, flexId), reportBean);
		result.add(reportBean);
		// Triple for the history temporary table, in product, metric, bundle order to match id1 to
		// id3. The metric is the flexpoint one for any bundle type other than NONE.
		List<Long> l = new ArrayList<>(3);
		l.add(productId);
		if (bundleType != ProductBundleType.NONE.getId()) {
			l.add(Long.valueOf(MetricType.FLEXPOINT.getId()));
		} else {
			l.add(Long.valueOf(metricTypeId));
		}
		l.add(flexId);
		// A row whose quantity equals the calculated-no-data value gets history only when
		// getHistoryForAll is set. The HashSet collapses equal triples.
		if (getHistoryForAll 
				|| quantity != (MetricType.CALCULATED_NO_DATA.longValue())) {
			prodBundleMetricToGetHistoryList.add(l);
		}
	}

	/**
	 * Example: product 12, metric 5 and bundle 0 give '12|5|0'.
	 */
	private static String beanHash(long productId, int metricId, long bundleId) {
		return productId + "|" + metricId + "|" + bundleId;
	}
	
	/**
	 * Builds the select list in the exact order getOneRow reads it, adding each optional column
	 * only when its name is in columns. The joiner puts ', ' between entries and a space before
	 * and after the whole list.
	 */
	private String generateSelectedColumnsPart(final Set<String> columns, final Collection<AggrMetricCustomFieldsVO> availableCustomFields) {
		StringJoiner b = new StringJoiner(", ", " ", " ");
		b.add("st.id");
		if(columns.contains("product")){
			b.add("st.name");
		}
		if(columns.contains("product_family_guid")){
			b.add("st.guid");
		}
		b.add("am.bundle_id");
		b.add("am.flex_id");
		b.add("am.bundle_type");
		if(columns.contains("bundle_name")){
			b.add("bundles.name");
		}
		if(columns.contains("bundle_guid")){
			b.add("bundle_st.guid");
		}
		if(columns.contains("bundle_metric_type")){
			b.add("bundles.metric_id");
		}
		if(columns.contains("product_bundle_ratio_factor")){
			b.add("fpv.factor");
		}
		if(columns.contains("product_bundle_ratio_divider")){
			b.add("fpv.divider");
		}
		if(columns.contains("publisher")){
			b.add("pub.name");
		}
		if(columns.contains("quantity")){
			// The quantity prefers the flexpoint member value from fpv over the maxquantity value.
			b.add(" ( case when fpv.quantity is null then am.quantity else fpv.quantity end ) ");
		}
		if(columns.contains("bundle_metric_contribution")){
			// -1 stands for no flexpoint contribution, which matches the default in getOneRow.
			b.add("( case when fpv.flexpoint_quantity is null then -1 else fpv.flexpoint_quantity end )");
		}
		if(columns.contains("peak_date")){
			b.add(ReportFilter.QUANTITY_PEAK_DATE);
		}
		if(columns.contains("threshold")){
			b.add("amt.threshold");
		}
		if(columns.contains("threshold_delta")){
			b.add(ReportFilter.METRIC_THRESHOLD_DELTA);
		}
		if(columns.contains("isreaggregationneeded")){
			// Gives 1 when a pending re-aggregation row matched, else 0.
			b.add("case when r.id is null then 0 else 1 end as recalc_needed ");
		}
		b.add("am.metric_type_id");
		if(columns.contains("metric_name")){
			b.add("m.display_name");
		}
		if(columns.contains("metric_code_name")){
			b.add("m.code_name");
		}
		if(columns.contains("imported_part_numbers")) {
			b.add("pn.part_numbers as imported_part_numbers ");
		}
		if(columns.contains("hwm_peak_time")){
			// Valid only when hwm_times and its join were inserted, which the caller does for this
			// same column name.
			b.add("htimes.hwm_time");
		}
		// Custom field names go into the SQL as column names, in the same iteration order
		// getOneRow uses.
		if (availableCustomFields != null) {
			for (AggrMetricCustomFieldsVO vo : availableCustomFields) {
				if (columns.contains(vo.getColumnName())) {
					b.add(vo.getColumnName());
				}
			}
		}
		return b.toString();
	}
	
	/**
	 * Returns the number of license use report rows of a computer group for the given period.
	 * 
	 * @param computerGroupId ID of a computer group for which the data is to be counted.
	 * @param fc Filter object used to filter the data.
	 * @return number of matching rows.
	 * @throws SlmException
	 */
	public int getLicenseUseForReportCount(
			final Date startDate, final Date endDate, 
			final long computerGroupId,
			final ReportFilter fc) throws SlmException{
		
		LT.enter(CLASS_NAME,"getLicenseUseForReportCount");
		
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		// Clears the sort columns on the caller's filter, because a count needs no ordering. The
		// filter has no sort afterwards.
		fc.clearSortedColumns();
		try {
			// The hwm_times CTE and its join are added only when a filter refers to
			// htimes.hwm_time, since otherwise nothing reads them.
			boolean havePeakTime = !fc.getFiltersByColumnName("htimes.hwm_time").isEmpty();
			connection = getConnection();
			
			String sql = 	SQL_GET_LICENSE_USE_FOR_REPORT_COUNT_PART_1;
									
			// Placeholder 7 is emptied, so this count is never limited to a bundle ID table.
			sql = sql.replace("%QUERY_PLACEHOLDER_0%", 	(havePeakTime ? SQL_HWM_TIMES_PART : "")).
					replace("%QUERY_PLACEHOLDER_1%", DBUtility.printGmtDate(endDate)).
					replace("%QUERY_PLACEHOLDER_2%", DBUtility.printGmtDate(startDate)).
					replace("%QUERY_PLACEHOLDER_3%", String.valueOf(computerGroupId)).
					replace("%QUERY_PLACEHOLDER_6%", (
						havePeakTime ? 
							SQL_HWM_TIMES_JOIN_PART : "")
					).
					replace("%QUERY_PLACEHOLDER_7%", ""). // bundleIds tmp table not needed here
					replace("%AGGR_FULL_VIEW_PLACEHOLDER%", AggregatedMetricDAO.getFullViewNameById(computerGroupId)).
					replace("%AGGR_HWM_TIME_TABLE_PLACEHOLDER%", IBMAggregatedHWMTimeDAO.getViewInterfaceNameStatic(computerGroupId)).
					replace(REPORT_GROUP_CONDITION_PLACEHOLDER, "" + computerGroupId);

			
			// Filter conditions go inside tmp_count, before PART_2 closes it, so the count
			// reflects them.
			sql += FilterHelper.getFilteringStmt(" and ",fc) + SQL_GET_LICENSE_USE_FOR_REPORT_COUNT_PART_2;


			stmt = FilterHelper.createPreparedStatement(connection, sql);
			rs = stmt.executeQuery();
			// An aggregate query without grouping returns one row. If no row comes back, it is
			// reported as an SlmException.
			if(rs.next()) {
				result = DBUtility.getInteger(rs,1);
			}else{
				throw new SlmException("There was no results");
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		LT.exit(CLASS_NAME,"getLicenseUseForReportCount");
		return result;
	}
	
	/**
	 * Returns the nodes with PVU subcapacity use of a product bundle on the peak day.
	 * 
	 * @param computerGroupId ID of a computer group for which the data is to be returned.
	 * @param fc Filter object used to filter and page the data.
	 * @return List of node beans.
	 * @throws SlmException
	 */
	public List<ReportNodeBeanAbstract> getLicenseUseForPvuSubNodeReport(final Date peakDay, final long computerGroupId ,final long productId, final long bundleId , final ReportFilter fc) throws SlmException{
		LT.enter(CLASS_NAME,"getLicenseUseForPvuSubNodeReport");
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ReportNodeBeanAbstract> result = new ArrayList<ReportNodeBeanAbstract>();
		try {
			connection = getConnection();
			// The placeholders are filled first; FilterHelper then receives 'and' as the connector
			// for the filter conditions.
			stmt = FilterHelper.createPreparedStatement(connection, SQL_GET_LICENSE_USE_FOR_PVU_SUB_NODE_REPORT.
					replace("%QUERY_PLACEHOLDER_1%", String.valueOf(productId)).
					replace("%QUERY_PLACEHOLDER_2%", String.valueOf(bundleId)).
					replace("%QUERY_PLACEHOLDER_3%", DBUtility.printDay(peakDay)).
					replace("%AGGR_NODE_PVU_SUB_TABLE_PLACEHOLDER%", IBMAggregatedNodeDetailsPvuSubDAO.getViewInterfaceNameStatic(computerGroupId))
					,"and",fc);
			rs = stmt.executeQuery();
			// absolute(rowStart) leaves the cursor on row rowStart, so the loop reads from
			// rowStart+1, and count++ < rowCount lets exactly rowCount rows through. Example:
			// rowStart 0 and rowCount 25 read rows 1 to 25.
			int rowStart = fc.getRowStart();
			int rowCount = fc.getRowCount();
			rs.absolute(rowStart);
			int count = 0;
			while (rs.next() && count++ < rowCount) {
				int i = 1;
				// The arguments follow the eight select columns: id, type_id, tag, processor_name,
				// cores_limit, cores, pvus_limit, pvus.
				PVUSubReportNodeBean pvuReportNodeBean =new PVUSubReportNodeBean(DBUtility.getInteger(rs,i++),DBUtility.getShort(rs,i++),
						DBUtility.getString(rs,i++), DBUtility.getString(rs,i++), DBUtility.getInteger(rs,i++),DBUtility.getInteger(rs,i++), 
						DBUtility.getInteger(rs,i++), DBUtility.getInteger(rs,i++), computerGroupId);
				result.add(pvuReportNodeBean);

			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		LT.exit(CLASS_NAME,"getLicenseUseForPvuSubNodeReport");
		return result;
	}
	
	/**
	 * Returns the nodes with subcapacity use of a product bundle for the given metric on the peak day.
	 * @param peakDay
	 * @param computerGroupId
	 * @param productId
	 * @param fc
	 * @param merticId
	 * @param bundleId
	 * @return List of node beans.
	 * @throws SlmException
	 */
	public List<ReportNodeBeanAbstract> getLicenseUseNodeReportForMetric(final Date peakDay, final long computerGroupId ,final long productId, final ReportFilter fc, final short merticId, final long bundleId) throws SlmException{
		LT.enter(CLASS_NAME,"getLicenseUseForRvuSubNodeReport");
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ReportNodeBeanAbstract> result = new ArrayList<ReportNodeBeanAbstract>();
		try {
			connection = getConnection();
			// Placeholders are filled in the order product, metric, bundle, day, as in the RVU
			// subcapacity list template. The count method maps them differently to match its own
			// template.
			stmt = FilterHelper.createPreparedStatement(connection, SQL_GET_LICENSE_USE_FOR_RVU_SUB_NODE_REPORT.
					replace("%QUERY_PLACEHOLDER_1%", String.valueOf(productId)).
					replace("%QUERY_PLACEHOLDER_2%", String.valueOf(merticId)).
					replace("%QUERY_PLACEHOLDER_3%", String.valueOf(bundleId)).
					replace("%QUERY_PLACEHOLDER_4%", DBUtility.printDay(peakDay)).
					replace("%AGGR_NODE_RVU_SUB_TABLE_PLACEHOLDER%", IBMAggregatedNodeDetailsRvuSubDAO.getViewInterfaceNameStatic(computerGroupId))
					,"and",fc);
			rs = stmt.executeQuery();
			int rowStart = fc.getRowStart();
			int rowCount = fc.getRowCount();
			rs.absolute(rowStart);
			int count = 0;
			while (rs.next() && count++ < rowCount) {
				int i = 1;
				// The arguments follow the six select columns: id, type_id, tag, processor_name,
				// cores_limit, cores.
				RVUSubReportNodeBean rvuReportNodeBean =new RVUSubReportNodeBean(DBUtility.getInteger(rs,i++),DBUtility.getShort(rs,i++),
						DBUtility.getString(rs,i++), DBUtility.getString(rs,i++), DBUtility.getInteger(rs,i++),DBUtility.getInteger(rs,i++), 
						computerGroupId);
				result.add(rvuReportNodeBean);

			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		LT.exit(CLASS_NAME,"getLicenseUseForRvuSubNodeReport");
		return result;
	}
	
	/**
	 * Returns the number of nodes with PVU subcapacity use of a product bundle on the peak day.
	 * 
	 * @param computerGroupId ID of a computer group for which the data is to be counted.
	 * @param fc Filter object used to filter the data.
	 * @return number of matching nodes.
	 * @throws SlmException
	 */
	public int getLicenseUseForPvuSubNodeReportCount(final Date peakDay, final long computerGroupId ,final long productId, final long bundleId , final ReportFilter fc) throws SlmException{
		
		LT.enter(CLASS_NAME,"getLicenseUseForPvuSubNodeReportCount");
		
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		// Sorting is cleared on the caller's filter, so no order clause is added to the count.
		fc.clearSortedColumns();
		try {
			connection = getConnection();
			
			stmt = FilterHelper.createPreparedStatement(connection, SQL_GET_LICENSE_USE_FOR_PVU_SUB_NODE_REPORT_COUNT.
					replace("%QUERY_PLACEHOLDER_1%", String.valueOf(productId)).
					replace("%QUERY_PLACEHOLDER_2%", String.valueOf(bundleId)).
					replace("%QUERY_PLACEHOLDER_3%", DBUtility.printDay(peakDay)).
					replace("%AGGR_NODE_PVU_SUB_TABLE_PLACEHOLDER%", IBMAggregatedNodeDetailsPvuSubDAO.getViewInterfaceNameStatic(computerGroupId))
					, "and", fc);
			rs = stmt.executeQuery();
			if(rs.next()) {
				result = DBUtility.getInteger(rs,1);
			}else{
				throw new SlmException("There was no results");
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		LT.exit(CLASS_NAME,"getLicenseUseForPvuSubNodeReportCount");
		return result;
	}
	
	/**
	 * Returns the number of nodes with subcapacity use of a product bundle for the given metric on the peak day.
	 * @param peakDay
	 * @param computerGroupId
	 * @param productId
	 * @param fc
	 * @param metricId
	 * @param bundleId
	 * @return number of matching nodes.
	 * @throws SlmException
	 */
	public int getLicenseUseNodeReportCountForMetric(final Date peakDay, final long computerGroupId ,final long productId, final ReportFilter fc, final short metricId, final long bundleId) throws SlmException{
		LT.enter(CLASS_NAME,"getLicenseUseForRvuSubNodeReportCount");
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		fc.clearSortedColumns();
		try {
			connection = getConnection();
			
			// Here placeholder 2 is the bundle and placeholder 4 the metric, following the count
			// template.
			stmt = FilterHelper.createPreparedStatement(connection, SQL_GET_LICENSE_USE_FOR_RVU_SUB_NODE_REPORT_COUNT.
					replace("%QUERY_PLACEHOLDER_1%", String.valueOf(productId)).
					replace("%QUERY_PLACEHOLDER_2%", String.valueOf(bundleId)).
					replace("%QUERY_PLACEHOLDER_3%", DBUtility.printDay(peakDay)).
					replace("%QUERY_PLACEHOLDER_4%", String.valueOf(metricId)).
					replace("%AGGR_NODE_RVU_SUB_TABLE_PLACEHOLDER%", IBMAggregatedNodeDetailsRvuSubDAO.getViewInterfaceNameStatic(computerGroupId))
					, "and", fc);
			rs = stmt.executeQuery();
			if(rs.next()) {
				result = DBUtility.getInteger(rs,1);
			}else{
				throw new SlmException("There was no results");
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		LT.exit(CLASS_NAME,"getLicenseUseForRvuSubNodeReportCount");
		return result;
	}
	
	/**
	 * Returns the nodes with PVU full capacity use of a product bundle on the peak day.
	 * 
	 * @param computerGroupId ID of a computer group for which the data is to be returned.
	 * @param fc Filter object used to filter and page the data.
	 * @return List of node beans.
	 * @throws SlmException
	 */
	public List<ReportNodeBeanAbstract> getLicenseUseForPvuFullNodeReport(final Date peakDay, final long computerGroupId ,final long productId, final long bundleId , final ReportFilter fc) throws SlmException{
		LT.enter(CLASS_NAME,"getLicenseUseForPvuFullNodeReport");
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ReportNodeBeanAbstract> result = new ArrayList<ReportNodeBeanAbstract>();
		try {
			connection = getConnection();
			stmt = FilterHelper.createPreparedStatement(connection, SQL_GET_LICENSE_USE_FOR_PVU_FULL_NODE_REPORT.
					replace("%QUERY_PLACEHOLDER_1%", String.valueOf(productId)).
					replace("%QUERY_PLACEHOLDER_2%", String.valueOf(bundleId)).
					replace("%QUERY_PLACEHOLDER_3%", DBUtility.printDay(peakDay)).
					replace("%AGGR_NODE_PVU_FULL_TABLE_PLACEHOLDER%", IBMAggregatedNodeDetailsPvuFullDAO.getViewInterfaceNameStatic(computerGroupId))
					,"and",fc);
			rs = stmt.executeQuery();
			int rowStart = fc.getRowStart();
			int rowCount = fc.getRowCount();
			rs.absolute(rowStart);
			int count = 0;
			while (rs.next() && count++ < rowCount) {
				int i = 1;
				// The arguments follow the six select columns: id, type_id, tag, processor_name,
				// cores, pvus.
				PVUFullReportNodeBean pvuReportNodeBean =new PVUFullReportNodeBean(DBUtility.getInteger(rs,i++),DBUtility.getShort(rs,i++),
						DBUtility.getString(rs,i++), DBUtility.getString(rs,i++), DBUtility.getInteger(rs,i++),
						DBUtility.getInteger(rs,i++),computerGroupId);
				result.add(pvuReportNodeBean);

			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		LT.exit(CLASS_NAME,"getLicenseUseForPvuFullNodeReport");
		return result;
	}
	
	/**
	 * Returns the nodes with RVU full capacity use of a product bundle on the peak day.
	 * 
	 * @param computerGroupId ID of a computer group for which the data is to be returned.
	 * @param fc Filter object used to filter and page the data.
	 * @return List of node beans.
	 * @throws SlmException
	 */
	public List<ReportNodeBeanAbstract> getLicenseUseForRvuFullNodeReport(final Date peakDay, final long computerGroupId ,final long productId, final long bundleId , final ReportFilter fc) throws SlmException{
		LT.enter(CLASS_NAME,"getLicenseUseForRvuFullNodeReport");
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ReportNodeBeanAbstract> result = new ArrayList<>();
		try {
			connection = getConnection();
			stmt = FilterHelper.createPreparedStatement(connection, SQL_GET_LICENSE_USE_FOR_RVU_FULL_NODE_REPORT.
					replace("%QUERY_PLACEHOLDER_1%", String.valueOf(productId)).
					replace("%QUERY_PLACEHOLDER_2%", String.valueOf(bundleId)).
					replace("%QUERY_PLACEHOLDER_3%", DBUtility.printDay(peakDay)).
					replace("%AGGR_NODE_RVU_FULL_TABLE_PLACEHOLDER%", IBMAggregatedNodeDetailsRvuFullDAO.getViewInterfaceNameStatic(computerGroupId))
					,"and",fc);
			rs = stmt.executeQuery();
			int rowStart = fc.getRowStart();
			int rowCount = fc.getRowCount();
			rs.absolute(rowStart);
			int count = 0;
			while (rs.next() && count++ < rowCount) {
				int i = 1;
				// The RVU full query has no type_id column, so the node type is fixed to
				// VIRTUALIZATION_SERVER. The remaining reads are id, tag, processor_name and
				// cores.
				RVUFullReportNodeBean rvuReportNodeBean =new RVUFullReportNodeBean(DBUtility.getInteger(rs,i++),NodeDAO.NodeType.VIRTUALIZATION_SERVER.getId(),
						DBUtility.getString(rs,i++), DBUtility.getString(rs,i++), DBUtility.getInteger(rs,i++), 
						computerGroupId);
				result.add(rvuReportNodeBean);

			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		LT.exit(CLASS_NAME,"getLicenseUseForRvuFullNodeReport");
		return result;
	}
	
	/**
	 * Returns the number of nodes with PVU full capacity use of a product bundle on the peak day.
	 * 
	 * @param computerGroupId ID of a computer group for which the data is to be counted.
	 * @param fc Filter object used to filter the data.
	 * @return number of matching nodes.
	 * @throws SlmException
	 */
	public int getLicenseUseForPvuFullNodeReportCount(final Date peakDay, final long computerGroupId ,final long productId, final long bundleId , final ReportFilter fc) throws SlmException{
		
		LT.enter(CLASS_NAME,"getLicenseUseForPvuFullNodeReportCount");
		
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		fc.clearSortedColumns();
		try {
			connection = getConnection();
			
			stmt = FilterHelper.createPreparedStatement(connection, SQL_GET_LICENSE_USE_FOR_PVU_FULL_NODE_REPORT_COUNT.
					replace("%QUERY_PLACEHOLDER_1%", String.valueOf(productId)).
					replace("%QUERY_PLACEHOLDER_2%", String.valueOf(bundleId)).
					replace("%QUERY_PLACEHOLDER_3%", DBUtility.printDay(peakDay)).
					replace("%AGGR_NODE_PVU_FULL_TABLE_PLACEHOLDER%", IBMAggregatedNodeDetailsPvuFullDAO.getViewInterfaceNameStatic(computerGroupId))
					, "and", fc);
			rs = stmt.executeQuery();
			if(rs.next()) {
				result = DBUtility.getInteger(rs,1);
			}else{
				throw new SlmException("There was no results");
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		LT.exit(CLASS_NAME,"getLicenseUseForPvuFullNodeReportCount");
		return result;
	}
	
	/**
	 * Returns the number of nodes with RVU full capacity use of a product bundle on the peak day.
	 * 
	 * @param computerGroupId ID of a computer group for which the data is to be counted.
	 * @param fc Filter object used to filter the data.
	 * @return number of matching nodes.
	 * @throws SlmException
	 */
	public int getLicenseUseForRvuFullNodeReportCount(final Date peakDay, final long computerGroupId ,final long productId, final long bundleId , final ReportFilter fc) throws SlmException{
		
		LT.enter(CLASS_NAME,"getLicenseUseForRvuFullNodeReportCount");
		
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		fc.clearSortedColumns();
		try {
			connection = getConnection();
			
			stmt = FilterHelper.createPreparedStatement(connection, SQL_GET_LICENSE_USE_FOR_RVU_FULL_NODE_REPORT_COUNT.
					replace("%QUERY_PLACEHOLDER_1%", String.valueOf(productId)).
					replace("%QUERY_PLACEHOLDER_2%", String.valueOf(bundleId)).
					replace("%QUERY_PLACEHOLDER_3%", DBUtility.printDay(peakDay)).
					replace("%AGGR_NODE_RVU_FULL_TABLE_PLACEHOLDER%", IBMAggregatedNodeDetailsRvuFullDAO.getViewInterfaceNameStatic(computerGroupId))
					,"and",fc);
			rs = stmt.executeQuery();
			if(rs.next()) {
				result = DBUtility.getInteger(rs,1);
			}else{
				throw new SlmException("There was no results");
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		LT.exit(CLASS_NAME,"getLicenseUseForRvuFullNodeReportCount");
		return result;
	}
	
	/**
	 * Lists the computers behind one node's peak. hwm is the peak time, printed as a GMT date and
	 * applied to relations, inventory and measures. Rows are read from rowStart+1, at most
	 * rowCount of them.
	 */
	public List<ReportComputerBean> getLicenseUseForComputersReport(final Timestamp hwm, final long computerGroupId,final long productId, final long metricId, final long bundleId, final long nodeId , final ReportFilter fc) throws SlmException {
		LT.enter(CLASS_NAME, "getLicenseUseForComputersReport");
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ReportComputerBean> result = new ArrayList<ReportComputerBean>();
		
		try {
			connection = getConnection();
			// Placeholder 1 is the metric, 2 the peak time, 3 the product, 4 the bundle, 5 the
			// node and 6 the computer group.
			String sql = SQL_GET_LICENSE_USE_FOR_COMPUTERS_REPORT.
											replace("%QUERY_PLACEHOLDER_1%", String.valueOf(metricId)).
											replace("%QUERY_PLACEHOLDER_2%", DBUtility.printGmtDate(hwm)).
											replace("%QUERY_PLACEHOLDER_3%", String.valueOf(productId)).
											replace("%QUERY_PLACEHOLDER_4%", String.valueOf(bundleId)).
											replace("%QUERY_PLACEHOLDER_5%", String.valueOf(nodeId)).
											replace("%QUERY_PLACEHOLDER_6%", String.valueOf(computerGroupId));
			
			stmt = FilterHelper.createPreparedStatement(connection, sql, "and", fc);
			rs = stmt.executeQuery();
			int rowStart = fc.getRowStart();
			int rowCount = fc.getRowCount();
			rs.absolute(rowStart);
			int count = 0;
			while (rs.next() && count++ < rowCount) {
					result.add(getFilledComputersReport(rs));
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		LT.exit(CLASS_NAME, "getLicenseUseForComputersReport");
		return result;
	}
	
	/**
	 * Reads the columns in select order: component, path, VM id, hostname, creation time, last
	 * seen, OS, IP, release, exclusion reason, exclusion comment, deleted time, bundle type,
	 * instance hash, vcpu.
	 */
	private ReportComputerBean getFilledComputersReport(ResultSet rs) throws SQLException {
		ReportComputerBean pvuReportComputerBean;
		int i = 1;
		String componentName = DBUtility.getString(rs,i++);
		String path = DBUtility.getString(rs,i++);
		long vmId = DBUtility.getLong(rs,i++);
		String hostname = DBUtility.getString(rs,i++);
		Date installTime = DBUtility.getGmtTimestampAsDate(rs, i++);
		Date lastSeen = DBUtility.getGmtTimestampAsDate(rs,i++);
		String osFullName = DBUtility.getString(rs,i++);
		String ipAddress = DBUtility.getString(rs,i++);
		String componentRelease = DBUtility.getString(rs,i++);
		// -1 means no exclusion. A stored reason code is passed through ExclusionReason.valueOf
		// and kept as a short.
		short exclusionReason = -1;
		if (DBUtility.getOptInteger(rs, i) != null) {
			exclusionReason = ExclusionReason
					.valueOf(DBUtility.getInteger(rs, i))
					.shortValue();
		}
		// The index moves past the reason column whether or not it held a value.
		i++;
		String exclusionComment = DBUtility.getOptString(rs,i++);
		Date removeTime = DBUtility.getGmtTimestamp(rs,i++);
		// True when the inventory bundle type equals the database value of COMPLEX_SERVER_DEFINED.
		boolean isComplexServerDefined = DBUtility.getShort(rs,i++).shortValue() == BundleType.COMPLEX_SERVER_DEFINED.getDbValue();
		// the instance hash column is not part of the bean
		i++;
		// vcpu is the stored value divided by the TOTAL_CORES ratio, and a null column gives -100
		// divided by the same ratio. Example: a stored value twice the ratio yields 2.0. On null
		// the index is not advanced, but no later read uses it.
		double vcpu = (double) ( DBUtility.getOptInteger(rs,i) == null ? -100 : DBUtility.getOptInteger(rs,i++).intValue() ) / Metric.TOTAL_CORES.getRATIO();
		
		// A null path or hostname becomes an empty string; non-null ones are trimmed.
		pvuReportComputerBean = new ReportComputerBean(componentName, path == null ? "" : path.trim(), vmId, hostname == null ? "" : hostname.trim(),installTime, lastSeen, osFullName, ipAddress, componentRelease, exclusionReason, exclusionComment,removeTime,isComplexServerDefined,vcpu);
		return pvuReportComputerBean;
	}

	/**
	 * Counts distinct inventory instances for the same placeholders as the list query, after
	 * clearing sorting on the caller's filter.
	 */
	public int getLicenseUseForComputersReportCount(final Timestamp hwm, final long computerGroupId,final long productId, final long metricId, final long bundleId, final long nodeId , final ReportFilter fc) throws SlmException{
		
		LT.enter(CLASS_NAME,"getLicenseUseForComputersReportCount");
		
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		fc.clearSortedColumns();
		try {
			connection = getConnection();
			
			stmt = FilterHelper.createPreparedStatement(connection, 
					SQL_GET_LICENSE_USE_FOR_COMPUTERS_REPORT_COUNT
					.replace("%QUERY_PLACEHOLDER_1%", String.valueOf(metricId))
					.replace("%QUERY_PLACEHOLDER_2%", DBUtility.printGmtDate(hwm))
					.replace("%QUERY_PLACEHOLDER_3%", String.valueOf(productId))
					.replace("%QUERY_PLACEHOLDER_4%", String.valueOf(bundleId))
					.replace("%QUERY_PLACEHOLDER_5%", String.valueOf(nodeId))
					.replace("%QUERY_PLACEHOLDER_6%", String.valueOf(computerGroupId))
					, "and", fc);
			rs = stmt.executeQuery();
			if(rs.next()) {
				result = DBUtility.getInteger(rs,1);
			}else{
				throw new SlmException("There was no results");
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		LT.exit(CLASS_NAME,"getLicenseUseForComputersReportCount");
		return result;
		
	}
	
	
	/**
	 * Value object holding a named metric quantity for a period.
	 */
	public static class ReportVO extends PersistentVO {
		
		private String metricType;
		/**
		 * Stays -1 until a quantity is set.
		 */
		private int quantity = -1;
		private Date startDate;
		private Date endDate;
		private String name;

		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder("AggrMetricVO ");
			sb.append(" name=");sb.append(name);sb.append(" metric type="); sb.append(metricType);
			sb.append(" quantity="); sb.append(quantity);
			sb.append(" startDate=");sb.append(startDate);sb.append(" endDate=");sb.append(endDate);
			
			return sb.toString();
		}

		public String getMetricType() {
			return metricType;
		}

		public void setMetricType(String metricType) {
			this.metricType = metricType;
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int quantity) {
			this.quantity = quantity;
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

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}		
}
