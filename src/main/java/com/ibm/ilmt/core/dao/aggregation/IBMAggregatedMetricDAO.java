/*
 * Builds, drops and rebuilds the database views of each computer group over the aggregated metric
 * tables. Each view name is a fixed prefix plus getTableSuffix(groupId). The create templates
 * carry %...% placeholders that the refresh methods fill with that name and with the group's table
 * names, taken from the related DAOs' getTableNameStatic. Both refresh methods drop the view first
 * and then run the filled create statement on the caller's connection. The two drop methods
 * instead take a connection from getConnection(). SQL errors are logged and rethrown as
 * IBMSlmException.
 */
package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.util.aggregation.MetricType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *
 * SQL abstraction for the ADM.AGGR_METRIC table and the per group views
 * built on top of the aggregated metric tables.
 *
 */
public abstract class IBMAggregatedMetricDAO extends IBMAggregatedDAO {

	protected static final String TABLE_PREFIX_METRIC = "aggr.metric";
	public static final String TABLE_NAME = "adm.aggr_metric";
	/**
	 * The refresh methods pass this to String.replaceAll as a regex pattern, so it must hold no
	 * regex metacharacters; the % signs match literally.
	 */
	public static final String IBM_AGGR_FULL_VIEW_PLACEHOLDER = "%IBM_AGGR_FULL_VIEW_PLACEHOLDER%";
	public static final String AGGR_METRIC_PERIODIC_CUSTOMIZATION_VIEW = "forlmt.aggr_metric_periodic_customizations";
	
	// view name prefixes, completed with the group suffix
	private static final String AGGR_FULL_VIEW_PREFIX = "aggr.aggr_metric_ibm_v";
	private static final String AGGR_API_NODE_VIEW_PREFIX = "aggr.license_usage_per_server_for";
	
	//combine pvus and agg_metric rows for this group and combine with others from aggr_metrics for other non-pvu metric
	private static final String CREATE_AGGR_FULL_VIEW_FOR_GROUP_FOR_BOTH_ALL = " "
			+ "create view %IBM_AGGR_FULL_VIEW_PLACEHOLDER% (product_id, metric_type_id, bundle_id, quantity, start_time, end_time) " +
			" as ( " + // view columns + start union
			"   select " +
			"   product_id, metric_type_id, bundle_id, pvus, start_time, end_time " +
			"   from %AGGR_METRIC_PVU_TABLE_PLACEHOLDER% " +
			"  union all " +
			"   select " +
			"   product_id, metric_type_id, bundle_id, quantity, start_time, end_time " +
			"   from %AGGR_METRIC_RVU_TABLE_PLACEHOLDER% " +
			"  union all " +
			"   select " +
			"   product_id, metric_type_id, bundle_id, quantity, start_time, end_time " +
			"   from %IBM_AGGR_METRIC_OTHER_TABLE_PLACEHOLDER%" +
			// end union // view end
			" ) ";
	
	/**
	 * Template for the per server view. The CTE unions the group's four node detail tables and
	 * stamps each row with a metric id and code name from MetricType, which are written into the
	 * text once, when the class is initialised. The two PVU tables supply pvus as hwm_quantity and
	 * the two RVU tables supply cores. Rows from the RVU sub-capacity table keep their own
	 * metric_type_id and get RVU_SUB_CAP's code name only when that id matches, otherwise
	 * VIRTUAL_PROCESSOR_CORE's. The inner joins drop rows with no matching title or bundle, and
	 * bundle id 0 yields a null bundle_name.
	 */
	private static final String CREATE_AGGR_API_NODE_VIEW = ""
			+ " create view %IBM_AGGR_FULL_VIEW_PLACEHOLDER% as " + 
			"	with server_license_tmp (product_id, metric_id, metric_code_name, bundle_id, server_id, hwm_quantity, hwm_cores, start_time, end_time) as ( " + 
			"		select " + 
			"	   		am.product_id, " + 
			"	   		" + MetricType.PVU_SUB_CAP.getId() + " as metric_id, " + 
			"	   		'" + MetricType.PVU_SUB_CAP.toString() + "' as metric_code_name, " + 
			"	   		am.bundle_id, " + 
			"	   		am.node_id as server_id, " + 
			"	   		am.pvus as hwm_quantity, " + 
			"	   		am.cores as hwm_cores, " + 
			"	   		am.start_time, " + 
			"	   		am.end_time " + 
			"	   	from " + "%AGGR_NODE_PVU_SUB_TABLE_PLACEHOLDER%" + " am " + 
			"	   union all " + 
			"	    select " + 
			"	   		am.product_id, " + 
			"	   		" + MetricType.PVU_FULL_CAP.getId() + " as metric_id, " + 
			"	   		'" + MetricType.PVU_FULL_CAP.toString() + "' as metric_code_name, " + 
			"	   		am.bundle_id, " + 
			"	   		am.node_id as server_id, " + 
			"	   		am.pvus as hwm_quantity, " + 
			"	   		am.cores as hwm_cores, " + 
			"	   		am.start_time, " + 
			"	   		am.end_time " + 
			"	   	from " + "%AGGR_NODE_PVU_FULL_TABLE_PLACEHOLDER%" + " am " + 
			"	   union all " + 
			"	   	select " + 
			"	   		am.product_id, " + 
			"	   		am.metric_type_id as metric_id, " + 
			"	   		case when am.metric_type_id = " + MetricType.RVU_SUB_CAP.getId() + " then '" + MetricType.RVU_SUB_CAP.toString() + "' else '" + MetricType.VIRTUAL_PROCESSOR_CORE.toString() + "' end as metric_code_name, " + 
			"	   		am.bundle_id, " + 
			"	   		am.node_id as server_id, " + 
			"	   		am.cores as hwm_quantity, " + 
			"	   		am.cores as hwm_cores, " + 
			"	   		am.start_time, " + 
			"	   		am.end_time " + 
			"	   	from " + "%AGGR_NODE_RVU_SUB_TABLE_PLACEHOLDER%" + " am " + 
			"	   union all " + 
			"	   	select " + 
			"	   		am.product_id, " + 
			"	   		" + MetricType.RVU_FULL_CAP.getId() + " as metric_id, " + 
			"	   		'" + MetricType.RVU_FULL_CAP.toString() + "' as metric_code_name, " + 
			"	   		am.bundle_id, " + 
			"	   		am.node_id as server_id, " + 
			"	   		am.cores as hwm_quantity, " + 
			"	   		am.cores as hwm_cores, " + 
			"	   		am.start_time, " + 
			"	   		am.end_time " + 
			"	   	from " + "%AGGR_NODE_RVU_FULL_TABLE_PLACEHOLDER%" + " am " + 
			"	) " + 
			"	select " + 
			"		t.product_id, " + 
			"		st.name as product_name, " + 
			"		st.guid as product_family_guid, " + 
			"		t.metric_id, " + 
			"		t.metric_code_name, " + 
			"		t.bundle_id, " + 
			"		case when b.id = 0 then null else b.name end as bundle_name, " + 
			"		bst.guid as bundle_guid, " + 
			"		t.server_id, " + 
			"		t.hwm_quantity, " + 
			"		t.hwm_cores, " + 
			"		t.start_time, " + 
			"		t.end_time " + 
			"	from server_license_tmp t " + 
			"	join forlmt.software_titles_v st on st.id = t.product_id " + 
			"	join ibm.bundles b on b.id = t.bundle_id " + 
			"	left join forlmt.software_titles_v bst on bst.id = b.product_id ";

	/**
	 * The %INDEX_NAME% and %TABLE_NAME% placeholders stay in the text, because getCreateIndexSql
	 * returns the template unfilled. The column order is product, metric type, bundle, then end
	 * time.
	 */
	private static final String CREATE_INDEX =
		"create index %INDEX_NAME%_idx1 on %TABLE_NAME% " +
				"(product_id, metric_type_id, bundle_id, end_time) ";




	@Override
	public String getCreateIndexSql() {
		return CREATE_INDEX;
	}

	/**
	 * Returns at once, dropping nothing, for the all-computers group id. For any other group it
	 * drops the full view through a connection from getConnection(). An SQLException from the drop
	 * is logged and rethrown as IBMSlmException.
	 */
	public static void dropFullView(Long computerGroupId) throws IBMSlmException, SlmException {
		if (computerGroupId == IBMAggregationGroup.ALL_COMPUTERS_GROUP_ID)
			return;
		String viewName = AGGR_FULL_VIEW_PREFIX + getTableSuffix(computerGroupId);

		try {
			DBUtility.dropView(viewName, getConnection(), true);
		} catch (SQLException e) {
			LT.error("dropFullView", e);
			throw SqlUtility.sqlToIBMSlmException(e);
		}
	}
	
	/**
	 * Follows the same steps as dropFullView, but for the per server view named with
	 * AGGR_API_NODE_VIEW_PREFIX, and it skips the all-computers group here too.
	 */
	public static void dropAPINodeDetailsView(Long computerGroupId) throws IBMSlmException, SlmException {
		if (computerGroupId == IBMAggregationGroup.ALL_COMPUTERS_GROUP_ID)
			return;
		String viewName = AGGR_API_NODE_VIEW_PREFIX + getTableSuffix(computerGroupId);

		try {
			DBUtility.dropView(viewName, getConnection(), true);
		} catch (SQLException e) {
			LT.error("dropAPINodeDetailsView", e);
			throw SqlUtility.sqlToIBMSlmException(e);
		}
	}

	/**
	 * Rebuilds the group's per server view on the caller's connection by dropping it, filling the
	 * template's five placeholders (view name plus four node tables) and executing it. Unlike
	 * dropAPINodeDetailsView, it does not skip the all-computers group. A failure in either the
	 * drop or the create is logged and rethrown as IBMSlmException.
	 */
	public static void refreshAPINodeDetailsView(Long computerGroupId, Connection con) throws IBMSlmException {
		Statement stmt = null;

		try {
			String viewName = AGGR_API_NODE_VIEW_PREFIX + getTableSuffix(computerGroupId);
			// The drop has to come before the create, since a plain create view fails while a view
			// of that name still exists.
			DBUtility.dropView(viewName, con, true);
			
			stmt = con.createStatement();
			
			String sql = CREATE_AGGR_API_NODE_VIEW;
			sql = sql.replaceAll(IBM_AGGR_FULL_VIEW_PLACEHOLDER, viewName);
			sql = sql.replaceAll("%AGGR_NODE_PVU_SUB_TABLE_PLACEHOLDER%", IBMAggregatedNodeDetailsPvuSubDAO.getTableNameStatic(computerGroupId));
			sql = sql.replaceAll("%AGGR_NODE_PVU_FULL_TABLE_PLACEHOLDER%", IBMAggregatedNodeDetailsPvuFullDAO.getTableNameStatic(computerGroupId));
			sql = sql.replaceAll("%AGGR_NODE_RVU_SUB_TABLE_PLACEHOLDER%", IBMAggregatedNodeDetailsRvuSubDAO.getTableNameStatic(computerGroupId));
			sql = sql.replaceAll("%AGGR_NODE_RVU_FULL_TABLE_PLACEHOLDER%", IBMAggregatedNodeDetailsRvuFullDAO.getTableNameStatic(computerGroupId));
			
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			LT.error("refreshAPINodeDetailsView", e);
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			// Runs on success and on failure, so the statement opened for the create is released
			// either way.
			DBUtility.close(stmt);
		}

	}
	
	/**
	 * Recreates the full view of the group as the union of the group's
	 * pvu, rvu and other aggregated metric tables.
	 * 
	 * @param computerGroupId
	 * @param con
	 * @throws IBMSlmException 
	 */
	public static void refreshFullView(Long computerGroupId, Connection con) throws IBMSlmException {
		Statement stmt = null;

		try {
			// For a group whose suffix is S, the name becomes aggr.aggr_metric_ibm_vS, which is
			// the same name getFullViewNameById returns, so callers of that method reach the view
			// built here.
			String viewName = AGGR_FULL_VIEW_PREFIX + getTableSuffix(computerGroupId);
			DBUtility.dropView(viewName, con, true);
			
			stmt = con.createStatement();

			// The PVU table's pvus column fills the view's quantity column. Union all keeps every
			// row from the three tables and does not merge duplicates.
			String sql = CREATE_AGGR_FULL_VIEW_FOR_GROUP_FOR_BOTH_ALL;
			sql = sql.replaceAll(IBM_AGGR_FULL_VIEW_PLACEHOLDER, viewName);
			sql = sql.replaceAll("%AGGR_METRIC_PVU_TABLE_PLACEHOLDER%", IBMAggregatedMetricPvuDAO.getTableNameStatic(computerGroupId));
			sql = sql.replaceAll("%AGGR_METRIC_RVU_TABLE_PLACEHOLDER%", IBMAggregatedMetricRvuDAO.getTableNameStatic(computerGroupId));
			sql = sql.replaceAll("%IBM_AGGR_METRIC_OTHER_TABLE_PLACEHOLDER%", IBMAggregatedMetricOtherDAO.getTableNameStatic(computerGroupId));

			stmt.executeUpdate(sql);

		} catch (SQLException e) {
			// The log tag here is createFullView, not this method's name.
			LT.error("createFullView", e);
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}


	}

	/**
	 * Get full view name of the group.
	 *
	 */
	public static String getFullViewNameById(Long computerGroupId) {
		// Only builds the name and neither creates nor checks the view. Unlike the drop methods,
		// it also gives a name for the all-computers group.
		return AGGR_FULL_VIEW_PREFIX + getTableSuffix(computerGroupId);
	}
}
