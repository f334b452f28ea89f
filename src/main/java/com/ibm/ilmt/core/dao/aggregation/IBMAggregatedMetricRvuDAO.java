package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Date;

/**
 * The aggregated RVU and VPC license use of a computer group: per product, metric (RVU full or
 * sub-capacity, virtual processor cores) and bundle, the quantity of each period in which it
 * stayed the same.
 */
public class IBMAggregatedMetricRvuDAO extends IBMAggregatedMetricDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the table of the All Computers group */
	public static final String TABLE_NAME = "adm.aggr_metric_rvu";

	private static final String TABLE_PREFIX = TABLE_PREFIX_METRIC + "_rvu";

	/**
	 * Same shape as the PVU metric table, with quantity in place of pvus. RVU and VPC rows share
	 * this table and are told apart only by metric_type_id, which cutOutput filters on.
	 */
	private static final String CREATE_TABLE_METRIC =
			"create table %TABLE_NAME% ( " +
			"id					bigint %IDENTITY%" +
			"product_id			bigint		not null, " +
			"metric_type_id		smallint	not null, " +
			"bundle_id			bigint		not null, " +
			"quantity			bigint		not null, " +
			"start_time			date		not null, " +
			"end_time			date		not null, " +
			"primary key (id) " +
			" ) ";

	/**
	 * The view leaves out id, so readers of the interface view see periods without their row
	 * identity.
	 */
	private static final String CREATE_VIEW_METRIC =
			"create view %VIEW_INTERFACE_NAME% as " +
			"	select product_id, metric_type_id, bundle_id, quantity, start_time, end_time " +
			"	from %TABLE_NAME%";

	/**
	 * A row of an aggregated metric table: the quantity of a product, metric and bundle from the
	 * start to the end day.
	 */
	public static class AggrMetricVO extends PersistentVO {

		private final long productId;

		private final short metricTypeId;

		private final long bundleId;

		private final int quantity;

		private final Date startTime;

		private final Date endTime;

		/**
		 * The Date arguments are kept as passed, not copied, so changing them afterwards changes
		 * this row.
		 */
		public AggrMetricVO(long productId, short metricTypeId, long bundleId, int quantity, Date startTime, Date endTime) {
			this.productId = productId;
			this.metricTypeId = metricTypeId;
			this.bundleId = bundleId;
			this.quantity = quantity;
			this.startTime = startTime;
			this.endTime = endTime;
		}

		@Override
		public String toString() {
			return "AggrMetricVO(oid=" + oid + ", productId=" + productId + ", metricTypeId=" + metricTypeId
					+ ", bundleId=" + bundleId + ", quantity=" + quantity + ", startTime=" + startTime
					+ ", endTime=" + endTime + ")";
		}
	}

	public IBMAggregatedMetricRvuDAO() {
		describe(TABLE_NAME, TABLE_PREFIX, CREATE_TABLE_METRIC, null, CREATE_VIEW_METRIC);
	}

	/**
	 * @return adm.aggr_metric_rvu for the All Computers group, aggr.metric_rvu_gr_&lt;id&gt; for the others
	 */
	public static String getTableNameStatic(Long computerGroupId) {
		return getGroupTableName(computerGroupId, TABLE_NAME, TABLE_PREFIX);
	}

	/**
	 * @return aggr.metric_rvu_v_gr_&lt;id&gt;
	 */
	public static String getViewInterfaceNameStatic(Long computerGroupId) {
		return TABLE_PREFIX + getViewSuffix(computerGroupId);
	}
}
