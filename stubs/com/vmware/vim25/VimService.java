/*
 * Stand-in for the service class VimService of VMware's vSphere Web Services SDK (com.vmware.vim25,
 * not served): a plain vCenter stand-in. Each port it hands out (VimPortType, also a JAX-WS
 * BindingProvider whose request context takes the endpoint address) answers in-process, from the
 * inventory file of the vCenter whose URL is the endpoint address. Nothing goes over the network.
 *
 * Where the inventory files are: the system property com.vmware.vim25.inventory names one
 * inventory file, or a folder whose *.xml files are inventories (one vCenter each).
 *
 * An address no inventory names fails as an unknown host would; one with a known host but another
 * port as a refused connection; http for an https server with HTTP status 301, https for an http
 * server with an SSL error; another path with HTTP status 404 (each a javax.xml.ws.WebServiceException
 * with the message the JAX-WS client gives).
 *
 * Inventory file format (XML; attributes in [] are optional):
 *
 *   <vcenter url="https://vc.example.test/sdk" user="administrator@vsphere.local" password="secret"
 *            [fullName="VMware vCenter Server 7.0.3 build-19193900"] [version="7.0.3"]
 *            [apiVersion="7.0.3.0"] [apiType="VirtualCenter"]>
 *     <cluster name="Cluster-A">            a cluster (ClusterComputeResource) and its hosts
 *       <host .../>
 *     </cluster>
 *     <host name="esx1.example.test"         a host (HostSystem); outside a cluster it is standalone
 *           [uuid="4c4c4544-0042-..."]       its BIOS UUID; without it the host reports no hardware
 *                                            summary, as a disconnected host does
 *           [vendor="Dell Inc."] [model="PowerEdge R740"] [cpuModel="Intel(R) Xeon(R) Gold 6130"]
 *           [cpuPackages="2"] [cpuCores="32"] [cpuThreads="64"]   cores and threads of all packages
 *           [serialNumber="7XYZ123"]>
 *       <vm name="db01"                      a virtual machine (VirtualMachine) registered on the host
 *           [uuid="4211a3b4-..."]            its BIOS UUID; without it the VM reports no configuration,
 *                                            as an inaccessible VM does
 *           [cpus="4"] [powerState="poweredOn|poweredOff|suspended"] [template="false"]
 *           [hostName="db01.example.test"]/> the guest's host name (from VMware Tools)
 *     </host>
 *   </vcenter>
 *
 * Defaults: cpuPackages 1, cpuCores 1, cpuThreads = cpuCores, cpus 1, powerState poweredOn,
 * template false, apiType VirtualCenter, version 7.0.3, apiVersion 7.0.3.0,
 * fullName "VMware vCenter Server " + version.
 *
 * Properties served (RetrievePropertiesEx): ClusterComputeResource and ComputeResource: name;
 * HostSystem: name, parent, summary.hardware, hardware.systemInfo.serialNumber; VirtualMachine:
 * name, config.uuid, config.hardware.numCPU, config.template, runtime.powerState, runtime.host,
 * guest.hostName. Objects are visited from container views (ViewManager.CreateContainerView on the
 * root folder or on a cluster) through TraversalSpecs over "view", "parent" or "runtime.host".
 */
package com.vmware.vim25;

/**
 * Unlike the SDK's VimService, which extends javax.xml.ws.Service, this class extends nothing and
 * takes no WSDL location.
 */
public class VimService {

	/** the system property naming the inventory file or folder */
	static final String INVENTORY_PROPERTY = "com.vmware.vim25.inventory";

	/**
	 * @return a new port, with its own endpoint address and session
	 */
	public VimPortType getVimPort() {
		return new InventoryVimPort();
	}
}
