package com.ibm.license.mgmt.vmmanager.vmware;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.ilmt.core.util.vmmanager.model.Cluster;
import com.ibm.ilmt.core.util.vmmanager.model.Guest;
import com.ibm.ilmt.core.util.vmmanager.model.Host;
import com.ibm.ilmt.core.util.vmmanager.model.ManagerInfo;
import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.ilmt.core.util.vmmanager.model.VirtualizationType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.WebServiceException;

/**
 * Reads the clusters, hosts and virtual machines of a vCenter through its property collector
 * (over a container view of the whole inventory) and builds the virtualization hierarchy from them:
 * the hosts of a cluster go into the cluster, the other hosts stand alone, and each running virtual
 * machine goes to the host it runs on. Templates and virtual machines that are not powered on are
 * left out; a host without hardware summary (disconnected) or a running virtual machine without
 * configuration (inaccessible) is left out too, and the hierarchy is then marked as processed partially.
 */
public class DataCollector {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = DataCollector.class.getName();

	private static final String CLUSTER = "ClusterComputeResource"; //$NON-NLS-1$

	private static final String HOST = "HostSystem"; //$NON-NLS-1$

	private static final String VM = "VirtualMachine"; //$NON-NLS-1$

	/** the property of the host serial number, served from vSphere API 6.7 on */
	private static final String HOST_SERIAL = "hardware.systemInfo.serialNumber"; //$NON-NLS-1$

	/** objects per page of the property collector's results */
	private static final int PAGE_SIZE = 500;

	/**
	 * @param collectingHostnames report the names of hosts and guests (else a host is named by its UUID)
	 * @param collectingHostSerials report the serial numbers of the hosts (vSphere API 6.7 or later)
	 * @param info the about information of the vCenter, whose API version tells the properties it serves
	 * @throws VmManagerException CODVM0000E when the data can't be read
	 */
	public Root retrieveData(VimPortType services, ServiceContent content, boolean collectingHostnames, boolean collectingHostSerials,
			ManagerInfo info) throws VmManagerException {
		LT.entry(CLASS_NAME, "retrieveData"); //$NON-NLS-1$
		// The serial path is requested only when asked for and served by the API, so an older
		// vCenter is never asked for it.
		boolean serials = collectingHostSerials && servesHostSerial(info.getApiVersion());
		if (collectingHostSerials && !serials) {
			LT.warning(CLASS_NAME, "retrieveData", "The vSphere API version " + info.getApiVersion() //$NON-NLS-1$ //$NON-NLS-2$
					+ " does not report host serial numbers (from 6.7 on); they are not collected."); //$NON-NLS-1$
		}
		Map<String, Map<String, Object>> clusters = new LinkedHashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> hosts = new LinkedHashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> vms = new LinkedHashMap<String, Map<String, Object>>();
		try {
			for (ObjectContent object : retrieveObjects(services, content, serials)) {
				// The view holds only the three requested types, so whatever is neither cluster
				// nor host is taken as a virtual machine.
				String type = object.getObj().getType();
				Map<String, Object> properties = new HashMap<String, Object>();
				// A property the server leaves unset is missing here and reads as null below; the
				// checks in buildHierarchy rely on that.
				for (DynamicProperty property : object.getPropSet()) {
					properties.put(property.getName(), property.getVal());
				}
				(CLUSTER.equals(type) ? clusters : HOST.equals(type) ? hosts : vms).put(object.getObj().getValue(), properties);
			}
		} catch (RuntimeFaultFaultMsg | InvalidPropertyFaultMsg | WebServiceException e) {
			// Faults of the call and of the transport all reach the caller as CODVM0000E.
			LT.error(CLASS_NAME, "retrieveData", e); //$NON-NLS-1$
			throw new VmManagerException("CODVM0000E", e); //$NON-NLS-1$
		}
		Root root = buildHierarchy(clusters, hosts, vms, collectingHostnames);
		LT.exit(CLASS_NAME, "retrieveData"); //$NON-NLS-1$
		return root;
	}

	/**
	 * @return whether the API version (such as 7.0.3.0) is 6.7 or later
	 */
	static boolean servesHostSerial(String apiVersion) {
		// An unknown API version is treated as one without serial numbers.
		if (apiVersion == null) {
			return false;
		}
		String[] parts = apiVersion.split("\\."); //$NON-NLS-1$
		try {
			int major = Integer.parseInt(parts[0]);
			int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			return major > 6 || (major == 6 && minor >= 7);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Reads the clusters, hosts and virtual machines with the properties needed, page by page, over
	 * a container view of the root folder, which is destroyed afterwards.
	 */
	private List<ObjectContent> retrieveObjects(VimPortType services, ServiceContent content, boolean serials)
			throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
		// Recursive over the root folder, so objects in nested folders and datacenters are
		// included.
		ManagedObjectReference view = services.createContainerView(content.getViewManager(), content.getRootFolder(),
				Arrays.asList(CLUSTER, HOST, VM), true);
		try {
			TraversalSpec traverseView = new TraversalSpec();
			traverseView.setName("traverseView"); //$NON-NLS-1$
			traverseView.setType("ContainerView"); //$NON-NLS-1$
			traverseView.setPath("view"); //$NON-NLS-1$
			// Not skipped: the objects inside the view are what gets reported.
			traverseView.setSkip(Boolean.FALSE);

			ObjectSpec objectSpec = new ObjectSpec();
			objectSpec.setObj(view);
			// Skipped: the view itself is only the starting point and reports no properties.
			objectSpec.setSkip(Boolean.TRUE);
			objectSpec.getSelectSet().add(traverseView);

			PropertyFilterSpec filter = new PropertyFilterSpec();
			filter.getObjectSet().add(objectSpec);
			filter.getPropSet().add(propertySpec(CLUSTER, "name")); //$NON-NLS-1$
			PropertySpec hostProperties = propertySpec(HOST, "name", "parent", "summary.hardware"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (serials) {
				hostProperties.getPathSet().add(HOST_SERIAL);
			}
			filter.getPropSet().add(hostProperties);
			filter.getPropSet().add(propertySpec(VM, "name", "config.uuid", "config.hardware.numCPU", "config.template", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					"runtime.powerState", "runtime.host", "guest.hostName")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			RetrieveOptions options = new RetrieveOptions();
			// The server may return fewer objects per page than this.
			options.setMaxObjects(PAGE_SIZE);

			List<ObjectContent> objects = new ArrayList<ObjectContent>();
			RetrieveResult result = services.retrievePropertiesEx(content.getPropertyCollector(), Arrays.asList(filter), options);
			// A page carries a token while more remain; the loop ends on the first page without
			// one.
			while (result != null) {
				objects.addAll(result.getObjects());
				result = result.getToken() == null ? null
						: services.continueRetrievePropertiesEx(content.getPropertyCollector(), result.getToken());
			}
			LT.debug(CLASS_NAME, "retrieveObjects", "Retrieved " + objects.size() + " objects"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return objects;
		} finally {
			// Destroyed even when the retrieval fails, so views do not pile up in the server
			// session.
			services.destroyView(view);
		}
	}

	private static PropertySpec propertySpec(String type, String... paths) {
		PropertySpec spec = new PropertySpec();
		spec.setType(type);
		spec.getPathSet().addAll(Arrays.asList(paths));
		return spec;
	}

	/**
	 * Builds the hierarchy from the properties read; a cluster is added only at the end, once its
	 * hosts are known.
	 */
	private Root buildHierarchy(Map<String, Map<String, Object>> clusterProperties, Map<String, Map<String, Object>> hostProperties,
			Map<String, Map<String, Object>> vmProperties, boolean collectingHostnames) {
		Root root = new Root();

		// Linked map, so the clusters reach the root in the order they were retrieved.
		Map<String, Cluster> clusters = new LinkedHashMap<String, Cluster>();
		for (Map.Entry<String, Map<String, Object>> entry : clusterProperties.entrySet()) {
			Cluster cluster = new Cluster();
			cluster.setExtId(entry.getKey());
			cluster.setName((String) entry.getValue().get("name")); //$NON-NLS-1$
			clusters.put(entry.getKey(), cluster);
		}

		// Keyed by the managed object id, the value the runtime.host of a virtual machine refers
		// to.
		Map<String, Host> hosts = new HashMap<String, Host>();
		for (Map.Entry<String, Map<String, Object>> entry : hostProperties.entrySet()) {
			Map<String, Object> properties = entry.getValue();
			HostHardwareSummary hardware = (HostHardwareSummary) properties.get("summary.hardware"); //$NON-NLS-1$
			if (hardware == null) {
				LT.warning(CLASS_NAME, "buildHierarchy", "The host " + properties.get("name") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ " reports no hardware (disconnected?); it is left out."); //$NON-NLS-1$
				root.setProcessedPartially(true);
				continue;
			}
			Host host = new Host();
			// The host is identified by its hardware UUID, not by its managed object id.
			host.setExtId(hardware.getUuid());
			// Without host names the UUID stands in as the name.
			host.setHostName(collectingHostnames ? (String) properties.get("name") : hardware.getUuid()); //$NON-NLS-1$
			// Null when the serial path was not requested.
			host.setSerialNumber((String) properties.get(HOST_SERIAL));
			host.setTotalCores(hardware.getNumCpuCores());
			host.setCpuNumber(hardware.getNumCpuPkgs());
			host.setCpuDescription(hardware.getCpuModel());
			host.setVendor(hardware.getVendor());
			host.setModel(hardware.getModel());
			host.setType(VirtualizationType.VMWARE_V_SPHERE);
			hosts.put(entry.getKey(), host);

			ManagedObjectReference parent = (ManagedObjectReference) properties.get("parent"); //$NON-NLS-1$
			// A parent that is not among the clusters read, as for a standalone host, puts the
			// host at the root.
			Cluster cluster = parent == null ? null : clusters.get(parent.getValue());
			if (cluster != null) {
				cluster.add(host);
			} else {
				root.add(host);
			}
		}

		for (Map<String, Object> properties : vmProperties.values()) {
			// A missing power state counts as not running.
			if (properties.get("runtime.powerState") != VirtualMachinePowerState.POWERED_ON //$NON-NLS-1$
					|| Boolean.TRUE.equals(properties.get("config.template"))) { //$NON-NLS-1$
				continue;
			}
			ManagedObjectReference hostRef = (ManagedObjectReference) properties.get("runtime.host"); //$NON-NLS-1$
			Host host = hostRef == null ? null : hosts.get(hostRef.getValue());
			String uuid = (String) properties.get("config.uuid"); //$NON-NLS-1$
			// The host is null when it was left out above or never read; the UUID is null when the
			// configuration can't be read. Either marks the result partial.
			if (host == null || uuid == null) {
				LT.warning(CLASS_NAME, "buildHierarchy", "The running virtual machine " + properties.get("name") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ (uuid == null ? " reports no configuration (inaccessible?)" : " runs on a host left out") + "; it is left out."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				root.setProcessedPartially(true);
				continue;
			}
			Guest guest = new Guest();
			guest.setExtId(uuid);
			Integer cpus = (Integer) properties.get("config.hardware.numCPU"); //$NON-NLS-1$
			// A missing processor count is reported as 0.
			guest.setCPUNum(cpus == null ? 0 : cpus);
			if (collectingHostnames) {
				guest.setHostname((String) properties.get("guest.hostName")); //$NON-NLS-1$
			}
			host.add(guest);
		}

		for (Cluster cluster : clusters.values()) {
			// Clusters without hosts, such as one whose hosts were all left out, are not reported.
			if (!cluster.getHosts().isEmpty()) {
				root.add(cluster);
			}
		}
		return root;
	}
}
