package com.ibm.ilmt.core.aggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.ilmt.core.etl.core.actions.hwscan.ReaggregateLateHardwareDataUtils;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;
import com.ibm.license.mgmt.rest.ContainerResourceController;
import com.ibm.license.mgmt.rest.EtlServiceResource;
import com.ibm.license.mgmt.rest.MultivaluedHashMap;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The aggregation steps launched with a config string through EtlServiceResource, the
 * recalculation and its progress through ContainerResourceController as the Rails host
 * calls them, and the late hardware data rule, on hardware and instances the test inserts: node 1
 * (8 cores, 70 PVUs per core) runs the virtual machine of computer 101 (2 virtual processors), node 2
 * (4 cores, 100 PVUs per core) is computer 102; DB2 (PVU) and Cognos (RVU MAPC) run on 101, WebSphere
 * (PVU) on 102, Tivoli (install metric) on both. The tests build on each other in their order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AggregationJobsTest {

	@TempDir
	static Path dir;

	private static MigratedStandIn db;

	/**
	 * D0 is six days back, so seven days from D0 to TODAY are aggregated.
	 */
	private static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);

	private static final LocalDate D0 = TODAY.minusDays(6);

	private final ContainerResourceController crc = new ContainerResourceController();

	@BeforeAll
	static void start() throws Exception {
		db = new MigratedStandIn(dir, "AGGRJOBS", "jdbc/aggregationJobsTest");
		// The database counts as created on D0, which is the first day of the expected use.
		db.sql("UPDATE adm.control SET \"VALUE\" = '" + D0 + "' WHERE name = 'DB_CREATION'");
		db.sql("INSERT INTO sam.software_titles_persistent (id) VALUES (11), (12), (13), (14)");
		db.sql("INSERT INTO sam.software_titles_scd (id, valid_from, name) VALUES (11, '2020-01-01 00:00:00', 'DB2'),"
				+ " (12, '2020-01-01 00:00:00', 'WebSphere'), (13, '2020-01-01 00:00:00', 'Cognos'), (14, '2020-01-01 00:00:00', 'Tivoli')");
		db.sql("INSERT INTO adm.node (id, name, platform) VALUES (1, 'esx1', 'x86_64'), (2, 'box2', 'x86_64')");
		// Layers 10 and 20 are the nodes themselves at depth 0; layer 11 is the virtual machine
		// one level under node 1.
		db.sql("INSERT INTO adm.vm (id, node_id, layer_name, type, depth) VALUES (10, 1, 'esx1', 0, 0), (11, 1, 'vm11', 5, 1), (20, 2, 'box2', 0, 0)");
		// 70 and 100 PVUs per core, as in the class comment.
		db.sql("INSERT INTO adm.server_coretype_rel_current (node_id, processor_type_id, pvu) VALUES (1, 70, 70), (2, 100, 100)");
		// cores (12) of the nodes, logical processors (13) of the VM, in hundredths
		db.sql("INSERT INTO adm.measure (target_id, metric_id, quantity, start_time, end_time) VALUES (10, 12, 800, " + at(D0, 0)
				+ ", '9999-12-31 00:00:00'), (11, 13, 200, " + at(D0, 0) + ", '9999-12-31 00:00:00'), (20, 12, 400, " + at(D0, 0)
				+ ", '9999-12-31 00:00:00')");
		// Computer 101 runs on the virtual machine layer, computer 102 on box2 itself.
		db.sql("INSERT INTO adm.agt_vm_rel (agent_id, vm_id, start_time, end_time) VALUES (101, 11, " + at(D0, 0)
				+ ", '9999-12-31 00:00:00'), (102, 20, " + at(D0, 0) + ", '9999-12-31 00:00:00')");
		// Metric 5 is PVU (DB2, WebSphere), 6 is RVU MAPC (Cognos), and -20101 is the install
		// metric (Tivoli).
		db.sql("INSERT INTO adm.branch (id, component_id, release_id, product_id, metric_id) VALUES (1, 201, 301, 11, 5),"
				+ " (2, 202, 302, 12, 5), (3, 203, 303, 13, 6), (4, 204, 304, 14, -20101)");
		// Every instance runs from D0 until tomorrow, so TODAY is fully covered.
		db.sql("INSERT INTO adm.prod_inv (id, component_id, computer_id, branch_id, start_time, end_time, instance_hash) VALUES"
				+ " (1, 201, 101, 1, " + at(D0, 0) + ", " + at(TODAY.plusDays(1), 0) + ", 1), (2, 202, 102, 2, " + at(D0, 0) + ", "
				+ at(TODAY.plusDays(1), 0) + ", 2), (3, 203, 101, 3, " + at(D0, 0) + ", " + at(TODAY.plusDays(1), 0) + ", 3),"
				+ " (4, 204, 101, 4, " + at(D0, 0) + ", " + at(TODAY.plusDays(1), 0) + ", 4), (5, 204, 102, 4, " + at(D0, 0) + ", "
				+ at(TODAY.plusDays(1), 0) + ", 5)");
		// All instances are in computer group 0, the group the reports and the recalculation read.
		db.sql("INSERT INTO adm.software_instance_membership (prod_inv_id, computer_group_id) VALUES (1, 0), (2, 0), (3, 0), (4, 0), (5, 0)");
		ILMTCoreRunner.initialize();
		SlmSystem.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
	}

	@Test
	@Order(1)
	void aggregationStepsCalculateFullAndSubCapacityUseOfEachDay() throws Exception {
		// Expected use: DB2 at 8 × 70 = 560 full and 2 × 70 = 140 sub-capacity; WebSphere 4 × 100
		// = 400 for both.
		runSteps();

		// DB2 on the VM: sub-capacity its 2 virtual processors, full capacity the node's 8 cores, at 70 PVUs
		assertEquals("560 140", use(11, 3, D0) + " " + use(11, 4, TODAY));
		// WebSphere on the physical box: both the 4 cores at 100 PVUs
		assertEquals("400 400", use(12, 3, D0) + " " + use(12, 4, TODAY));
		// Cognos: RVU MAPC full and sub-capacity cores; Tivoli: two installations
		assertEquals("8 2 2", use(13, 7, TODAY) + " " + use(13, 8, TODAY) + " " + use(14, -20101, TODAY));
		assertEquals("8", db.value("SELECT COUNT(*) FROM adm.aggr_last_dates WHERE report_group_id = 0 AND last_date = '" + TODAY + "'"));
	}

	@Test
	@Order(2)
	void recalculationCalculatesThePendingProductsAgainFromTheStartDate() throws Exception {
		LocalDate d1 = TODAY.minusDays(5);
		LocalDate d3 = TODAY.minusDays(3);
		// the VM gets 2 more virtual processors at noon of d3; DB2 is to be recalculated from d1, Cognos is not
		db.sql("UPDATE adm.measure SET end_time = " + at(d3, 12) + " WHERE target_id = 11");
		// 400 hundredths is 4 virtual processors from noon of d3 on.
		db.sql("INSERT INTO adm.measure (target_id, metric_id, quantity, start_time, end_time) VALUES (11, 13, 400, " + at(d3, 12)
				+ ", '9999-12-31 00:00:00')");
		// Only DB2 under PVU is pending, from d1 to today; Cognos has no request.
		db.sql("INSERT INTO adm.aggr_pending (report_group_id, product_id, metric_id, start_date, end_date) VALUES (0, 11, 5, '" + d1
				+ "', '" + TODAY + "')");

		// The request only starts the recalculation, so the test waits for its progress to reach
		// 100.
		assertEquals(200, crc.getResource(ContainerResourceController.REPORTSMETRICSRECALCULATE_CONTROLLER,
				params("computerGroupId", "0", "startdate", d3.toString()), "en").getStatus());
		// From d3 on, DB2 sub-capacity is 4 × 70 = 280, against 140 the day before; full capacity
		// stays 8 × 70 = 560.
		waitForRecalculation();

		// the high water mark of d3 is reached at noon
		assertEquals("140 280 280 560", use(11, 4, d3.minusDays(1)) + " " + use(11, 4, d3) + " " + use(11, 4, TODAY) + " " + use(11, 3, d3));
		assertEquals(d3 + " 12:00:00", db.value("SELECT hwm_time FROM adm.aggr_hwm_time"
				+ " WHERE product_id = 11 AND metric_type_id = 4"));
		// Cognos had no pending request, so it keeps the 2 cores although the VM grew.
		assertEquals("2", use(13, 8, TODAY));
		// the days before the start date stay requested
		assertEquals(d1 + " " + d3.minusDays(1), db.value("SELECT start_date || ' ' || end_date FROM adm.aggr_pending"));
	}

	@Test
	@Order(3)
	void recalculationProgressStaysBelowCompleteUntilTheRecalculationEnds() throws Exception {
		// Cognos (RVU MAPC) on the VM with 2 more virtual processors
		db.sql("INSERT INTO adm.aggr_pending (report_group_id, product_id, metric_id, start_date, end_date) VALUES (0, 13, 6, '" + D0
				+ "', '" + TODAY + "')");
		// While calculations are locked the accepted request can't run, so progress stays at 0;
		// unlocking in finally keeps the lock from outlasting the test.
		IBMAggregationHandler.lockCalculations();
		try {
			assertEquals(200, crc.getResource(ContainerResourceController.REPORTSMETRICSRECALCULATE_CONTROLLER,
					params("computerGroupId", "0", "startdate", D0.toString()), "en").getStatus());
			assertEquals("0", progress());
		} finally {
			IBMAggregationHandler.unlockCalculations();
		}
		// Starting at D0, this run also takes the DB2 days the previous test left pending, so
		// nothing remains requested.
		waitForRecalculation();
		assertEquals("0", db.value("SELECT COUNT(*) FROM adm.aggr_pending"));
		// The Cognos recalculation now sees the VM's 4 virtual processors.
		assertEquals("4", use(13, 8, TODAY));
	}

	@Test
	@Order(4)
	void lateHardwareDataMovesTheProcessorRelatedLastDatesBack() throws Exception {
		LocalDate d2 = TODAY.minusDays(4);
		// a late scan of d2 finds 6 cores on box2
		db.sql("UPDATE adm.measure SET end_time = " + at(d2, 0) + " WHERE target_id = 20");
		db.sql("INSERT INTO adm.measure (target_id, metric_id, quantity, start_time, end_time) VALUES (20, 12, 600, " + at(d2, 0)
				+ ", '9999-12-31 00:00:00')");
		ReaggregateLateHardwareDataUtils.prepare();
		// Hardware data of 8:00 on d2 moves the recalculation back to that day.
		ReaggregateLateHardwareDataUtils.updateFirstToRecalculateDateIfNeeded(Timestamp.valueOf(d2.atTime(8, 0)));
		ReaggregateLateHardwareDataUtils.moveBackTheFirstToAggregateDates();

		// The processor-related metrics move back to d2; the install metric -20101 doesn't depend
		// on cores and stays at today.
		assertEquals("5 " + d2 + ", 6 " + d2 + ", 10 " + d2 + ", 11040 " + d2 + ", -20101 " + TODAY, db.value(
				"SELECT LISTAGG(metric_type_id || ' ' || last_date, ', ') WITHIN GROUP (ORDER BY ABS(metric_type_id))"
						+ " FROM adm.aggr_last_dates WHERE metric_type_id IN (5, 6, 10, 11040, -20101)"));
		runSteps();
		// WebSphere is 4 × 100 = 400 before d2 and 6 × 100 = 600 from d2 on.
		assertEquals("400 600 600", use(12, 4, d2.minusDays(1)) + " " + use(12, 4, d2) + " " + use(12, 3, TODAY));
	}

	/**
	 * Both steps must complete; on failure the returned status is shown in the message.
	 */
	private void runSteps() {
		Response response = new EtlServiceResource().postStartEtlService("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ETLconfig><processSteps>"
				+ "<process classname=\"com.ibm.license.mgmt.etl.core.actions.RunReaggregationAction\" enable=\"true\" id=\"Reaggregation\"><parameters/></process>"
				+ "<process classname=\"com.ibm.license.mgmt.etl.core.actions.RunAggregationAction\" enable=\"true\" id=\"Aggregation\"><parameters/></process>"
				+ "</processSteps></ETLconfig>");
		JSONObject status = (JSONObject) response.getEntity();
		assertEquals(200, response.getStatus(), String.valueOf(status));
		assertEquals(2, status.get("completed"));
	}

	private void waitForRecalculation() throws InterruptedException {
		// Polls up to 300 times, 100 ms apart, for about 30 s in all.
		for (int i = 0; i < 300 && !"100".equals(progress()); i++) {
			Thread.sleep(100);
		}
		assertEquals("100", progress());
	}

	private String progress() {
		Response response = crc.getResource(ContainerResourceController.REPORTSMETRICSRECALCPROGRESS_CONTROLLER,
				params("computerGroupId", "0"), "en");
		assertEquals(200, response.getStatus());
		return String.valueOf(response.getMetadata().getFirst("percentComplete"));
	}

	/** @return the license use of the product under the metric on the day, as the reports read it */
	private static String use(long productId, int metricId, LocalDate day) throws Exception {
		return db.value("SELECT quantity FROM aggr.aggr_metric_full_v_gr_0 WHERE product_id = " + productId + " AND metric_type_id = "
				+ metricId + " AND bundle_id = 0 AND start_time <= '" + day + "' AND end_time >= '" + day + "'");
	}

	private static String at(LocalDate day, int hour) {
		// Hours under 10 get a leading zero (9 gives 09:00:00); the result is quoted as an SQL
		// literal.
		return "'" + day + " " + (hour < 10 ? "0" : "") + hour + ":00:00'";
	}

	private static MultivaluedHashMap<String, String> params(String... pairs) {
		MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
		// Takes names and values in pairs, so the number of arguments must be even.
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(pairs[i], pairs[i + 1]);
		}
		return params;
	}
}
