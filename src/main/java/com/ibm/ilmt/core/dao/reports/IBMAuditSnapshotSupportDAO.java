package com.ibm.ilmt.core.dao.reports;

import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedHWMTimeDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedMetricDAO;
import com.ibm.ilmt.core.util.aggregation.MetricType;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The SQL of the ILMT part of the audit snapshot that IBMAuditSnapshotDAO reads from: the work
 * tables of one snapshot and the version of the PVU table.
 * <ul>
 * <li>the audit table (metric_id, bundle_id, product_id): the products the snapshot reports, per
 * metric and bundle (IBMAuditSnapshotDAO joins it as tmp_audit);</li>
 * <li>the HWM table (product_id, metric_type_id, bundle_id, quantity, hwm_date, hwm_time): for each
 * product, capacity metric and bundle of the computer group, its highest calculated quantity in the
 * report period, the last day it had it (at most the end of the period) and the moment of that day
 * the peak was reached (the group's HWM time view, else the start of the day).</li>
 * </ul>
 * Both are plain tables in the adm schema, named after the snapshot, since the snapshot fills and
 * reads them in several transactions; the snapshot drops them at its end.
 */
public class IBMAuditSnapshotSupportDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = IBMAuditSnapshotSupportDAO.class.getName();

	/**
	 * The HWM prefix begins with this one, so a suffix starting with "hwm_" gives an audit table
	 * named like the HWM table of another suffix.
	 */
	private static final String AUDIT_TABLE_PREFIX = "adm.audit_snapshot_";

	private static final String HWM_TABLE_PREFIX = "adm.audit_snapshot_hwm_";

	/** the metrics whose license use the aggregation details per server (node details tables) */
	private static final short[] CAPACITY_METRIC_IDS = new short[] { MetricType.PVU_FULL_CAP.getId(),
			MetricType.PVU_SUB_CAP.getId(), MetricType.RVU_FULL_CAP.getId(), MetricType.RVU_SUB_CAP.getId(),
			MetricType.VIRTUAL_PROCESSOR_CORE.getId() };

	private static final String SQL_INSERT_AUDIT_ROW = "insert into %TABLE% (metric_id, bundle_id, product_id) values (?, ?, ?)";

	/**
	 * The inner select m finds, per product, metric and bundle, the highest non-negative quantity
	 * of a capacity metric in any period overlapping START to END. Joining on that quantity keeps
	 * only periods at the peak. row_number picks the latest of them, whose end, capped at END, is
	 * the HWM day. For example, with 10 over d1-d3, 12 over d4-d6 and 12 from d8 on, and END d10,
	 * the row is 12 on d10. The left join takes that day's latest peak time, or the start of the
	 * day when the time view has none. The group by folds the join's several matches into one row.
	 */
	private static final String SQL_FILL_HWM_TABLE = "insert into %TABLE% "
			+ " (product_id, metric_type_id, bundle_id, quantity, hwm_date, hwm_time) "
			+ " select pd.product_id, pd.metric_type_id, pd.bundle_id, pd.quantity, pd.hwm_date, "
			+ "   coalesce(max(t.hwm_time), %HWM_DATE_AS_TIMESTAMP%) "
			+ " from ( "
			+ "   select v.product_id, v.metric_type_id, v.bundle_id, v.quantity, "
			+ "     case when v.end_time >= %END% then %END% else v.end_time end as hwm_date, "
			+ "     row_number() over (partition by v.product_id, v.metric_type_id, v.bundle_id order by v.start_time desc) as nr "
			+ "   from %FULL_VIEW% v "
			+ "   join ( "
			+ "     select product_id, metric_type_id, bundle_id, max(quantity) as quantity "
			+ "     from %FULL_VIEW% "
			+ "     where start_time <= %END% and end_time >= %START% and quantity >= 0 "
			+ "       and metric_type_id %METRICS% "
			+ "     group by product_id, metric_type_id, bundle_id "
			+ "   ) m on m.product_id = v.product_id and m.metric_type_id = v.metric_type_id "
			+ "     and m.bundle_id = v.bundle_id and m.quantity = v.quantity "
			+ "   where v.start_time <= %END% and v.end_time >= %START% "
			+ " ) pd "
			+ " left join %HWM_TIME_VIEW% t on t.product_id = pd.product_id and t.metric_type_id = pd.metric_type_id "
			+ "   and t.bundle_id = pd.bundle_id and %HWM_TIME_AS_DATE% = pd.hwm_date "
			+ " where pd.nr = 1 "
			+ " group by pd.product_id, pd.metric_type_id, pd.bundle_id, pd.quantity, pd.hwm_date ";

	/**
	 * The query returns one row even when nothing matches, because max over no rows gives a single
	 * null value. The day is appended to the SQL text as a literal.
	 */
	private static final String SQL_FIND_PVU_TABLE_VERSION = "select max(start_date) from ibm.vut where start_date <= ";

	/**
	 * Creates the audit table of a snapshot and fills it.
	 *
	 * @param suffix
	 *            the part of the name that identifies the snapshot
	 * @param productsUnderBundlesPerMetric
	 *            metric id -> bundle id (0: no bundle) -> ids of the products reported with it
	 * @return the name of the table
	 */
	public String createAuditTempTable(String suffix, Map<Integer, Map<Long, Set<Long>>> productsUnderBundlesPerMetric)
			throws SlmException {
		LT.enter(CLASS_NAME, "createAuditTempTable");
		String tableName = AUDIT_TABLE_PREFIX + suffix;
		Connection con = getConnection();
		try {
			DBUtility.createTable(createTable(tableName, " (metric_id integer not null, bundle_id bigint not null,"
					+ " product_id bigint not null) "), con);
			// The suffix goes unescaped into the SQL text, so it must be usable as part of a table
			// name.
			try (PreparedStatement stmt = con.prepareStatement(SQL_INSERT_AUDIT_ROW.replace("%TABLE%", tableName))) {
				int rows = 0;
				// The sets keep a product once per bundle. A product reported under several
				// bundles or metrics still gives one row for each.
				for (Map.Entry<Integer, Map<Long, Set<Long>>> metric : productsUnderBundlesPerMetric.entrySet()) {
					for (Map.Entry<Long, Set<Long>> bundle : metric.getValue().entrySet()) {
						for (Long productId : bundle.getValue()) {
							DBUtility.setInteger(stmt, 1, metric.getKey());
							// Bundle id 0 stands for "no bundle" because the column is not null.
							DBUtility.setLong(stmt, 2, bundle.getKey());
							DBUtility.setLong(stmt, 3, productId);
							stmt.addBatch();
							rows++;
						}
					}
				}
				// An empty map leaves the table empty and skips running an empty batch.
				if (rows > 0) {
					stmt.executeBatch();
				}
				LT.debug(CLASS_NAME, "createAuditTempTable", rows + " products put into " + tableName);
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "createAuditTempTable", e);
			throw SqlUtility.sqlToSlmException(e);
		}
		LT.exit(CLASS_NAME, "createAuditTempTable");
		return tableName;
	}

	/**
	 * Creates the HWM table of a snapshot and fills it from the aggregation of the computer group.
	 *
	 * @param suffix
	 *            the part of the name that identifies the snapshot
	 * @return the name of the table
	 */
	public String createHwmTempTable(String suffix, long computerGroupId, Date startDate, Date endDate)
			throws SlmException {
		LT.enter(CLASS_NAME, "createHwmTempTable");
		String tableName = HWM_TABLE_PREFIX + suffix;
		Connection con = getConnection();
		try {
			// timestamp() is appended straight after the column name here but trimmed inside the
			// cast below. Keep both uses in step if its spacing changes.
			DBUtility.createTable(createTable(tableName, " (product_id bigint not null, metric_type_id smallint not null,"
					+ " bundle_id bigint not null, quantity bigint not null, hwm_date date not null, hwm_time"
					+ timestamp() + " not null) "), con);
			// The placeholders are replaced as plain text. START and END become day literals, so
			// both bounds are whole days and END is inclusive (start_time <= END).
			String sql = SQL_FILL_HWM_TABLE.replace("%TABLE%", tableName)
					.replace("%FULL_VIEW%", IBMAggregatedMetricDAO.getFullViewNameById(computerGroupId))
					.replace("%HWM_TIME_VIEW%", IBMAggregatedHWMTimeDAO.getViewInterfaceNameStatic(computerGroupId))
					.replace("%METRICS%", DBUtility.buildInClause(CAPACITY_METRIC_IDS))
					.replace("%HWM_DATE_AS_TIMESTAMP%", cast("pd.hwm_date", timestamp().trim()))
					.replace("%HWM_TIME_AS_DATE%", cast("t.hwm_time", "DATE"))
					.replace("%START%", DBUtility.printDay(startDate))
					.replace("%END%", DBUtility.printDay(endDate));
			int rows = DBUtility.executeUpdate(sql, con);
			LT.debug(CLASS_NAME, "createHwmTempTable", rows + " high water marks put into " + tableName);
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "createHwmTempTable", e);
			throw SqlUtility.sqlToSlmException(e);
		}
		LT.exit(CLASS_NAME, "createHwmTempTable");
		return tableName;
	}

	/**
	 * Drops a work table of a snapshot, if it exists.
	 */
	public void dropTempTable(String tableName) throws SlmException {
		DBUtility.dropTable(tableName, getConnection(), true);
	}

	/**
	 * @return the day from which the PVU table in force today is valid (the latest start of a PVU
	 *         rate that has started), null when no PVU table is imported
	 */
	public Date findPvuTableVersion() throws SlmException {
		// "Today" here is the current UTC day, not the server's local day.
		try (PreparedStatement stmt = getConnection().prepareStatement(SQL_FIND_PVU_TABLE_VERSION + currentUTCDate());
				ResultSet rs = stmt.executeQuery()) {
			return rs.next() ? DBUtility.getDate(rs, 1) : null;
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "findPvuTableVersion", e);
			throw SqlUtility.sqlToSlmException(e);
		}
	}
}
