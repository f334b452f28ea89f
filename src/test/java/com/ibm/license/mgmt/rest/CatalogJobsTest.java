/*
 * Calls ContainerResourceController.getResource the way the host application does, then checks
 * both the returned status or entity and the rows the call left in a MigratedStandIn database that
 * is seeded once per class. start inserts two users, two catalog metrics, product 21 and its
 * product-to-metric links, and only then runs ILMTCoreRunner.initialize and SlmSystem.getInstance.
 * Each test adds its own rows on top of that shared seed. params builds the form map, and request
 * wraps that same map, so the parameter map and the servlet request passed to getResource always
 * agree.
 */
package com.ibm.license.mgmt.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Custom metric quantities, entitlements and custom part numbers through
 * ContainerResourceController as the Rails host calls it, with a minimal request, on the migrated DB2
 * stand-in.
 */
public class CatalogJobsTest {

	/** REGISTERED_USER: a default metric that is not aggregated, so its quantity is set by hand */
	private static final String USER_METRIC = "-11416";

	@TempDir
	static Path dir;

	private static MigratedStandIn db;

	/**
	 * JUnit 5 creates a new test instance for each test method by default, so each test gets its
	 * own controller. The database in db is shared by all tests.
	 */
	private final ContainerResourceController crc = new ContainerResourceController();

	@BeforeAll
	static void start() throws Exception {
		db = new MigratedStandIn(dir, "CATALOGJOBS", "jdbc/catalogJobsTest");
		// Both users are in computer group 0. User 5 is only used by the custom quantity test and
		// user 6 only by the entitlement test, so the audit_trails counts each test asserts do not
		// pick up rows from the other test.
		db.sql("INSERT INTO dbo.users (id, computer_group_id, username) VALUES (5, 0, 'admin'), (6, 0, 'buyer')");
		db.sql("INSERT INTO sam.metrics (id, code_name, display_name, source_type, source_id) VALUES" // of catalog charge units
				+ " (-509, 'PVU_WARM_STANDBY', 'PVU Warm Standby', 1, 92), (-11416, 'REGISTERED_USER', 'Registered User', 1, 93)");
		db.sql("INSERT INTO sam.software_titles_persistent (id, guid) VALUES (21, 'cognos-guid')");
		db.sql("INSERT INTO sam.software_titles_scd (id, valid_from, name) VALUES (21, '2020-01-01 00:00:00', 'Cognos')");
		// Product 21 gets USER_METRIC and metric 5 as defaults and -509 as a non-default metric.
		// The custom quantity test refuses metric 5, and the entitlement test expects -509 to be
		// entitled next to 5 even though its session row names only 5.
		db.sql("INSERT INTO sam.products_metrics (product_id, metric_id, is_default) VALUES (21, " + USER_METRIC + ", 1),"
				+ " (21, 5, 1), (21, -509, 0)");
		ILMTCoreRunner.initialize();
		SlmSystem.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
	}

	@Test
	void setsAndReadsACustomQuantity() throws Exception {
		// userId 5 is the key of the audit row that the next asserts read back.
		MultivaluedHashMap<String, String> set = params("productid", "21", "metrictype", USER_METRIC, "quantity", "40", "userId", "5");
		Response response = crc.getResource(ContainerResourceController.SET_CUSTOM_QUANTITY, set, request("POST", set));
		assertEquals(204, response.getStatus());
		// A 204 with no entity is not enough on its own: the value must have reached
		// adm.aggr_metric_periodic_customizations as well.
		assertEquals("40", db.value("SELECT custom_quantity FROM adm.aggr_metric_periodic_customizations WHERE product_id = 21"));
		// One audit row is written: action type 52, the product's name as param1 and the quantity
		// 40 as param4, joined with spaces by the query.
		assertEquals("52 Cognos 40", db.value("SELECT action_type || ' ' || param1 || ' ' || param4 FROM sam.audit_trails WHERE user_id = 5"));

		MultivaluedHashMap<String, String> get = params("productid", "21", "metrictype", USER_METRIC, "userId", "5");
		Response read = crc.getResource(ContainerResourceController.GET_CUSTOM_QUANTITY, get, request("GET", get));
		assertEquals(200, read.getStatus());
		// On success the entity is a JSONArray object rather than JSON text. The error entity at
		// the end of this test is a String and has to be parsed first.
		JSONArray quantities = (JSONArray) read.getEntity();
		assertEquals(1, quantities.size());
		assertEquals(40L, ((Number) ((JSONObject) quantities.get(0)).get("quantity")).longValue());

		// Metric 5 is also a default of product 21, but the call is refused with 400 and nothing
		// is asserted as written.
		MultivaluedHashMap<String, String> aggregated = params("productid", "21", "metrictype", "5", "quantity", "1", "userId", "5");
		Response refused = crc.getResource(ContainerResourceController.SET_CUSTOM_QUANTITY, aggregated, request("POST", aggregated));
		assertEquals(400, refused.getStatus());
		assertEquals("CODIF0667E", JSONObject.parse((String) refused.getEntity()).get("errorCode"));
	}

	@Test
	void entitlesTheProductsOfASessionWithTheirWarmStandbyAndClearsThem() throws Exception {
		// Session 77 names only product 21 with metric 5 in group 0. The entitlement call still
		// yields entitled rows for metrics -509 and 5, and one audit row of type 57 for each of
		// them.
		db.sql("INSERT INTO sam.temp_entitle_ids (session_key, product_id, metric_id, computer_group_id) VALUES (77, 21, 5, 0)");
		MultivaluedHashMap<String, String> session = params("session_key", "77", "userId", "6");
		Response set = crc.getResource(ContainerResourceController.SET_ENTITLEMENT, session, request("POST", session));
		assertEquals(204, set.getStatus());
		// LISTAGG orders by metric_id, and -509 sorts before 5, which gives "-509 5".
		assertEquals("-509 5", db.value("SELECT LISTAGG(metric_id, ' ') WITHIN GROUP (ORDER BY metric_id) FROM sam.part_numbers_matched"
				+ " WHERE product_id = 21 AND computer_group_id = 0 AND is_entitled = 1"));
		assertEquals("2", db.value("SELECT COUNT(*) FROM sam.audit_trails WHERE user_id = 6 AND action_type = 57 AND param1 = 'Cognos'"));

		// The same session map is passed to the clear call. It removes every part_numbers_matched
		// row of product 21 and adds two audit rows of type 58, matching the two rows that were
		// entitled.
		Response clear = crc.getResource(ContainerResourceController.CLEAR_ENTITLEMENT, session, request("POST", session));
		assertEquals(204, clear.getStatus());
		assertEquals("0", db.value("SELECT COUNT(*) FROM sam.part_numbers_matched WHERE product_id = 21"));
		assertEquals("2", db.value("SELECT COUNT(*) FROM sam.audit_trails WHERE user_id = 6 AND action_type = 58"));
	}

	/**
	 * Reads the custom part numbers of a product and metric, and refuses repeated ones. Setting them is not
	 * run here: ProductMetricDAO.updatePartNumbersOnly lists them with DB2's XMLSERIALIZE(XMLAGG(XMLTEXT())),
	 * which H2 lacks.
	 */
	@Test
	void readsCustomPartNumbersAndRefusesRepeatedOnes() throws Exception {
		db.sql("INSERT INTO adm.part_numbers (product_id, metric_id, part_number, is_custom) VALUES"
				+ " (21, 5, 'D0ABCLL', 1), (21, 5, 'E0XYZLL', 0), (21, -509, 'F0WSBLL', 1)");
		// This controller takes hyphenated parameter names, not the camel-case names used by the
		// other jobs in this class.
		MultivaluedHashMap<String, String> get = params("product-id", "21", "metric-id", "5", "computer-group-id", "0");
		Response read = crc.getResource(ContainerResourceController.CATALOG_PARTNUMBERS_CONTROLLER, get, request("GET", get));
		assertEquals(200, read.getStatus());
		// Of the three rows inserted above, only D0ABCLL has product 21, metric 5 and is_custom 1.
		// E0XYZLL is not custom, and F0WSBLL belongs to metric -509.
		assertEquals("D0ABCLL", ((JSONObject) read.getEntity()).get("custom-part-numbers"));

		// The list names the same part number twice, the second time after a "+".
		MultivaluedHashMap<String, String> bad = params("product-id", "21", "metric-id", "5", "computer-group-id", "0",
				"part-numbers", "G0NEWLL,+G0NEWLL");
		Response refused = crc.getResource(ContainerResourceController.CATALOG_PARTNUMBERS_CONTROLLER, bad, request("PUT", bad));
		assertEquals(400, refused.getStatus());
		assertEquals("CODIF8164E", JSONObject.parse((String) refused.getEntity()).get("errorCode"));
		// The refused PUT writes nothing, so the repeated number never reaches adm.part_numbers.
		assertEquals("0", db.value("SELECT COUNT(*) FROM adm.part_numbers WHERE part_number = 'G0NEWLL'"));
	}

	/**
	 * The proxy answers only getMethod, getParameter, getLocale and getHeaders, and returns null
	 * for every other method. A controller calling a method with a primitive return type through
	 * it would fail, because a proxy cannot turn null into a primitive.
	 */
	static HttpServletRequest request(String method, MultivaluedHashMap<String, String> params) {
		return (HttpServletRequest) Proxy.newProxyInstance(CatalogJobsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getMethod":
						return method;
					case "getParameter":
						return params.getFirst((String) args[0]);
					case "getLocale":
						return Locale.US;
					case "getHeaders":
						return Collections.emptyEnumeration();
					default:
						return null;
					}
				});
	}

	/**
	 * Arguments are read as name/value pairs and each pair goes to add. For example, ("a", "1",
	 * "b", "2") gives a=1 and b=2. An odd number of arguments throws
	 * ArrayIndexOutOfBoundsException at pairs[i + 1].
	 */
	static MultivaluedHashMap<String, String> params(String... pairs) {
		MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(pairs[i], pairs[i + 1]);
		}
		return params;
	}
}
