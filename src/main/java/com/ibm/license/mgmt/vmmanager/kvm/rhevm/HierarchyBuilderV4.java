/*
 * Passes the version 4 beans of VMs, hosts and clusters, one at a time, to the addGuest, addHost
 * and addCluster methods inherited from HierarchyBuilder, which gets the Root from the
 * constructor. Every nested part that may be missing, such as cpu, topology, a host or cluster
 * link, or the hardware information, is checked before it is read. A missing part therefore passes
 * null values rather than throwing.
 */
package com.ibm.license.mgmt.vmmanager.kvm.rhevm;

import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4.Cluster;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4.Cpu;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4.Host;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4.Vm;

/**
 * Builds the virtualization hierarchy of an oVirt / RHV manager from the VMs, hosts and clusters
 * its REST API version 4 lists, by the rules of {@link HierarchyBuilder}.
 */
public class HierarchyBuilderV4 extends HierarchyBuilder {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public HierarchyBuilderV4(Root root) {
		super(root);
	}

	/**
	 * The status goes on as the plain string of the version 4 bean. A VM with no host link gets a
	 * null host id, and a VM with no cpu or topology gets null sockets, cores and threads.
	 */
	public void addVm(Vm vm) {
		Cpu.Topology topology = vm.getCpu() == null ? null : vm.getCpu().getTopology();
		addGuest(vm.getId(), vm.getName(), vm.getStatus(), vm.getHost() == null ? null : vm.getHost().getId(),
				topology == null ? null : topology.getSockets(), topology == null ? null : topology.getCores(),
				topology == null ? null : topology.getThreads(), vm.getFqdn());
	}

	/**
	 * The host topology's threads are not passed, only sockets and cores. The cpu name is read
	 * from the cpu itself, so it is still passed when the topology alone is missing.
	 */
	public void addHost(Host host) {
		Cpu.Topology topology = host.getCpu() == null ? null : host.getCpu().getTopology();
		Host.HardwareInformation hardware = host.getHardwareInformation();
		addHost(host.getId(), host.getName(), host.getAddress(), host.getCluster() == null ? null : host.getCluster().getId(),
				topology == null ? null : topology.getSockets(), topology == null ? null : topology.getCores(),
				host.getCpu() == null ? null : host.getCpu().getName(), hardware == null ? null : hardware.getUuid(),
				hardware == null ? null : hardware.getManufacturer(), hardware == null ? null : hardware.getProductName());
	}

	public void addCluster(Cluster cluster) {
		addCluster(cluster.getId(), cluster.getName());
	}
}
