/*
 * Part of the plain vCenter stand-in for VMware's vSphere Web Services SDK (com.vmware.vim25, not
 * served): the inventory of one vCenter, read from an inventory file (format: see VimService), and
 * the choice of the inventory an endpoint address reaches.
 */
package com.vmware.vim25;

import java.io.File;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Inventory {

	static final String ROOT_FOLDER = "group-d1";

	static final String PROPERTY_COLLECTOR = "propertyCollector";

	static final String VIEW_MANAGER = "ViewManager";

	static final String SESSION_MANAGER = "SessionManager";

	static final String SERVICE_INSTANCE = "ServiceInstance";

	/** the property paths each managed object type serves */
	private static final Map<String, Set<String>> PROPERTIES = new HashMap<String, Set<String>>();

	static {
		// Only these property paths are served, and a type not listed here, such as Folder, serves
		// none. retrievePropertiesEx throws InvalidPropertyFaultMsg for any other path, where
		// vCenter also answers the many other properties its objects have.
		Set<String> computeResource = new HashSet<String>(Arrays.asList("name"));
		PROPERTIES.put("ClusterComputeResource", computeResource);
		PROPERTIES.put("ComputeResource", computeResource);
		PROPERTIES.put("HostSystem",
				new HashSet<String>(Arrays.asList("name", "parent", "summary.hardware", "hardware.systemInfo.serialNumber")));
		PROPERTIES.put("VirtualMachine", new HashSet<String>(Arrays.asList("name", "config.uuid", "config.hardware.numCPU",
				"config.template", "runtime.powerState", "runtime.host", "guest.hostName")));
	}

	/** a managed object of the inventory: its reference, its parent and its property values */
	static class Entity {

		final ManagedObjectReference ref = new ManagedObjectReference();

		final Entity parent;

		final Map<String, Object> properties = new LinkedHashMap<String, Object>();

		Entity(String type, String value, Entity parent) {
			ref.setType(type);
			ref.setValue(value);
			this.parent = parent;
		}

		boolean isWithin(Entity container) {
			for (Entity e = parent; e != null; e = e.parent) {
				if (e == container) {
					return true;
				}
			}
			return false;
		}
	}

	final URI url;

	final String user;

	final String password;

	final AboutInfo about = new AboutInfo();

	final Entity rootFolder = new Entity("Folder", ROOT_FOLDER, null);

	/** all managed objects but the root folder, in inventory order, by value */
	final Map<String, Entity> entities = new LinkedHashMap<String, Entity>();

	private int lastId;

	private Inventory(File file) throws Exception {
		Element vcenter = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		if (!"vcenter".equals(vcenter.getTagName())) {
			throw new IllegalArgumentException("the root element is not <vcenter>");
		}
		url = new URI(required(vcenter, "url"));
		user = required(vcenter, "user");
		password = required(vcenter, "password");
		about.setApiType(attribute(vcenter, "apiType", "VirtualCenter"));
		about.setVersion(attribute(vcenter, "version", "7.0.3"));
		about.setApiVersion(attribute(vcenter, "apiVersion", "7.0.3.0"));
		about.setFullName(attribute(vcenter, "fullName", "VMware vCenter Server " + about.getVersion()));
		for (Element child : children(vcenter)) {
			if ("cluster".equals(child.getTagName())) {
				// Clusters and standalone hosts hang straight below the root folder here, with no
				// Datacenter or host folder between them as in vCenter. A traversal written for
				// that hierarchy therefore reaches nothing, while a container view over the root
				// folder finds them either way.
				Entity cluster = add("ClusterComputeResource", "domain-c", rootFolder);
				cluster.properties.put("name", required(child, "name"));
				for (Element host : children(child)) {
					addHost(host, cluster);
				}
			} else {
				Entity computeResource = add("ComputeResource", "domain-s", rootFolder);
				computeResource.properties.put("name", required(child, "name"));
				addHost(child, computeResource);
			}
		}
	}

	private void addHost(Element element, Entity computeResource) {
		if (!"host".equals(element.getTagName())) {
			throw new IllegalArgumentException("unexpected element <" + element.getTagName() + ">");
		}
		Entity host = add("HostSystem", "host-", computeResource);
		host.properties.put("name", required(element, "name"));
		host.properties.put("parent", computeResource.ref);
		if (element.hasAttribute("uuid")) {
			HostHardwareSummary hardware = new HostHardwareSummary();
			hardware.setUuid(element.getAttribute("uuid"));
			hardware.setVendor(attribute(element, "vendor", null));
			hardware.setModel(attribute(element, "model", null));
			hardware.setCpuModel(attribute(element, "cpuModel", null));
			hardware.setNumCpuPkgs(Short.parseShort(attribute(element, "cpuPackages", "1")));
			hardware.setNumCpuCores(Short.parseShort(attribute(element, "cpuCores", "1")));
			hardware.setNumCpuThreads(Short.parseShort(attribute(element, "cpuThreads", String.valueOf(hardware.getNumCpuCores()))));
			host.properties.put("summary.hardware", hardware);
		}
		if (element.hasAttribute("serialNumber")) {
			host.properties.put("hardware.systemInfo.serialNumber", element.getAttribute("serialNumber"));
		}
		for (Element vmElement : children(element)) {
			if (!"vm".equals(vmElement.getTagName())) {
				throw new IllegalArgumentException("unexpected element <" + vmElement.getTagName() + "> in a <host>");
			}
			Entity vm = add("VirtualMachine", "vm-", host);
			vm.properties.put("name", required(vmElement, "name"));
			vm.properties.put("runtime.host", host.ref);
			vm.properties.put("runtime.powerState", VirtualMachinePowerState.fromValue(attribute(vmElement, "powerState", "poweredOn")));
			if (vmElement.hasAttribute("uuid")) {
				vm.properties.put("config.uuid", vmElement.getAttribute("uuid"));
				vm.properties.put("config.hardware.numCPU", Integer.valueOf(attribute(vmElement, "cpus", "1")));
				vm.properties.put("config.template", Boolean.valueOf(attribute(vmElement, "template", "false")));
			}
			if (vmElement.hasAttribute("hostName")) {
				vm.properties.put("guest.hostName", vmElement.getAttribute("hostName"));
			}
		}
	}

	private Entity add(String type, String prefix, Entity parent) {
		Entity entity = new Entity(type, prefix + (++lastId), parent);
		entities.put(entity.ref.getValue(), entity);
		return entity;
	}

	private static List<Element> children(Element element) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static String required(Element element, String name) {
		if (!element.hasAttribute(name)) {
			throw new IllegalArgumentException("<" + element.getTagName() + "> without the attribute " + name);
		}
		return element.getAttribute(name);
	}

	private static String attribute(Element element, String name, String defaultValue) {
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}

	/**
	 * @return whether objects of the type serve the property path
	 */
	static boolean serves(String type, String path) {
		Set<String> paths = PROPERTIES.get(type);
		return paths != null && paths.contains(path);
	}

	/**
	 * @return the objects of the given types (all types when none is given) within the container:
	 *         with recursive, all objects below it, else its children
	 */
	List<ManagedObjectReference> contents(Entity container, List<String> types, boolean recursive) {
		List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
		for (Entity entity : entities.values()) {
			boolean within = recursive ? entity.isWithin(container) : entity.parent == container;
			if (within && (types == null || types.isEmpty() || types.contains(entity.ref.getType()))) {
				result.add(entity.ref);
			}
		}
		return result;
	}

	/**
	 * @return the inventory of the vCenter that the address reaches
	 * @throws WebServiceException as the JAX-WS client fails when no such vCenter answers there
	 */
	static Inventory forEndpoint(String address) {
		URI endpoint;
		try {
			endpoint = new URI(address);
		} catch (URISyntaxException | NullPointerException e) {
			throw new WebServiceException("Invalid endpoint address: " + address, e);
		}
		List<Inventory> sameHost = new ArrayList<Inventory>();
		for (Inventory inventory : loadAll()) {
			if (inventory.url.getHost() != null && inventory.url.getHost().equalsIgnoreCase(endpoint.getHost())) {
				sameHost.add(inventory);
			}
		}
		if (sameHost.isEmpty()) {
			UnknownHostException cause = new UnknownHostException(endpoint.getHost());
			throw new WebServiceException("HTTP transport error: " + cause + " (no inventory of the vCenter stand-in, "
					+ VimService.INVENTORY_PROPERTY + "=" + System.getProperty(VimService.INVENTORY_PROPERTY) + ", names this host)", cause);
		}
		List<Inventory> samePort = new ArrayList<Inventory>();
		for (Inventory inventory : sameHost) {
			if (port(inventory.url) == port(endpoint) || (isDefaultPort(inventory.url) && isDefaultPort(endpoint))) {
				samePort.add(inventory);
			}
		}
		if (samePort.isEmpty()) {
			ConnectException cause = new ConnectException("Connection refused");
			throw new WebServiceException("HTTP transport error: " + cause, cause);
		}
		String path = trimmed(endpoint.getPath());
		for (Inventory inventory : samePort) {
			if (!inventory.url.getScheme().equalsIgnoreCase(endpoint.getScheme())) {
				if ("https".equalsIgnoreCase(inventory.url.getScheme())) {
					throw new WebServiceException("The server sent HTTP status code 301: Moved Permanently");
				}
				SSLException cause = new SSLException("Unrecognized SSL message, plaintext connection?");
				throw new WebServiceException("HTTP transport error: " + cause, cause);
			}
			if (trimmed(inventory.url.getPath()).equals(path)) {
				return inventory;
			}
		}
		throw new WebServiceException("The server sent HTTP status code 404: Not Found");
	}

	/**
	 * @return the port, the scheme's default port when none is given
	 */
	private static int port(URI uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	/**
	 * @return whether the port is the scheme's default, where a server takes both its http and its
	 *         https requests
	 */
	private static boolean isDefaultPort(URI uri) {
		return port(uri) == ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
	}

	private static String trimmed(String path) {
		return path == null ? "" : path.replaceAll("/+$", "");
	}

	private static List<Inventory> loadAll() {
		List<Inventory> result = new ArrayList<Inventory>();
		String location = System.getProperty(VimService.INVENTORY_PROPERTY);
		if (location == null || location.isEmpty()) {
			return result;
		}
		File base = new File(location);
		File[] files = base.isDirectory() ? base.listFiles((dir, name) -> name.endsWith(".xml")) : new File[] { base };
		if (files == null) {
			return result;
		}
		Arrays.sort(files);
		for (File file : files) {
			try {
				result.add(new Inventory(file));
			} catch (Exception e) {
				throw new WebServiceException("vCenter stand-in: cannot read the inventory file " + file + ": " + e, e);
			}
		}
		return result;
	}
}
