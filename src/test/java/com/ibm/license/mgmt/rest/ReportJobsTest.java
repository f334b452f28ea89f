/*
 * Seeds catalog products, branches, software instances, computer group memberships, processor and
 * health rows, and PVU table imports once. Three dashboard jobs are then called through
 * ContainerResourceController, and each test checks counts in the JSON it returns. The instance
 * periods are computed from TODAY, so the seeded instances stay current on whatever day the tests
 * run. Two getResource overloads are used: one takes a locale string and the other a proxied
 * servlet request.
 */
package com.ibm.license.mgmt.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dashboard jobs through ContainerResourceController as the Rails host calls it,
 * on rows inserted into the migrated DB2 stand-in.
 */
public class ReportJobsTest {

	@TempDir
	static Path dir;

	private static MigratedStandIn db;

	/**
	 * Taken in UTC once per class. inv opens each instance 20 days before this date and ends it
	 * one day after, so the run date is always inside its period.
	 */
	private static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);

	private final ContainerResourceController crc = new ContainerResourceController();

	@BeforeAll
	static void start() throws Exception {
		db = new MigratedStandIn(dir, "REPORTJOBS", "jdbc/reportJobsTest");
		// products 11 DB2, 12 WebSphere (IBM), 13 a non-IBM one
		db.sql("INSERT INTO sam.software_titles_persistent (id) VALUES (11), (12), (13)");
		db.sql("INSERT INTO sam.software_titles_scd (id, valid_from, name, is_ibm) VALUES (11, '2020-01-01 00:00:00', 'DB2', 1),"
				+ " (12, '2020-01-01 00:00:00', 'WebSphere', 1), (13, '2020-01-01 00:00:00', 'Other', 0)");
		db.sql("INSERT INTO adm.branch (id, component_id, release_id, product_id, metric_id) VALUES (1, 101, 201, 11, 4),"
				+ " (2, 102, 202, 12, 4), (3, 103, 203, 13, 4)");
		// instances: three confirmed, one unconfirmed IBM ones (the one of hash 7 twice), one non-IBM, one ended long ago
		db.sql("INSERT INTO adm.prod_inv (id, component_id, computer_id, branch_id, start_time, end_time, status, instance_hash) VALUES"
				+ inv(1, 101, 1, 1, 1, 5) + "," + inv(2, 101, 2, 1, 1, 6) + "," + inv(3, 102, 1, 2, 1, 7) + ","
				+ inv(4, 102, 1, 2, 1, 7) + "," + inv(5, 102, 2, 2, 0, 8) + "," + inv(6, 103, 3, 3, 0, 9) + ","
				+ " (7, 101, 3, 1, '2001-01-01 00:00:00', '2001-02-01 00:00:00', 0, 10)");
		// All seven instances belong to group 0, including the non-IBM one and the one that ended
		// long ago, so the counts below depend on the job leaving those two out.
		db.sql("INSERT INTO adm.software_instance_membership (prod_inv_id, computer_group_id) VALUES (1, 0), (2, 0), (3, 0), (4, 0), (5, 0), (6, 0), (7, 0)");
		// computers 1-4 in group 0: 1 and 2 healthy, 3 missing its scan, 4 without processor status (ok), 2 with an outdated scan
		db.sql("INSERT INTO dbo.computer_group_memberships_scd (computer_group_id, computer_id) VALUES (0, 1), (0, 2), (0, 3), (0, 4)");
		// Computers 1 and 2 have processor status 1 and computer 3 has status 2. Computer 4 has no
		// processor row, and computer 2 also has an outdated capacity scan.
		db.sql("INSERT INTO sam.processors (computer_id, status) VALUES (1, 1), (2, 1), (3, 2)");
		db.sql("INSERT INTO sam.computer_health_statuses (computer_id, outdated_capacity_scan) VALUES (2, 1), (3, 0)");
		// two PVU tables waiting for import, one imported
		db.sql("INSERT INTO sam.metric_table_imports (version, uploaded_at, imported_at, status) VALUES"
				+ " ('2023-01', '2023-01-02 00:00:00', NULL, NULL), ('2023-02', '2023-02-02 00:00:00', NULL, NULL),"
				+ " ('2022-12', '2022-12-02 00:00:00', '2022-12-03 00:00:00', 1)");
		ILMTCoreRunner.initialize();
		SlmSystem.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
	}

	@Test
	void bundlingStatusCountsConfirmedAndUnconfirmedIbmInstances() throws Exception {
		Response response = crc.getResource(ContainerResourceController.BUNDLINGSTATUS_CONTROLLER,
				params("computerGroupId", "0", "clearCache", "true"), "en");
		assertEquals(200, response.getStatus());
		JSONObject body = JSONObject.parse((String) response.getEntity());
		// The confirmed instances 1 to 4 carry hashes 5, 6, 7 and 7, which makes 3 distinct. The
		// only unconfirmed IBM instance is 5. Out of 3 + 1 = 4, that gives 75 and 25 percent.
		assertEquals(List.of(3L, 1L, 75L, 25L), List.of(number(body, "confirmed"), number(body, "unconfirmed"),
				number(body, "confirmedpercent"), number(body, "unconfirmedpercent")));
	}

	@Test
	void clientHealthStatusCountsComputersByStatus() throws Exception {
		Response response = crc.getResource(ContainerResourceController.CLIENTHEALTHSTATUS_CONTROLLER,
				params("computerGroupId", "0"), "en");
		assertEquals(200, response.getStatus());
		JSONObject body = JSONObject.parse((String) response.getEntity());
		// clientsCount comes back as a string, while the quantities are numbers.
		assertEquals("4", body.get("clientsCount"));
		Map<Object, Long> quantities = new HashMap<>();
		for (Object item : (JSONArray) body.get("items")) {
			quantities.put(((JSONObject) item).get("status"), number((JSONObject) item, "quantity"));
		}
		// The statuses overlap: computer 2 counts both as ok and as outdated, so the quantities
		// add up to 5 over 4 clients.
		assertEquals(3L, quantities.get("client_health_status_ok"));
		assertEquals(1L, quantities.get("client_health_status_missing_scan"));
		assertEquals(0L, quantities.get("client_health_status_missing_host_scan"));
		assertEquals(1L, quantities.get("client_health_status_outdated_scan"));
	}

	@Test
	void pvuTableImportStatusCountsPendingTables() throws Exception {
		// through the request overload: the locale one fails (PvuTableImportStatusContainerResource reads _request.getLocale())
		Response response = crc.getResource(ContainerResourceController.PVUTABLEIMPORTSTATUS_CONTROLLER,
				params("format", "json"), request());
		assertEquals(200, response.getStatus());
		JSONObject body = JSONObject.parse((String) response.getEntity());
		// Two imports have no imported_at and are pending. The age is the version of the latest
		// upload, which is also the later of the two pending ones.
		assertEquals(2L, number(body, "pvu_table_to_be_imported"));
		assertEquals("2023-02", body.get("pvu_table_age"));
	}

	/**
	 * Only getLocale is answered, and every other method returns null.
	 */
	private static javax.servlet.http.HttpServletRequest request() {
		return (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(ReportJobsTest.class.getClassLoader(),
				new Class<?>[] { javax.servlet.http.HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getLocale") ? java.util.Locale.US : null);
	}

	/**
	 * Produces one value tuple with a leading space. For example, inv(1, 101, 1, 1, 1, 5) gives an
	 * instance of component 101 on computer 1 in branch 1, with status 1 and hash 5, for the
	 * period around TODAY.
	 */
	private static String inv(long id, long componentId, long computerId, long branchId, int status, long hash) {
		return " (" + id + ", " + componentId + ", " + computerId + ", " + branchId + ", '" + TODAY.minusDays(20)
				+ " 00:00:00', '" + TODAY.plusDays(1) + " 00:00:00', " + status + ", " + hash + ")";
	}

	private static long number(JSONObject object, String key) {
		return ((Number) object.get(key)).longValue();
	}

	/**
	 * Arguments are read as name/value pairs, each added in turn; an odd number of arguments
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static MultivaluedHashMap<String, String> params(String... pairs) {
		MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(pairs[i], pairs[i + 1]);
		}
		return params;
	}
}
