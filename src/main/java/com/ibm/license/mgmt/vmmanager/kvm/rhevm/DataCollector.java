package com.ibm.license.mgmt.vmmanager.kvm.rhevm;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.Cluster;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.Clusters;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.Host;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.Hosts;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.VM;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.VMs;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientRuntimeException;

/**
 * Reads the VMs, hosts and clusters of a RHEV-M manager through its REST API version 3 (GET
 * /api/vms, /api/hosts, /api/clusters) with the connected client, and hands them to the
 * hierarchy builder.
 */
public class DataCollector {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = DataCollector.class.getName();

	private final RhevmConnector connector;

	private final HierarchyBuilder hierarchyBuilder;

	/**
	 * @param connector a connected connector, whose client and API address are used
	 */
	public DataCollector(RhevmConnector connector, HierarchyBuilder hierarchyBuilder) {
		this.connector = connector;
		this.hierarchyBuilder = hierarchyBuilder;
	}

	public void retrieveVMsData() throws VmManagerException {
		for (VM vm : get("vms", VMs.class).getVMs()) { //$NON-NLS-1$
			hierarchyBuilder.addVM(vm);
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
		String url = connector.getApiEntryPointUrl().replaceAll("/+$", "") + "/" + collection; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		LT.debug(CLASS_NAME, "get", "Reading " + url); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			ClientResponse response = connector.getWinkRestClient().resource(url).accept("application/xml").get(); //$NON-NLS-1$
			// Any status other than 200 fails the whole read. The body is logged as text to show
			// the manager's reason.
			if (response.getStatusCode() != 200) {
				LT.info(CLASS_NAME, "get", String.format("The RHEV-M manager answered %s with HTTP %s: %s", url, //$NON-NLS-1$ //$NON-NLS-2$
						response.getStatusCode(), response.getEntity(String.class)));
				// Thrown inside the try but not caught by it, so it is not wrapped a second time.
				throw new VmManagerException("CODVM0000E", new Object[] { "HTTP " + response.getStatusCode() + " for " + url }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return response.getEntity(type);
		} catch (ClientRuntimeException | ClassCastException e) {
			LT.error(CLASS_NAME, "get", e); //$NON-NLS-1$
			throw new VmManagerException("CODVM0000E", e); //$NON-NLS-1$
		}
	}
}
