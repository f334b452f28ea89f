/*
 * Keeps per-computer-group tables of daily license quantities, one row per product, metric type
 * and bundle with a start and end date, by running SQL MERGE statements built from template
 * strings. Each merge computes the current day's quantities. Where a row with the same key and
 * quantity ended on the previous day, it moves that row's end_time to the current day; otherwise
 * it inserts a row that starts and ends on the current day, so a run of days with an equal
 * quantity becomes one date range. buildAggregationQuery and the per-day replacements fill the
 * percent-delimited tokens before a statement runs.
 */
package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.util.DateValue;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedMetricRvuDAO.AggrMetricVO;
import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.ilmt.core.util.aggregation.MetricType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

/**
 * DAO for the "other" aggregation type. It supplies the table and view names, the DDL templates
 * and the row mapping used by IBMAggregatedMetricDAO.
 */
public class IBMAggregatedMetricOtherDAO extends IBMAggregatedMetricDAO {

	private static final String CLASS_NAME = IBMAggregatedMetricOtherDAO.class.getName();

	/**
	 * Token that each statement template carries in place of the target table; getTableName(group)
	 * resolves it per computer group.
	 */
	public static final String AGGR_METRIC_OTHER_PLACEHOLDER = "%IBM_AGGR_METRIC_OTHER_TABLE_PLACEHOLDER%";
	
	/**
	 * Table used only for the all-computers group; every other group gets a name from
	 * getTableNameStatic.
	 */
	public static final String TABLE_NAME = "adm.aggr_metric_other";

	public static final String INSTALL_METRIC_PLACEHOLDER = "%INSTALL_METRIC_PLACEHOLDER%";
	public static final String INSTALL_METRIC_GROUP_BY_PLACEHOLDER = "%INSTALL_METRIC_GROUP_BY_PLACEHOLDER%";
	public static final String SOFTWARE_INVENTORY_VIEW_PLACEHOLDER = "%SOFTWARE_INVENTORY_VIEW_PLACEHOLDER%";
	public static final String EXCLUDED_TARGETS_VIEW_PLACEHOLDER = "%EXCLUDAED_TARGETS_VIEW_PLACEHOLDER%";

	/**
	 * DDL template whose %TABLE_NAME% and %IDENTITY% tokens are not filled in this class. The text
	 * replacing %IDENTITY% is followed directly by product_id, so it has to supply the separating
	 * comma itself.
	 */
	private static final String CREATE_TABLE_METRIC = 
			"create table " +
					"%TABLE_NAME%" + " ( " +
					"id				   bigint " + "%IDENTITY%" +
					"product_id		   bigint				not null, " +
					"metric_type_id	   smallint		     	not null, " +
					"bundle_id	       bigint		     	not null, " +
					"quantity		   bigint				not null, " +
					"start_time		   date				    not null, " +
					"end_time		   date				    not null, " +
					"primary key (id) " +
					" ) ";

	/**
	 * View over the table that exposes every column except the surrogate id.
	 */
	private static final String CREATE_VIEW_METRIC =
			"create view " + "%VIEW_INTERFACE_NAME%" + " as " +
					"	select " +
					"		product_id, " +
					"		metric_type_id, " +
					"		bundle_id, " +
					"		quantity, " +
					"		start_time, " +
					"		end_time " +
					"	from " + "%TABLE_NAME%";

	private static final String TABLE_COLUMNS = 
			"product_id,metric_type_id,bundle_id,quantity,start_time,end_time";

	/**
	 * createVOFromResultSet reads columns by position, in this order (id first, then
	 * TABLE_COLUMNS); adding or reordering a column means changing both.
	 */
	private static final String ALL = "id," + TABLE_COLUMNS;

	/**
	 * Four positional parameters, bound by findLicenseUse in this order: metric type, end time,
	 * product, bundle.
	 */
	private static final String SQL_FIND_LICENSE_USE = "select " + ALL +
			" from " + AGGR_METRIC_OTHER_PLACEHOLDER + 
			" where metric_type_id = ? " +
			" and end_time = ? and product_id = ? and bundle_id = ? ";

	/**
	 * Becomes either a join to the reaggregation temp table or a single blank, depending on
	 * isReaggregation in buildAggregationQuery.
	 */
	private static final String PROD_JOIN_TEMP_PLACEHOLDER = "%PROD_JOIN_TEMP_PLACEHOLDER%";
	
	/**
	 * Filled with the AggregationType's instance multiplicator by
	 * buildAggregationQueryForInstallMetrics.
	 */
	public static final String INSTANCE_LICENSE_MULTIPLICATOR_PLACEHOLDER = "%INSTANCE_LICENSE_MULTIPLICATOR_PLACEHOLDER%";

	public static final String COMPUTER_GROUP_ID_PLACEHOLDER = "%COMPUTER_GROUP_ID_PLACEHOLDER%";
	public static final String NEXT_DAY_PLACEHOLDER = "%NEXT_DAY_PLACEHOLDER%";
	public static final String CURRENT_DAY_PLACEHOLDER = "%CURRENT_DAY_PLACEHOLDER%";
	public static final String PREVIOUS_DAY_PLACEHOLDER = "%PREVIOUS_DAY_PLACEHOLDER%";

	/**
	 * The install merge groups charged inventory rows that overlap the day (start before next
	 * midnight, end on or after the current day) by product, bundle and instance hash. It then
	 * counts the groups and multiplies by the multiplicator: three hashes with multiplicator 2
	 * give 6. The union adds a 0 row for products found on excluded targets, and the outer max
	 * keeps the larger value. As a result, a product seen only on excluded targets still gets a
	 * row with quantity 0, which starts a new range rather than extending a nonzero one.
	 */
	private static final String SQL_MERGE_INSTALL_METRICS =
			"merge into " + AGGR_METRIC_OTHER_PLACEHOLDER + " o " +
					"using (  " +
					"select max(quantity) as quantity, product_id, bundle_id from ( " + 
					"	select count(install_count) * " + 
					INSTANCE_LICENSE_MULTIPLICATOR_PLACEHOLDER + " as quantity, product_id, bundle_id from ( " +
					"		select " + 
					INSTALL_METRIC_GROUP_BY_PLACEHOLDER + " as install_count, swinv.product_id, swinv.bundle_id  " + 
					"		from " + SOFTWARE_INVENTORY_VIEW_PLACEHOLDER + " swinv " + PROD_JOIN_TEMP_PLACEHOLDER + 
					" 		left join " + EXCLUDED_TARGETS_VIEW_PLACEHOLDER + 
					" et on et.computer_id = swinv.computer_id and et.release_id = swinv.release_id  " + 
					" 		where swinv.computer_group_id = " + COMPUTER_GROUP_ID_PLACEHOLDER + 
					"  			and swinv.metric_id = " + INSTALL_METRIC_PLACEHOLDER +  "  " +
					" 		and swinv.is_charged = 1  " +
					"  			and swinv.start_time < " + NEXT_DAY_PLACEHOLDER +
					"  			and swinv.end_time >= " + CURRENT_DAY_PLACEHOLDER +
					"			and et.id is null  " +
					" 		group by swinv.product_id, swinv.bundle_id, " + INSTALL_METRIC_GROUP_BY_PLACEHOLDER +
					"	) as tmp " +
					"	group by product_id, bundle_id " +
					" 	union all " + 
					"	select " +
					"		0 as quantity, swinv.product_id, swinv.bundle_id  " + 
					"	from " + SOFTWARE_INVENTORY_VIEW_PLACEHOLDER + " swinv " +
					" 	join " + EXCLUDED_TARGETS_VIEW_PLACEHOLDER + 
					" et on et.computer_id = swinv.computer_id and et.release_id = swinv.release_id " + PROD_JOIN_TEMP_PLACEHOLDER + 
					"  	where  " + 
					" 		swinv.computer_group_id = " + COMPUTER_GROUP_ID_PLACEHOLDER + 
					" 		and swinv.metric_id = " +  INSTALL_METRIC_PLACEHOLDER + "  " +
					" 	and swinv.is_charged = 1  " +
					" 		and swinv.start_time < " + NEXT_DAY_PLACEHOLDER +
					" 		and swinv.end_time >= " + CURRENT_DAY_PLACEHOLDER +
					" 	group by swinv.product_id, swinv.bundle_id  " +
					") as tmp2 " + 
					" group by product_id, bundle_id " +
					") as iq on " +
					"	o.product_id = iq.product_id and " +
					"	o.bundle_id = iq.bundle_id and " +
					"	o.metric_type_id = " + INSTALL_METRIC_PLACEHOLDER + " and o.quantity = iq.quantity and o.end_time = " + PREVIOUS_DAY_PLACEHOLDER + 
					"when matched then update set end_time = " + CURRENT_DAY_PLACEHOLDER +
					"when not matched then insert (product_id, metric_type_id, bundle_id, quantity, start_time, end_time) " +
					"values (iq.product_id, " + INSTALL_METRIC_PLACEHOLDER + ", iq.bundle_id, iq.quantity, " +
					CURRENT_DAY_PLACEHOLDER + "," + CURRENT_DAY_PLACEHOLDER + ") " +
					semicolonForMSSQL();


	/**
	 * Per usage fact it takes the largest value overlapping the day, sums those per product,
	 * bundle and metric, then divides by 1000 and adds one when modulo leaves a remainder. Facts
	 * at 1500 and 2700 sum to 4200, which gives 4 + 1 = 5, while 3000 gives 3. Aggregable metric
	 * ids are excluded. Two union branches add a 0 row for excluded targets and a
	 * CALCULATED_NO_DATA row for every matching inventory key, and the outer max per key keeps the
	 * largest of these candidates.
	 */
	private static final String SQL_MERGE_OTHER_METRICS =
			"merge into " + AGGR_METRIC_OTHER_PLACEHOLDER + " o " +
					"using (  " +
					"	select tmp2.product_id, tmp2.bundle_id, tmp2.metric_id, max(quantity) as quantity from (" +  

					"       select         " +
					"       	finalTmp.product_id,         " +
					"       	finalTmp.bundle_id,         " +
					"			finalTmp.metric_id,        " +
					"       	( finalTmp.quantity / 1000 + ( case when " + modulo("finalTmp.quantity", "1000") + " > 0 then 1 else 0 end)) as quantity " +  

					"		from ( " +
// summarized overlaps for other metrics for every computer in group	***********************************		
					"			select tmp.product_id, tmp.bundle_id, tmp.metric_id, sum(tmp.max_value) as quantity from ( " +
					"				select swinv.product_id, swinv.bundle_id, swinv.metric_id, v.fact_id, max(v.value) as max_value  " +
					"				from " + "forlmt.software_inventory" + " swinv " +
					"				join " + "forlmt.expanded_usage_inventory_rels_v" + " rel on swinv.instance_hash = rel.instance_hash " +
					"				join " + "forlmt.expanded_usage_facts_v" + " f on f.id = rel.fact_id " +
					"				join " + "forlmt.expanded_usage_types_v" + " t on t.id = f.type_id and t.metric_id = swinv.metric_id " +
					"				join " + "forlmt.expanded_usage_values_v" + " v on  " +
					"					v.fact_id = f.id " +
					"					and v.start_time < " + NEXT_DAY_PLACEHOLDER +
					"					and v.end_time > " + CURRENT_DAY_PLACEHOLDER + 
					PROD_JOIN_TEMP_PLACEHOLDER +
					"				left join " + "forlmt.excluded_targets" + " et on et.computer_id = swinv.computer_id and et.release_id = swinv.release_id  " +
					"				where " + 
					"					swinv.computer_group_id = " + COMPUTER_GROUP_ID_PLACEHOLDER + " " +
					"					and swinv.metric_id not " + DBUtility.buildInClause(MetricType.allAggregableMetricIds) + "  " +
					"					and swinv.is_charged = 1  " +
					"					and swinv.start_time < " + NEXT_DAY_PLACEHOLDER +
					"					and swinv.end_time >= " + CURRENT_DAY_PLACEHOLDER +
					"					and et.id is null  " +
					"				group by swinv.product_id, swinv.bundle_id, swinv.metric_id, v.fact_id " +
					"			) tmp group by tmp.product_id, tmp.bundle_id, tmp.metric_id  " +
					"		) finalTmp  " +
					"		union all  " +      
// other metrics on excluded targets, counted with zero quantity 	***********************************
					"		select " + 
					"			swinv.product_id, swinv.bundle_id, swinv.metric_id, 0 as quantity  " + 
					"		from " + "forlmt.software_inventory" + " swinv " + 
					"		join " + "forlmt.expanded_usage_inventory_rels_v" + " rel on swinv.instance_hash = rel.instance_hash " +
					"		join " + "forlmt.expanded_usage_facts_v" + " f on f.id = rel.fact_id " +
					"		join " + "forlmt.expanded_usage_types_v" + " t on t.id = f.type_id and t.metric_id = swinv.metric_id " +
					"		join " + "forlmt.excluded_targets" + " et on et.computer_id = swinv.computer_id and et.release_id = swinv.release_id " + PROD_JOIN_TEMP_PLACEHOLDER + 
					" 		where  	 " +  
					"			swinv.computer_group_id = " + COMPUTER_GROUP_ID_PLACEHOLDER +
					"			and swinv.metric_id not " + DBUtility.buildInClause(MetricType.allAggregableMetricIds) + "  " +
					" 		and swinv.is_charged = 1  " +
					"			and swinv.start_time < " + NEXT_DAY_PLACEHOLDER + 
					"			and swinv.end_time >= " + CURRENT_DAY_PLACEHOLDER +
					" 		group by swinv.product_id, swinv.bundle_id, swinv.metric_id  " +
// CALCULATED_NO_DATA 	***********************************
					"		union all  " +
					"		select " + 
					"			swinv.product_id, swinv.bundle_id, swinv.metric_id, " + MetricType.CALCULATED_NO_DATA + " as quantity  " + 
					"		from " + "forlmt.software_inventory" + " swinv " +
					PROD_JOIN_TEMP_PLACEHOLDER + 
					" 	where " + 
					" 		swinv.computer_group_id = " + COMPUTER_GROUP_ID_PLACEHOLDER +
					"			and swinv.metric_id not " + DBUtility.buildInClause(MetricType.allAggregableMetricIds) + "  " +
					"	 	and swinv.is_charged = 1  " +
					"			and swinv.start_time < " + NEXT_DAY_PLACEHOLDER +
					"			and swinv.end_time >= " + CURRENT_DAY_PLACEHOLDER +
					" 	 	group by swinv.product_id, swinv.bundle_id, swinv.metric_id  " +
					"	) tmp2 group by tmp2.product_id, tmp2.bundle_id, tmp2.metric_id " +
					") as iq on " +
					"	o.product_id = iq.product_id and " +
					"	o.bundle_id = iq.bundle_id and " +
					"	o.metric_type_id = iq.metric_id and " +
					"	o.quantity = iq.quantity and " +
					"	o.end_time = " + PREVIOUS_DAY_PLACEHOLDER + " " + 
					"when matched then update set end_time = " + CURRENT_DAY_PLACEHOLDER +
					"when not matched then insert (product_id, metric_type_id, bundle_id, quantity, start_time, end_time) " +
					"values (iq.product_id, iq.metric_id, iq.bundle_id, iq.quantity, " +
					CURRENT_DAY_PLACEHOLDER + "," + CURRENT_DAY_PLACEHOLDER + ") " +
					forceOrder() + 
					semicolonForMSSQL();

	/**
	 * Runs the other-metrics merge for one day and one group and commits it on the connection from
	 * getConnection. An SQLException is logged and rethrown as IBMSlmException from SqlUtility,
	 * without a commit.
	 */
	public void mergeOtherMetrics(DateValue day, IBMAggregationGroup computerGroup, boolean isReaggregation, String temp_table_name) throws IBMSlmException, SlmException {
		LT.enter(CLASS_NAME, "mergeOtherMetrics");

		Connection con = null;
		Statement stmt = null;

		try {
			con = getConnection();

			// Passes true so that, on reaggregation, the temp-table join matches metric_id as well
			// as product. This template spans many metrics, so a temp row limits both.
			String sql = buildAggregationQuery(SQL_MERGE_OTHER_METRICS, computerGroup, isReaggregation, temp_table_name, true);

			stmt = con.createStatement();

			// The group id is inlined as a number, because the statement is a plain Statement with
			// no bind parameters.
			sql = sql.replaceAll(COMPUTER_GROUP_ID_PLACEHOLDER, computerGroup.getComputerGroupId() + "");
			// The next midnight is the exclusive upper bound used in every overlap test of the
			// template.
			sql = sql.replaceAll(NEXT_DAY_PLACEHOLDER, "'" + DBUtility.formatDate(day.getGmtNextMidNightDate()) + "'");
			sql = sql.replaceAll(CURRENT_DAY_PLACEHOLDER, "'" + DBUtility.formatDate(day.getGmtSqlDate()) + "'");
			// The merge matches existing rows whose end_time equals this previous-day date. If the
			// previous day was never merged, every key inserts a new row instead of extending one.
			sql = sql.replaceAll(PREVIOUS_DAY_PLACEHOLDER, "'" + DBUtility.formatDate(day.getPreviousDay().getGmtSqlDate()) + "'");

			stmt.executeUpdate(sql);

			con.commit();

		} catch (SQLException e) {
			LT.error("mergeInstallMetrics", e);
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			// Only the statement is closed here.
			DBUtility.close(stmt);
		}
		LT.exit(CLASS_NAME, "mergeInstallMetrics");
	}
	
	/**
	 * For each bundle detail the base is the periodic customization quantity when one exists, else
	 * the aggregated quantity when positive, else 0. The base is divided by divider, multiplied by
	 * factor and rounded up, so base 7, divider 2, factor 3 gives 10.5, then 11. A zero factor or
	 * divider gives 0. Metric ids 4 and 8 are compared as 5 and 6. Bundle id 0 and rows with
	 * neither a view row nor a customization are dropped, and results are summed per product and
	 * bundle under the FLEXPOINT metric id.
	 */
	private static final String SQL_MERGE_BUNDLE_METRICS =
			"merge into " + AGGR_METRIC_OTHER_PLACEHOLDER + " o using ( " +
					"	select " +
					"		product_id, " +
					"		bundle_id, " +
					"		sum(quantity) as quantity " +
					"	from ( " +
					"		select " +
					"			swinv.product_id, " +
					"			swinv.id as bundle_id, " +
					"			case when (fbd.factor = 0 or fbd.divider = 0) then 0 else " +
					"				( " +
					"					CEILING " +
					"					( " +
					"						( " +
					"							cast " +
					"							( " +
					"								( " +
					"									case when ampc.custom_quantity is not null then ampc.custom_quantity else " +
					"									( " +
					"									   case when " +					
					" 		 						( " +
					"										  v.quantity is not null " +
					"										  and v.quantity > 0 " +
					"									   ) " +
					"									   then v.quantity else 0 end " +
					"									) " +
					"								end " +
					"								) as decimal(31,3) " +
					"							) / fbd.divider " +
					"						) * fbd.factor " +
					"					) " +
					"				) " +
					"			end as quantity " +
					"		from " + "ibm.bundles swinv " + PROD_JOIN_TEMP_PLACEHOLDER +
					"		join " + "ibm.flexpoint_bundles_details fbd on fbd.bundle_id = swinv.id " +
					"		left join " + "%IBM_AGGR_FULL_VIEW_PLACEHOLDER%" + " v on " +
					"			fbd.product_id = v.product_id and " +
					"			fbd.metric_id = (case when v.metric_type_id = 4 then 5 else (case when v.metric_type_id = 8 then 6 else v.metric_type_id end ) end ) and " +
					"			fbd.bundle_id = v.bundle_id and " +
					"			v.start_time <= " + CURRENT_DAY_PLACEHOLDER + " and " +
					"			v.end_time >= " + CURRENT_DAY_PLACEHOLDER + 
					"		left join " + "forlmt.aggr_metric_periodic_customizations ampc on " +
					"			fbd.bundle_id = ampc.bundle_id and " +
					"			fbd.product_id = ampc.product_id and " +
					"			fbd.metric_id = (case when ampc.metric_id = 4 then 5 else (case when ampc.metric_id = 8 then 6 else ampc.metric_id end ) end ) and " +
					"			ampc.computer_group_id = " + COMPUTER_GROUP_ID_PLACEHOLDER + " and " +
					"			ampc.start_time <= " + CURRENT_DAY_PLACEHOLDER + " and " +
					"			ampc.end_time >= " + CURRENT_DAY_PLACEHOLDER + 
					"		where swinv.id <> 0 and (v.product_id is not null or ampc.product_id is not null) " +
					"	) as tmp group by tmp.product_id, tmp.bundle_id " +
					") as iq on " +
					"	o.product_id = iq.product_id and " +
					"	o.bundle_id = iq.bundle_id and " +
					"	o.metric_type_id = " + MetricType.FLEXPOINT.getId() + " and " +
					"	o.quantity = iq.quantity and " +
					"	o.end_time =  " + PREVIOUS_DAY_PLACEHOLDER +
					"when matched then update set " +
					"end_time = " + CURRENT_DAY_PLACEHOLDER +
					"when not matched then insert (product_id, metric_type_id, bundle_id, quantity, start_time, end_time) " +
					"values (iq.product_id, " + MetricType.FLEXPOINT.getId() + ", iq.bundle_id, iq.quantity, " +
					CURRENT_DAY_PLACEHOLDER + "," + CURRENT_DAY_PLACEHOLDER + ") " + 
					semicolonForMSSQL();
	
	/**
	 * Fills the bundle template and merges it for one day. The template has no NEXT_DAY token, so
	 * only the view, group and current and previous day tokens are replaced.
	 */
	public void mergeBundleMetrics(DateValue day, IBMAggregationGroup computerGroup, boolean isReaggregation, String tempTableName) throws IBMSlmException, SlmException {
		LT.enter(CLASS_NAME, "mergeFlexPointMetrics");

		Connection con = null;
		Statement stmt = null;

		try {
			con = getConnection();
			// Passes false, so on reaggregation the temp-table join matches on product id only.
			String sql = buildAggregationQuery(SQL_MERGE_BUNDLE_METRICS, computerGroup, isReaggregation, tempTableName, false);
			
			stmt = con.createStatement();

			// The aggregated view read by the template is chosen by group id, which is passed as a
			// long.
			sql = sql.replace("%IBM_AGGR_FULL_VIEW_PLACEHOLDER%", getFullViewNameById((long)computerGroup.getComputerGroupId()));
			sql = sql.replace(COMPUTER_GROUP_ID_PLACEHOLDER, computerGroup.getComputerGroupId() + "");
			// Dates here go through DBUtility.formatDay, while the other two merges use
			// formatDate.
			sql = sql.replace(CURRENT_DAY_PLACEHOLDER, "'" + DBUtility.formatDay(day.getGmtSqlDate()) + "'");
			sql = sql.replace(PREVIOUS_DAY_PLACEHOLDER, "'" + DBUtility.formatDay(day.getPreviousDay().getGmtSqlDate()) + "'");

			stmt.executeUpdate(sql);

			con.commit();

		} catch (SQLException e) {
			LT.error("mergeFlexPointMetrics", e);

			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}

		LT.exit(CLASS_NAME, "mergeFlexPointMetrics");
	}

	/**
	 * Merges one install-style metric, chosen by type, for one day and group.
	 */
	public void mergeInstallInstancesMetrics(DateValue day, IBMAggregationGroup computerGroup, boolean isReaggregation, String temp_table_name, AggregationType type) throws IBMSlmException, SlmException {
		LT.enter(CLASS_NAME, "mergeInstallMetrics");

		Connection con = null;
		Statement stmt = null;

		try {
			con = getConnection();

			MetricType mType = null;
			
			// Only these three aggregation types map to a metric. Any other type throws
			// IBMSlmException before the SQL is built, although a connection has already been
			// obtained.
			switch (type) {
			case INSTALL_INSTANCES:
				mType = MetricType.INSTALL;
				break;
			case PVU_WARM_STANDBY:
				mType = MetricType.PVU_WARM_STANDBY;
				break;
			case VPC_WARM_STANDBY:
				mType = MetricType.VPC_WARM_STANDBY;
				break;
			default:
				throw new IBMSlmException("Invalid AggregationType");
			}
			
			// The multiplicator comes from the AggregationType itself and scales every instance
			// count in the template.
			String sql = buildAggregationQueryForInstallMetrics(SQL_MERGE_INSTALL_METRICS, computerGroup, isReaggregation, temp_table_name, mType, type.getInstanceLicenseMultiplicator());

			stmt = con.createStatement();

			// fillStatement applies the same four group and date replacements that
			// mergeOtherMetrics does inline.
			sql = fillStatement(sql, computerGroup.getComputerGroupId(), day);

			stmt.executeUpdate(sql);

			con.commit();

		} catch (SQLException e) {
			LT.error("mergeInstallMetrics", e);

			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}

		LT.exit(CLASS_NAME, "mergeInstallMetrics");
	}

	/**
	 * Completes the install template after the common table and temp-join step. Grouping by
	 * swinv.instance_hash makes each distinct instance one counted row.
	 * instanceLicenseMultiplicator must not be null, since toString is called on it.
	 */
	private String buildAggregationQueryForInstallMetrics(String sqlMergeInstallMetrics, IBMAggregationGroup computerGroup,
			boolean isReaggregation, String temp_table_name, MetricType metricType, Integer instanceLicenseMultiplicator) throws IBMSlmException {

		String sql = buildAggregationQuery(sqlMergeInstallMetrics, computerGroup, isReaggregation, temp_table_name, false);
		
		sql = sql	.replaceAll(INSTALL_METRIC_PLACEHOLDER, "" + metricType.getId())
				.replaceAll(INSTALL_METRIC_GROUP_BY_PLACEHOLDER, " swinv.instance_hash")
				.replaceAll(SOFTWARE_INVENTORY_VIEW_PLACEHOLDER, "forlmt.software_inventory")
				.replaceAll(EXCLUDED_TARGETS_VIEW_PLACEHOLDER, "forlmt.excluded_targets")
				.replace(INSTANCE_LICENSE_MULTIPLICATOR_PLACEHOLDER, instanceLicenseMultiplicator.toString());

		return sql;
	}

	/**
	 * Substitutes the group's table with a literal replace, then resolves the temp-join token.
	 * With reaggregation on, temp table "t1" and the flag set, the token becomes a join on
	 * swinv.product_id = temp.id and swinv.metric_id = temp.metric_id.
	 */
	private String buildAggregationQuery(String sqlMergeInstallMetrics, IBMAggregationGroup computerGroup,
			boolean isReaggregation, String temp_table_name, boolean includeMetricsForReaggregation) {
		
		String sql = sqlMergeInstallMetrics.replace(AGGR_METRIC_OTHER_PLACEHOLDER, getTableName(computerGroup));
		
		if(isReaggregation){
			// The join is inserted right after the inventory alias, so each template positions the
			// token where swinv is already in scope.
			sql = sql.replaceAll(PROD_JOIN_TEMP_PLACEHOLDER, " join " + temp_table_name + " temp on swinv.product_id = temp.id " 
					+ (includeMetricsForReaggregation ? " and swinv.metric_id = temp.metric_id " : ""));
		} else{
			// A single blank keeps neighbouring SQL fragments separated when no join is needed.
			sql = sql.replaceAll(PROD_JOIN_TEMP_PLACEHOLDER, " ");
		}
		return sql;
	}

	/**
	 * Returns the row with the given metric type, end time, product and bundle from the group's
	 * table, or null when none exists. Only the first row is read if several match.
	 */
	public AggrMetricVO findLicenseUse(long metricTypeId, Date endTime, long productId, long bundleId, IBMAggregationGroup group) throws IBMSlmException, SlmException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		AggrMetricVO result = null;

		try {
			connection = getConnection();
			// The table name is spliced into the text before preparing, since identifiers cannot
			// be bound as parameters.
			stmt = connection.prepareStatement(SQL_FIND_LICENSE_USE.replaceAll(AGGR_METRIC_OTHER_PLACEHOLDER, getTableName(group)));
			DBUtility.setLong(stmt, 1, metricTypeId);
			DBUtility.setDate(stmt, 2, endTime);
			DBUtility.setLong(stmt, 3, productId);
			DBUtility.setLong(stmt, 4, bundleId);
			rs = stmt.executeQuery();			

			if (rs.next()) {
				result = createLUVOFromRS(rs);
			}
		} catch (SQLException e) {
			LT.error("findLicenseUseForEndTime", e);
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return result;
	}

	/**
	 * The cast holds because createVOFromResultSet in this class always builds an AggrMetricVO.
	 */
	private AggrMetricVO createLUVOFromRS(ResultSet rs) throws SQLException {
		return (AggrMetricVO)createVOFromResultSet(rs);
	}

	@Override
	public String getTableName(IBMAggregationGroup group) {
		return getTableNameStatic(group.getComputerGroupId());
	}

	@Override
	protected String getCreateTableSql() {
		return CREATE_TABLE_METRIC;
	}

	@Override
	protected String getCreateViewSql() {
		return CREATE_VIEW_METRIC;
	}

	public static String getTableNameStatic(Long computerGroupId) {
		// The all-computers group uses the fixed adm table. Every other id gets an aggr.metric
		// name with a suffix from the group id and the OTHER type.
		if (IBMAggregationGroup.ALL_COMPUTERS_GROUP_ID == computerGroupId) { 
			return TABLE_NAME;
		}else {
			return "aggr.metric" + getTableSuffix(computerGroupId, AggregationType.OTHER);
		}
	}

	@Override
	public String getViewName(IBMAggregationGroup group) {
		return getViewInterfaceNameStatic(group.getComputerGroupId());
	}

	/**
	 * Unlike the table name, the view name has no special case for the all-computers group.
	 */
	public static String getViewInterfaceNameStatic(Long computerGroupId) {
		return "aggr.metric" + getViewSuffix(computerGroupId, AggregationType.OTHER);
	}

	/**
	 * Replaces the group id and the next, current and previous day tokens. Each date is quoted and
	 * formatted by DBUtility.formatDate from the GMT values of day.
	 */
	private String fillStatement(String sql, Long computerGroupId, DateValue day) throws SQLException {

		sql = sql.replaceAll(COMPUTER_GROUP_ID_PLACEHOLDER, computerGroupId + "");
		sql = sql.replaceAll(NEXT_DAY_PLACEHOLDER, "'" + DBUtility.formatDate(day.getGmtNextMidNightDate()) + "'");
		sql = sql.replaceAll(CURRENT_DAY_PLACEHOLDER, "'" + DBUtility.formatDate(day.getGmtSqlDate()) + "'");
		sql = sql.replaceAll(PREVIOUS_DAY_PLACEHOLDER, "'" + DBUtility.formatDate(day.getPreviousDay().getGmtSqlDate()) + "'");

		return sql;
	}


	@Override
	protected DAO.PersistentVO createVOFromResultSet(ResultSet rset) throws SQLException {
		int i = 1;

		long oid = DBUtility.getLong(rset, i++);
		long productId = DBUtility.getLong(rset, i++);
		short metricTypeId = DBUtility.getShort(rset, i++);
		long bundleId = DBUtility.getLong(rset, i++);
		int quantity = DBUtility.getInteger(rset, i++);
		Date startTime = DBUtility.getGmtTimestamp(rset, i++);
		Date endTime = DBUtility.getGmtTimestamp(rset, i++);

		AggrMetricVO mvo = new AggrMetricVO(productId, metricTypeId, bundleId, quantity, startTime, endTime);
		mvo.setOid(oid);

		return mvo; 
	}

	/**
	 * Prints the bundle merge template with all its tokens still unfilled.
	 */
	public static void main(String[] args) {
		System.out.println(SQL_MERGE_BUNDLE_METRICS);
	}
}
