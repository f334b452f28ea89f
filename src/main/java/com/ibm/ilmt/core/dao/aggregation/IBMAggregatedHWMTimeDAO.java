package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * The high water mark times of a computer group: per product, metric and bundle, the moment of
 * the day at which the license use reached the day's peak.
 */
public class IBMAggregatedHWMTimeDAO extends IBMAggregatedDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the table of the All Computers group */
	public static final String TABLE_NAME = "adm.aggr_hwm_time";

	private static final String TABLE_PREFIX = "aggr.hwm_time";

	/**
	 * Leads with product, metric and bundle, the columns rows are written and cut by, and ends
	 * with hwm_time, the range cutOutput deletes on.
	 */
	private static final String CREATE_INDEX =
			"create index %INDEX_NAME%_idx1 on %TABLE_NAME% (product_id, metric_type_id, bundle_id, hwm_time) ";

	private static final String CREATE_VIEW =
			"create view %VIEW_INTERFACE_NAME% as " +
			"	select product_id, metric_type_id, bundle_id, hwm_time " +
			"	from %TABLE_NAME%";

	public IBMAggregatedHWMTimeDAO() {
		describe(TABLE_NAME, TABLE_PREFIX, null, CREATE_INDEX, CREATE_VIEW);
	}

	@Override
	protected String getCreateTableSql() {
		// Unlike the period tables, hwm_time holds a moment within the day rather than a day, so
		// its type comes from timestamp() instead of date.
		return "create table %TABLE_NAME% ( " +
				"id					bigint %IDENTITY%" +
				"product_id			bigint		not null, " +
				"metric_type_id		smallint	not null, " +
				"bundle_id			bigint		not null, " +
				"hwm_time		" + timestamp() + "	not null, " +
				"primary key (id) " +
				" ) ";
	}

	/**
	 * @return adm.aggr_hwm_time for the All Computers group, aggr.hwm_time_gr_&lt;id&gt; for the others
	 */
	public static String getTableNameStatic(Long computerGroupId) {
		return getGroupTableName(computerGroupId, TABLE_NAME, TABLE_PREFIX);
	}

	/**
	 * @return aggr.hwm_time_v_gr_&lt;id&gt;
	 */
	public static String getViewInterfaceNameStatic(Long computerGroupId) {
		return TABLE_PREFIX + getViewSuffix(computerGroupId);
	}
}
