package com.ibm.license.mgmt.vmmanager.kvm.rhevm;

import com.ibm.ilmt.core.util.vmmanager.model.Cluster;
import com.ibm.ilmt.core.util.vmmanager.model.Guest;
import com.ibm.ilmt.core.util.vmmanager.model.Host;
import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.ilmt.core.util.vmmanager.model.VirtualizationType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.CPU;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.VM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the virtualization hierarchy of a RHEV-M manager from the VMs, hosts and clusters its
 * REST API version 3 lists, in that order: each running VM goes to the host it runs on, each host
 * into its cluster (or stands alone), and the clusters with hosts into the root. A host is
 * identified by its BIOS UUID (the manager's id when the hardware is unknown) and named by its
 * address. A host without processor topology (not responding) is left out, and so are the VMs on
 * it or without topology; the hierarchy is then marked as processed partially.
 * The mapping of the API beans is here; {@link HierarchyBuilderV4} maps those of version 4.
 */
public class HierarchyBuilder {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = HierarchyBuilder.class.getName();

	/** the VM states in which a VM runs on a host */
	private static final List<String> RUNNING_STATES = Arrays.asList("up", "powering_up", "powering_down", "migrating", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"reboot_in_progress"); //$NON-NLS-1$

	private final Root root;

	/** the guests of each host, by the manager's host id */
	private final Map<String, List<Guest>> guestsByHostId = new LinkedHashMap<String, List<Guest>>();

	/** the hosts, by the manager's host id */
	private final Map<String, Host> hostsById = new LinkedHashMap<String, Host>();

	/** the manager's cluster id of each host, by the manager's host id */
	private final Map<String, String> clusterIdByHostId = new HashMap<String, String>();

	/**
	 * The clusters, by the manager's cluster id.
	 */
	private final Map<String, Cluster> clustersById = new LinkedHashMap<String, Cluster>();

	public HierarchyBuilder(Root root) {
		this.root = root;
	}

	public void addVM(VM vm) {
		// Each missing part of the bean becomes null, and addGuest and addHost decide what null
		// means.
		CPU.Topology topology = vm.getCpu() == null ? null : vm.getCpu().getTopology();
		addGuest(vm.getId(), vm.getName(), vm.getStatus() == null ? null : vm.getStatus().getState(),
				vm.getHost() == null ? null : vm.getHost().getId(), topology == null ? null : topology.getSockets(),
				topology == null ? null : topology.getCores(), topology == null ? null : topology.getThreads(),
				vm.getGuestInfo() == null ? null : vm.getGuestInfo().getFqdn());
	}

	public void addHost(com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.Host host) {
		CPU.Topology topology = host.getCpu() == null ? null : host.getCpu().getTopology();
		com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.Host.HardwareInformation hardware = host.getHardwareInformation();
		addHost(host.getId(), host.getName(), host.getAddress(), host.getCluster() == null ? null : host.getCluster().getId(),
				topology == null ? null : topology.getSockets(), topology == null ? null : topology.getCores(),
				host.getCpu() == null ? null : host.getCpu().getName(), hardware == null ? null : hardware.getUuid(),
				hardware == null ? null : hardware.getManufacturer(), hardware == null ? null : hardware.getProductName());
	}

	public void addCluster(com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.Cluster cluster) {
		addCluster(cluster.getId(), cluster.getName());
	}

	/**
	 * Adds a VM if it runs.
	 * 
	 * @param cores the cores of a socket
	 * @param threads the threads of a core (null: 1)
	 */
	protected void addGuest(String id, String name, String state, String hostId, Integer sockets, Integer cores, Integer threads,
			String fqdn) {
		// A VM that is not running occupies no host, so leaving it out is not a partial result.
		if (!RUNNING_STATES.contains(state)) {
			return;
		}
		// The threads may be missing, but the host, sockets and cores are required.
		if (hostId == null || sockets == null || cores == null) {
			LT.warning(CLASS_NAME, "addGuest", "The running VM " + name + " (" + id + ") reports no " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ (hostId == null ? "host" : "processor topology") + "; it is left out."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			root.setProcessedPartially(true);
			return;
		}
		Guest guest = new Guest();
		guest.setExtId(id);
		// For example, 2 sockets of 4 cores with 2 threads give 16 CPUs; with no thread count they
		// give 8.
		guest.setCPUNum(sockets * cores * (threads == null ? 1 : threads));
		guest.setHostname(fqdn);
		// Kept by the manager's host id, the key used in hostsById.
		guestsByHostId.computeIfAbsent(hostId, k -> new ArrayList<Guest>()).add(guest);
	}

	/**
	 * Adds a host with the guests added for it.
	 * 
	 * @param cores the cores of a socket
	 */
	protected void addHost(String id, String name, String address, String clusterId, Integer sockets, Integer cores, String cpuName,
			String biosUuid, String manufacturer, String productName) {
		if (sockets == null || cores == null) {
			LT.warning(CLASS_NAME, "addHost", "The host " + name + " (" + id //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ ") reports no processor topology (not responding?); it is left out."); //$NON-NLS-1$
			root.setProcessedPartially(true);
			return;
		}
		Host host = new Host();
		// An empty UUID counts as missing.
		host.setExtId(biosUuid == null || biosUuid.isEmpty() ? id : biosUuid);
		host.setHostName(address == null || address.isEmpty() ? name : address);
		// The CPU number counts sockets and the total counts cores: 2 sockets of 8 cores give 2
		// and 16. Threads are not counted for hosts.
		host.setCpuNumber(sockets);
		host.setTotalCores(sockets * cores);
		host.setCpuDescription(cpuName);
		host.setVendor(manufacturer);
		host.setModel(productName);
		host.setType(VirtualizationType.KVM_RHEV_M);
		// Keyed by the manager's id, which VMs and clusters refer to, not by the external id. A
		// repeated id replaces the earlier host.
		hostsById.put(id, host);
		// A host with no cluster id stands alone in the root.
		if (clusterId != null) {
			clusterIdByHostId.put(id, clusterId);
		}
	}

	protected void addCluster(String id, String name) {
		Cluster cluster = new Cluster();
		cluster.setExtId(id);
		cluster.setName(name);
		// A repeated id replaces the earlier cluster.
		clustersById.put(id, cluster);
	}

	/**
	 * Puts the guests on their hosts and the hosts into their clusters or the root.
	 */
	public void buildHierarchy() {
		for (Map.Entry<String, List<Guest>> entry : guestsByHostId.entrySet()) {
			Host host = hostsById.get(entry.getKey());
			// The host was left out or never listed; its guests are dropped with it.
			if (host == null) {
				LT.warning(CLASS_NAME, "buildHierarchy", entry.getValue().size() + " running VMs are on the host " + entry.getKey() //$NON-NLS-1$ //$NON-NLS-2$
						+ ", which is left out; they are left out too."); //$NON-NLS-1$
				root.setProcessedPartially(true);
				continue;
			}
			for (Guest guest : entry.getValue()) {
				host.add(guest);
			}
		}
		for (Map.Entry<String, Host> entry : hostsById.entrySet()) {
			// A host without a cluster id, or whose cluster was not listed, finds no cluster and
			// goes into the root.
			Cluster cluster = clustersById.get(clusterIdByHostId.get(entry.getKey()));
			if (cluster != null) {
				cluster.add(entry.getValue());
			} else {
				root.add(entry.getValue());
			}
		}
		for (Cluster cluster : clustersById.values()) {
			// Clusters whose hosts were all left out, or that have none, stay out of the root.
			if (!cluster.getHosts().isEmpty()) {
				root.add(cluster);
			}
		}
	}
}
