/*
 * Plain stand-in for a Red Hat Virtualization Manager (RHEV-M) / oVirt engine, the VM manager the data
 * collector's RHEV-M connector (com.ibm.license.mgmt.vmmanager.kvm.rhevm) reads. It answers on localhost,
 * over plain HTTP, only the REST calls the connector makes, from an inventory file read at each request:
 *   API version 3 (basic authentication):  GET /api, /api/clusters, /api/hosts, /api/vms
 *   API version 4 (OAuth2 token):          POST /ovirt-engine/sso/oauth/token (grant_type=password),
 *                                          GET /ovirt-engine/api, .../clusters, .../hosts, .../vms
 * with a Bearer token from that POST. Wrong credentials get HTTP 401 (version 3) or 400 access_denied
 * (the token request of version 4), as the engine answers them.
 * Inventory file:
 *   <rhevm user="admin@internal" password="secret" name="oVirt Engine" vendor="ovirt.org" version="4.3.0">
 *     <cluster id="c1" name="Default">
 *       <host id="h1" name="kvm1" address="kvm1.lab.test" uuid="..." sockets="2" cores="8" cpu="Intel Xeon"
 *           manufacturer="Dell" product="PowerEdge R740">
 *         <vm id="v1" name="db01" status="up" sockets="1" cores="2" threads="1" fqdn="db01.lab.test"/>
 *       </host>
 *     </cluster>
 *   </rhevm>
 * Start: java -cp target/classes org.ovirt.standin.RhevmStandIn <port> <inventory file>
 * The manager's address is then http://localhost:<port>/api (version 3) or
 * http://localhost:<port>/ovirt-engine/api (version 4).
 */
package org.ovirt.standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RhevmStandIn {

	private static final String V4 = "/ovirt-engine";

	private final File inventory;

	/** the access tokens handed out */
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

	private RhevmStandIn(File inventory) {
		this.inventory = inventory;
	}

	/** args: port, inventory file */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("RHEV-M stand-in at http://localhost:" + server.getAddress().getPort() + "/api and "
				+ V4 + "/api, inventory " + args[1]);
	}

	/** Starts the stand-in on localhost; stop it with {@link HttpServer#stop(int)}. */
	public static HttpServer start(int port, File inventory) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		RhevmStandIn standIn = new RhevmStandIn(inventory);
		server.createContext("/", exchange -> {
			try {
				standIn.handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", e.toString());
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws Exception {
		Element manager = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inventory).getDocumentElement();
		// Only the path is read, with trailing slashes dropped, so query parameters such as search
		// or max, which the engine applies, are ignored.
		String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
		boolean v4 = path.startsWith(V4 + "/");
		if (v4) {
			path = path.substring(V4.length());
		}
		if (v4 && path.equals("/sso/oauth/token") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!"password".equals(form.get("grant_type")) || !loginMatches(manager, form.get("username"), form.get("password"))) {
				send(exchange, 400, "application/json",
						"{\"error_code\":\"access_denied\",\"error\":\"Cannot authenticate user '" + form.get("username") + "'.\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			send(exchange, 200, "application/json", "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"scope\":\"ovirt-app-api\"}");
			return;
		}
		// Only GET of the API root and the three collections is served; a single resource by id or
		// any other collection the engine has gets 404 here.
		if (!exchange.getRequestMethod().equals("GET") || !path.matches("/api(/clusters|/hosts|/vms)?")) {
			send(exchange, 404, "text/plain", "Not found: " + exchange.getRequestURI());
			return;
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (!(v4 ? authorization != null && tokens.contains(authorization.replaceFirst("^Bearer ", "")) : basicMatches(manager, authorization))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", v4 ? "Bearer" : "Basic realm=\"RESTAPI\"");
			send(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		// Elements carry only ids, without the href attributes and link elements the engine adds
		// to each resource.
		send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + answer(manager, path.substring(4), v4));
	}

	/** @param collection "", "/clusters", "/hosts" or "/vms" */
	private static String answer(Element manager, String collection, boolean v4) {
		StringBuilder xml = new StringBuilder();
		if (collection.isEmpty()) {
			String version = manager.getAttribute("version");
			String[] parts = version.split("\\.");
			String minor = parts.length > 1 ? parts[1] : "0";
			xml.append("<api><product_info><name>").append(esc(manager.getAttribute("name"))).append("</name><vendor>")
					.append(esc(manager.getAttribute("vendor"))).append("</vendor>");
			if (v4) {
				xml.append("<version><full_version>").append(esc(version)).append("</full_version><major>").append(parts[0])
						.append("</major><minor>").append(minor).append("</minor></version>");
			} else {
				xml.append("<version major=\"").append(parts[0]).append("\" minor=\"").append(minor).append("\"/><full_version>")
						.append(esc(version)).append("</full_version>");
			}
			return xml.append("</product_info></api>").toString();
		}
		String type = collection.substring(1, collection.length() - 1);
		xml.append('<').append(collection.substring(1)).append('>');
		NodeList elements = manager.getElementsByTagName(type);
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = (Element) elements.item(i);
			Element parent = (Element) e.getParentNode();
			xml.append('<').append(type).append(" id=\"").append(esc(e.getAttribute("id"))).append("\"><name>")
					.append(esc(e.getAttribute("name"))).append("</name>");
			if (type.equals("host")) {
				xml.append("<address>").append(esc(e.getAttribute("address"))).append("</address>");
				// A host outside a cluster element gets no cluster reference, which an engine host
				// always has.
				if (parent.getTagName().equals("cluster")) {
					xml.append("<cluster id=\"").append(esc(parent.getAttribute("id"))).append("\"/>");
				}
				xml.append("<cpu><name>").append(esc(e.getAttribute("cpu"))).append("</name>").append(topology(e, v4))
						.append("</cpu><hardware_information><manufacturer>").append(esc(e.getAttribute("manufacturer")))
						.append("</manufacturer><product_name>").append(esc(e.getAttribute("product")))
						.append("</product_name><uuid>").append(esc(e.getAttribute("uuid"))).append("</uuid></hardware_information>");
			} else if (type.equals("vm")) {
				String status = e.getAttribute("status");
				xml.append(v4 ? "<status>" + esc(status) + "</status>" : "<status><state>" + esc(status) + "</state></status>");
				xml.append("<cpu>").append(topology(e, v4)).append("</cpu>");
				if (!status.equals("down")) {
					xml.append("<host id=\"").append(esc(parent.getAttribute("id"))).append("\"/>");
				}
				String fqdn = esc(e.getAttribute("fqdn"));
				xml.append(v4 ? "<fqdn>" + fqdn + "</fqdn>" : "<guest_info><fqdn>" + fqdn + "</fqdn></guest_info>");
			}
			xml.append("</").append(type).append('>');
		}
		return xml.append("</").append(collection.substring(1)).append('>').toString();
	}

	/** version 3 gives the topology as attributes, version 4 as elements */
	private static String topology(Element e, boolean v4) {
		StringBuilder xml = new StringBuilder("<topology");
		xml.append(v4 ? ">" : "");
		for (String count : new String[] { "sockets", "cores", "threads" }) {
			String value = e.getAttribute(count).isEmpty() ? "1" : esc(e.getAttribute(count));
			xml.append(v4 ? "<" + count + ">" + value + "</" + count + ">" : " " + count + "=\"" + value + "\"");
		}
		return xml.append(v4 ? "</topology>" : "/>").toString();
	}

	private static boolean basicMatches(Element manager, String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return false;
		}
		String[] login = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return login.length == 2 && loginMatches(manager, login[0], login[1]);
	}

	private static boolean loginMatches(Element manager, String user, String password) {
		return manager.getAttribute("user").equals(user) && manager.getAttribute("password").equals(password);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return form;
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + (contentType.startsWith("text") ? "" : ";charset=UTF-8"));
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
