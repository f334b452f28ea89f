package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * The aggregated PVU license use of a computer group: per product, PVU metric (full or
 * sub-capacity) and bundle, the PVUs of each period in which they stayed the same.
 */
public class IBMAggregatedMetricPvuDAO extends IBMAggregatedMetricDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the table of the All Computers group */
	public static final String TABLE_NAME = "adm.aggr_metric_pvu";

	/**
	 * Built on TABLE_PREFIX_METRIC, so the group table names of this class follow the same pattern
	 * as the other metric tables.
	 */
	private static final String TABLE_PREFIX = TABLE_PREFIX_METRIC + "_pvu";

	/**
	 * A row holds pvus from start_time through end_time, both days included. A single day is
	 * written with start_time equal to end_time, and later days with the same pvus only move
	 * end_time.
	 */
	private static final String CREATE_TABLE_METRIC =
			"create table %TABLE_NAME% ( " +
			"id					bigint %IDENTITY%" +
			"product_id			bigint		not null, " +
			"metric_type_id		smallint	not null, " +
			"bundle_id			bigint		not null, " +
			"pvus				bigint		not null, " +
			"start_time			date		not null, " +
			"end_time			date		not null, " +
			"primary key (id) " +
			" ) ";

	private static final String CREATE_VIEW_METRIC =
			"create view %VIEW_INTERFACE_NAME% as " +
			"	select product_id, metric_type_id, bundle_id, pvus, start_time, end_time " +
			"	from %TABLE_NAME%";

	public IBMAggregatedMetricPvuDAO() {
		describe(TABLE_NAME, TABLE_PREFIX, CREATE_TABLE_METRIC, null, CREATE_VIEW_METRIC);
	}

	/**
	 * @return adm.aggr_metric_pvu for the All Computers group, aggr.metric_pvu_gr_&lt;id&gt; for the others
	 */
	public static String getTableNameStatic(Long computerGroupId) {
		return getGroupTableName(computerGroupId, TABLE_NAME, TABLE_PREFIX);
	}

	/**
	 * @return aggr.metric_pvu_v_gr_&lt;id&gt;
	 */
	public static String getViewInterfaceNameStatic(Long computerGroupId) {
		return TABLE_PREFIX + getViewSuffix(computerGroupId);
	}
}
