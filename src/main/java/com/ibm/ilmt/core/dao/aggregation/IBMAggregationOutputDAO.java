package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.ilmt.core.util.aggregation.MetricType;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggregatedMetricDAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.DateValue;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The IBM aggregation output of the computer groups as the aggregation maintains it: creates and
 * drops the output of a group, cuts a period of days out of the output of an aggregation type
 * before it is calculated again, writes the processor related (PVU, RVU, VPC) license use of a day
 * and keeps the days up to which each group is aggregated (adm.aggr_last_dates).
 * <p>
 * The output tables hold periods: a row holds a value from its start to its end day; the value of
 * a day extends the row that ends the day before with the same value, or starts a new row.
 */
public class IBMAggregationOutputDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = IBMAggregationOutputDAO.class.getName();

	private static final String LAST_DATES_TABLE = com.ibm.license.mgmt.dao.aggregation.LastDatesDAO.ALL_VIEW_NAME;

	private static final String SQL_UPDATE_LAST_DATE = "update " + LAST_DATES_TABLE
			+ " set last_date = ? where report_group_id = ? and metric_type_id = ?";

	private static final String SQL_INSERT_LAST_DATE = "insert into " + LAST_DATES_TABLE
			+ " (report_group_id, metric_type_id, last_date) values (?, ?, ?)";

	private static final String GROUP_PLACEHOLDER = "%GROUP%";

	/** new groups continue from the days the All Computers group is aggregated up to */
	private static final String SQL_COPY_LAST_DATES = "insert into " + LAST_DATES_TABLE
			+ " (report_group_id, metric_type_id, last_date) "
			+ " select " + GROUP_PLACEHOLDER + ", l.metric_type_id, l.last_date from " + LAST_DATES_TABLE + " l "
			+ " where l.report_group_id = " + IBMAggregationGroup.ALL_COMPUTERS_GROUP_ID
			+ " and not exists (select 1 from " + LAST_DATES_TABLE + " g where g.report_group_id = " + GROUP_PLACEHOLDER
			+ " and g.metric_type_id = l.metric_type_id)";

	private static final String SQL_DELETE_LAST_DATES = "delete from " + LAST_DATES_TABLE + " where report_group_id = ?";

	/** the output of a group other than All Computers exists when its aggr.metric_other_gr_&lt;id&gt; table does */
	private static final String OUTPUT_TABLE_PREFIX = "METRIC_OTHER_GR_";

	/**
	 * Underscores in the LIKE pattern match any character, so the names are checked again in
	 * findGroupsWithOutput. DB2 keeps the schema and unquoted table names in upper case, hence
	 * 'AGGR' and the upper case prefix; the SQL Server query upper-cases the name instead.
	 */
	private static final String SQL_FIND_OUTPUT_TABLES_DB2 = "select tabname from syscat.tables "
			+ " where tabschema = 'AGGR' and tabname like '" + OUTPUT_TABLE_PREFIX + "%'";

	private static final String SQL_FIND_OUTPUT_TABLES_MSSQL = "select name from sysobjects "
			+ " where xtype = 'U' and upper(name) like '" + OUTPUT_TABLE_PREFIX + "%'";

	private static final String START = "start_time";

	private static final String END = "end_time";

	private static final String METRIC_COLUMN = "metric_type_id";

	private static final String[] METRIC_PVU_COLUMNS = { "product_id", METRIC_COLUMN, "bundle_id", "pvus" };

	private static final String[] METRIC_QUANTITY_COLUMNS = { "product_id", METRIC_COLUMN, "bundle_id", "quantity" };

	private static final String[] NODE_PVU_SUB_COLUMNS = { "product_id", "bundle_id", "node_id", "cores_limit", "cores",
			"pvus_limit", "pvus" };

	private static final String[] NODE_PVU_FULL_COLUMNS = { "product_id", "bundle_id", "node_id", "cores", "pvus" };

	private static final String[] NODE_RVU_SUB_COLUMNS = { "product_id", METRIC_COLUMN, "bundle_id", "node_id",
			"cores_limit", "cores" };

	private static final String[] NODE_RVU_FULL_COLUMNS = { "product_id", "bundle_id", "node_id", "cores" };

	private static final String[] HWM_TIME_COLUMNS = { "product_id", METRIC_COLUMN, "bundle_id" };

	/**
	 * The license use of a product (in a bundle) under an output metric on a day: the day's highest
	 * quantity (MetricType.CALCULATED_NO_DATA when no computer had hardware data), the moment of the
	 * day it was first reached (null when it was reached at the start of the day) and the nodes
	 * behind it at that moment.
	 */
	public static class LicenseUseVO {

		private final long productId;
		private final long bundleId;
		private final MetricType metric;
		private final long quantity;
		private final Date hwmTime;
		private final List<NodeUseVO> nodes;

		/**
		 * nodes is kept as the list passed, not copied.
		 */
		public LicenseUseVO(long productId, long bundleId, MetricType metric, long quantity, Date hwmTime,
				List<NodeUseVO> nodes) {
			this.productId = productId;
			this.bundleId = bundleId;
			this.metric = metric;
			this.quantity = quantity;
			this.hwmTime = hwmTime;
			this.nodes = nodes;
		}

		public long getProductId() {
			return productId;
		}

		public long getBundleId() {
			return bundleId;
		}

		public MetricType getMetric() {
			return metric;
		}

		public long getQuantity() {
			return quantity;
		}

		public Date getHwmTime() {
			return hwmTime;
		}

		public List<NodeUseVO> getNodes() {
			return nodes;
		}

		@Override
		public String toString() {
			return "LicenseUseVO(productId=" + productId + ", bundleId=" + bundleId + ", metric=" + metric + ", quantity="
					+ quantity + ", hwmTime=" + hwmTime + ", nodes=" + nodes + ")";
		}
	}

	/**
	 * The share of a node in a license use: the cores (and PVUs) counted and their full capacity
	 * limits. Full capacity uses count the limits only.
	 */
	public static class NodeUseVO {

		private final long nodeId;
		private final long coresLimit;
		private final long cores;
		private final long pvusLimit;
		private final long pvus;

		public NodeUseVO(long nodeId, long coresLimit, long cores, long pvusLimit, long pvus) {
			this.nodeId = nodeId;
			this.coresLimit = coresLimit;
			this.cores = cores;
			this.pvusLimit = pvusLimit;
			this.pvus = pvus;
		}

		public long getNodeId() {
			return nodeId;
		}

		public long getCoresLimit() {
			return coresLimit;
		}

		public long getCores() {
			return cores;
		}

		public long getPvusLimit() {
			return pvusLimit;
		}

		public long getPvus() {
			return pvus;
		}

		@Override
		public String toString() {
			return "NodeUseVO(nodeId=" + nodeId + ", coresLimit=" + coresLimit + ", cores=" + cores + ", pvusLimit="
					+ pvusLimit + ", pvus=" + pvus + ")";
		}
	}

	/** an output table of an aggregation type and the rows of the type in it */
	private static final class OutputTable {

		private final String name;
		private final String[] columns;
		private final boolean hasMetric;
		private final boolean periods;

		private OutputTable(String name, String[] columns, boolean periods) {
			this.name = name;
			this.columns = columns;
			// Decided by the second column, so metric_type_id must stay at index 1 of every column
			// array that has it. Tables without it are cut by product only.
			this.hasMetric = columns[1].equals(METRIC_COLUMN);
			this.periods = periods;
		}
	}

	/**
	 * @return the ids of the computer groups whose own output tables exist (All Computers, whose
	 *         tables are in the adm schema, is not among them)
	 */
	public Set<Long> findGroupsWithOutput() throws IBMSlmException, SlmException {
		Set<Long> result = new HashSet<Long>();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().createStatement();
			rs = stmt.executeQuery(isDB2() ? SQL_FIND_OUTPUT_TABLES_DB2 : SQL_FIND_OUTPUT_TABLES_MSSQL);
			while (rs.next()) {
				// Trimmed and upper-cased so that the prefix length cuts at the same place on both
				// databases.
				String name = DBUtility.getString(rs, 1).trim().toUpperCase(Locale.US);
				String id = name.substring(OUTPUT_TABLE_PREFIX.length());
				// Keeps only all-digit rests: METRIC_OTHER_GR_12 gives 12, while
				// METRIC_OTHER_GR_12_OLD, or a name matched through the underscore wildcard, is
				// skipped. A rest too long for a long makes Long.valueOf throw
				// NumberFormatException.
				if (!id.isEmpty() && id.chars().allMatch(Character::isDigit)) {
					result.add(Long.valueOf(id));
				}
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "findGroupsWithOutput", e);
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * Creates the output of the group: its tables with their indexes and interface views, its full
	 * view and its license use per server view.
	 */
	public void createOutput(IBMAggregationGroup group) throws IBMSlmException, SlmException {
		Connection con = getConnection();
		try {
			for (Class<? extends IBMAggregatedDAO> daoClass : IBMAggregatedDAO.OUTPUT_DAOS) {
				// Runs in OUTPUT_DAOS order. An SQLException stops at the failing table and leaves
				// the tables before it created.
				DAOFactory.getOrCreate(daoClass).checkTableAndRecreateIndexesAndView(group, con);
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "createOutput", e);
			throw SqlUtility.sqlToIBMSlmException(e);
		}
		// The views are built on the tables, so they come after them.
		IBMAggregatedMetricDAO.refreshFullView(group.getComputerGroupId(), con);
		IBMAggregatedMetricDAO.refreshAPINodeDetailsView(group.getComputerGroupId(), con);
		LT.info(CLASS_NAME, "createOutput", "Aggregation output created for computer group " + group.getComputerGroupId());
	}

	/**
	 * Drops the views and tables of the output of the group (not All Computers), the views built on
	 * them first.
	 */
	public void dropOutput(long computerGroupId) throws IBMSlmException, SlmException {
		// The All Computers output lives in the adm tables and is never dropped here.
		if (computerGroupId == IBMAggregationGroup.ALL_COMPUTERS_GROUP_ID) {
			return;
		}
		// the application's full view of the group is built on the IBM full view
		AggregatedMetricDAO.dropFullView(computerGroupId);
		// The API node details view and the IBM full view also read the group's tables, so they
		// are dropped before those tables.
		IBMAggregatedMetricDAO.dropAPINodeDetailsView(computerGroupId);
		IBMAggregatedMetricDAO.dropFullView(computerGroupId);
		IBMAggregationGroup group = new IBMAggregationGroup(computerGroupId, true);
		Connection con = getConnection();
		try {
			for (Class<? extends IBMAggregatedDAO> daoClass : IBMAggregatedDAO.OUTPUT_DAOS) {
				IBMAggregatedDAO dao = DAOFactory.getOrCreate(daoClass);
				// Each DAO's view reads its table, so the view is dropped first.
				DBUtility.dropView(dao.getViewName(group), con, true);
				DBUtility.dropTable(dao.getTableName(group), con, true);
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "dropOutput", e);
			throw SqlUtility.sqlToIBMSlmException(e);
		}
		LT.info(CLASS_NAME, "dropOutput", "Aggregation output dropped for computer group " + computerGroupId);
	}

	/**
	 * Records that the group is aggregated up to the day for the metric (the default metric of an
	 * aggregation type).
	 */
	public void setLastDate(long computerGroupId, short metricTypeId, Date day) throws SlmException {
		// Stored as the GMT midnight of the day, so the time of day in the argument makes no
		// difference.
		Timestamp lastDate = new Timestamp(new DateValue(day.getTime()).getGmtLastMidNightMillis());
		// Updates first and inserts only when no row matched, which keeps one row per group and
		// metric.
		if (executeUpdate(SQL_UPDATE_LAST_DATE, lastDate, Long.valueOf(computerGroupId), Short.valueOf(metricTypeId)) == 0) {
			executeUpdate(SQL_INSERT_LAST_DATE, Long.valueOf(computerGroupId), Short.valueOf(metricTypeId), lastDate);
		}
	}

	/**
	 * Gives the new groups the days up to which All Computers is aggregated, for the metrics they
	 * have none for: they are aggregated on from there, the days before are reaggregated on request.
	 */
	public void copyLastDatesOfAllComputers(Collection<Long> computerGroupIds) throws SlmException {
		for (Long groupId : computerGroupIds) {
			// The group id is spliced in as a decimal long, and the statement runs once per group.
			executeUpdate(SQL_COPY_LAST_DATES.replace(GROUP_PLACEHOLDER, String.valueOf(groupId.longValue())));
		}
	}

	public void deleteLastDates(Collection<Long> computerGroupIds) throws SlmException {
		for (Long groupId : computerGroupIds) {
			// Removes the rows of every metric of the group.
			executeUpdate(SQL_DELETE_LAST_DATES, groupId);
		}
	}

	/**
	 * Removes the days from..to (to null: all days from on) from the group's output of the
	 * aggregation type: rows within the days are deleted, rows reaching into them are shortened,
	 * and a row spanning them is split in two.
	 * 
	 * @param productsTable
	 *            when not null, only the rows of the products the table holds (columns id and
	 *            metric_id; for the OTHER type the pairs of product and metric)
	 */
	public void cutOutput(IBMAggregationGroup group, AggregationType type, Date from, Date to, String productsTable)
			throws IBMSlmException, SlmException {
		DateValue first = new DateValue(from.getTime());
		DateValue last = to == null ? null : new DateValue(to.getTime());
		// The days are printed as SQL literals into the statements. dayBefore and dayAfter become
		// the new end and start days of the rows kept on either side of the cut.
		String firstDay = DBUtility.printDay(first.getGmtLastMidNightDate());
		String dayBefore = DBUtility.printDay(first.getPreviousDay().getGmtLastMidNightDate());
		String lastDay = last == null ? null : DBUtility.printDay(last.getGmtLastMidNightDate());
		String dayAfter = last == null ? null : DBUtility.printDay(last.getGmtNextMidNightDate());

		int count = 0;
		Connection con = getConnection();
		try {
			for (OutputTable table : getOutputTables(group.getComputerGroupId(), type)) {
				String condition = condition(table, type, productsTable);
				if (!table.periods) {
					// The peak moments table holds instants, so it is cut by the half-open range
					// from the first day's midnight to the midnight after the last day.
					String from0 = DBUtility.printGmtDate(first.getGmtLastMidNightDate());
					String until = last == null ? "" : " and hwm_time < " + DBUtility.printGmtDate(last.getGmtNextMidNightDate());
					count += DBUtility.executeUpdate("delete from " + table.name + " where hwm_time >= " + from0 + until
							+ condition, con);
					continue;
				}
				// Example, a row for days 1-31 and a cut of days 10-20: the insert copies it as
				// 21-31, the delete removes rows inside 10-20, the update moves rows that start in
				// 10-20 and end after 20 to start on 21, and the update after the branch ends the
				// original row on 9.
				if (last != null) {
					String columns = String.join(", ", table.columns);
					// Must run before the final update. Once the spanning row ends on dayBefore it
					// no longer has END > lastDay, and its tail would be lost. The copy starts on
					// dayAfter, so the statements that follow leave it alone.
					count += DBUtility.executeUpdate("insert into " + table.name + " (" + columns + ", " + START + ", " + END
							+ ") select " + columns + ", " + dayAfter + ", " + END + " from " + table.name + " where " + START
							+ " < " + firstDay + " and " + END + " > " + lastDay + condition, con);
					count += DBUtility.executeUpdate("delete from " + table.name + " where " + START + " >= " + firstDay + " and "
							+ END + " <= " + lastDay + condition, con);
					count += DBUtility.executeUpdate("update " + table.name + " set " + START + " = " + dayAfter + " where "
							+ START + " >= " + firstDay + " and " + START + " <= " + lastDay + " and " + END + " > " + lastDay
							+ condition, con);
				} else {
					// With no last day, every row starting on or after the first day goes; rows
					// reaching into the cut are shortened below.
					count += DBUtility.executeUpdate("delete from " + table.name + " where " + START + " >= " + firstDay
							+ condition, con);
				}
				// Rows that start before the cut and reach into it are made to end the day before
				// the first day.
				count += DBUtility.executeUpdate("update " + table.name + " set " + END + " = " + dayBefore + " where " + START
						+ " < " + firstDay + " and " + END + " >= " + firstDay + condition, con);
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "cutOutput", e);
			throw SqlUtility.sqlToIBMSlmException(e);
		}
		if (LT.isDebugLoggingMode()) {
			LT.debug(CLASS_NAME, "cutOutput", "Computer group " + group.getComputerGroupId() + ", " + type + ", days "
					+ DateValue.formatDay(from) + " - " + (to == null ? "" : DateValue.formatDay(to)) + ": " + count
					+ " rows changed");
		}
	}

	/**
	 * Writes the processor related license use of the day (PVU, RVU or VPC): the quantities, the
	 * nodes behind them and the moments of the day's peaks.
	 */
	public void writeProcessorLicenseUse(IBMAggregationGroup group, AggregationType type, DateValue day,
			List<LicenseUseVO> uses) throws IBMSlmException, SlmException {
		long groupId = group.getComputerGroupId();
		Connection con = getConnection();
		PeriodWriter metrics = null;
		PeriodWriter subNodes = null;
		PeriodWriter fullNodes = null;
		PreparedStatement hwm = null;
		try {
			// Every type but PVU goes to the RVU tables, VPC included.
			if (type == AggregationType.PVU) {
				metrics = new PeriodWriter(con, IBMAggregatedMetricPvuDAO.getTableNameStatic(groupId), METRIC_PVU_COLUMNS, day);
				subNodes = new PeriodWriter(con, IBMAggregatedNodeDetailsPvuSubDAO.getTableNameStatic(groupId),
						NODE_PVU_SUB_COLUMNS, day);
				fullNodes = new PeriodWriter(con, IBMAggregatedNodeDetailsPvuFullDAO.getTableNameStatic(groupId),
						NODE_PVU_FULL_COLUMNS, day);
			} else {
				metrics = new PeriodWriter(con, IBMAggregatedMetricRvuDAO.getTableNameStatic(groupId), METRIC_QUANTITY_COLUMNS,
						day);
				subNodes = new PeriodWriter(con, IBMAggregatedNodeDetailsRvuSubDAO.getTableNameStatic(groupId),
						NODE_RVU_SUB_COLUMNS, day);
				fullNodes = new PeriodWriter(con, IBMAggregatedNodeDetailsRvuFullDAO.getTableNameStatic(groupId),
						NODE_RVU_FULL_COLUMNS, day);
			}
			hwm = con.prepareStatement("insert into " + IBMAggregatedHWMTimeDAO.getTableNameStatic(groupId) + " ("
					+ String.join(", ", HWM_TIME_COLUMNS) + ", hwm_time) values (?, ?, ?, ?)");

			for (LicenseUseVO use : uses) {
				long metricId = use.getMetric().getId();
				metrics.write(use.getProductId(), metricId, use.getBundleId(), use.getQuantity());
				// Full capacity uses store the node limits in the cores and pvus columns of the
				// full node tables. Every other metric goes to the sub-capacity table, all VPC
				// uses included.
				boolean full = use.getMetric() == MetricType.PVU_FULL_CAP || use.getMetric() == MetricType.RVU_FULL_CAP;
				for (NodeUseVO node : use.getNodes()) {
					if (type == AggregationType.PVU && full) {
						fullNodes.write(use.getProductId(), use.getBundleId(), node.getNodeId(), node.getCoresLimit(),
								node.getPvusLimit());
					} else if (type == AggregationType.PVU) {
						subNodes.write(use.getProductId(), use.getBundleId(), node.getNodeId(), node.getCoresLimit(),
								node.getCores(), node.getPvusLimit(), node.getPvus());
					} else if (full) {
						fullNodes.write(use.getProductId(), use.getBundleId(), node.getNodeId(), node.getCoresLimit());
					} else {
						// The RVU sub node table holds more than one metric, so the metric id is
						// written too, in the position NODE_RVU_SUB_COLUMNS gives it.
						subNodes.write(use.getProductId(), metricId, use.getBundleId(), node.getNodeId(), node.getCoresLimit(),
								node.getCores());
					}
				}
				// A null moment means the peak held from the start of the day, and no row is
				// written for it.
				if (use.getHwmTime() != null) {
					DBUtility.setLong(hwm, 1, use.getProductId());
					DBUtility.setLong(hwm, 2, metricId);
					DBUtility.setLong(hwm, 3, use.getBundleId());
					DBUtility.setGmtTimestamp(hwm, 4, use.getHwmTime());
					hwm.executeUpdate();
				}
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "writeProcessorLicenseUse", e);
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			// Each writer is closed even when an earlier write failed; writers not yet created are
			// null.
			close(metrics);
			close(subNodes);
			close(fullNodes);
			DBUtility.close(hwm);
		}
	}

	private static void close(PeriodWriter writer) {
		if (writer != null) {
			writer.close();
		}
	}

	/**
	 * Writes the values of a day into a table of periods: extends the row of the same values that
	 * ends the day before, or inserts a row for the day.
	 */
	private static final class PeriodWriter {

		private final PreparedStatement extend;
		private final PreparedStatement insert;
		private final DateValue day;
		private final int size;

		private PeriodWriter(Connection con, String table, String[] columns, DateValue day) throws SQLException {
			StringBuilder where = new StringBuilder();
			for (String column : columns) {
				where.append(column).append(" = ? and ");
			}
			// Parameters of extend: 1 is the new end day, 2 to size+1 are the values in column
			// order, and size+2 is the day before. With four columns that gives 1, 2-5 and 6. The
			// where text ends in " and ", which END = ? completes.
			this.extend = con.prepareStatement("update " + table + " set " + END + " = ? where " + where + END + " = ?");
			// Parameters of insert: the values, then the start and end days, both set to the day.
			this.insert = con.prepareStatement("insert into " + table + " (" + String.join(", ", columns) + ", " + START
					+ ", " + END + ") values (" + "?, ".repeat(columns.length) + "?, ?)");
			this.day = day;
			this.size = columns.length;
		}

		/**
		 * values must hold at least size entries, in the order of the columns. Each key may be
		 * written only once per day: a second write finds its row already ending on the day rather
		 * than the day before, and inserts another row.
		 */
		private void write(long... values) throws SQLException {
			DBUtility.setDate(extend, 1, day.getGmtSqlDate());
			for (int i = 0; i < size; i++) {
				DBUtility.setLong(extend, i + 2, values[i]);
			}
			DBUtility.setDate(extend, size + 2, day.getPreviousDay().getGmtSqlDate());
			// No row with these values ends the day before, because the key is new or a value
			// changed, so the day gets a row of its own that starts and ends on the day.
			if (extend.executeUpdate() == 0) {
				for (int i = 0; i < size; i++) {
					DBUtility.setLong(insert, i + 1, values[i]);
				}
				DBUtility.setDate(insert, size + 1, day.getGmtSqlDate());
				DBUtility.setDate(insert, size + 2, day.getGmtSqlDate());
				insert.executeUpdate();
			}
		}

		private void close() {
			DBUtility.close(extend);
			DBUtility.close(insert);
		}
	}

	/**
	 * @return the output tables of the group that hold rows of the aggregation type
	 */
	private static List<OutputTable> getOutputTables(long groupId, AggregationType type) {
		List<OutputTable> tables = new ArrayList<OutputTable>();
		switch (type) {
		case PVU:
			tables.add(new OutputTable(IBMAggregatedMetricPvuDAO.getTableNameStatic(groupId), METRIC_PVU_COLUMNS, true));
			tables.add(new OutputTable(IBMAggregatedNodeDetailsPvuSubDAO.getTableNameStatic(groupId), NODE_PVU_SUB_COLUMNS, true));
			tables.add(new OutputTable(IBMAggregatedNodeDetailsPvuFullDAO.getTableNameStatic(groupId), NODE_PVU_FULL_COLUMNS, true));
			// The peak moments table is shared by PVU, RVU and VPC; the metric condition keeps the
			// cut to the rows of the type.
			tables.add(new OutputTable(IBMAggregatedHWMTimeDAO.getTableNameStatic(groupId), HWM_TIME_COLUMNS, false));
			break;
		case RVU:
			tables.add(new OutputTable(IBMAggregatedMetricRvuDAO.getTableNameStatic(groupId), METRIC_QUANTITY_COLUMNS, true));
			tables.add(new OutputTable(IBMAggregatedNodeDetailsRvuSubDAO.getTableNameStatic(groupId), NODE_RVU_SUB_COLUMNS, true));
			tables.add(new OutputTable(IBMAggregatedNodeDetailsRvuFullDAO.getTableNameStatic(groupId), NODE_RVU_FULL_COLUMNS, true));
			tables.add(new OutputTable(IBMAggregatedHWMTimeDAO.getTableNameStatic(groupId), HWM_TIME_COLUMNS, false));
			break;
		// All VPC nodes are in the RVU sub table, so there is no full node table to cut.
		case VPC:
			tables.add(new OutputTable(IBMAggregatedMetricRvuDAO.getTableNameStatic(groupId), METRIC_QUANTITY_COLUMNS, true));
			tables.add(new OutputTable(IBMAggregatedNodeDetailsRvuSubDAO.getTableNameStatic(groupId), NODE_RVU_SUB_COLUMNS, true));
			tables.add(new OutputTable(IBMAggregatedHWMTimeDAO.getTableNameStatic(groupId), HWM_TIME_COLUMNS, false));
			break;
		default:
			// OTHER has a single table, with no node details and no peak moments.
			tables.add(new OutputTable(IBMAggregatedMetricOtherDAO.getTableNameStatic(groupId), METRIC_QUANTITY_COLUMNS, true));
			break;
		}
		return tables;
	}

	/**
	 * @return the condition (starting with " and ") selecting the rows of the type, and of the
	 *         products of the table, in the output table
	 */
	private static String condition(OutputTable table, AggregationType type, String productsTable) {
		StringBuilder condition = new StringBuilder();
		if (table.hasMetric) {
			condition.append(" and ").append(METRIC_COLUMN);
			if (type == AggregationType.OTHER) {
				// the other metrics are all metrics no other aggregation type covers
				condition.append(" not ").append(DBUtility.buildInClause(MetricType.allAggregableMetricIds));
			} else {
				condition.append(" ").append(DBUtility.buildInClause(getOutputMetricIds(type)));
			}
		}
		if (productsTable != null) {
			if (type == AggregationType.OTHER) {
				// The product list is matched on product and metric, correlated by the output
				// table's own name because the table has no alias.
				condition.append(" and exists (select 1 from ").append(productsTable).append(" p where p.id = ")
						.append(table.name).append(".product_id and p.metric_id = ").append(table.name).append(".")
						.append(METRIC_COLUMN).append(")");
			} else {
				// For the other types the metric condition already limits the rows, so the
				// products table is matched on id only.
				condition.append(" and product_id in (select id from ").append(productsTable).append(")");
			}
		}
		return condition.toString();
	}

	/**
	 * @return the metrics under which the output holds the aggregation type: the full and
	 *         sub-capacity metrics of the processor related types, the type's own metric otherwise
	 */
	private static short[] getOutputMetricIds(AggregationType type) {
		if (AggregationType.subcapTypes.contains(type)) {
			List<MetricType> metrics = type.getAggregableMetrics(0);
			short[] ids = new short[metrics.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = metrics.get(i).getId();
			}
			return ids;
		}
		return new short[] { type.getMetricType().getId() };
	}
}
