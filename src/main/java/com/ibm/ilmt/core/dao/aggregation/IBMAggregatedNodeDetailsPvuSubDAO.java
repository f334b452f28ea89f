package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * The servers behind the PVU sub-capacity license use of a computer group: per product, bundle and
 * server (node), the cores and PVUs counted and their full capacity limits, over each period in
 * which they stayed the same.
 */
public class IBMAggregatedNodeDetailsPvuSubDAO extends IBMAggregatedDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the table of the All Computers group */
	public static final String TABLE_NAME = "adm.aggr_node_pvu_sub";

	private static final String TABLE_PREFIX = "aggr.node_pvu_sub";

	/**
	 * cores_limit and pvus_limit hold a node's full capacity, and cores and pvus hold its
	 * sub-capacity count. All four are part of a period's value, so a change in any one of them
	 * ends the row and starts a new one.
	 */
	private static final String CREATE_TABLE =
			"create table %TABLE_NAME% ( " +
			"id                  bigint      %IDENTITY%" +
			"product_id          bigint      not null, " +
			"bundle_id           bigint      not null, " +
			"node_id             bigint      not null, " +
			"cores_limit         integer     not null, " +
			"cores               integer     not null, " +
			"pvus_limit          integer     not null, " +
			"pvus                integer     not null, " +
			"start_time          date        not null, " +
			"end_time            date        not null, " +
			"primary key (id) " +
			" ) ";

	/**
	 * There is no metric_type_id because every row is PVU sub-capacity, so cutOutput adds no
	 * metric condition for this table.
	 */
	private static final String CREATE_INDEX =
			"create index %INDEX_NAME%_idx1 on %TABLE_NAME% (product_id, bundle_id, end_time) ";

	private static final String CREATE_VIEW =
			"create view %VIEW_INTERFACE_NAME% as " +
			"	select product_id, bundle_id, node_id, cores_limit, cores, pvus_limit, pvus, start_time, end_time " +
			"	from %TABLE_NAME%";

	public IBMAggregatedNodeDetailsPvuSubDAO() {
		describe(TABLE_NAME, TABLE_PREFIX, CREATE_TABLE, CREATE_INDEX, CREATE_VIEW);
	}

	/**
	 * @return adm.aggr_node_pvu_sub for the All Computers group, aggr.node_pvu_sub_gr_&lt;id&gt; for the others
	 */
	public static String getTableNameStatic(Long computerGroupId) {
		return getGroupTableName(computerGroupId, TABLE_NAME, TABLE_PREFIX);
	}

	/**
	 * @return aggr.node_pvu_sub_v_gr_&lt;id&gt;
	 */
	public static String getViewInterfaceNameStatic(Long computerGroupId) {
		return TABLE_PREFIX + getViewSuffix(computerGroupId);
	}
}
