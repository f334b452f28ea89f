package com.ibm.license.mgmt.vmmanager.kvm.rhevm;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4.Cluster;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4.Clusters;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4.Host;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4.Hosts;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4.Vm;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4.Vms;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.net.URISyntaxException;

/**
 * Reads the VMs, hosts and clusters of an oVirt / RHV manager through its REST API version 4 (GET
 * /ovirt-engine/api/vms, hosts, clusters) with the connector's token and session, and hands them to
 * the hierarchy builder.
 */
public class DataCollectorV4 {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = DataCollectorV4.class.getName();

	private final RhevmConnectorV4 connector;

	private final HierarchyBuilderV4 hierarchyBuilder;

	/**
	 * @param connector a connected connector, whose requests carry its token
	 */
	public DataCollectorV4(RhevmConnectorV4 connector, HierarchyBuilderV4 hierarchyBuilder) {
		this.connector = connector;
		this.hierarchyBuilder = hierarchyBuilder;
	}

	public void retrieveVMsData() throws VmManagerException {
		for (Vm vm : get("vms", Vms.class).getVms()) { //$NON-NLS-1$
			hierarchyBuilder.addVm(vm);
		}
	}

	public void retrieveHostsData() throws VmManagerException {
		for (Host host : get("hosts", Hosts.class).getHosts()) { //$NON-NLS-1$
			hierarchyBuilder.addHost(host);
		}
	}

	/**
	 * Must run after the VMs and hosts are read: building places only the guests and hosts added
	 * by then.
	 */
	public void retrieveClustersDataAndBuildHierarchy() throws VmManagerException {
		for (Cluster cluster : get("clusters", Clusters.class).getClusters()) { //$NON-NLS-1$
			hierarchyBuilder.addCluster(cluster);
		}
		hierarchyBuilder.buildHierarchy();
	}

	/**
	 * @param collection the collection below the API entry point
	 * @throws VmManagerException CODVM0000E when the collection can't be read
	 */
	private <T> T get(String collection, Class<T> type) throws VmManagerException {
		// Trailing slashes are dropped so the collection joins with exactly one:
		// ".../ovirt-engine/api/" and "hosts" give ".../ovirt-engine/api/hosts".
		String url = connector.getApiEntryPointUrl().replaceAll("/+$", "") + "/" + collection; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		LT.debug(CLASS_NAME, "get", "Reading " + url); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			ClientResponse response = connector.getResourceFromURI(url).get(ClientResponse.class);
			// Any status other than 200 fails the whole read. The body is logged as text to show
			// the manager's reason.
			if (response.getStatus() != 200) {
				LT.info(CLASS_NAME, "get", String.format("The oVirt manager answered %s with HTTP %s: %s", url, //$NON-NLS-1$ //$NON-NLS-2$
						response.getStatus(), response.getEntity(String.class)));
				// Thrown inside the try but not caught by it, so it is not wrapped a second time.
				throw new VmManagerException("CODVM0000E", new Object[] { "HTTP " + response.getStatus() + " for " + url }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			// A body that cannot be read as the type raises ClientHandlerException, which is
			// caught below.
			return response.getEntity(type);
		} catch (ClientHandlerException | UniformInterfaceException | URISyntaxException e) {
			LT.error(CLASS_NAME, "get", e); //$NON-NLS-1$
			throw new VmManagerException("CODVM0000E", e); //$NON-NLS-1$
		}
	}
}
