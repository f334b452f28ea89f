package com.redhat.marketplace.standin;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Red Hat Marketplace metering API (v2), for runs and tests: an HTTP server on localhost that
 * answers the way the export code expects and records every request it gets.
 * <ul>
 * <li>Any request whose <code>Authorization</code> is not <code>Bearer &lt;a valid pull secret&gt;</code>: 401.</li>
 * <li><code>POST {@value #PATH}</code> without usage events (the connection test posts <code>{}</code>): 422. With
 * events that lack an event id, a start before the end or a measured usage: 422. Otherwise 200 with a new batch id
 * and the status <code>inprogress</code>; the batch fails if one of its event ids was accepted before (duplicate),
 * else it is accepted.</li>
 * <li><code>GET {@value #PATH}/&lt;batchId&gt;</code>: 200 with the outcome of the batch (<code>accepted</code> or
 * <code>failed</code> with a message), 404 for an unknown batch.</li>
 * </ul>
 * For a run: <code>java ... RhmMeteringApiStandIn &lt;port&gt; &lt;pull secret&gt;...</code> prints the URL to set as
 * rhm_metering_api_url, then each request it gets.
 */
public class RhmMeteringApiStandIn implements AutoCloseable {

	public static final String PATH = "/metering/api/v2/metrics";

	/** A request received, with the status the stand-in answered. */
	public record Request(String method, String path, String authorization, String body, int status) {
	}

	private final HttpServer server;

	private final Set<String> pullSecrets;

	private final List<Request> received = new CopyOnWriteArrayList<>();

	/** the outcome of each batch: its status and message */
	private final Map<String, String[]> batches = new ConcurrentHashMap<>();

	private final Set<String> acceptedEventIds = ConcurrentHashMap.newKeySet();

	private volatile boolean print;

	/**
	 * Starts the server on a port of localhost.
	 * 
	 * @param port
	 *            the port, 0 for a free one
	 * @param pullSecrets
	 *            the pull secrets accepted as bearer tokens
	 */
	public RhmMeteringApiStandIn(int port, String... pullSecrets) throws IOException {
		this.pullSecrets = new HashSet<>(Arrays.asList(pullSecrets));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/** @return the URL of the metering API, for the setting rhm_metering_api_url */
	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + PATH;
	}

	/** @return the requests received so far, in order */
	public List<Request> received() {
		return new ArrayList<>(received);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject answer = new JSONObject();
		int status;
		if (authorization == null || !authorization.startsWith("Bearer ") || !pullSecrets.contains(authorization.substring(7))) {
			status = 401;
			answer.put("message", "The pull secret is not valid");
		} else if ("POST".equals(method) && PATH.equals(path)) {
			status = post(body, answer);
		} else if ("GET".equals(method) && path.startsWith(PATH + "/")) {
			String[] outcome = batches.get(path.substring(PATH.length() + 1));
			if (outcome == null) {
				status = 404;
				answer.put("message", "Unknown batch");
			} else {
				status = 200;
				answer.put("batchId", path.substring(PATH.length() + 1));
				answer.put("status", outcome[0]);
				if (outcome[1] != null) {
					answer.put("message", outcome[1]);
				}
			}
		} else {
			status = 405;
			answer.put("message", "Not supported: " + method + " " + path);
		}
		Request request = new Request(method, path, authorization, body, status);
		received.add(request);
		if (print) {
			System.out.println(request + " -> " + answer);
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private int post(String body, JSONObject answer) {
		Object data;
		try {
			data = JSONObject.parse(body).get("data");
		} catch (IOException e) {
			answer.put("message", "The body is no JSON object");
			return 400;
		}
		if (!(data instanceof JSONArray) || ((JSONArray) data).isEmpty()) {
			answer.put("message", "No usage events");
			return 422;
		}
		List<String> eventIds = new ArrayList<>();
		for (Object item : (JSONArray) data) {
			JSONObject event = item instanceof JSONObject ? (JSONObject) item : new JSONObject();
			Object start = event.get("start");
			Object end = event.get("end");
			Object usage = event.get("measuredUsage");
			if (!(event.get("eventId") instanceof String) || !(start instanceof Number) || !(end instanceof Number)
					|| ((Number) start).longValue() >= ((Number) end).longValue() || !(usage instanceof JSONArray)
					|| ((JSONArray) usage).isEmpty()) {
				answer.put("message", "Not a valid usage event: " + event);
				return 422;
			}
			eventIds.add((String) event.get("eventId"));
		}
		List<String> duplicates = new ArrayList<>();
		Set<String> inBatch = new HashSet<>();
		for (String eventId : eventIds) {
			if (acceptedEventIds.contains(eventId) || !inBatch.add(eventId)) {
				duplicates.add(eventId);
			}
		}
		String batchId = UUID.randomUUID().toString();
		if (duplicates.isEmpty()) {
			acceptedEventIds.addAll(eventIds);
			batches.put(batchId, new String[] { "accepted", null });
		} else {
			batches.put(batchId, new String[] { "failed", "Duplicate eventId: " + duplicates });
		}
		answer.put("batchId", batchId);
		answer.put("status", "inprogress");
		return 200;
	}

	/**
	 * Runs the stand-in until the process is ended: <code>&lt;port&gt; &lt;pull secret&gt;...</code>
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: RhmMeteringApiStandIn <port> <pull secret>...");
			System.exit(2);
		}
		RhmMeteringApiStandIn standIn = new RhmMeteringApiStandIn(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		standIn.print = true;
		System.out.println("Metering API stand-in at " + standIn.url());
	}
}
