/*
 * Checks reading and changing server settings, and the licence-utilisation ranking, through
 * ContainerResourceController.getResource. A database is built once per class in a temporary
 * directory and seeded with a hidden setting, two users with encrypted API tokens, four titles and
 * PVU aggregates. Each test passes a controller name and a parameter map, then checks the HTTP
 * status, the JSON entity and, for writes, the stored rows. All tests share the database and the
 * singletons, but each writes only settings and audit rows that no other test asserts on, so run
 * order does not change the results.
 */
package com.ibm.license.mgmt.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.bl.dashboard.LicenseUtilizationBO;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;
import com.ibm.license.mgmt.suaservice.impl.SUASecurityServiceImpl;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading and changing the server settings and the dashboard's licence utilisation through
 * ContainerResourceController as the Rails host calls it, on the migrated DB2 stand-in. The settings are
 * changed by a user known by his API token.
 */
public class SettingsJobsTest {

	/**
	 * Plain token of user 5; only its encrypted form is stored, yet passing it as "token" must put
	 * user 5 into the audit trail.
	 */
	private static final String TOKEN = "a1b2c3-api-token";

	@TempDir
	static Path dir;

	/**
	 * Shared by every test; opened in start and closed in stop.
	 */
	private static MigratedStandIn db;

	private final ContainerResourceController crc = new ContainerResourceController();

	@BeforeAll
	static void start() throws Exception {
		db = new MigratedStandIn(dir, "SETTINGSJOBS", "jdbc/settingsJobsTest");
		// hidden = 1: this row must be left out of the full listing and give 404 when asked for by
		// name.
		db.sql("INSERT INTO sam.control_values (name, \"VALUE\", value_type, description, hidden)"
				+ " VALUES ('secretSetting', 'x', 2, 'not shown', 1)");
		// Both users are in computer group 0; the second token lets the refused-PUT test check
		// that user 6 left no audit row.
		db.sql("INSERT INTO dbo.users (id, computer_group_id, username, api_token) VALUES (5, 0, 'admin', '"
				+ SUASecurityServiceImpl.getInstance().encryptDatabasePassword(TOKEN) + "'),"
				+ " (6, 0, 'other', '" + SUASecurityServiceImpl.getInstance().encryptDatabasePassword("other-token") + "')");
		db.sql("INSERT INTO sam.software_titles_scd (id, valid_from, name) VALUES (11, '2020-01-01 00:00:00', 'DB2'),"
				+ " (12, '2020-01-01 00:00:00', 'WebSphere'), (13, '2020-01-01 00:00:00', 'MQ'), (14, '2020-01-01 00:00:00', 'Java')");
		// Dates are relative to today in UTC, so the 90-day window below holds on any day the test
		// runs.
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		// PVU subcapacity (4) peaks: WebSphere 500, DB2 300, MQ 100 (its 900 is older than 90 days);
		// Java only in full capacity (3)
		db.sql("INSERT INTO adm.aggr_metric_pvu (product_id, metric_type_id, bundle_id, pvus, start_time, end_time) VALUES"
				+ row(11, 4, 300, today.minusDays(3)) + "," + row(12, 4, 200, today.minusDays(10)) + ","
				+ row(12, 4, 500, today.minusDays(2)) + "," + row(13, 4, 100, today.minusDays(1)) + ","
				+ row(13, 4, 900, today.minusDays(200)) + "," + row(14, 3, 1000, today.minusDays(1)));
		// Started after the inserts, so whatever these load sees the seeded rows.
		ILMTCoreRunner.initialize();
		SlmSystem.getInstance();
		// The utilisation cache is static and may hold results from earlier classes in the same
		// JVM; clearing it makes the ranking come from these rows.
		LicenseUtilizationBO.clearCache();
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
	}

	@Test
	void readsOneSettingOrAllVisibleOnes() throws Exception {
		// The name is padded with spaces and is still found, so lookup trims it; "10" and a
		// valueMin of 0 come from the migrated schema, not from this test.
		Response one = crc.getResource(ContainerResourceController.CONFIGSGET_CONTROLLER, params("name", " maxWaitingForHardwareDataFromDisconnected "), "en");
		assertEquals(200, one.getStatus());
		JSONObject setting = (JSONObject) ((JSONArray) one.getEntity()).get(0);
		assertEquals("10", setting.get("value"));
		assertEquals(0L, ((Number) setting.get("valueMin")).longValue());

		Response all = crc.getResource(ContainerResourceController.CONFIGSGET_CONTROLLER, params(), "en");
		List<Object> names = new ArrayList<>();
		for (Object o : (JSONArray) all.getEntity()) {
			names.add(((JSONObject) o).get("name"));
		}
		// Asked with no name, all visible settings come back, and the hidden one is never among
		// them.
		assertEquals(true, names.containsAll(List.of("validateVMManagersData", "maxWaitingForHardwareData", "rhm_lmt_instance_identifier")));
		assertEquals(false, names.contains("secretSetting"));
	}

	@Test
	void unknownOrHiddenSettingIsNotFound() throws Exception {
		// An unknown name and a hidden one give the same 404 and error code.
		for (String name : new String[] { "noSuchSetting", "secretSetting" }) {
			Response response = crc.getResource(ContainerResourceController.CONFIGSGET_CONTROLLER, params("name", name), "en");
			assertEquals(404, response.getStatus());
			assertEquals("CODDB2002E", error(response).get("errorCode"));
		}
	}

	@Test
	void changesASettingAndRecordsWhoDidIt() throws Exception {
		// Value " 12 " is stored as "12", so it is trimmed before it is validated and saved.
		Response response = crc.getResource(ContainerResourceController.CONFIGSPUT_CONTROLLER,
				params("name", "maxWaitingForHardwareData", "value", " 12 ", "token", TOKEN), "en");
		assertEquals(204, response.getStatus());
		assertEquals("12", db.value("SELECT \"VALUE\" FROM sam.control_values WHERE name = 'maxWaitingForHardwareData'"));
		// The running SlmSystem sees the new value at once, without being restarted.
		assertEquals(12, SlmSystem.getInstance().getProperty("maxWaitingForHardwareData", 0));
		// The audit row joins user, action type and new value: user 5 from the token, then the
		// value 12.
		assertEquals("5 34 12", db.value("SELECT user_id || ' ' || action_type || ' ' || param2 FROM sam.audit_trails"
				+ " WHERE param1 = 'maxWaitingForHardwareData'"));
	}

	@Test
	void invalidValueIsRefusedAndLeavesTheSetting() throws Exception {
		// -3 is below the valueMin of 0 read in readsOneSettingOrAllVisibleOnes, so it is refused
		// before anything is written.
		Response response = crc.getResource(ContainerResourceController.CONFIGSPUT_CONTROLLER,
				params("name", "maxWaitingForHardwareDataFromDisconnected", "value", "-3", "token", "other-token"), "en");
		assertEquals(400, response.getStatus());
		assertEquals("CODIF2017E", error(response).get("errorCode"));
		assertEquals("10", db.value("SELECT \"VALUE\" FROM sam.control_values WHERE name = 'maxWaitingForHardwareDataFromDisconnected'"));
		assertNull(db.value("SELECT id FROM sam.audit_trails WHERE user_id = 6"));
	}

	@Test
	void licenceUtilisationListsTheProductsWithTheHighestPeaks() throws Exception {
		// Worked ranking: subcapacity (4) peaks within 90 days are title 12 max(200, 500) = 500,
		// title 11 300, title 13 100 (its 900 is 200 days old); title 14 has only metric 3.
		// products_number 2 keeps 12 then 11, highest first.
		Response response = crc.getResource(ContainerResourceController.LICENSE_CONTROLLER,
				params("format", "json", "computerGroupId", "0", "products_number", "2", "bundle_id", "0"), "en");
		assertEquals(200, response.getStatus());
		JSONObject body = JSONObject.parse((String) response.getEntity());
		assertEquals("2", body.get("numRows"));
		JSONArray items = (JSONArray) body.get("items");
		assertEquals(2, items.size());
		assertEquals("WebSphere", ((JSONObject) items.get(0)).get("name"));
		assertEquals("DB2", ((JSONObject) items.get(1)).get("name"));

		// Only "json" is accepted as format; "xml" gets the same error code as an invalid setting
		// value.
		Response refused = crc.getResource(ContainerResourceController.LICENSE_CONTROLLER,
				params("format", "xml", "computerGroupId", "0", "products_number", "2", "bundle_id", "0"), "en");
		assertEquals(400, refused.getStatus());
		assertEquals("CODIF2017E", error(refused).get("errorCode"));
	}

	/**
	 * Builds one VALUES tuple with bundle 0 covering the day before end; row(11, 4, 300, d) gives
	 * " (11, 4, 0, 300, 'd-1', 'd')" with ISO dates.
	 */
	private static String row(long productId, int metricTypeId, long pvus, LocalDate end) {
		return " (" + productId + ", " + metricTypeId + ", 0, " + pvus + ", '" + end.minusDays(1) + "', '" + end + "')";
	}

	/**
	 * Reads pairs as key, value, key, value; add keeps repeated keys as several values, and an odd
	 * count throws on pairs[i + 1].
	 */
	private static MultivaluedHashMap<String, String> params(String... pairs) {
		MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(pairs[i], pairs[i + 1]);
		}
		return params;
	}

	/**
	 * Error bodies are JSON text, so the entity is parsed to read errorCode.
	 */
	private static JSONObject error(Response response) throws Exception {
		return JSONObject.parse((String) response.getEntity());
	}
}
