package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * The servers behind the RVU full capacity license use of a computer group: per product, bundle
 * and server (node), the cores counted over each period in which they stayed the same.
 */
public class IBMAggregatedNodeDetailsRvuFullDAO extends IBMAggregatedDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the table of the All Computers group */
	public static final String TABLE_NAME = "adm.aggr_node_rvu_full";

	private static final String TABLE_PREFIX = "aggr.node_rvu_full";

	/**
	 * There is no metric_type_id and no limit column: only RVU full capacity nodes are written
	 * here, and cores holds each node's cores limit.
	 */
	private static final String CREATE_TABLE =
			"create table %TABLE_NAME% ( " +
			"id                  bigint      %IDENTITY%" +
			"product_id          bigint      not null, " +
			"bundle_id           bigint      not null, " +
			"node_id             bigint      not null, " +
			"cores               integer     not null, " +
			"start_time          date        not null, " +
			"end_time            date        not null, " +
			"primary key (id) " +
			" ) ";

	/**
	 * A cut for a list of products and the writer's lookup of the row that ends the day before
	 * both start from these columns.
	 */
	private static final String CREATE_INDEX =
			"create index %INDEX_NAME%_idx1 on %TABLE_NAME% (product_id, bundle_id, end_time) ";

	private static final String CREATE_VIEW =
			"create view %VIEW_INTERFACE_NAME% as " +
			"	select product_id, bundle_id, node_id, cores, start_time, end_time " +
			"	from %TABLE_NAME%";

	public IBMAggregatedNodeDetailsRvuFullDAO() {
		describe(TABLE_NAME, TABLE_PREFIX, CREATE_TABLE, CREATE_INDEX, CREATE_VIEW);
	}

	/**
	 * @return adm.aggr_node_rvu_full for the All Computers group, aggr.node_rvu_full_gr_&lt;id&gt; for the others
	 */
	public static String getTableNameStatic(Long computerGroupId) {
		return getGroupTableName(computerGroupId, TABLE_NAME, TABLE_PREFIX);
	}

	/**
	 * @return aggr.node_rvu_full_v_gr_&lt;id&gt;
	 */
	public static String getViewInterfaceNameStatic(Long computerGroupId) {
		return TABLE_PREFIX + getViewSuffix(computerGroupId);
	}
}
