/*
 * Exports two products' daily peaks for one computer group to the metering API object and checks
 * the requests it recorded. setUp migrates a new database and stores each group's pull secret
 * encrypted. It then starts SlmSystem afresh on that database and points it at the API's URL.
 * tearDown puts the saved singletons and system properties back. Both tests share one API object,
 * so the second counts only the requests added after it starts. The first test's duplicate run
 * depends on the events its own first run sent.
 */
package com.ibm.license.mgmt.core.actions.rhmexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.db2.jcc.DB2SimpleDataSource;
import com.ibm.ilmt.core.ILMTCore;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.beans.report.HwmHistoryObject;
import com.ibm.license.mgmt.beans.report.ReportBean;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.RhmConnectionStatus;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.DBResourceManager;
import com.ibm.license.mgmt.r2.encryption.service.impl.SecurityServiceForR2Impl;
import com.ibm.license.mgmt.util.exceptions.RhmException;
import com.redhat.marketplace.standin.RhmMeteringApiStandIn;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export to Red Hat Marketplace through RhmExportAction, on the DB2 stand-in (computer groups with their
 * encrypted pull secrets, the settings) against the metering API stand-in.
 */
public class RhmExportActionTest {

	/**
	 * The data source is bound under this name in the in-memory JNDI context, and ILMTCore is
	 * pointed at it, so database lookups reach this class's database.
	 */
	private static final String JNDI_NAME = "jdbc/rhmExportTest";

	/** a pull secret as Red Hat issues them: a JSON web token naming the account */
	private static final String SECRET = jwtPart("{\"alg\":\"none\"}") + "." + jwtPart("{\"rhmAccountId\":\"5e9f3b\"}") + ".c2ln";

	@TempDir
	static Path dir;

	private static RhmMeteringApiStandIn api;

	private static String contextFactory;

	private static Object resourceManager;

	private static Object slmSystem;

	private static String userDir;

	/**
	 * The export runs from DAY to the next day, both included, as the manual event on the next day
	 * shows; the history also holds the day before, which must be dropped.
	 */
	private static final LocalDate DAY = LocalDate.of(2024, 5, 1);

	@BeforeAll
	static void setUp() throws Exception {
		// Set before the data source is made, so the database files go under the JUnit temporary
		// folder.
		System.setProperty("db2.standin.dir", dir.toString());
		// the server's keystore, which encrypts the stored pull secrets, is made under here
		userDir = System.setProperty("user.dir", dir.toString());
		DB2SimpleDataSource db = new DB2SimpleDataSource();
		db.setDatabaseName("RHMEXPORT");
		// System.setProperty returns the previous value, which is kept so tearDown can restore it
		// or clear it when it was null.
		contextFactory = System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		// Shared, so InitialContexts created later by server code see the binding made here.
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		new InitialContext().bind(JNDI_NAME, db);
		// The DBResourceManager singleton in place before this class ran, put back by tearDown for
		// later test classes in the JVM.
		resourceManager = resourceManagerField().get(null);
		ILMTCore.setupDatabaseJNDIString(JNDI_NAME);
		ILMTCore.setupMigrators(Paths.get(RhmExportActionTest.class.getResource("/db").toURI()).toString());
		// Creates the schema from the scripts under /db; the insert below needs its tables.
		ILMTCore.migrateDatabase();
		try (Connection c = db.getConnection(); Statement s = c.createStatement()) {
			// The export looks up a group's secret by the id passed to RhmExportAction: group 1
			// holds the secret the API accepts, and group 2 holds one it refuses.
			s.execute("INSERT INTO dbo.computer_groups (id, name, number_of_days_to_aggr, skip_calculate_software_aggregates, rhm_pull_secret)"
					+ " VALUES (1, 'Exported', 90, 0, '" + SecurityServiceForR2Impl.getInstance().encryptPassword(SECRET) + "'),"
					+ " (2, 'Old secret', 90, 0, '" + SecurityServiceForR2Impl.getInstance().encryptPassword("revoked") + "')");
		}
		// Records every request with its status; the second test shows it answers 401 to any other
		// bearer token.
		api = new RhmMeteringApiStandIn(0, SECRET);
		// a start-up of its own on this database; the tests that follow get back the one there was
		slmSystem = slmSystemField().get(null);
		slmSystemField().set(null, null);
		SlmSystem system = SlmSystem.getInstance();
		system.setProperty("rhm_metering_api_url", api.url());
		// Stored through SlmSystem, so the export reads this URL and thread count from the
		// settings.
		system.setProperty("rhm_number_of_export_threads", "2");
	}

	@AfterAll
	static void tearDown() throws Exception {
		api.close();
		System.setProperty("user.dir", userDir);
		slmSystemField().set(null, slmSystem);
		resourceManagerField().set(null, resourceManager);
		// A null means the property was unset before setUp, and setProperty rejects null values,
		// so the property is cleared instead.
		if (contextFactory == null) {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		} else {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
		}
	}

	@Test
	void exportSendsTheDailyUsageOnceAndRefusesDuplicates() throws Exception {
		// Exports group 1 over the two days with the beans from pairs().
		new RhmExportAction(1L, pairs(), date(DAY), date(DAY.plusDays(1))).execute();

		List<RhmMeteringApiStandIn.Request> received = api.received();
		// the connection test: an empty document, refused as unprocessable with a valid secret
		assertEquals("{}", received.get(0).body());
		assertEquals(422, received.get(0).status());
		Map<String, JSONObject> events = new HashMap<>();
		int statusChecks = 0;
		for (RhmMeteringApiStandIn.Request request : received) {
			// Every request, including the connection test and the status checks, carries the
			// group's decrypted secret as its bearer token.
			assertEquals("Bearer " + SECRET, request.authorization());
			// GETs are counted as status checks, and only posts answered 200 have their events
			// collected, so the 422 connection test adds none.
			if (request.method().equals("GET")) {
				statusChecks++;
			} else if (request.status() == 200) {
				for (Object event : (JSONArray) JSONObject.parse(request.body()).get("data")) {
					JSONObject attributes = (JSONObject) ((JSONObject) event).get("additionalAttributes");
					// The key is productId@start in epoch milliseconds; collecting into a map
					// makes the check independent of the order the batches arrive in.
					events.put(attributes.get("productId") + "@" + ((JSONObject) event).get("start"), (JSONObject) event);
				}
			}
		}
		assertEquals(2, statusChecks);
		// the day before the period is left out, a value entered by hand replaces the calculated one
		assertEquals(3, events.size());
		// Worked count: was has peaks before DAY (dropped), on DAY (100) and two on the next day
		// (120 and 150, sent as one event); mq has one on DAY. That gives 2 + 1 = 3.
		JSONObject manual = events.get("was@" + date(DAY.plusDays(1)).getTime());
		assertEquals(150L, usage(manual).get("value"));
		assertEquals("PROCESSOR_VALUE_UNIT", usage(manual).get("metricId"));
		assertEquals(Boolean.TRUE, attributes(manual).get("manual"));
		// Each event spans one day, ending at the start of the following day.
		assertEquals(date(DAY.plusDays(2)).getTime(), manual.get("end"));
		assertTrue(((String) manual.get("eventId")).startsWith("ILMT-"));
		assertEquals(SlmSystem.getInstance().getProperty("rhm_lmt_instance_identifier"), attributes(manual).get("hostname"));
		// a product in a Cloud Pak: its contribution, and the measured value it stands for
		JSONObject bundled = events.get("mq@" + date(DAY).getTime());
		// mq's history value of 2 is the usage sent; the bean's value of 6 is sent as
		// measuredValue, and 6 at 3:1 gives 2.
		assertEquals(2L, usage(bundled).get("value"));
		assertEquals(6L, attributes(bundled).get("measuredValue"));
		assertEquals("cp4i", attributes(bundled).get("parentProductId"));
		// Built from the bean's last two constructor arguments, 1 and 3.
		assertEquals("3:1", attributes(bundled).get("productConversionRatio"));
		assertEquals("cloudPak", attributes(bundled).get("productType"));

		// the same days again: the metering API fails the batches for duplicated events
		RhmException again = assertThrows(RhmException.class,
				() -> new RhmExportAction(1L, pairs(), date(DAY), date(DAY.plusDays(1))).execute());
		// The events from the first run are still held by the API object, so this run fails only
		// because that run came first.
		assertEquals("CODIF8802E", again.getErrorCode());
	}

	@Test
	void groupWithASecretTheApiRefusesExportsNothing() throws Exception {
		// Requests from the other test are counted first, so only this test's requests are
		// checked, whatever order the tests run in.
		int before = api.received().size();
		RhmException e = assertThrows(RhmException.class,
				() -> new RhmExportAction(2L, pairs(), date(DAY), date(DAY.plusDays(1))).execute());
		assertEquals("CODIF8800E", e.getErrorCode());
		List<RhmMeteringApiStandIn.Request> received = api.received();
		// Exactly one request: the connection test gets 401 and the export stops before posting
		// any data.
		assertEquals(before + 1, received.size());
		assertEquals(401, received.get(before).status());
		assertEquals("Bearer revoked", received.get(before).authorization());
		// getAccountIdFromSecret reads rhmAccountId from the middle segment of the token.
		assertEquals(RhmConnectionStatus.INVALID_PULL_SECRET.getId(), RhmSecretUtils.validateSecret("revoked"));
		assertEquals("5e9f3b", RhmSecretUtils.getAccountIdFromSecret(SECRET));
	}

	/** aggregated PVU values of a product, and VPC contributions of a product in a Cloud Pak */
	private static List<ReportBean> pairs() {
		ReportBean was = new ReportBean("IBM", null, 11, "WebSphere Application Server", "was", 150, -1, 4, "PVU Subcapacity",
				"PROCESSOR_VALUE_UNIT", 0, 0, (short) 0, null, null, null, null, null, false, null, null, null, null);
		// The history holds four entries: the day before the period, DAY, and two for the next
		// day, the last of them flagged manual.
		was.setHWMHistory(new LinkedList<>(List.of(new HwmHistoryObject(DAY.minusDays(1), 90, false),
				new HwmHistoryObject(DAY, 100, false), new HwmHistoryObject(DAY.plusDays(1), 120, false),
				new HwmHistoryObject(DAY.plusDays(1), 150, true))));
		// Unlike was, mq names a parent product, cp4i, and ends with 1 and 3, from which the
		// exported conversion ratio is built.
		ReportBean mq = new ReportBean("IBM", null, 12, "MQ", "mq", 6, 2, 10, "Virtual Processor Core", "VIRTUAL_PROCESSOR_CORE", 7,
				7, (short) 2, "Cloud Pak for Integration", "cp4i", null, null, null, false, null, null, 1, 3);
		mq.setHWMHistory(new LinkedList<>(List.of(new HwmHistoryObject(DAY, 2, false))));
		return new LinkedList<>(new ArrayList<>(List.of(was, mq)));
	}

	private static JSONObject attributes(JSONObject event) {
		return (JSONObject) event.get("additionalAttributes");
	}

	private static JSONObject usage(JSONObject event) {
		return (JSONObject) ((JSONArray) event.get("measuredUsage")).get(0);
	}

	private static Date date(LocalDate day) {
		// UTC midnight, so the milliseconds match the start and end values the export writes for
		// each day.
		return Date.from(day.atStartOfDay(ZoneOffset.UTC).toInstant());
	}

	private static String jwtPart(String json) {
		// Base64url without padding, the encoding used for JWT segments, so RhmSecretUtils can
		// read the payload back.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	private static Field slmSystemField() throws NoSuchFieldException {
		// Reflection reaches the private singleton field, so setUp can clear it and tearDown can
		// restore it.
		Field field = SlmSystem.class.getDeclaredField("uniqueInstance");
		field.setAccessible(true);
		return field;
	}

	private static Field resourceManagerField() throws NoSuchFieldException {
		Field field = DBResourceManager.class.getDeclaredField("instance");
		field.setAccessible(true);
		return field;
	}
}
