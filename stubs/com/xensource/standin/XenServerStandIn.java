package com.xensource.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for a Citrix XenServer (XAPI) host: a plain HTTP server on localhost that answers the
 * XML-RPC calls the xen-api client (com.xensource.xenapi) makes for the data collector's XenConnector,
 * from an inventory properties file:
 * <pre>
 * login=root
 * password=secret
 * pool.p1.master=h1                         (session.get_this_host answers the master of the pool)
 * host.h1.API_version_major=2               (class.ref.field=value, with the XenAPI names)
 * host.h1.cpu_info.socket_count=2           (class.ref.field.key=value: a map field)
 * host.h1.resident_VMs=[vm1,vm2]            ([a,b]: a set of references)
 * VM.vm1.is_control_domain=false            (true/false: a boolean)
 * VM.vm1.metrics=m1
 * VM_metrics.m1.VCPUs_number=4
 * </pre>
 * Answered: session.login_with_password (a wrong login or password fails with
 * SESSION_AUTHENTICATION_FAILED), session.logout, session.get_this_host, class.get_all_records,
 * class.get_record and class.get_field for the classes and fields of the file.
 * Start: {@code java com.xensource.standin.XenServerStandIn <port> <inventory file>}.
 */
public class XenServerStandIn {

	private final Map<String, Map<String, Map<String, Object>>> classes = new LinkedHashMap<>();
	private final Properties inventory = new Properties();
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
	private final HttpServer server;

	/** Starts the stand-in on localhost at the port (0: a free one) with the inventory file. */
	public XenServerStandIn(int port, String inventoryFile) throws IOException {
		try (InputStream in = Files.newInputStream(Paths.get(inventoryFile))) {
			inventory.load(in);
		}
		for (String key : inventory.stringPropertyNames()) {
			String[] parts = key.split("\\.", 4);
			if (parts.length < 3) {
				continue;
			}
			Map<String, Object> record = classes.computeIfAbsent(parts[0], c -> new LinkedHashMap<>())
					.computeIfAbsent(parts[1], r -> new LinkedHashMap<>());
			String value = inventory.getProperty(key);
			if (parts.length == 4) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) record.computeIfAbsent(parts[2], f -> new LinkedHashMap<>());
				map.put(parts[3], value);
			} else if (value.startsWith("[") && value.endsWith("]")) {
				String items = value.substring(1, value.length() - 1).trim();
				record.put(parts[2], items.isEmpty() ? new ArrayList<>() : Arrays.asList(items.split("\\s*,\\s*")));
			} else if (value.equals("true") || value.equals("false")) {
				record.put(parts[2], Boolean.valueOf(value));
			} else {
				record.put(parts[2], value);
			}
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, Object> response;
		try {
			Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
			String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
			List<String> params = new ArrayList<>();
			NodeList values = call.getElementsByTagName("param");
			for (int i = 0; i < values.getLength(); i++) {
				// Each param becomes its flattened text, so struct and array arguments lose their
				// shape and type, where an XML-RPC server such as XAPI reads typed values; params
				// after the first two, such as the version and originator of a login, are ignored.
				params.add(values.item(i).getTextContent().trim());
			}
			response = answer(method, params);
		} catch (Exception e) {
			response = failure("INTERNAL_ERROR", String.valueOf(e));
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodResponse><params><param>");
		write(xml, response);
		byte[] body = xml.append("</param></params></methodResponse>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Map<String, Object> answer(String method, List<String> params) {
		if (method.equals("session.login_with_password")) {
			if (params.size() < 2 || !params.get(0).equals(inventory.getProperty("login"))
					|| !params.get(1).equals(inventory.getProperty("password"))) {
				return failure("SESSION_AUTHENTICATION_FAILED", params.isEmpty() ? "" : params.get(0), "Authentication failure");
			}
			String session = "OpaqueRef:" + UUID.randomUUID();
			sessions.add(session);
			return success(session);
		}
		if (params.isEmpty() || !sessions.contains(params.get(0))) {
			return failure("SESSION_INVALID", params.isEmpty() ? "" : params.get(0));
		}
		if (method.equals("session.logout")) {
			sessions.remove(params.get(0));
			return success("");
		}
		if (method.equals("session.get_this_host")) {
			Map<String, Map<String, Object>> pools = classes.getOrDefault("pool", Collections.emptyMap());
			return pools.isEmpty() ? failure("HANDLE_INVALID", "pool", "") : success(pools.values().iterator().next().get("master"));
		}
		int dot = method.indexOf('.');
		Map<String, Map<String, Object>> records = dot < 0 ? null : classes.get(method.substring(0, dot));
		String call = method.substring(dot + 1);
		if (records == null || !call.startsWith("get_")) {
			return failure("MESSAGE_METHOD_UNKNOWN", method);
		}
		if (call.equals("get_all_records")) {
			return success(records);
		}
		Map<String, Object> record = params.size() < 2 ? null : records.get(params.get(1));
		if (record == null) {
			return failure("HANDLE_INVALID", method.substring(0, dot), params.size() < 2 ? "" : params.get(1));
		}
		// XAPI's get_record gives every field of the class, but here the record holds only the
		// fields written in the file, so a field the file leaves out is absent rather than
		// defaulted.
		if (call.equals("get_record")) {
			return success(record);
		}
		String field = call.substring("get_".length());
		return record.containsKey(field) ? success(record.get(field)) : failure("MESSAGE_METHOD_UNKNOWN", method);
	}

	private static Map<String, Object> success(Object value) {
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("Status", "Success");
		response.put("Value", value);
		return response;
	}

	private static Map<String, Object> failure(String... description) {
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("Status", "Failure");
		response.put("ErrorDescription", Arrays.asList(description));
		return response;
	}

	private static void write(StringBuilder xml, Object value) {
		xml.append("<value>");
		if (value instanceof Map) {
			xml.append("<struct>");
			for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
				xml.append("<member><name>").append(escape(String.valueOf(member.getKey()))).append("</name>");
				write(xml, member.getValue());
				xml.append("</member>");
			}
			xml.append("</struct>");
		} else if (value instanceof List) {
			xml.append("<array><data>");
			for (Object item : (List<?>) value) {
				write(xml, item);
			}
			xml.append("</data></array>");
		} else if (value instanceof Boolean) {
			xml.append("<boolean>").append((Boolean) value ? 1 : 0).append("</boolean>");
		} else {
			xml.append("<string>").append(escape(value == null ? "" : String.valueOf(value))).append("</string>");
		}
		xml.append("</value>");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: XenServerStandIn <port> <inventory file>");
			System.exit(1);
		}
		XenServerStandIn standIn = new XenServerStandIn(Integer.parseInt(args[0]), args[1]);
		System.out.println("Xen server stand-in listening on http://localhost:" + standIn.getPort() + "/");
	}
}
