package com.ibm.ilmt.core.etl.core.actions.vmman.algorithm;

import com.ibm.ilmt.common.encryption.EncryptionUtils;
import com.ibm.ilmt.common.util.ProcessorValue;
import com.ibm.ilmt.common.util.constants.ProcessorTypeValues;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.bl.hwinventory.ComputerHwBO;
import com.ibm.ilmt.core.bl.hwinventory.MeasureBO;
import com.ibm.ilmt.core.bl.hwinventory.NodeBO;
import com.ibm.ilmt.core.bl.hwinventory.ProcessorTypeBO;
import com.ibm.ilmt.core.bl.hwinventory.ServerCoreTypeRelCurrentBO;
import com.ibm.ilmt.core.bl.hwinventory.VMBO;
import com.ibm.ilmt.core.bl.vmman.ClusterBO;
import com.ibm.ilmt.core.bl.vut.IPLAValueUnitsAlgorithm;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.hwinventory.VMDAO;
import com.ibm.ilmt.core.datacollector.dto.model.GuestLayer;
import com.ibm.ilmt.core.datacollector.dto.model.HostLayer;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.CapacityScanCache;
import com.ibm.ilmt.core.etl.core.actions.vmman.MergeVmManagerDataAction;
import com.ibm.ilmt.core.etl.core.actions.vmman.utils.VirtualUUIDsCache;
import com.ibm.ilmt.core.etl.core.actions.vmman.utils.VirtualizationUtils;
import com.ibm.ilmt.core.util.vmmanager.model.VirtualizationType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.EqualsUtil;
import com.ibm.license.mgmt.util.StringUtil;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Merges the hosts of a capacity report, in a cluster or standalone. A host on whose guests an agent
 * runs (or any host, with the setting storeHwDataForAllVMManagerNodes) becomes a node, a managed
 * server of the VM manager, identified by the host's UUID: named by its serial number (its UUID
 * when the VM manager does not tell it), in the host's cluster from the scan time on, with its
 * cores, sockets and processor as measures of its node layer. Its guests are merged then. The
 * processor type (and so the PVUs per core) of the host comes from the capacity scans of the agents
 * on its guests, which see the host's processor; the host's sockets choose among the types of the
 * PVU table. A host whose UUID another VM manager's report being merged has already is left out.
 */
public class MergeHostStrategy extends AbstractMergingStrategy {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = MergeHostStrategy.class.getSimpleName();

	/** what the hash of a host's node is made of, followed by the host UUID */
	private static final String HOST_NODE_PART_PREFIX = "VMMAN_HOST-";

	private static final String NO_VALUE = "-";

	private static final String POWER_PLATFORM = "ppc64";

	private static final String X86_PLATFORM = "x86_64";

	private static final int MAX_BRAND_STRING_LENGTH = 100;

	private static final String INVALID_UUID_CODE = "CODVN0001E";

	protected MergeGuestStrategy guestStrategy;

	/** the cluster of the hosts being merged, null for standalone hosts */
	protected ClusterBO clusterBO;

	/**
	 * Static totals over all strategy instances, put back through the setters.
	 */
	private static long numberOfProcessedHosts = 0;
	private static long numberOfSkippedHosts = 0;

	/**
	 * Lower-cased host UUID to a description of the host that claimed it first. Its lock also
	 * guards processedUUIDsPerVMManagerId and mergedClusters.
	 */
	private static Map<String, String> processedUUIDs = new HashMap<String, String>();
	/**
	 * Lets one VM manager's claims be released without touching those of other managers.
	 */
	private static Map<Long, Set<String>> processedUUIDsPerVMManagerId = new HashMap<Long, Set<String>>();

	/** the clusters whose hosts were merged, for PostprocessMergeStep */
	private static Set<Long> mergedClusters = new HashSet<Long>();

	protected void setGuestStrategy(MergeGuestStrategy guestStrategy) {
		this.guestStrategy = guestStrategy;
	}

	/**
	 * Prepares the strategy for the hosts of another cluster (or the standalone hosts).
	 */
	public void reset() {
		clusterBO = null;
	}

	public void setClusterBO(ClusterBO clusterBO) {
		this.clusterBO = clusterBO;
		if (clusterBO != null) {
			// Under the processedUUIDs lock, like every access to mergedClusters.
			synchronized (processedUUIDs) {
				mergedClusters.add(Long.valueOf(clusterBO.getOid()));
			}
		}
	}

	/**
	 * Adds the host UUID from the VM manager to the hosts being merged, unless it is there already.
	 * 
	 * @return whether it was added
	 */
	private static boolean addProcessingHost(Long vmManagerId, String uuid, String hostname) {
		synchronized (processedUUIDs) {
			// The first report to claim a UUID wins. Later hosts with that UUID are skipped until
			// the claim is released.
			if (processedUUIDs.containsKey(uuid)) {
				return false;
			}
			// Used only in the warning about a skipped duplicate.
			processedUUIDs.put(uuid, "host " + hostname + " of VM manager " + vmManagerId);
			Set<String> uuids = processedUUIDsPerVMManagerId.get(vmManagerId);
			if (uuids == null) {
				uuids = new HashSet<String>();
				processedUUIDsPerVMManagerId.put(vmManagerId, uuids);
			}
			uuids.add(uuid);
			return true;
		}
	}

	/**
	 * Removes the hosts of the VM manager from the hosts being merged.
	 */
	public static void removeProcessedHostsForVMManager(Long vmManagerId) {
		synchronized (processedUUIDs) {
			Set<String> uuids = processedUUIDsPerVMManagerId.remove(vmManagerId);
			if (uuids != null) {
				// Only the UUIDs this manager added are removed; other managers' claims stay.
				processedUUIDs.keySet().removeAll(uuids);
			}
		}
	}

	/**
	 * Forgets all hosts being merged and the merged clusters.
	 */
	public static void cleanSynchronizedCollections() {
		synchronized (processedUUIDs) {
			processedUUIDs.clear();
			processedUUIDsPerVMManagerId.clear();
			mergedClusters.clear();
		}
	}

	/**
	 * @return the clusters whose hosts were merged since the last call
	 */
	public static Set<Long> takeMergedClusters() {
		synchronized (processedUUIDs) {
			// The set is swapped rather than copied: the caller owns the returned set, and later
			// merges fill a new one.
			Set<Long> clusters = mergedClusters;
			mergedClusters = new HashSet<Long>();
			return clusters;
		}
	}

	public void process(Collection<HostLayer> hosts) throws IBMSlmException {
		for (HostLayer host : hosts) {
			// Lower-cased so UUIDs that differ only in case are one host and hash to the same
			// node.
			String uuid = host.getUuid().toLowerCase(Locale.US);
			// The UUID is claimed even when the host is then skipped for lack of agents, so the
			// same host in another report is skipped as well.
			if (!addProcessingHost(Long.valueOf(root.getId()), uuid, host.getName())) {
				numberOfSkippedHosts++;
				String processed;
				synchronized (processedUUIDs) {
					processed = processedUUIDs.get(uuid);
				}
				LT.warning(CLASSNAME, "process", "The host UUID " + uuid + " of host " + host.getName()
						+ " of VM manager " + root.getUrl() + " is merged already as " + processed
						+ "; skipping the duplicated host");
				continue;
			}
			// Each stored host is committed on its own, so a later failure does not roll it back.
			if (isStoreHwDataForAllVMManagerNodesEnabled() || isAnyAgentDeployedOnAnyHostGuests(host)) {
				processHost(host, uuid);
				commitData();
				numberOfProcessedHosts++;
			} else {
				LT.debug(CLASSNAME, "process", String.format(
						"There is no agent installed on any virtual machine of the host. Skipping processing of the host %s (%s)",
						host.getName(), uuid));
				numberOfSkippedHosts++;
			}
		}
	}

	/**
	 * @return whether an agent runs on any guest of the host
	 */
	public boolean isAnyAgentDeployedOnAnyHostGuests(HostLayer host) throws IBMSlmException {
		for (GuestLayer guest : host.getGuestLayer()) {
			if (guestStrategy.isAgentDeployedOnGuest(guest)) {
				return true;
			}
		}
		return false;
	}

	private void processHost(HostLayer host, String uuid) throws IBMSlmException {
		// One timestamp, the report's, is used for node, cluster, measure and agent times.
		Date scanTime = root.getTimestampAsDate();
		NodeBO node = saveHostNode(host, uuid, scanTime);
		if (clusterBO != null) {
			clusterBO.addNode(node.getOid(), scanTime);
		} else {
			// A standalone host leaves any cluster it was in, as of the scan time.
			ClusterBO.removeNodeFromClusters(node.getOid(), scanTime);
		}
		// Measures are stored on the node layer, not on the node itself.
		VMBO nodeLayer = VMBO.findOrInsertNodeLayer(node);

		// the processor type: the host's own, else the one the agents on its guests saw before
		String processorType = MeasureBO.findCurrentNodeQualifier(node.getOid(), Metric.PROCESSOR_TYPE.getId());
		// The host's own stored type is kept; the guests' agents are asked only when there is
		// none.
		if (processorType == null) {
			processorType = findProcessorTypeOfGuests(host, node.getOid());
		}
		storeHostMeasures(host, nodeLayer, processorType, scanTime);
		// the host stays when the merge of a guest fails and is rolled back
		commitData();

		// Node, node layer and host must be set before the guests are merged.
		guestStrategy.setNode(node);
		guestStrategy.setNodeLayer(nodeLayer);
		guestStrategy.setHost(host);
		guestStrategy.process(host.getGuestLayer());

		// Runs after the guest merge, which collects the agents to update.
		updateLastManagedTime(scanTime);
		// Uses the processor type chosen before the guests were merged.
		updateServerCoreType(node, host, processorType, scanTime);
	}

	/**
	 * Stores the node of the host: a new one from the scan time on, an existing one with the values
	 * of the report; the node is marked as a server of the VM manager.
	 */
	private NodeBO saveHostNode(HostLayer host, String uuid, Date scanTime) throws IBMSlmException {
		// Same UUID gives the same hash, so a host maps to one node across reports and VM
		// managers.
		String hash = EncryptionUtils.generateHash(HOST_NODE_PART_PREFIX + uuid);
		// With no serial number the node is named by its UUID; a missing vendor or model becomes
		// "-".
		String name = StringUtil.isNotBlank(host.getSerialNumber()) ? host.getSerialNumber().trim() : uuid;
		String manufacturer = StringUtil.isNotBlank(host.getVendor()) ? host.getVendor().trim() : NO_VALUE;
		String model = StringUtil.isNotBlank(host.getModel()) ? host.getModel().trim() : NO_VALUE;
		// Any host whose CPU model does not mention POWER counts as x86_64.
		String platform = isPowerHost(host) ? POWER_PLATFORM : X86_PLATFORM;

		NodeBO node = NodeBO.findByHash(hash);
		boolean save = true;
		if (node == null) {
			node = new NodeBO();
			node.setHash(hash);
			node.setHardwareType(NO_VALUE);
			node.setCreationTime(scanTime);
			LT.debug(CLASSNAME, "saveHostNode", "New node of host " + host.getName() + " (" + uuid + ")");
		} else {
			// Saving is skipped only when name, manufacturer, model and platform are unchanged and
			// the plugin time is not before the scan time.
			save = !(EqualsUtil.areEqual(name, node.getName())
					&& EqualsUtil.areEqual(manufacturer, node.getHardwareManufacturer())
					&& EqualsUtil.areEqual(model, node.getHardwareModel())
					&& EqualsUtil.areEqual(platform, node.getPlatform()) && node.getPluginTime() != null
					&& !node.getPluginTime().before(scanTime));
		}
		if (save) {
			node.setName(name);
			node.setHardwareManufacturer(manufacturer);
			node.setHardwareModel(model);
			node.setPlatform(platform);
			// Plugin time only moves forward, but an older report still writes its name and
			// hardware values when they differ.
			if (node.getPluginTime() == null || node.getPluginTime().before(scanTime)) {
				node.setPluginTime(scanTime);
			}
			node.save();
		}
		// Set on every merge, even when the node was not saved.
		node.setVmManager(manager.getOid());
		return node;
	}

	private static boolean isPowerHost(HostLayer host) {
		// Case-insensitive: "POWER9" and "power8" both count.
		return host.getCpuModel() != null && host.getCpuModel().toLowerCase(Locale.US).contains("power");
	}

	/**
	 * @return the processor type (qualifier of PROCESSOR_TYPE) of the first other node, one that an
	 *         agent on a guest of the host ran on, that has one; null when none has
	 */
	private String findProcessorTypeOfGuests(HostLayer host, long nodeOid) throws IBMSlmException {
		for (GuestLayer guest : host.getGuestLayer()) {
			VMDAO.VMCacheData agent = findAgentOnGuest(guest);
			// Skips agents with no node and an agent on the host's own node, whose type was
			// already looked up and was null.
			if (agent != null && agent.getNodeId() != null && agent.getNodeId().longValue() != nodeOid) {
				String processorType = MeasureBO.findCurrentNodeQualifier(agent.getNodeId().longValue(),
						Metric.PROCESSOR_TYPE.getId());
				if (processorType != null) {
					return processorType;
				}
			}
		}
		return null;
	}

	/**
	 * @return what is known of the agent on the guest (by its UUID or, for VMware, its UUID in the
	 *         other byte order), null when no agent runs on it or its UUID is not valid
	 */
	private static VMDAO.VMCacheData findAgentOnGuest(GuestLayer guest) throws IBMSlmException {
		try {
			VMDAO.VMCacheData agent = VirtualUUIDsCache.getVMCacheData(guest.getUuid());
			// A vSphere guest UUID is tried again in the other byte order when the first lookup
			// misses.
			if (agent == null && guest.getVirtualTechnology() == VirtualizationType.VMWARE_V_SPHERE) {
				agent = VirtualUUIDsCache
						.getVMCacheData(VirtualizationUtils.revertVMWareUUID(guest.getUuid().toLowerCase(Locale.US)));
			}
			return agent;
		} catch (IBMSlmException e) {
			// A malformed guest UUID means no agent; every other error is passed on.
			if (INVALID_UUID_CODE.equals(e.getErrorCode())) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * Stores the cores, sockets, processor brand string and processor type of the host on its node layer.
	 */
	private void storeHostMeasures(HostLayer host, VMBO nodeLayer, String processorType, Date scanTime)
			throws IBMSlmException {
		List<MeasureBO> measures = new ArrayList<MeasureBO>();
		// Counts of zero or less are not stored. Eight cores are stored as 8 times the metric's
		// ratio.
		if (host.getCoresCount() > 0) {
			measures.add(hostMeasure(nodeLayer, Metric.TOTAL_CORES, host.getCoresCount() * Metric.TOTAL_CORES.getRATIO(),
					null, scanTime));
		}
		if (host.getCpuCount() > 0) {
			measures.add(hostMeasure(nodeLayer, Metric.TOTAL_PROCESSORS,
					host.getCpuCount() * Metric.TOTAL_PROCESSORS.getRATIO(), null, scanTime));
		}
		if (StringUtil.isNotBlank(host.getCpuModel())) {
			// Blanks collapse before the length check, so "Intel  Xeon " becomes "Intel Xeon".
			String brandString = StringUtil.trimAndRemoveDuplicatedSpaces(host.getCpuModel());
			if (brandString.length() > MAX_BRAND_STRING_LENGTH) {
				// Cut to 100 characters.
				brandString = brandString.substring(0, MAX_BRAND_STRING_LENGTH);
			}
			measures.add(hostMeasure(nodeLayer, Metric.PROCESSOR_BRAND_STRING, 0, brandString, scanTime));
		}
		if (processorType != null) {
			measures.add(hostMeasure(nodeLayer, Metric.PROCESSOR_TYPE, 0, processorType, scanTime));
		}
		// All measures of the host are handed over in one call.
		MeasureBO.process(measures);
	}

	private static MeasureBO hostMeasure(VMBO nodeLayer, Metric metric, int quantity, String qualifier, Date scanTime) {
		MeasureBO measure = new MeasureBO();
		measure.setTargetId(Long.valueOf(nodeLayer.getOid()));
		measure.setMetricId(metric.getId());
		measure.setQuantity(quantity);
		measure.setQualifier(qualifier);
		measure.setScanDate(scanTime);
		return measure;
	}

	/**
	 * Records the scan time as the last time a VM manager reported the agents merged on the host's
	 * guests; their capacity scans no longer decide their node.
	 */
	private void updateLastManagedTime(Date scanTime) throws IBMSlmException {
		Set<Long> agentIds = guestStrategy.getAgentIdToUpdateLastManagedTime();
		for (Long agentId : agentIds) {
			ComputerHwBO agent = new ComputerHwBO().findByID(agentId.longValue());
			// The last managed time only moves forward; an older report leaves a newer time alone.
			if (agent.getLastManagedUpdate() == null || agent.getLastManagedUpdate().before(scanTime)) {
				agent.setLastManagedUpdate(scanTime);
				agent.save();
			}
		}
		agentIds.clear();
	}

	/**
	 * Sets the current processor type of the host's node from its processor type and sockets in the
	 * PVU table of the scan day; the unknown processor type when the type is not known and the node
	 * has none yet.
	 */
	private void updateServerCoreType(NodeBO node, HostLayer host, String processorType, Date scanTime)
			throws IBMSlmException {
		Long nodeOid = Long.valueOf(node.getOid());
		ServerCoreTypeRelCurrentBO current = ServerCoreTypeRelCurrentBO.load(nodeOid);
		// Without a processor type, an existing current type stays. Only a node with none gets the
		// unknown type.
		if (processorType == null) {
			if (current == null) {
				ProcessorTypeBO unknown = ProcessorTypeBO.loadUnknown();
				new ServerCoreTypeRelCurrentBO(nodeOid, unknown.getOid(), cpuName(unknown),
						ProcessorTypeValues.UNK_PVU_PER_CORE.longValue()).insert();
			}
			return;
		}
		// Uses the import's shared cache when one is set, else a new cache.
		CapacityScanCache cache = MergeVmManagerDataAction.cache != null ? MergeVmManagerDataAction.cache
				: new CapacityScanCache();
		ProcessorValue value = IPLAValueUnitsAlgorithm.getProcessorValue(cache.getValueUnitsTableHandlerForDate(scanTime),
				processorType, null,
				host.getCpuCount() > 0 ? Integer.valueOf(host.getCpuCount() * Metric.TOTAL_PROCESSORS.getRATIO()) : null,
				null, false);
		ProcessorTypeBO type = new ProcessorTypeBO();
		type.load(value.getOid());
		// A type with no PVUs in the table counts as the unknown type's PVUs per core.
		long pvu = (value.getValueUnits() == null ? ProcessorTypeValues.UNK_PVU_PER_CORE : value.getValueUnits())
				.longValue();
		ServerCoreTypeRelCurrentBO coreType = new ServerCoreTypeRelCurrentBO(nodeOid, value.getOid(), cpuName(type), pvu);
		if (current == null) {
			coreType.insert();
		} else if (current.getProcessorTypeRelId() != value.getOid()) {
			coreType.update();
		}
	}

	private static String cpuName(ProcessorTypeBO type) {
		// The four display values joined by single spaces.
		return type.getVendorDisplayValue() + " " + type.getBrandDisplayValue() + " " + type.getTypeDisplayValue() + " "
				+ type.getModelDisplayValue();
	}

	public static long getNumberOfProcessedHosts() {
		return numberOfProcessedHosts;
	}

	public static void setNumberOfProcessedHosts(long numberOfProcessedHosts) {
		MergeHostStrategy.numberOfProcessedHosts = numberOfProcessedHosts;
	}

	public static long getNumberOfSkippedHosts() {
		return numberOfSkippedHosts;
	}

	public static void setNumberOfSkippedHosts(long numberOfSkippedHosts) {
		MergeHostStrategy.numberOfSkippedHosts = numberOfSkippedHosts;
	}
}
