/*
 * Seeds one MigratedStandIn database for several report jobs and for RestSUAUtils authentication.
 * The seed holds products with their peak aggregates for PVU, RVU and VPC metrics, two servers
 * with VMs, computers and per-VM measures, node-level aggregates that add up to those peaks,
 * instances, a second computer group, an admin user with an encrypted API token, and
 * secret_key_base. period appends group 0 and a ten-day window that lies inside the START to TODAY
 * span of every aggregate. Most calls use the locale overload of getResource, while the CSV and
 * API calls pass the proxied request. railsCookie and pbkdf2 rebuild the session cookie format in
 * plain Java for the decryptSession checks.
 */
package com.ibm.license.mgmt.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.core.actions.rest.AuthenticationAction.AuthenticationInfo;
import com.ibm.license.mgmt.core.actions.rest.RestSUAUtils;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;
import com.ibm.license.mgmt.suaservice.impl.SUASecurityServiceImpl;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.TokenAuthenticationException;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence usage report (JSON and CSV), the computers reports and the node reports
 * through ContainerResourceController as the Rails host calls them, on aggregates, servers, computers
 * and instances inserted into the migrated DB2 stand-in; and the authentication the report downloads
 * rest on (API token, Rails session cookie).
 */
public class ReportsMetricsJobsTest {

	private static final String TOKEN = "r9-api-token";

	private static final String SECRET_KEY_BASE = "0123456789abcdef0123456789abcdef";

	@TempDir
	static Path dir;

	private static MigratedStandIn db;

	private static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);

	/**
	 * Aggregates run from START to TODAY, and period asks for the last ten days, so the window
	 * lies inside them.
	 */
	private static final LocalDate START = TODAY.minusDays(20);

	private final ContainerResourceController crc = new ContainerResourceController();

	@BeforeAll
	static void start() throws Exception {
		db = new MigratedStandIn(dir, "REPORTSMETRICS", "jdbc/reportsMetricsJobsTest");
		// products 11 DB2, 12 WebSphere, 13 MQ; their peaks: DB2 560 PVU sub, WebSphere 500 sub and 800 full,
		// MQ 12 RVU sub, 32 RVU full, 5 VPC
		db.sql("INSERT INTO sam.metrics (id, code_name, display_name, source_type, source_id) VALUES (11040, 'VIRTUAL_PROCESSOR_CORE', 'Virtual Processor Core (VPC)', 1, 91)");
		db.sql("INSERT INTO sam.publishers_persistent (id) VALUES (1)");
		db.sql("INSERT INTO sam.publishers_scd (id, valid_from, name) VALUES (1, '2020-01-01 00:00:00', 'IBM')");
		db.sql("INSERT INTO sam.software_titles_persistent (id) VALUES (11), (12), (13)");
		db.sql("INSERT INTO sam.software_titles_scd (id, valid_from, name, is_ibm, publisher_id, is_component) VALUES (11, '2020-01-01 00:00:00', 'DB2', 1, 1, 0), (12, '2020-01-01 00:00:00', 'WebSphere', 1, 1, 0), (13, '2020-01-01 00:00:00', 'MQ', 1, 1, 0)");
		// Peaks for PVU metric types 4 and 3 go in one table, and RVU and VPC quantities (types 8,
		// 7 and 11040) go in another. The metric report lists these six rows.
		db.sql("INSERT INTO adm.aggr_metric_pvu (product_id, metric_type_id, bundle_id, pvus, start_time, end_time) VALUES (11, 4, 0, 560, '" + START + "', '" + TODAY + "'), (12, 4, 0, 500, '" + START + "', '" + TODAY + "'), (12, 3, 0, 800, '" + START + "', '" + TODAY + "')");
		db.sql("INSERT INTO adm.aggr_metric_rvu (product_id, metric_type_id, bundle_id, quantity, start_time, end_time) VALUES (13, 8, 0, 12, '" + START + "', '" + TODAY + "'), (13, 7, 0, 32, '" + START + "', '" + TODAY + "'), (13, 11040, 0, 5, '" + START + "', '" + TODAY + "')");
		db.sql("INSERT INTO adm.node (id, name, tag, platform, type_id) VALUES (1, 'server-a', 'TAG-A', 'x86', 1), (2, 'server-b', 'TAG-B', 'x86', 1)");
		// Both servers report 70 PVU per core.
		db.sql("INSERT INTO adm.server_coretype_rel_current (node_id, processor_type_id, processor_name, pvu) VALUES (1, 1, 'Intel Xeon', 70), (2, 1, 'Intel Xeon', 70)");
		db.sql("INSERT INTO adm.vm (id, node_id, layer_name, type, depth) VALUES (10, 1, 'VMWARE_VM', 1, 1), (11, 1, 'VMWARE_VM', 1, 1), (20, 2, 'VMWARE_VM', 1, 1)");
		db.sql("INSERT INTO adm.computer_hw (computer_id, hostname, ip, node_id, os_full_name, last_seen, creation_time) VALUES (1, 'host1', '10.0.0.1', 1, 'Linux', '" + TODAY + " 00:00:00', '" + START + " 00:00:00'), (2, 'host2', '10.0.0.2', 1, 'Linux', '" + TODAY + " 00:00:00', '" + START + " 00:00:00'), (3, 'host3', '10.0.0.3', 2, 'Windows', '" + TODAY + " 00:00:00', '" + START + " 00:00:00')");
		db.sql("INSERT INTO adm.agt_vm_rel (agent_id, vm_id, start_time, end_time) VALUES (1, 10, '" + START + " 00:00:00', '9999-12-31 00:00:00'), (2, 11, '" + START + " 00:00:00', '9999-12-31 00:00:00'), (3, 20, '" + START + " 00:00:00', '9999-12-31 00:00:00')");
		// VMs 10 and 11 are on server 1 and VM 20 is on server 2. Agents 1, 2 and 3 sit on those
		// VMs and carry measures 200, 400 and 800, which the computers reports show as vcpu 2.0,
		// 4.0 and 8.0.
		db.sql("INSERT INTO adm.measure (target_id, metric_id, quantity, start_time, end_time) VALUES (10, 12, 200, '" + START + " 00:00:00', '9999-12-31 00:00:00'), (11, 12, 400, '" + START + " 00:00:00', '9999-12-31 00:00:00'), (20, 12, 800, '" + START + " 00:00:00', '9999-12-31 00:00:00')");
		db.sql("INSERT INTO sam.software_title_releases_scd (id, valid_from, name, release) VALUES (211, '2020-01-01 00:00:00', 'DB2', '11.5'), (213, '2020-01-01 00:00:00', 'MQ', '9.3')");
		db.sql("INSERT INTO sam.software_components_scd (id, valid_from, name, release) VALUES (111, '2020-01-01 00:00:00', 'DB2 Server', '11.5'), (113, '2020-01-01 00:00:00', 'MQ Server', '9.3')");
		db.sql("INSERT INTO adm.branch (id, component_id, release_id, product_id, metric_id) VALUES (1, 111, 211, 11, 5), (2, 113, 213, 13, 6)");
		db.sql("INSERT INTO adm.prod_inv (id, component_id, computer_id, branch_id, start_time, end_time, status, instance_hash) VALUES (1, 111, 1, 1, '" + START + " 00:00:00', '9999-12-31 00:00:00', 1, 101), (2, 111, 2, 1, '" + START + " 00:00:00', '9999-12-31 00:00:00', 1, 102), (3, 113, 3, 2, '" + START + " 00:00:00', '9999-12-31 00:00:00', 1, 103), (4, 113, 1, 2, '" + START + " 00:00:00', '9999-12-31 00:00:00', 1, 104)");
		// Instance 1 also belongs to group 1, which period never selects.
		db.sql("INSERT INTO adm.software_instance_membership (prod_inv_id, computer_group_id) VALUES (1, 0), (2, 0), (3, 0), (4, 0), (1, 1)");
		db.sql("INSERT INTO dbo.computer_groups (id, name, number_of_days_to_aggr, skip_calculate_software_aggregates, parent_id) VALUES (1, 'Linux servers', 90, 1, 0)");
		db.sql("INSERT INTO dbo.computer_group_memberships_scd (computer_group_id, computer_id) VALUES (0, 1), (0, 2), (0, 3), (1, 1), (1, 2)");
		// Per-node numbers add up to the product peaks. PVU sub-capacity gives 420 + 140 = 560,
		// and full capacity gives 560 + 240 = 800. RVU sub-capacity gives 4 + 8 = 12, VPC gives 2
		// + 3 = 5, and RVU full capacity gives 16 + 16 = 32.
		db.sql("INSERT INTO adm.aggr_node_pvu_sub (product_id, bundle_id, node_id, cores_limit, cores, pvus_limit, pvus, start_time, end_time) VALUES (11, 0, 1, 6, 6, 420, 420, '" + START + "', '" + TODAY + "'), (11, 0, 2, 2, 2, 140, 140, '" + START + "', '" + TODAY + "')");
		db.sql("INSERT INTO adm.aggr_node_pvu_full (product_id, bundle_id, node_id, cores, pvus, start_time, end_time) VALUES (12, 0, 1, 8, 560, '" + START + "', '" + TODAY + "'), (12, 0, 2, 4, 240, '" + START + "', '" + TODAY + "')");
		db.sql("INSERT INTO adm.aggr_node_rvu_sub (product_id, metric_type_id, bundle_id, node_id, cores_limit, cores, start_time, end_time) VALUES (13, 8, 0, 1, 4, 4, '" + START + "', '" + TODAY + "'), (13, 8, 0, 2, 8, 8, '" + START + "', '" + TODAY + "'), (13, 11040, 0, 1, 2, 2, '" + START + "', '" + TODAY + "'), (13, 11040, 0, 2, 3, 3, '" + START + "', '" + TODAY + "')");
		db.sql("INSERT INTO adm.aggr_node_rvu_full (product_id, bundle_id, node_id, cores, start_time, end_time) VALUES (13, 0, 1, 16, '" + START + "', '" + TODAY + "'), (13, 0, 2, 16, '" + START + "', '" + TODAY + "')");
		db.sql("INSERT INTO adm.aggr_hwm_time (product_id, metric_type_id, bundle_id, hwm_time) VALUES (11, 4, 0, '" + TODAY + " 08:00:00'), (13, 8, 0, '" + TODAY + " 09:00:00')");
		db.sql("INSERT INTO dbo.users (id, computer_group_id, username, api_token) VALUES (7, 0, 'admin', '"
				+ SUASecurityServiceImpl.getInstance().encryptDatabasePassword(TOKEN) + "')");
		// Role 0 grants "all", and the cookie check below expects that to pass as
		// view_license_usage.
		db.sql("INSERT INTO dbo.roles (id, permissions) VALUES (0, 'all')");
		db.sql("INSERT INTO dbo.roles_users (role_id, user_id) VALUES (0, 7)");
		db.sql("INSERT INTO dbo.system_globals (name, \"VALUE\") VALUES ('secret_key_base', '--- " + SECRET_KEY_BASE + "')"); // as Rails writes it, in YAML
		ILMTCoreRunner.initialize();
		SlmSystem.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
	}

	@Test
	void metricReportListsThePeakOfEachProductAndMetric() throws Exception {
		Response response = crc.getResource(ContainerResourceController.REPORTSMETRICS_CONTROLLER, period("format", "json"), "en");
		assertEquals(200, response.getStatus());
		List<String> rows = new ArrayList<>();
		for (Object o : (JSONArray) response.getEntity()) {
			JSONObject row = (JSONObject) o;
			rows.add(row.get("product") + " " + row.get("metrictype") + " " + row.get("quantity"));
		}
		// Each row joins the product name, the metric type id and the peak from the seed, in the
		// order the report returns them.
		assertEquals(List.of("WebSphere 3 800", "DB2 4 560", "WebSphere 4 500", "MQ 7 32", "MQ 8 12", "MQ 11040 5"), rows);
	}

	@Test
	void metricReportAsCsvThroughTheApi() throws Exception {
		// the CSV goes through the request overload: the locale one has no request to read the User-Agent from
		Response response = crc.getResource(ContainerResourceController.REPORTSMETRICS_CONTROLLER, period("format", "csv", "api_call", "1",
				"columns[]", "product_name", "columns[]", "metric_code_name", "columns[]", "hwm_quantity",
				"criteria", "{\"and\":[[\"product_name\",\"=\",\"MQ\"]]}"), request());
		// The criteria JSON keeps only the product's rows. The three repeated columns[] values set
		// both the header and the column order, and code names are returned in place of the metric
		// ids.
		assertEquals(200, response.getStatus());
		assertEquals(List.of("product_name,metric_code_name,hwm_quantity", "MQ,RVU_FULL_CAP,32", "MQ,RVU_SUB_CAP,12", "MQ,VIRTUAL_PROCESSOR_CORE,5"),
				Arrays.asList(response.getEntity().toString().trim().split("\\r?\\n")));
	}

	@Test
	void metricReportWithoutColumnsOrComputerGroup() throws Exception {
		// the API call without columns lists the default ones
		Response response = crc.getResource(ContainerResourceController.REPORTSMETRICS_CONTROLLER, period("format", "json", "api_call", "1"), request());
		// total is 6, one for each product and metric peak that was seeded.
		assertEquals("200 6", response.getStatus() + " " + ((JSONObject) response.getEntity()).get("total"));
		// without a computer group there is no report to read: an empty one
		MultivaluedHashMap<String, String> noGroup = period("format", "json");
		// Only computerGroupId is removed, while startdate and enddate stay in place.
		noGroup.remove("computerGroupId");
		response = crc.getResource(ContainerResourceController.REPORTSMETRICS_CONTROLLER, noGroup, "en");
		assertEquals("200 []", response.getStatus() + " " + response.getEntity());
	}

	@Test
	void computersReportsListTheComputersOfAServerAtThePeak() throws Exception {
		// Server 1 at quantity 560 lists the two computers on its VMs, with the vcpu values that
		// come from their measures of 200 and 400.
		assertEquals(List.of("host1 2.0", "host2 4.0"), rows(crc.getResource(ContainerResourceController.PVUCOMPUTERREPORTS_CONTROLLER,
				period("format", "json", "metrictype", "4", "productid", "11", "bundle_id", "0", "nodeid", "1", "quantity", "560"), "en"),
				"computername", "vcpu"));
		assertEquals(List.of("host3 8.0"), rows(crc.getResource(ContainerResourceController.RVUCOMPUTERREPORTS_CONTROLLER,
				period("format", "json", "metrictype", "8", "productid", "13", "bundle_id", "0", "nodeid", "2", "quantity", "12"), "en"),
				"computername", "vcpu"));
	}

	@Test
	void nodeReportsListTheServersOfAProductAtThePeak() throws Exception {
		// Each expected pair is a server tag with its node aggregate, and the pairs add up to the
		// quantity passed in, for example 420 + 140 = 560.
		assertEquals(List.of("TAG-A 420", "TAG-B 140"), nodes(ContainerResourceController.PVUSUBCAPREPORTS_CONTROLLER, "11", "560", "pvus"));
		assertEquals(List.of("TAG-A 560", "TAG-B 240"), nodes(ContainerResourceController.PVUFULLCAPREPORTS_CONTROLLER, "12", "800", "pvus"));
		assertEquals(List.of("TAG-A 4", "TAG-B 8"), nodes(ContainerResourceController.RVUSUBCAPREPORTS_CONTROLLER, "13", "12", "cores"));
		assertEquals(List.of("TAG-A 16", "TAG-B 16"), nodes(ContainerResourceController.RVUFULLCAPREPORTS_CONTROLLER, "13", "32", "cores"));
		assertEquals(List.of("TAG-A 2", "TAG-B 3"), nodes(ContainerResourceController.VPCSUBCAPREPORTS_CONTROLLER, "13", "5", "cores"));
		// over HTTP a path answers only when RestConfig registers its resource
		assertTrue(new RestConfig().getClasses().stream().map(c -> c.getAnnotation(javax.ws.rs.Path.class)).filter(p -> p != null).map(javax.ws.rs.Path::value).toList()
				.containsAll(List.of("/reports/pvusubcapnodes", "/reports/pvufullcapnodes", "/reports/rvusubcapnodes", "/reports/rvufullcapnodes", "/reports/vpcsubcapnodes")));
	}

	@Test
	void reportsRefuseAWrongFormatOrAFilterOnAnUnknownColumn() throws Exception {
		// Three refusals with 400: an unknown format, a criteria filter on a column that does not
		// exist, and a full-capacity node report with no productid.
		assertEquals(400, crc.getResource(ContainerResourceController.REPORTSMETRICS_CONTROLLER, period("format", "xml"), "en").getStatus());
		assertEquals(400, crc.getResource(ContainerResourceController.REPORTSMETRICS_CONTROLLER,
				period("format", "json", "criteria", "{\"and\":[[\"no_such_column\",\"=\",\"1\"]]}"), "en").getStatus());
		assertEquals(400, crc.getResource(ContainerResourceController.PVUFULLCAPREPORTS_CONTROLLER,
				period("format", "json", "bundle_id", "0", "quantity", "800"), "en").getStatus());
	}

	@Test
	void authenticatesByTokenOrRailsSessionCookie() throws Exception {
		// The plain token matches the encrypted one stored for user 7. No token at all gives
		// BadRequestException, and a token nobody owns gives TokenAuthenticationException.
		assertEquals(7L, RestSUAUtils.authenticate(params("token", TOKEN), null, null, null).getUserId());
		assertThrows(BadRequestException.class, () -> RestSUAUtils.authenticate(params(), null, null, null));
		assertThrows(TokenAuthenticationException.class, () -> RestSUAUtils.authenticate(params("token", "unknown"), null, null, null));
		// Marshal.dump of {"user_id"=>7}, encrypted and signed as Rails writes its session cookie
		byte[] session = RestSUAUtils.decryptSession(new Cookie[] { new Cookie("_DSS_session", railsCookie(HexFormat.of().parseHex("04087b0649220c757365725f6964063a064554690c"))) });
		Long userId = RestSUAUtils.getUserIdFromSession(session);
		// Given only the user id taken from the session, authenticate looks up the user and their
		// permissions without any token.
		AuthenticationInfo info = RestSUAUtils.authenticate(params(), null, userId, null);
		assertEquals(List.of(7L, true), List.of(info.getUserId(), info.isValidPermission("view_license_usage")));
		// Appending a character changes the hex signature, so decryptSession returns null instead
		// of throwing.
		assertEquals(null, RestSUAUtils.decryptSession(new Cookie[] { new Cookie("_DSS_session", railsCookie(new byte[] { 4, 8 }) + "0") }));
	}

	/**
	 * Builds a period request for one product at one quantity and returns "nodename column" pairs.
	 */
	private List<String> nodes(String type, String productId, String quantity, String column) throws Exception {
		return rows(crc.getResource(type, period("format", "json", "productid", productId, "bundle_id", "0", "quantity", quantity), "en"), "nodename", column);
	}

	/**
	 * Asserts 200 first and then joins the two named fields of each row with a space, for example
	 * "TAG-A 420".
	 */
	private static List<String> rows(Response response, String name, String value) {
		assertEquals(200, response.getStatus());
		List<String> rows = new ArrayList<>();
		for (Object o : (JSONArray) response.getEntity()) {
			rows.add(((JSONObject) o).get(name) + " " + ((JSONObject) o).get(value));
		}
		return rows;
	}

	/**
	 * Uses the same layout as the JRuby cookie in the export test. AES-CBC runs under the first 32
	 * bytes of the "encrypted cookie" key, data is the base64 of "cipher--iv", and the HMAC-SHA1
	 * is taken over data with the full 64-byte signing key and hex-encoded. The result is
	 * URL-encoded. The IV is 16 zero bytes, so the same input always yields the same cookie.
	 */
	private static String railsCookie(byte[] session) throws Exception {
		byte[] iv = new byte[16];
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(pbkdf2("encrypted cookie"), 32), "AES"), new IvParameterSpec(iv));
		Base64.Encoder base64 = Base64.getEncoder();
		String data = base64.encodeToString((base64.encodeToString(cipher.doFinal(session)) + "--" + base64.encodeToString(iv)).getBytes(StandardCharsets.US_ASCII));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(pbkdf2("signed encrypted cookie"), "HmacSHA1"));
		return URLEncoder.encode(data + "--" + HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.US_ASCII))), StandardCharsets.UTF_8);
	}

	/**
	 * Asks for 512 bits, giving 64 bytes from 1000 iterations of PBKDF2 with HMAC-SHA1, with the
	 * salt as UTF-8 bytes.
	 */
	private static byte[] pbkdf2(String salt) throws Exception {
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
				new PBEKeySpec(SECRET_KEY_BASE.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 512)).getEncoded();
	}

	/**
	 * Answers getLocale and the User-Agent header, which the CSV path reads. Every other call
	 * returns null.
	 */
	private static HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(ReportsMetricsJobsTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getLocale") ? Locale.US
						: method.getName().equals("getHeader") && "User-Agent".equals(args[0]) ? "Mozilla/5.0 (X11; Linux x86_64)" : null);
	}

	/**
	 * Adds group 0 and a ten-day window to the given pairs, with both dates written by
	 * LocalDate.toString in yyyy-MM-dd form. Removing a key afterwards drops it from the request,
	 * as the test without a group does.
	 */
	private static MultivaluedHashMap<String, String> period(String... pairs) {
		MultivaluedHashMap<String, String> params = params(pairs);
		params.add("computerGroupId", "0");
		params.add("startdate", TODAY.minusDays(10).toString());
		params.add("enddate", TODAY.toString());
		return params;
	}

	/**
	 * Arguments are read as name/value pairs and each pair goes to add, so a name given several
	 * times, such as columns[], keeps every value. An odd number of arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static MultivaluedHashMap<String, String> params(String... pairs) {
		MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(pairs[i], pairs[i + 1]);
		}
		return params;
	}
}
