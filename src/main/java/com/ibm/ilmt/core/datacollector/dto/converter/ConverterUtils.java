package com.ibm.ilmt.core.datacollector.dto.converter;

import com.ibm.ilmt.core.datacollector.dto.model.CapacityReport;
import com.ibm.ilmt.core.datacollector.dto.model.ClusterLayer;
import com.ibm.ilmt.core.datacollector.dto.model.GuestLayer;
import com.ibm.ilmt.core.datacollector.dto.model.HostLayer;
import com.ibm.ilmt.core.util.vmmanager.model.Cluster;
import com.ibm.ilmt.core.util.vmmanager.model.Guest;
import com.ibm.ilmt.core.util.vmmanager.model.Host;
import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.ilmt.core.util.vmmanager.model.VirtualizationType;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Turns the virtualization hierarchy a connector read from a VM manager into the layers of a
 * capacity report.
 */
public final class ConverterUtils {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private ConverterUtils() {
	}

	/**
	 * Adds the clusters and the standalone hosts of the hierarchy, with their hosts and guests, to
	 * the report. A guest runs on the virtualization technology of its host or, when the host does
	 * not tell, on that of the report.
	 * 
	 * @param root the hierarchy; null (the VM manager could not be read) adds nothing
	 * @param skipEmptyLayers whether hosts without guests and clusters without such hosts are left out
	 */
	public static void fillRootIntoCapacityReport(Root root, CapacityReport report, boolean skipEmptyLayers) {
		if (root == null) {
			return;
		}
		// The report's technology is looked up once and is used for every host that does not give
		// a type of its own.
		VirtualizationType reportTechnology = VirtualizationType.getByText(report.getVirtualTechnology());
		for (Cluster cluster : root.getClusters()) {
			ClusterLayer clusterLayer = new ClusterLayer();
			clusterLayer.setId(cluster.getExtId());
			clusterLayer.setName(cluster.getName());
			for (Host host : cluster.getHosts()) {
				// With skipEmptyLayers, a host without guests is left out. The cluster test below
				// counts only the hosts kept here, so a cluster whose hosts all lack guests is
				// left out as well.
				if (!skipEmptyLayers || !host.getVMs().isEmpty()) {
					clusterLayer.getHostLayer().add(toHostLayer(host, reportTechnology));
				}
			}
			if (!skipEmptyLayers || !clusterLayer.getHostLayer().isEmpty()) {
				report.getClusterLayer().add(clusterLayer);
			}
		}
		// These are the hosts in no cluster. They go into the report's own host list, not into a
		// cluster layer.
		for (Host host : root.getHosts()) {
			if (!skipEmptyLayers || !host.getVMs().isEmpty()) {
				report.getHostLayer().add(toHostLayer(host, reportTechnology));
			}
		}
	}

	/**
	 * Copies the host's identity and hardware. Every guest is given the same technology: the
	 * host's type, or the report's when the host has none.
	 */
	private static HostLayer toHostLayer(Host host, VirtualizationType reportTechnology) {
		HostLayer hostLayer = new HostLayer();
		hostLayer.setUuid(host.getExtId());
		hostLayer.setName(host.getHostName());
		hostLayer.setSerialNumber(host.getSerialNumber());
		hostLayer.setVendor(host.getVendor());
		hostLayer.setModel(host.getModel());
		hostLayer.setCpuModel(host.getCpuDescription());
		hostLayer.setCpuCount(host.getCpuNumber());
		hostLayer.setCoresCount(host.getTotalCores());
		// When neither the host nor the report gives a technology, this is null, and the validator
		// refuses the guest's required virtualTechnology.
		VirtualizationType technology = host.getType() != null ? host.getType() : reportTechnology;
		for (Guest guest : host.getVMs()) {
			GuestLayer guestLayer = new GuestLayer();
			guestLayer.setUuid(guest.getExtId());
			guestLayer.setHostname(guest.getHostname());
			guestLayer.setVpCount(guest.getCPUNum());
			guestLayer.setVirtualTechnology(technology);
			hostLayer.getGuestLayer().add(guestLayer);
		}
		return hostLayer;
	}
}
