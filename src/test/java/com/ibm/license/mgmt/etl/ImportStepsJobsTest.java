package com.ibm.license.mgmt.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.MergeComputersAction;
import com.ibm.license.mgmt.etl.core.actions.PartNumbersImportStep;
import com.ibm.license.mgmt.etl.core.actions.RefreshHardwareInventoryTableStep;
import com.ibm.license.mgmt.etl.core.actions.ScanFileClearImportStep;
import com.ibm.license.mgmt.etl.core.actions.UpdateComputerHealthStatusAction;
import com.ibm.license.mgmt.etl.core.actions.UpdateComputerSystemsAction;
import com.ibm.license.mgmt.etl.core.actions.VUTImportStep;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;
import com.ibm.license.mgmt.rest.EtlServiceResource;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Import steps of the entitlement files (E10), the scan file clean-up (E7), the hardware tables (E9) and
 * the computer health (E8), each launched with a config string through EtlServiceResource as the Rails
 * host does (SAM::ETL_LAUNCH), on the migrated DB2 stand-in with input the test makes.
 */
public class ImportStepsJobsTest {

	@TempDir
	static Path dir;

	private static MigratedStandIn db;

	private final EtlServiceResource resource = new EtlServiceResource();

	@BeforeAll
	static void start() throws Exception {
		db = new MigratedStandIn(dir, "IMPORTSTEPS", "jdbc/importStepsJobsTest");
		ILMTCoreRunner.initialize();
		SlmSystem.getInstance();
		Files.createDirectories(dir.resolve("data/sam"));
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
	}

	@Test
	void partNumbersImportKeepsTheLicencePartNumbersOfThePassportAdvantageFile() throws Exception {
		Path csv = dir.resolve("data/sam/purchased_part_numbers.csv");
		Files.writeString(csv, "Customer,Part Number,Order Type\n"
				+ "ACME,D0AB1LL,Licenses\n"
				+ "ACME,E0XY2LL,Subscription and Support\n"
				+ "ACME,\"D0CD3LL\",Reinstatement or Renewal of Software Subscription and Support\n");
		db.sql("INSERT INTO sam.part_numbers_imports (computer_group_id, user_id, action) VALUES (0, 5, 'upload')");

		run(PartNumbersImportStep.class, "");

		assertEquals("D0AB1LL D0CD3LL", db.value("SELECT LISTAGG(part_number || '', ' ') WITHIN GROUP (ORDER BY part_number)"
				+ " FROM adm.current_part_numbers WHERE report_group_id = 0"));
		assertEquals("1", db.value("SELECT status FROM sam.part_numbers_imports"));
		assertEquals("5 23", db.value("SELECT user_id || ' ' || action_type FROM sam.audit_trails WHERE action_type IN (23, 24)"));
		assertFalse(Files.exists(csv));
	}

	@Test
	void pvuTableImportStoresTheProcessorTypesAndTheirPeriods() throws Exception {
		Files.writeString(dir.resolve("data/sam/metric_table.xml"), "<metricTable version=\"2024-01\">"
				+ "<processorType id=\"901\" vendor=\"IBM\" brand=\"POWER10\" type=\"4\" model=\"All\" displayType=\"Up to 4 sockets per server\">"
				+ "<valueUnits startDate=\"2021-09-01\" endDate=\"2023-01-01\" value=\"100\"/>"
				+ "<valueUnits startDate=\"2023-01-01\" value=\"120\"/></processorType>"
				+ "<processorType id=\"902\" vendor=\"Intel\" brand=\"Xeon\" type=\"2\" model=\"All\">"
				+ "<valueUnits startDate=\"2020-01-01\" value=\"70\"/></processorType></metricTable>");
		db.sql("INSERT INTO sam.metric_table_imports (version) VALUES ('2024-01')");

		run(VUTImportStep.class, "");

		assertEquals("POWER10 Up to 4 sockets per server 4", db.value("SELECT brand_int_value || ' ' || type_disp_value || ' '"
				+ " || type_int_value FROM ibm.processor_type WHERE id = 901"));
		assertEquals("2021-09-01/2023-01-01 100, 2023-01-01/9999-12-31 120", db.value("SELECT LISTAGG(start_date || '/' || end_date"
				+ " || ' ' || value_units, ', ') WITHIN GROUP (ORDER BY start_date) FROM ibm.vut WHERE processor_type_id = 901"));
		assertEquals("70", db.value("SELECT value_units FROM ibm.vut WHERE processor_type_id = 902"));
		assertEquals("1", db.value("SELECT status FROM sam.metric_table_imports"));
		assertEquals("2024-01", db.value("SELECT param1 FROM sam.audit_trails WHERE action_type = 12"));
	}

	@Test
	void scanFileClearDropsTheMovedScanFilesAndRepointsTheirFacts() throws Exception {
		db.sql("INSERT INTO dbo.datasources (id, name) VALUES (71, 'bigfix')");
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id) VALUES (710, 71, 1)");
		db.sql("INSERT INTO sam.scan_files_persistent (id, computer_id, scan_type, file_name) VALUES"
				+ " (7101, 710, 'CIT', 'cit_capacity_1.tar_moved'), (7102, 710, 'CIT', 'cit_capacity_2.tar')");
		db.sql("INSERT INTO sam.scan_files_scd (id, full_path) VALUES (7101, '/s/cit_capacity_1.tar_moved'), (7102, '/s/cit_capacity_2.tar')");
		db.sql("INSERT INTO sam.cit_facts_scd (id, computer_id, scan_file_id) VALUES (1, 710, 7101)");

		run(ScanFileClearImportStep.class, "<parameter name=\"datasourceId\" value=\"71\"/>");

		assertEquals("7102", db.value("SELECT LISTAGG(id || '', ',') FROM sam.scan_files_persistent WHERE computer_id = 710"));
		assertEquals("7102", db.value("SELECT LISTAGG(id || '', ',') FROM sam.scan_files_scd WHERE id IN (7101, 7102)"));
		assertEquals("7102", db.value("SELECT scan_file_id FROM sam.cit_facts_scd WHERE id = 1"));
	}

	@Test
	void mergeComputersMakesAgentsOfTheComputersAndDeletesTheGoneOnes() throws Exception {
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id, last_seen, deleted) VALUES"
				+ " (910, 1, 91, '2024-05-01 10:00:00', 0), (911, 1, 92, '2024-05-02 10:00:00', 0), (912, 1, 93, NULL, 1)");
		db.sql("INSERT INTO dbo.computer_property_values (computer_id, computer_property_id, \"VALUE\") VALUES"
				+ " (910, -2, 'alpha'), (910, -1, '10.0.0.1'), (911, -2, 'beta'), (911, -1, '10.0.0.2')");
		db.sql("INSERT INTO adm.computer_hw (computer_id, hostname, deleted) VALUES (911, 'old', 1), (912, 'gone', 0)");

		run(MergeComputersAction.class, "");

		assertEquals("910 alpha 10.0.0.1 0, 911 beta 10.0.0.2 0, 912 gone null 1", db.value("SELECT LISTAGG(computer_id || ' '"
				+ " || hostname || ' ' || COALESCE(ip, 'null') || ' ' || deleted, ', ') WITHIN GROUP (ORDER BY computer_id)"
				+ " FROM adm.computer_hw WHERE computer_id BETWEEN 910 AND 912"));
	}

	@Test
	void computerSystemsGetTheServersOfDeletedAgentsWithSoftware() throws Exception {
		db.sql("INSERT INTO adm.node (id, name) VALUES (920, 'host-a'), (921, 'host-b')");
		db.sql("INSERT INTO adm.computer_hw (computer_id, hostname, node_id, deleted) VALUES (930, 'a', 920, 0), (931, 'b', 921, 1)");
		db.sql("INSERT INTO adm.prod_inv (component_id, computer_id, instance_hash, start_time, end_time) VALUES"
				+ " (1, 930, 1, '2024-01-01 00:00:00', '9999-12-31 23:59:59'), (1, 931, 2, '2024-01-01 00:00:00', '9999-12-31 23:59:59')");
		db.sql("INSERT INTO sam.computer_system (computer_id, server_id, type, is_current) VALUES (930, 920, 1, 1)");

		run(UpdateComputerSystemsAction.class, "");

		assertEquals("930 920 1 1, 931 921 1 1", db.value("SELECT LISTAGG(computer_id || ' ' || server_id || ' ' || type || ' '"
				+ " || is_current, ', ') WITHIN GROUP (ORDER BY computer_id) FROM sam.computer_system"));
	}

	@Test
	@Disabled("the DB2 stand-in lacks a correlated TABLE(adm.split_qualifier(mo.qualifier, ...)) (H2 has no lateral table function)"
			+ " and labeled durations (x +3 day) of HardwareInventoryDAO")
	void hardwareInventoryTableIsRefreshed() throws Exception {
		run(RefreshHardwareInventoryTableStep.class, "");
	}

	@Test
	void computerHealthMarksDelayedUploadsAndObsoleteScannersWithoutTheBigFixDatabase() throws Exception {
		// the settings the statuses are computed with (not yet in the shipped control values)
		db.sql("DELETE FROM sam.control_values WHERE name LIKE 'computer_health_%'");
		db.sql("INSERT INTO sam.control_values (name, \"VALUE\", value_type) VALUES ('computer_health_delayed_data_config_disconnected', '7', 0),"
				+ " ('computer_health_missing_software_scan_config_disconnected', '7', 0), ('computer_health_obsolete_scanner_config_disconnected', '4', 0)");
		db.sql("INSERT INTO dbo.datasource_databases (id, database_type) VALUES (81, 'filesystem')");
		db.sql("INSERT INTO dbo.datasources (id, name, bes_database_id) VALUES (81, 'disconnected', 81)");
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id, last_seen) VALUES"
				+ " (810, 81, 1, CURRENT_TIMESTAMP), (811, 81, 2, CURRENT_TIMESTAMP - INTERVAL '30' DAY)");
		db.sql("INSERT INTO sam.computer_healths (computer_id, scanner_version, last_scan_attempt) VALUES"
				+ " (810, '9.2.28.0', CURRENT_TIMESTAMP), (811, '9.2.20.0', CURRENT_TIMESTAMP - INTERVAL '30' DAY)");

		run(UpdateComputerHealthStatusAction.class, "");

		assertEquals("810 0 0 0, 811 1 1 1", db.value("SELECT LISTAGG(computer_id || ' ' || delayed_data_upload || ' '"
				+ " || missing_software_scan || ' ' || obsolete_scanner, ', ') WITHIN GROUP (ORDER BY computer_id)"
				+ " FROM sam.computer_health_statuses WHERE computer_id IN (810, 811)"));
		assertEquals("1", db.value("SELECT COUNT(*) FROM sam.computer_health_history WHERE computer_group_id = 0 AND \"DAY\" = CURRENT_DATE"));
	}

	/** Runs the step through the import service and checks it succeeded. */
	private JSONObject run(Class<?> step, String parameters) {
		Response response = resource.postStartEtlService("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ETLconfig><processSteps>"
				+ "<process classname=\"" + step.getName() + "\" enable=\"true\" id=\"" + step.getSimpleName() + "\">"
				+ "<parameters>" + parameters + "</parameters></process></processSteps></ETLconfig>");
		JSONObject status = (JSONObject) response.getEntity();
		assertEquals(200, response.getStatus(), String.valueOf(status));
		assertEquals(1, status.get("completed"));
		return status;
	}
}
