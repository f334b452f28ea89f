package com.ibm.ilmt.core.aggregation.utils;

import com.ibm.ilmt.common.util.constants.ProcessorTypeValues;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregationOutputDAO.LicenseUseVO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregationOutputDAO.NodeUseVO;
import com.ibm.ilmt.core.dao.aggregation.IBMSubcapacityFactsDAO.AgentLayerVO;
import com.ibm.ilmt.core.dao.aggregation.IBMSubcapacityFactsDAO.DayFactsVO;
import com.ibm.ilmt.core.dao.aggregation.IBMSubcapacityFactsDAO.InstanceVO;
import com.ibm.ilmt.core.dao.aggregation.IBMSubcapacityFactsDAO.MeasureVO;
import com.ibm.ilmt.core.dao.aggregation.IBMSubcapacityFactsDAO.NodeVO;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.ilmt.core.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.DateValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Calculates the processor related license use of a day (PVU, RVU MAPC, VPC) from the instances
 * of the products and the hardware they ran on.
 * <p>
 * The use is evaluated at each moment of the day at which something changes (the start of the
 * day, and each start or end of an instance, a layer of a computer or a measured value); the
 * day's value is the highest (the high water mark), reached first at the moment kept as its time.
 * At a moment, a product (in a bundle) counts on each node that runs a computer with one of its
 * charged, not excluded instances:
 * <ul>
 * <li>sub-capacity: the cores of the layers (virtual machines) of those computers, summed per node
 * and limited by the cores of the node;</li>
 * <li>full capacity (not for bundled products): the cores of the node.</li>
 * </ul>
 * PVUs are the cores times the PVUs per core of the node; RVU MAPC and VPC count cores. Cores are
 * measured in hundredths; the counts of a node are rounded up. A product none of whose computers
 * has hardware data gets 0 when an instance of it is excluded, MetricType.CALCULATED_NO_DATA
 * otherwise.
 */
public final class IBMSubcapacityCalculator {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the factor of the stored core counts */
	private static final long RATIO = Metric.TOTAL_CORES.getRATIO();

	/** the prefix of the names of the layers standing for virtual machines whose host is not known */
	private static final String UNKNOWN_HOST_LAYER_PREFIX = "TLM_VM_";

	private IBMSubcapacityCalculator() {
	}

	/** the best use of a product and metric found so far: its total, moment and nodes */
	private static final class Peak {
		/**
		 * Starts at -1, so that a total of 0 is still kept, together with its moment and nodes.
		 */
		private long total = -1;
		private long moment;
		private List<NodeUseVO> nodes;
	}

	/** a product in a bundle */
	private static final class Key implements Comparable<Key> {
		private final long productId;
		private final long bundleId;

		private Key(long productId, long bundleId) {
			this.productId = productId;
			this.bundleId = bundleId;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Key && ((Key) obj).productId == productId && ((Key) obj).bundleId == bundleId;
		}

		@Override
		public int hashCode() {
			return Long.hashCode(productId) * 31 + Long.hashCode(bundleId);
		}

		@Override
		public int compareTo(Key other) {
			int c = Long.compare(productId, other.productId);
			return c != 0 ? c : Long.compare(bundleId, other.bundleId);
		}
	}

	/**
	 * @param type
	 *            PVU, RVU or VPC
	 * @return the use of each product (in a bundle) that has a charged instance on the day, under
	 *         the type's sub-capacity metric and, for PVU and RVU and products not in a bundle,
	 *         under its full capacity metric
	 */
	public static List<LicenseUseVO> calculate(AggregationType type, DateValue day, DayFactsVO facts) {
		long dayStart = day.getGmtLastMidNightMillis();
		long dayEnd = day.getGmtNextMidNightMillis();
		MetricType subMetric = type == AggregationType.PVU ? MetricType.PVU_SUB_CAP
				: type == AggregationType.RVU ? MetricType.RVU_SUB_CAP : MetricType.VIRTUAL_PROCESSOR_CORE;
		// VPC has no full capacity metric.
		MetricType fullMetric = type == AggregationType.PVU ? MetricType.PVU_FULL_CAP
				: type == AggregationType.RVU ? MetricType.RVU_FULL_CAP : null;
		boolean pvu = type == AggregationType.PVU;

		Map<Long, List<AgentLayerVO>> layersByAgent = new HashMap<Long, List<AgentLayerVO>>();
		for (AgentLayerVO layer : facts.getLayers()) {
			layersByAgent.computeIfAbsent(layer.getAgentId(), k -> new ArrayList<AgentLayerVO>()).add(layer);
		}
		Map<Long, List<MeasureVO>> measuresByTarget = new HashMap<Long, List<MeasureVO>>();
		for (MeasureVO measure : facts.getMeasures()) {
			measuresByTarget.computeIfAbsent(measure.getTargetId(), k -> new ArrayList<MeasureVO>()).add(measure);
		}

		// Sorted ascending with the day start always present, so together with keepPeak the
		// earliest moment of the highest total wins.
		TreeSet<Long> moments = new TreeSet<Long>();
		moments.add(dayStart);
		Map<Key, Boolean> anyExcluded = new TreeMap<Key, Boolean>();
		for (InstanceVO instance : facts.getInstances()) {
			addMoments(moments, dayStart, dayEnd, instance.getStart(), instance.getEnd());
			Key key = new Key(instance.getProductId(), instance.getBundleId());
			// Every product with an instance on the day gets a result, excluded instances
			// included; true when any of its instances is excluded.
			anyExcluded.merge(key, instance.isExcluded(), (a, b) -> a || b);
		}
		for (AgentLayerVO layer : facts.getLayers()) {
			addMoments(moments, dayStart, dayEnd, layer.getStart(), layer.getEnd());
		}
		for (MeasureVO measure : facts.getMeasures()) {
			addMoments(moments, dayStart, dayEnd, measure.getStart(), measure.getEnd());
		}

		Map<Key, Peak> subPeaks = new HashMap<Key, Peak>();
		Map<Key, Peak> fullPeaks = new HashMap<Key, Peak>();
		for (long moment : moments) {
			// product -> node -> layer -> cores of the layer (hundredths)
			Map<Key, Map<Long, Map<Long, Long>>> use = new TreeMap<Key, Map<Long, Map<Long, Long>>>();
			for (InstanceVO instance : facts.getInstances()) {
				// An instance counts at the moments from its start to its end, both included.
				if (instance.isExcluded() || instance.getStart() > moment || instance.getEnd() < moment) {
					continue;
				}
				// An instance without a known layer or node at the moment does not count.
				AgentLayerVO layer = findLayer(layersByAgent.get(instance.getComputerId()), moment);
				NodeVO node = layer == null ? null : facts.getNodes().get(layer.getNodeId());
				if (node == null) {
					continue;
				}
				use.computeIfAbsent(new Key(instance.getProductId(), instance.getBundleId()),
						k -> new TreeMap<Long, Map<Long, Long>>())
						.computeIfAbsent(node.getNodeId(), k -> new LinkedHashMap<Long, Long>())
						.put(layer.getVmId(), getLayerCores(layer, node, measuresByTarget, moment));
			}

			for (Map.Entry<Key, Map<Long, Map<Long, Long>>> product : use.entrySet()) {
				long subTotal = 0;
				long fullTotal = 0;
				List<NodeUseVO> nodes = new ArrayList<NodeUseVO>();
				for (Map.Entry<Long, Map<Long, Long>> nodeUse : product.getValue().entrySet()) {
					NodeVO node = facts.getNodes().get(nodeUse.getKey());
					long layersCores = 0;
					for (long cores : nodeUse.getValue().values()) {
						layersCores += cores;
					}
					long nodeCores = getNodeCores(node, measuresByTarget, moment);
					// A node without known cores does not limit its layers.
					long limit = nodeCores > 0 ? nodeCores : layersCores;
					long counted = Math.min(layersCores, limit);
					// A node without a PVU-per-core value uses the value for unknown processors.
					long pvuPerCore = node.getPvuPerCore() == null ? ProcessorTypeValues.UNK_PVU_PER_CORE.longValue()
							: node.getPvuPerCore().longValue();
					// Rounded per node after multiplying. Example: 150 hundredths of cores at 70
					// PVUs per core give 10500, rounded to 105 PVUs.
					NodeUseVO nodeValue = new NodeUseVO(node.getNodeId(), roundUp(limit), roundUp(counted),
							roundUp(limit * pvuPerCore), roundUp(counted * pvuPerCore));
					nodes.add(nodeValue);
					// Sub-capacity counts the limited layer cores; full capacity counts the node
					// limit.
					subTotal += pvu ? nodeValue.getPvus() : nodeValue.getCores();
					fullTotal += pvu ? nodeValue.getPvusLimit() : nodeValue.getCoresLimit();
				}
				keepPeak(subPeaks, product.getKey(), subTotal, moment, nodes);
				// Full capacity applies only to PVU and RVU, and only to products outside a bundle
				// (bundle id 0).
				if (fullMetric != null && product.getKey().bundleId == 0) {
					keepPeak(fullPeaks, product.getKey(), fullTotal, moment, nodes);
				}
			}
		}

		List<LicenseUseVO> result = new ArrayList<LicenseUseVO>();
		for (Map.Entry<Key, Boolean> product : anyExcluded.entrySet()) {
			Key key = product.getKey();
			// Applies only when the product had no counted use at any moment.
			long noUse = product.getValue().booleanValue() ? 0L : MetricType.CALCULATED_NO_DATA.longValue();
			if (fullMetric != null && key.bundleId == 0) {
				result.add(toUse(key, fullMetric, fullPeaks.get(key), noUse, dayStart));
			}
			result.add(toUse(key, subMetric, subPeaks.get(key), noUse, dayStart));
		}
		return result;
	}

	private static void addMoments(TreeSet<Long> moments, long dayStart, long dayEnd, long start, long end) {
		// Only points strictly inside the day are added; the day start is already present.
		if (start > dayStart && start < dayEnd) {
			moments.add(start);
		}
		if (end > dayStart && end < dayEnd) {
			moments.add(end);
		}
	}

	private static void keepPeak(Map<Key, Peak> peaks, Key key, long total, long moment, List<NodeUseVO> nodes) {
		Peak peak = peaks.computeIfAbsent(key, k -> new Peak());
		// Strictly greater, so an equal total reached later does not replace the first one.
		if (total > peak.total) {
			peak.total = total;
			peak.moment = moment;
			peak.nodes = nodes;
		}
	}

	private static LicenseUseVO toUse(Key key, MetricType metric, Peak peak, long noUse, long dayStart) {
		if (peak == null) {
			return new LicenseUseVO(key.productId, key.bundleId, metric, noUse, null, new ArrayList<NodeUseVO>());
		}
		return new LicenseUseVO(key.productId, key.bundleId, metric, peak.total,
				peak.moment == dayStart ? null : new Date(peak.moment), peak.nodes);
	}

	/**
	 * @return the layer the agent ran in at the moment, null when none is known
	 */
	private static AgentLayerVO findLayer(List<AgentLayerVO> layers, long moment) {
		if (layers != null) {
			for (AgentLayerVO layer : layers) {
				// The start is included, the end is not.
				if (layer.getStart() <= moment && layer.getEnd() > moment) {
					return layer;
				}
			}
		}
		return null;
	}

	/**
	 * @return the value of the layer's metric at the moment, null when none was measured
	 */
	private static Long getMeasure(Map<Long, List<MeasureVO>> measuresByTarget, Long targetId, Metric metric, long moment) {
		List<MeasureVO> measures = targetId == null ? null : measuresByTarget.get(targetId);
		if (measures != null) {
			for (MeasureVO measure : measures) {
				// The first matching measure in list order wins.
				if (measure.getMetricId() == metric.getId() && measure.getStart() <= moment && measure.getEnd() > moment
						&& measure.getQuantity() != null) {
					return Long.valueOf(measure.getQuantity().longValue());
				}
			}
		}
		return null;
	}

	/**
	 * The cores of the computer's layer, as the hardware inventory counts them: on x86 (but for
	 * Solaris) the logical processors of a virtual machine whose host is not known; for a
	 * computer on the node itself the fewer of its logical processors and cores; for other layers
	 * the logical processors, else the cores. Elsewhere the cores of the layer, else the node's.
	 */
	private static long getLayerCores(AgentLayerVO layer, NodeVO node, Map<Long, List<MeasureVO>> measuresByTarget,
			long moment) {
		Long logical = getMeasure(measuresByTarget, layer.getVmId(), Metric.LOGICAL_PROCESSORS, moment);
		Long cores = getMeasure(measuresByTarget, layer.getVmId(), Metric.TOTAL_CORES, moment);
		if (node.isX86() && !layer.isSolaris()) {
			if (logical != null && layer.getLayerName() != null && layer.getLayerName().startsWith(UNKNOWN_HOST_LAYER_PREFIX)) {
				return logical.longValue();
			}
			// Depth 0 is the computer on the node itself.
			if (layer.getDepth() == 0) {
				if (logical == null) {
					return cores == null ? 0L : cores.longValue();
				}
				return cores == null ? logical.longValue() : Math.min(logical.longValue(), cores.longValue());
			}
			return logical != null ? logical.longValue() : cores != null ? cores.longValue() : 0L;
		}
		// Used on platforms other than x86, and for Solaris layers.
		return cores != null ? cores.longValue() : getNodeCores(node, measuresByTarget, moment);
	}

	/**
	 * The cores of the node, as the servers list counts them: the logical processors of an x86
	 * placeholder node of a virtual machine whose host is not known, else the unlimited cores, else
	 * the cores measured on the node's layer; 0 when none is known.
	 */
	private static long getNodeCores(NodeVO node, Map<Long, List<MeasureVO>> measuresByTarget, long moment) {
		Long layer = node.getNodeLayerId();
		if (node.isX86() && node.getNodeLayerName() != null && node.getNodeLayerName().startsWith(UNKNOWN_HOST_LAYER_PREFIX)) {
			Long logical = getMeasure(measuresByTarget, layer, Metric.LOGICAL_PROCESSORS, moment);
			if (logical != null) {
				return logical.longValue();
			}
		}
		// The order matters: the unlimited cores win over the total cores.
		for (Metric metric : Arrays.asList(Metric.UNLIMITED_CORES, Metric.TOTAL_CORES)) {
			Long cores = getMeasure(measuresByTarget, layer, metric, moment);
			if (cores != null) {
				return cores.longValue();
			}
		}
		return 0L;
	}

	/** @return the hundredths rounded up to whole units */
	private static long roundUp(long hundredths) {
		// Rounds up: 201 hundredths give 3, and 200 give 2.
		return (hundredths + RATIO - 1) / RATIO;
	}
}
