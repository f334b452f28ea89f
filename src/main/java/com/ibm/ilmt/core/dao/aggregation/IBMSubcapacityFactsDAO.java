package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.ilmt.common.util.constants.Platform;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.constants.VMType;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.DateValue;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what the processor related aggregation (PVU, RVU MAPC, VPC) of a computer group needs for
 * a day: the charged instances of a metric in the group's software inventory that exist on the
 * day, the layers (adm.agt_vm_rel, adm.vm) their computers ran in during the day, the cores
 * measured on the layers of those nodes (adm.measure, in hundredths) and the nodes with their PVUs
 * per core (a custom value in forlmt.node_custom before adm.server_coretype_rel_current).
 */
public class IBMSubcapacityFactsDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = IBMSubcapacityFactsDAO.class.getName();

	private static final String GROUP = "%GROUP%";

	private static final String METRIC = "%METRIC%";

	private static final String DAY = "%DAY%";

	private static final String NEXT_DAY = "%NEXT_DAY%";

	private static final String PRODUCTS_JOIN = "%PRODUCTS_JOIN%";

	/** the charged instances of the metric in the group that exist on the day */
	private static final String INSTANCES_CONDITION =
			" where swinv.computer_group_id = " + GROUP +
			" and swinv.metric_id = " + METRIC +
			" and swinv.is_charged = 1 " +
			" and swinv.start_time < " + NEXT_DAY +
			" and swinv.end_time >= " + DAY;

	/**
	 * The fourth column is 1 when the instance's computer and release are in
	 * forlmt.excluded_targets, otherwise 0. An instance counts on the day when it starts before
	 * the next midnight and ends at or after the day's midnight. Its end is its last moment, so an
	 * end exactly at midnight still counts.
	 */
	private static final String SQL_INSTANCES =
			"select swinv.product_id, swinv.bundle_id, swinv.computer_id, " +
			" case when et.id is null then 0 else 1 end, swinv.start_time, swinv.end_time " +
			" from forlmt.software_inventory swinv " + PRODUCTS_JOIN +
			" left join forlmt.excluded_targets et on et.computer_id = swinv.computer_id and et.release_id = swinv.release_id " +
			INSTANCES_CONDITION;

	/**
	 * Uses the same join and condition as the instances, so layers, measures and nodes are limited
	 * to the computers of the instances read.
	 */
	private static final String SQL_COMPUTERS =
			"select swinv.computer_id from forlmt.software_inventory swinv " + PRODUCTS_JOIN + INSTANCES_CONDITION;

	/**
	 * Relations are read as [start, end), so one ending exactly at the day's midnight is not read.
	 * The Solaris flag is 0 when the computer has no adm.computer_hw row, since the left join then
	 * gives a null os_name.
	 */
	private static final String SQL_LAYERS =
			"select r.agent_id, r.vm_id, v.node_id, v.depth, v.layer_name, " +
			" case when chw.os_name like 'Solaris%' then 1 else 0 end, r.start_time, r.end_time " +
			" from adm.agt_vm_rel r " +
			" join adm.vm v on v.id = r.vm_id " +
			" left join adm.computer_hw chw on chw.computer_id = r.agent_id " +
			" where r.start_time < " + NEXT_DAY + " and r.end_time > " + DAY +
			" and r.agent_id in ( " + SQL_COMPUTERS + " ) ";

	/** the nodes the computers ran on during the day */
	private static final String SQL_NODE_IDS =
			"select v.node_id from adm.agt_vm_rel r " +
			" join adm.vm v on v.id = r.vm_id " +
			" where r.start_time < " + NEXT_DAY + " and r.end_time > " + DAY +
			" and r.agent_id in ( " + SQL_COMPUTERS + " ) ";

	/**
	 * Measures of every layer on the nodes are read, not only of the layers the computers ran in.
	 * Only total cores, logical processors and unlimited cores are read.
	 */
	private static final String SQL_MEASURES =
			"select m.target_id, m.metric_id, m.quantity, m.start_time, m.end_time " +
			" from adm.measure m " +
			" join adm.vm v on v.id = m.target_id " +
			" where m.metric_id in (" + Metric.TOTAL_CORES.getId() + ", " + Metric.LOGICAL_PROCESSORS.getId() + ", "
			+ Metric.UNLIMITED_CORES.getId() + ") " +
			" and m.start_time < " + NEXT_DAY + " and m.end_time > " + DAY +
			" and v.node_id in ( " + SQL_NODE_IDS + " ) ";

	/**
	 * A custom PVU per core wins over the core type value. A node yields one row per node layer,
	 * or a single row with null layer columns when it has none. The ordering lets the reader keep
	 * the row with the lowest layer id.
	 */
	private static final String SQL_NODES =
			"select n.id, case when n.platform in (" + Platform.getX86PlatformsCommaDellimited() + ") then 1 else 0 end, " +
			" nl.id, nl.layer_name, case when nc.pvu_per_core is null then scrc.pvu else nc.pvu_per_core end " +
			" from adm.node n " +
			" left join adm.vm nl on nl.node_id = n.id and nl.type = " + VMType.NODE.getId() +
			" left join adm.server_coretype_rel_current scrc on scrc.node_id = n.id " +
			" left join forlmt.node_custom nc on nc.id = n.id " +
			" where n.id in ( " + SQL_NODE_IDS + " ) " +
			" order by n.id, nl.id ";

	/**
	 * A charged instance of a product (in a bundle) on a computer, over [start, end]; excluded when
	 * its computer and release are among the excluded targets.
	 */
	public static class InstanceVO {

		private final long productId;
		private final long bundleId;
		private final long computerId;
		private final boolean excluded;
		private final long start;
		private final long end;

		public InstanceVO(long productId, long bundleId, long computerId, boolean excluded, long start, long end) {
			this.productId = productId;
			this.bundleId = bundleId;
			this.computerId = computerId;
			this.excluded = excluded;
			this.start = start;
			this.end = end;
		}

		public long getProductId() {
			return productId;
		}

		public long getBundleId() {
			return bundleId;
		}

		public long getComputerId() {
			return computerId;
		}

		public boolean isExcluded() {
			return excluded;
		}

		/** @return the first moment, in milliseconds */
		public long getStart() {
			return start;
		}

		/** @return the last moment, in milliseconds */
		public long getEnd() {
			return end;
		}
	}

	/**
	 * A layer (vm) of a node the computer (agent) ran in over [start, end).
	 */
	public static class AgentLayerVO {

		private final long agentId;
		private final long vmId;
		private final long nodeId;
		private final int depth;
		private final String layerName;
		private final boolean solaris;
		private final long start;
		private final long end;

		public AgentLayerVO(long agentId, long vmId, long nodeId, int depth, String layerName, boolean solaris, long start,
				long end) {
			this.agentId = agentId;
			this.vmId = vmId;
			this.nodeId = nodeId;
			this.depth = depth;
			this.layerName = layerName;
			this.solaris = solaris;
			this.start = start;
			this.end = end;
		}

		public long getAgentId() {
			return agentId;
		}

		public long getVmId() {
			return vmId;
		}

		public long getNodeId() {
			return nodeId;
		}

		/** @return 0 when the computer runs on the node's own layer (a physical computer) */
		public int getDepth() {
			return depth;
		}

		public String getLayerName() {
			return layerName;
		}

		/** @return whether the computer's operating system is Solaris */
		public boolean isSolaris() {
			return solaris;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}
	}

	/**
	 * A measured value (Metric) of a layer over [start, end), in hundredths.
	 */
	public static class MeasureVO {

		private final long targetId;
		private final short metricId;
		/**
		 * Null when the measure has no quantity.
		 */
		private final Integer quantity;
		private final long start;
		private final long end;

		public MeasureVO(long targetId, short metricId, Integer quantity, long start, long end) {
			this.targetId = targetId;
			this.metricId = metricId;
			this.quantity = quantity;
			this.start = start;
			this.end = end;
		}

		public long getTargetId() {
			return targetId;
		}

		public short getMetricId() {
			return metricId;
		}

		public Integer getQuantity() {
			return quantity;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}
	}

	/**
	 * A node: whether its processors are x86, its own layer (depth 0) and its PVUs per core (null
	 * when unknown).
	 */
	public static class NodeVO {

		private final long nodeId;
		private final boolean x86;
		private final Long nodeLayerId;
		private final String nodeLayerName;
		/**
		 * Null when neither forlmt.node_custom nor adm.server_coretype_rel_current gives a value.
		 */
		private final Integer pvuPerCore;

		public NodeVO(long nodeId, boolean x86, Long nodeLayerId, String nodeLayerName, Integer pvuPerCore) {
			this.nodeId = nodeId;
			this.x86 = x86;
			this.nodeLayerId = nodeLayerId;
			this.nodeLayerName = nodeLayerName;
			this.pvuPerCore = pvuPerCore;
		}

		public long getNodeId() {
			return nodeId;
		}

		public boolean isX86() {
			return x86;
		}

		public Long getNodeLayerId() {
			return nodeLayerId;
		}

		public String getNodeLayerName() {
			return nodeLayerName;
		}

		public Integer getPvuPerCore() {
			return pvuPerCore;
		}
	}

	/**
	 * What the aggregation of a day reads: instances, the layers of their computers, the measures of
	 * the layers of their nodes, and the nodes by id.
	 */
	public static class DayFactsVO {

		private final List<InstanceVO> instances;
		private final List<AgentLayerVO> layers;
		private final List<MeasureVO> measures;
		private final Map<Long, NodeVO> nodes;

		public DayFactsVO(List<InstanceVO> instances, List<AgentLayerVO> layers, List<MeasureVO> measures,
				Map<Long, NodeVO> nodes) {
			this.instances = instances;
			this.layers = layers;
			this.measures = measures;
			this.nodes = nodes;
		}

		public List<InstanceVO> getInstances() {
			return instances;
		}

		public List<AgentLayerVO> getLayers() {
			return layers;
		}

		public List<MeasureVO> getMeasures() {
			return measures;
		}

		public Map<Long, NodeVO> getNodes() {
			return nodes;
		}
	}

	/**
	 * Reads the day's facts of the charged instances of the metric in the group.
	 * 
	 * @param catalogMetricId
	 *            the metric of the products in the catalog (INTERNAL_PVU, INTERNAL_RVU_MAPC,
	 *            VIRTUAL_PROCESSOR_CORE)
	 * @param productsTable
	 *            when not null, only the products whose ids (column id) the table holds
	 */
	public DayFactsVO loadDayFacts(IBMAggregationGroup group, short catalogMetricId, DateValue day, String productsTable)
			throws IBMSlmException, SlmException {
		final String METHOD = "loadDayFacts";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// One statement serves all four queries, and each result set is closed before the next
			// query runs on it.
			stmt = getConnection().createStatement();

			List<InstanceVO> instances = new ArrayList<InstanceVO>();
			rs = stmt.executeQuery(fill(SQL_INSTANCES, group, catalogMetricId, day, productsTable));
			while (rs.next()) {
				instances.add(new InstanceVO(DBUtility.getLong(rs, 1), DBUtility.getLong(rs, 2), DBUtility.getLong(rs, 3),
						DBUtility.getInteger(rs, 4) == 1, DBUtility.getGmtTimestamp(rs, 5).getTime(),
						DBUtility.getGmtTimestamp(rs, 6).getTime()));
			}
			DBUtility.close(rs);

			List<AgentLayerVO> layers = new ArrayList<AgentLayerVO>();
			List<MeasureVO> measures = new ArrayList<MeasureVO>();
			Map<Long, NodeVO> nodes = new LinkedHashMap<Long, NodeVO>();
			// With no instance the other queries are skipped. They select by the computers of the
			// same instances and would find nothing.
			if (!instances.isEmpty()) {
				rs = stmt.executeQuery(fill(SQL_LAYERS, group, catalogMetricId, day, productsTable));
				while (rs.next()) {
					layers.add(new AgentLayerVO(DBUtility.getLong(rs, 1), DBUtility.getLong(rs, 2), DBUtility.getLong(rs, 3),
							DBUtility.getInteger(rs, 4), DBUtility.getOptString(rs, 5), DBUtility.getInteger(rs, 6) == 1,
							DBUtility.getGmtTimestamp(rs, 7).getTime(), DBUtility.getGmtTimestamp(rs, 8).getTime()));
				}
				DBUtility.close(rs);

				rs = stmt.executeQuery(fill(SQL_MEASURES, group, catalogMetricId, day, productsTable));
				while (rs.next()) {
					measures.add(new MeasureVO(DBUtility.getLong(rs, 1), DBUtility.getShort(rs, 2), DBUtility.getOptInteger(rs, 3),
							DBUtility.getGmtTimestamp(rs, 4).getTime(), DBUtility.getGmtTimestamp(rs, 5).getTime()));
				}
				DBUtility.close(rs);

				rs = stmt.executeQuery(fill(SQL_NODES, group, catalogMetricId, day, productsTable));
				while (rs.next()) {
					long nodeId = DBUtility.getLong(rs, 1);
					// Only the first row of a node is kept, which by the query's order has its
					// lowest node layer id.
					if (!nodes.containsKey(nodeId)) {
						nodes.put(nodeId, new NodeVO(nodeId, DBUtility.getInteger(rs, 2) == 1, DBUtility.getOptLong(rs, 3),
								DBUtility.getOptString(rs, 4), DBUtility.getOptInteger(rs, 5)));
					}
				}
			}

			if (LT.isDebugLoggingMode()) {
				LT.debug(CLASS_NAME, METHOD, "Computer group " + group.getComputerGroupId() + ", metric " + catalogMetricId
						+ ", day " + DateValue.formatDay(day.getGmtLastMidNightDate()) + ": " + instances.size() + " instances, "
						+ layers.size() + " layers, " + measures.size() + " measures, " + nodes.size() + " nodes");
			}
			return new DayFactsVO(instances, layers, measures, nodes);
		} catch (SQLException e) {
			LT.error(CLASS_NAME, METHOD, e);
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
	}

	private static String fill(String sql, IBMAggregationGroup group, short catalogMetricId, DateValue day,
			String productsTable) {
		// Values are written into the SQL text: ids as numbers and days as GMT dates.
		// productsTable must have an id column, like the table createProductsTable builds. Each
		// placeholder is replaced everywhere, including inside the nested computer subquery.
		return sql.replace(PRODUCTS_JOIN, productsTable == null ? " " : " join " + productsTable + " temp on swinv.product_id = temp.id ")
				.replace(GROUP, String.valueOf(group.getComputerGroupId()))
				.replace(METRIC, String.valueOf(catalogMetricId))
				.replace(NEXT_DAY, DBUtility.printGmtDate(day.getGmtNextMidNightDate()))
				.replace(DAY, DBUtility.printGmtDate(day.getGmtLastMidNightDate()));
	}
}
