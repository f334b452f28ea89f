package com.ibm.license.mgmt.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.MergeComputersAction;
import com.ibm.license.mgmt.etl.core.actions.PartNumbersImportStep;
import com.ibm.license.mgmt.etl.core.actions.RefreshHardwareInventoryTableStep;
import com.ibm.license.mgmt.etl.core.actions.ScanFileClearImportStep;
import com.ibm.license.mgmt.etl.core.actions.ScanTemplatesImportStep;
import com.ibm.license.mgmt.etl.core.actions.SharedDisksImportStep;
import com.ibm.license.mgmt.etl.core.actions.SlmTagImportStep;
import com.ibm.license.mgmt.etl.core.actions.UpdateComputerHealthStatusAction;
import com.ibm.license.mgmt.etl.core.actions.UpdateComputerSystemsAction;
import com.ibm.license.mgmt.etl.core.actions.VUTImportStep;
import com.ibm.license.mgmt.etl.core.actions.disconnected.CleanProcessedDisconnectedScansStep;
import com.ibm.license.mgmt.etl.core.actions.disconnected.DisconnectedScannerStep;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;
import com.ibm.license.mgmt.rest.EtlServiceResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Import steps of the entitlement files, the scan file clean-up, the hardware tables and
 * the computer health, each launched with a config string through EtlServiceResource as the Rails
 * host does (SAM::ETL_LAUNCH), on the migrated DB2 stand-in with input the test makes.
 */
public class ImportStepsJobsTest {

	/**
	 * JUnit injects this static folder before start runs, shares it across all tests of the class
	 * and deletes it after the class finishes.
	 */
	@TempDir
	static Path dir;

	/**
	 * Opened in start and closed in stop, so every test writes into the same database and sees the
	 * rows of tests that ran before it.
	 */
	private static MigratedStandIn db;

	/**
	 * With JUnit's default per-method lifecycle, each test posts through a resource object of its
	 * own.
	 */
	private final EtlServiceResource resource = new EtlServiceResource();

	@BeforeAll
	static void start() throws Exception {
		// The database is created before the runner and the system singleton are initialized, in
		// this order.
		db = new MigratedStandIn(dir, "IMPORTSTEPS", "jdbc/importStepsJobsTest");
		ILMTCoreRunner.initialize();
		SlmSystem.getInstance();
		// The part number and metric table tests write their input straight into data/sam, and
		// Files.writeString does not create parent folders, so the folder must exist beforehand.
		Files.createDirectories(dir.resolve("data/sam"));
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
	}

	@Test
	void partNumbersImportKeepsTheLicencePartNumbersOfThePassportAdvantageFile() throws Exception {
		// The step reads this file, and the last assertion of this test expects the step to have
		// deleted it.
		Path csv = dir.resolve("data/sam/purchased_part_numbers.csv");
		// The expected result keeps the first and third part numbers but not the second, so a
		// Licenses row and a reinstatement row count while a plain subscription row does not. The
		// third part number only matches if its CSV quotes are stripped.
		Files.writeString(csv, "Customer,Part Number,Order Type\n"
				+ "ACME,D0AB1LL,Licenses\n"
				+ "ACME,E0XY2LL,Subscription and Support\n"
				+ "ACME,\"D0CD3LL\",Reinstatement or Renewal of Software Subscription and Support\n");
		// Queued upload request of user 5 with no status yet; the import should set its status to
		// 1 and write an audit row for user 5 with action type 23.
		db.sql("INSERT INTO sam.part_numbers_imports (computer_group_id, user_id, action) VALUES (0, 5, 'upload')");
		// of the part numbers stored before, the one still in the file is stamped with this import, the other not
		db.sql("INSERT INTO dbo.imports (created_at, success) VALUES (CURRENT_TIMESTAMP, 1)");
		// Both stored rows carry an old timestamp. D0AB1LL also appears in the file and should be
		// restamped, while D0ZZ9LL does not and should keep its timestamp without being deleted.
		db.sql("INSERT INTO adm.current_part_numbers (part_number, report_group_id, last_modified) VALUES ('D0AB1LL', 0, '2020-01-01 00:00:00'),"
				+ " ('D0ZZ9LL', 0, '2020-01-01 00:00:00')");

		run(PartNumbersImportStep.class, "");

		// The 'new' threshold lies after the seeded timestamp, so only rows the run restamped pass
		// it.
		assertEquals("D0AB1LL new, D0CD3LL new, D0ZZ9LL old", db.value("SELECT LISTAGG(part_number || ' ' || CASE WHEN last_modified"
				+ " > '2021-01-01 00:00:00' THEN 'new' ELSE 'old' END, ', ') WITHIN GROUP (ORDER BY part_number)"
				+ " FROM adm.current_part_numbers WHERE report_group_id = 0"));
		assertEquals("1", db.value("SELECT status FROM sam.part_numbers_imports"));
		assertEquals("5 23", db.value("SELECT user_id || ' ' || action_type FROM sam.audit_trails WHERE action_type IN (23, 24)"));
		assertFalse(Files.exists(csv));
	}

	@Test
	void pvuTableImportStoresTheProcessorTypesAndTheirPeriods() throws Exception {
		// Processor type 901 has a closed period followed by an open-ended one; type 902 has a
		// single open-ended period.
		Files.writeString(dir.resolve("data/sam/metric_table.xml"), "<metricTable version=\"2024-01\">"
				+ "<processorType id=\"901\" vendor=\"IBM\" brand=\"POWER10\" type=\"4\" model=\"All\" displayType=\"Up to 4 sockets per server\">"
				+ "<valueUnits startDate=\"2021-09-01\" endDate=\"2023-01-01\" value=\"100\"/>"
				+ "<valueUnits startDate=\"2023-01-01\" value=\"120\"/></processorType>"
				+ "<processorType id=\"902\" vendor=\"Intel\" brand=\"Xeon\" type=\"2\" model=\"All\">"
				+ "<valueUnits startDate=\"2020-01-01\" value=\"70\"/></processorType></metricTable>");
		// The queued import carries the same version as the file, and the audit trail is expected
		// to record that version in param1.
		db.sql("INSERT INTO sam.metric_table_imports (version) VALUES ('2024-01')");

		run(VUTImportStep.class, "");

		// The displayType text goes to type_disp_value while the numeric type attribute stays in
		// type_int_value.
		assertEquals("POWER10 Up to 4 sockets per server 4", db.value("SELECT brand_int_value || ' ' || type_disp_value || ' '"
				+ " || type_int_value FROM ibm.processor_type WHERE id = 901"));
		// A period without endDate is expected to be stored with a far-future end date.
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
		// Both files belong to computer 710 and the same scan type; only the first has the
		// "_moved" suffix, and fact 1 points at that first file.
		db.sql("INSERT INTO sam.scan_files_persistent (id, computer_id, scan_type, file_name) VALUES"
				+ " (7101, 710, 'CIT', 'cit_capacity_1.tar_moved'), (7102, 710, 'CIT', 'cit_capacity_2.tar')");
		db.sql("INSERT INTO sam.scan_files_scd (id, full_path) VALUES (7101, '/s/cit_capacity_1.tar_moved'), (7102, '/s/cit_capacity_2.tar')");
		db.sql("INSERT INTO sam.cit_facts_scd (id, computer_id, scan_file_id) VALUES (1, 710, 7101)");

		// The datasourceId parameter names the data source whose scan files the step processes.
		run(ScanFileClearImportStep.class, "<parameter name=\"datasourceId\" value=\"71\"/>");

		// The moved file should be gone from both the persistent table and the scd table.
		assertEquals("7102", db.value("SELECT LISTAGG(id || '', ',') FROM sam.scan_files_persistent WHERE computer_id = 710"));
		assertEquals("7102", db.value("SELECT LISTAGG(id || '', ',') FROM sam.scan_files_scd WHERE id IN (7101, 7102)"));
		// The fact that pointed at the dropped file should now point at 7102, the remaining file
		// of the same computer and type.
		assertEquals("7102", db.value("SELECT scan_file_id FROM sam.cit_facts_scd WHERE id = 1"));
	}

	@Test
	void mergeComputersMakesAgentsOfTheComputersAndDeletesTheGoneOnes() throws Exception {
		// Computers 910 and 911 are live; 912 is deleted and has no last_seen.
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id, last_seen, deleted) VALUES"
				+ " (910, 1, 91, '2024-05-01 10:00:00', 0), (911, 1, 92, '2024-05-02 10:00:00', 0), (912, 1, 93, NULL, 1)");
		// Property -2 supplies the hostname and -1 the IP, as the assertion below reads them.
		db.sql("INSERT INTO dbo.computer_property_values (computer_id, computer_property_id, \"VALUE\") VALUES"
				+ " (910, -2, 'alpha'), (910, -1, '10.0.0.1'), (911, -2, 'beta'), (911, -1, '10.0.0.2')");
		// 911 already has a row marked deleted with a stale hostname, which should be revived with
		// "beta" and deleted 0. 912 has a live row, which should be marked deleted while keeping
		// its hostname and a null IP.
		db.sql("INSERT INTO adm.computer_hw (computer_id, hostname, deleted) VALUES (911, 'old', 1), (912, 'gone', 0)");

		run(MergeComputersAction.class, "");

		assertEquals("910 alpha 10.0.0.1 0, 911 beta 10.0.0.2 0, 912 gone null 1", db.value("SELECT LISTAGG(computer_id || ' '"
				+ " || hostname || ' ' || COALESCE(ip, 'null') || ' ' || deleted, ', ') WITHIN GROUP (ORDER BY computer_id)"
				+ " FROM adm.computer_hw WHERE computer_id BETWEEN 910 AND 912"));
	}

	@Test
	void computerSystemsGetTheServersOfDeletedAgentsWithSoftware() throws Exception {
		// Agent 930 is live on host-a, agent 931 is deleted on host-b, and both have an open
		// software instance.
		db.sql("INSERT INTO adm.node (id, name) VALUES (920, 'host-a'), (921, 'host-b')");
		db.sql("INSERT INTO adm.computer_hw (computer_id, hostname, node_id, deleted) VALUES (930, 'a', 920, 0), (931, 'b', 921, 1)");
		db.sql("INSERT INTO adm.prod_inv (component_id, computer_id, instance_hash, start_time, end_time) VALUES"
				+ " (1, 930, 1, '2024-01-01 00:00:00', '9999-12-31 23:59:59'), (1, 931, 2, '2024-01-01 00:00:00', '9999-12-31 23:59:59')");
		// Only 930 starts with a computer_system row; after the run, 931 is expected to get the
		// same kind of row pointing at its node.
		db.sql("INSERT INTO sam.computer_system (computer_id, server_id, type, is_current) VALUES (930, 920, 1, 1)");

		run(UpdateComputerSystemsAction.class, "");

		assertEquals("930 920 1 1, 931 921 1 1", db.value("SELECT LISTAGG(computer_id || ' ' || server_id || ' ' || type || ' '"
				+ " || is_current, ', ') WITHIN GROUP (ORDER BY computer_id) FROM sam.computer_system"));
	}

	@Test
	void hardwareInventoryTableIsRefreshed() throws Exception {
		// host 950 with its processor type in the measure qualifier (vendor, brand, cores per chip, model); two VMs on it,
		// one seen by its VM manager long ago; a computer without a capacity scan
		db.sql("INSERT INTO adm.node (id, name, tag, hardware_manufacturer, platform) VALUES (950, 'SN-950', 'host-950', 'Dell', 'x86_64')");
		// A host layer at depth 0 with two child VM layers of type 5 at depth 1.
		db.sql("INSERT INTO adm.vm (id, node_id, vm_parent_id, layer_name, type, depth) VALUES (9500, 950, NULL, 'host', 0, 0),"
				+ " (9501, 950, 9500, 'vm-1', 5, 1), (9502, 950, 9500, 'vm-2', 5, 1)");
		// 951 is the host's agent without a managed update, 952 has a fresh one, 953 one ten days
		// old, and 954 has no node at all.
		db.sql("INSERT INTO adm.computer_hw (computer_id, hostname, node_id, last_managed_update) VALUES (951, 'h', 950, NULL),"
				+ " (952, 'v1', 950, CURRENT_TIMESTAMP), (953, 'v2', 950, CURRENT_TIMESTAMP - INTERVAL '10' DAY), (954, 'n', NULL, NULL)");
		db.sql("INSERT INTO adm.agt_vm_rel (agent_id, vm_id, start_time, end_time) VALUES (951, 9500, CURRENT_TIMESTAMP, '9999-12-31 23:59:59.997'),"
				+ " (952, 9501, CURRENT_TIMESTAMP, '9999-12-31 23:59:59.997'), (953, 9502, CURRENT_TIMESTAMP, '9999-12-31 23:59:59.997')");
		// The metric 1 qualifier joins vendor, brand, cores per chip and model with CHR(7). Metric
		// 12 holds 800 on the host and 200 on vm-1, and vm-2 has no measure.
		db.sql("INSERT INTO adm.measure (target_id, metric_id, quantity, qualifier, start_time, end_time) VALUES"
				+ " (9500, 1, NULL, 'Intel' || CHR(7) || 'Xeon' || CHR(7) || '4' || CHR(7) || 'E5-2600', CURRENT_TIMESTAMP, '9999-12-31 23:59:59.997'),"
				+ " (9500, 12, 800, NULL, CURRENT_TIMESTAMP, '9999-12-31 23:59:59.997'), (9501, 12, 200, NULL, CURRENT_TIMESTAMP, '9999-12-31 23:59:59.997')");

		run(RefreshHardwareInventoryTableStep.class, "");

		// Cores per chip 4 is expected to appear as "Quad-core". 953 is expected with status 5 and
		// 0 because its VM has no measure and its update is old. 954, without a node, falls back
		// to the default processor fields and 0.
		assertEquals("951 1 0 Quad-core Xeon Intel E5-2600 800, 952 1 1 Quad-core Xeon Intel E5-2600 200,"
				+ " 953 5 1 Quad-core Xeon Intel E5-2600 0, 954 2 - One Core Other Other All 0", db.value("SELECT LISTAGG(agent_id || ' ' || status"
				+ " || ' ' || COALESCE(computer_type || '', '-') || ' ' || processor_type || ' ' || processor_brand || ' ' || processor_vendor"
				+ " || ' ' || processor_model || ' ' || no_processors_agt, ', ') WITHIN GROUP (ORDER BY agent_id) FROM adm.current_hardware_inventory WHERE agent_id > 950"));
		// The host quantity of 800 is expected to show as 8 cores, a factor of 100, and the three
		// agents on node 950 count as active computers.
		assertEquals("950 8 3", db.value("SELECT id || ' ' || cores || ' ' || active_computers FROM sam.api_servers WHERE id = 950"));
	}

	@Test
	void computerHealthMarksDelayedUploadsAndObsoleteScannersWithoutTheBigFixDatabase() throws Exception {
		db.sql("INSERT INTO dbo.datasource_databases (id, database_type) VALUES (81, 'filesystem')");
		db.sql("INSERT INTO dbo.datasources (id, name, bes_database_id) VALUES (81, 'disconnected', 81)");
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id, last_seen) VALUES"
				+ " (810, 81, 1, CURRENT_TIMESTAMP), (811, 81, 2, CURRENT_TIMESTAMP - INTERVAL '30' DAY)");
		// 810 was seen and scanned now with the newer scanner; 811 has both 30 days old and the
		// older scanner, and is expected to get all three flags.
		db.sql("INSERT INTO sam.computer_healths (computer_id, scanner_version, last_scan_attempt) VALUES"
				+ " (810, '9.2.28.0', CURRENT_TIMESTAMP), (811, '9.2.20.0', CURRENT_TIMESTAMP - INTERVAL '30' DAY)");

		run(UpdateComputerHealthStatusAction.class, "");

		assertEquals("810 0 0 0, 811 1 1 1", db.value("SELECT LISTAGG(computer_id || ' ' || delayed_data_upload || ' '"
				+ " || missing_software_scan || ' ' || obsolete_scanner, ', ') WITHIN GROUP (ORDER BY computer_id)"
				+ " FROM sam.computer_health_statuses WHERE computer_id IN (810, 811)"));
		// One history row is expected for computer group 0 on the current day.
		assertEquals("1", db.value("SELECT COUNT(*) FROM sam.computer_health_history WHERE computer_group_id = 0 AND \"DAY\" = CURRENT_DATE"));
	}

	@Test
	void slmTagsOfEachSchemaVersionBecomeUsageFactsOfTheComputer() throws Exception {
		db.sql("INSERT INTO dbo.datasource_databases (id, database_type) VALUES (77, 'db2')");
		db.sql("INSERT INTO dbo.datasources (id, name, bes_database_id) VALUES (77, 'bigfix', 77)");
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id, deleted) VALUES (770, 77, 1, 0)");
		db.sql("INSERT INTO dbo.imports (created_at, success) VALUES (CURRENT_TIMESTAMP, 1)");
		// The placeholders are, in order, the metric type, its value and an optional users
		// element.
		String metric = "<Metric logTime=\"2026-12-01T11:00:00Z\"><Type>%s</Type><Value>%s</Value><Period><StartTime>2026-12-01T10:00:00Z</StartTime>"
				+ "<EndTime>2026-12-01T11:00:00Z</EndTime></Period>%s</Metric>";
		// Relative to the working directory, this is the local copy folder the download checks;
		// the finally block removes it even when the run fails.
		Path copies = Paths.get("tmp/datasources/77");
		try {
			// list.txt names four tag files, and the entries "1" to "4" hold their contents. The
			// fourth has only an unknown schema version and no identity, so the assertion expects
			// no facts from it.
			scanFile(copies, 770, "slmtagsearch_770_1_1_slmtag.zip", zip("list.txt", "/opt/was/was.slmtag\n/opt/mq/mq.slmtag\n/opt/cog/cog.slmtag\n/x/bad.slmtag\n",
					"1", "<SchemaVersion>2.1.1</SchemaVersion><SoftwareIdentity><PersistentId>was</PersistentId><Name>WebSphere</Name>"
							+ "<InstanceId>/opt/was</InstanceId></SoftwareIdentity>" + String.format(metric, "PROCESSOR_VALUE_UNIT", "250", ""),
					"2", "<SchemaVersion>2.0</SchemaVersion><Product><ProductId>mq</ProductId><ProductName>MQ</ProductName>"
							+ "<InstanceId>/opt/mq</InstanceId></Product>" + String.format(metric, "RESOURCE_VALUE_UNIT", "12.5", ""),
					"3", "<?xml version=\"1.0\"?><SlmTag><SchemaVersion>3.0</SchemaVersion><SoftwareIdentity><PersistentId>cog</PersistentId>"
							+ "<Name>Cognos</Name><InstanceId>/opt/cog</InstanceId></SoftwareIdentity>" + String.format(metric, "PROCESSOR_VALUE_UNIT", "70", "")
							+ String.format(metric, "AUTHORIZED_USER", "2", "<Users><User><UniqueId>alice</UniqueId></User></Users>") + "</SlmTag>",
					"4", "<SchemaVersion>9.9</SchemaVersion>"));

			run(SlmTagImportStep.class, "");
		} finally {
			deleteTree(copies);
		}

		// a 3.0 metric without users (the first of its file) counts as the others do
		assertEquals("cog 2000, cog 70000, mq 12500, was 250000", db.value("SELECT LISTAGG(f.persistent_id || ' ' || v.value, ', ')"
				+ " WITHIN GROUP (ORDER BY f.persistent_id, v.value) FROM sam.expanded_usage_facts f JOIN sam.expanded_usage_values v ON v.fact_id = f.id"
				+ " WHERE f.computer_id = 770"));
		// One imported scan row is expected for the single slmtag file of 770.
		assertEquals("1", db.value("SELECT COUNT(*) FROM sam.last_imported_scan WHERE computer_id = 770"));
	}

	@Test
	void scanTemplatesAreReadFromTheSharedInfoFilesOfTheComputers() throws Exception {
		db.sql("INSERT INTO dbo.datasource_databases (id, database_type) VALUES (74, 'db2')");
		db.sql("INSERT INTO dbo.datasources (id, name, bes_database_id) VALUES (74, 'bigfix', 74)");
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id, deleted) VALUES (740, 74, 1, 0), (741, 74, 2, 0)");
		// the download reads the local copy of a scan file before it asks the BigFix server
		Path copies = Paths.get("tmp/datasources/74");
		try {
			// The CSV columns are disk type, kind, exported directory and mount point. Computer
			// 740 reports disk types 1 and 2, and 741 only type 1.
			scanFile(copies, 740, "shared_info_740_1_scan.zip", zip("1_scanneddisks.csv", "1,NFS,nfs:/export/data,/mnt/data\n2,CIFS,//win/share,/mnt/s\n"));
			scanFile(copies, 741, "shared_info_741_1_scan.zip", zip("1_scanneddisks.csv", "1,NFS,nfs:/export/data,/data\n"));

			run(ScanTemplatesImportStep.class, "<parameter name=\"datasourceId\" value=\"74\"/>");
		} finally {
			deleteTree(copies);
		}

		// The same exported directory reported by both computers is expected once under each of
		// them.
		assertEquals("740 1 nfs:/export/data, 740 2 //win/share, 741 1 nfs:/export/data", db.value("SELECT LISTAGG(computer_id || ' '"
				+ " || type || ' ' || name, ', ') WITHIN GROUP (ORDER BY computer_id, type) FROM sam.scan_templates WHERE computer_id IN (740, 741)"));
		assertEquals("2", db.value("SELECT COUNT(*) FROM sam.last_imported_scan WHERE scan_type = 'shared_info' AND computer_id IN (740, 741)"));
	}

	@Test
	void sharedDisksAreReadFromTheBigFixDatabase() throws Exception {
		// the BigFix server's database, reached as the import reaches it: jdbc:db2://host:port/database of the data source
		try (Connection bigFix = DriverManager.getConnection("jdbc:db2://bigfix.test:50000/BFSHARED", "db2inst1", "x");
				Statement s = bigFix.createStatement()) {
			// Bundled schema script with full-line comments stripped, then split into statements
			// at semicolons that end a line.
			String schema = new String(ImportStepsJobsTest.class.getResourceAsStream("/db/bigfix/0001_bigfix_server.sql").readAllBytes(),
					StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
			for (String sql : schema.split(";\\s*\\n")) {
				// The split leaves an empty fragment after the last semicolon, and this check
				// skips it.
				if (!sql.isBlank()) {
					s.execute(sql);
				}
			}
			s.execute("INSERT INTO dbo.COMPUTERS (ComputerID, ComputerName) VALUES (1, 'a'), (2, 'b')");
			// Computer 1's result lists two disks split by semicolons on separate lines, while
			// computer 2 uses commas. The assertion expects win:/share to come out as //win/share.
			s.execute("INSERT INTO dbo.QUESTIONRESULTS (SiteID, AnalysisID, PropertyID, ComputerID, ResultsText, Sequence) VALUES"
					+ " (11, 22, 3, 1, 'NFS;nfs:/export/data;/mnt/data' || CHR(10) || 'CIFS;win:/share;/mnt/s', 1), (11, 22, 3, 2, 'NFS,nfs:/export/data,/d', 2)");
		}
		// Host, port, database and user match the connection above, so the step builds the same
		// JDBC URL.
		db.sql("INSERT INTO dbo.datasource_databases (id, host, database, username, database_type, port) VALUES (75, 'bigfix.test', 'BFSHARED', 'db2inst1', 'db2', 50000)");
		db.sql("INSERT INTO dbo.datasources (id, name, bes_database_id) VALUES (75, 'bigfix', 75)");
		// The site, analysis and property remote ids 11, 22 and 3 match the QUESTIONRESULTS rows,
		// which is how the step finds the shared disk property.
		db.sql("INSERT INTO dbo.datasource_sites (id, datasource_id, remote_id, name) VALUES (75, 75, 11, 'IBM License Reporting')");
		db.sql("INSERT INTO dbo.datasource_analyses (id, datasource_id, datasource_site_id, remote_id, name) VALUES (75, 75, 75, 22, 'Shared Disks')");
		db.sql("INSERT INTO dbo.datasource_properties (id, datasource_id, datasource_analysis_id, remote_id, name) VALUES (75, 75, 75, 3, 'Remote Shared Disks')");
		// Remote ids 1 and 2 map the server's computers onto 750 and 751.
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id, deleted) VALUES (750, 75, 1, 0), (751, 75, 2, 0)");

		run(SharedDisksImportStep.class, "<parameter name=\"datasourceId\" value=\"75\"/>");

		assertEquals("750 nfs:/export/data, 750 //win/share, 751 nfs:/export/data", db.value("SELECT LISTAGG(r.computer_id || ' '"
				+ " || d.exported_directory, ', ') WITHIN GROUP (ORDER BY r.computer_id, d.type) FROM sam.shared_disks_computers_rel_table r"
				+ " JOIN sam.shared_disks_table d ON d.id = r.shared_disk_id WHERE r.computer_id IN (750, 751)"));
	}

	@Test
	void disconnectedScansAreImportedAndSortedIntoTheFoldersAndTheProcessedOnesCleanedAway() throws Exception {
		Path scans = Files.createDirectories(dir.resolve("disconnected"));
		// The twelve-digit name prefix is read as year, month, day, hour and minute, which gives
		// the expected currently_processing_scan value; the endpoint id after it becomes
		// unique_id.
		Files.write(scans.resolve("202612091200-epalpha.zip"), zip("computer.yml", "endpointID: epalpha\nComputer Name: alpha\nOperating System: Linux\n",
				"catalog_scan.xml", "<x/>"));
		// An old prefix should send this scan into the too_old folder.
		Files.write(scans.resolve("200001010000-epold.zip"), zip("computer.yml", "endpointID: epold\n"));
		// A name without the timestamp prefix should send this scan into the invalid folder.
		Files.write(scans.resolve("scan_of_gamma.zip"), zip("computer.yml", "endpointID: gamma\n"));
		// For a filesystem source, the database column holds the folder the step scans.
		db.sql("INSERT INTO dbo.datasource_databases (id, database, database_type) VALUES (76, '" + scans + "', 'filesystem')");
		db.sql("INSERT INTO dbo.datasources (id, name, bes_database_id) VALUES (76, 'disconnected', 76)");
		db.sql("INSERT INTO dbo.imports (created_at, success) VALUES (CURRENT_TIMESTAMP, 1)");

		// The sequence value 1 shows up in the path of the scan file the step writes.
		run(DisconnectedScannerStep.class, "<parameter name=\"datasourceId\" value=\"76\"/><parameter name=\"sequence\" value=\"1\"/>");

		assertEquals("epalpha 2026-12-09 12:00:00", db.value("SELECT unique_id || ' ' || currently_processing_scan FROM dbo.standalone_computers"
				+ " WHERE datasource_id = 76"));
		assertTrue(Files.exists(scans.resolve("too_old/200001010000-epold.zip")));
		assertTrue(Files.exists(scans.resolve("invalid/scan_of_gamma.zip")));
		// The processed scan stays in place until the clean-up step runs.
		assertTrue(Files.exists(scans.resolve("202612091200-epalpha.zip")));
		// the scan file it wrote, for the imports after it
		assertEquals("/1/1/citsearch_0_1.xml 4", db.value("SELECT full_path || ' ' || file_size FROM dbo.raw_datasource_files"));
		// The step wrote that file under tmp/datasources/76 of the working directory.
		deleteTree(Paths.get("tmp/datasources/76"));

		// the import of the data source ended
		db.sql("INSERT INTO dbo.datasource_sequences (datasource_id, class_name, last_import_date) SELECT 76, 'x', MAX(created_at) FROM dbo.imports");
		run(CleanProcessedDisconnectedScansStep.class, "");

		assertFalse(Files.exists(scans.resolve("202612091200-epalpha.zip")));
		// The processing time should move to last_processed_scan, and the processing table should
		// be empty.
		assertEquals("2026-12-09 12:00:00 0", db.value("SELECT last_processed_scan || ' ' || (SELECT COUNT(*) FROM sam.processing_disconnected_scans)"
				+ " FROM dbo.standalone_computers WHERE datasource_id = 76"));
	}

	/** @return a zip archive of the named entries and their text */
	private static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Arguments come in name/text pairs, so an odd count throws when reading i + 1.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				// putNextEntry closes the previous entry itself.
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// The archive's central directory is written only when the stream closes, so the bytes are
		// taken after the try block.
		return bytes.toByteArray();
	}

	/** Registers a scan file of the computer and puts its local copy under the data source's folder. */
	private static void scanFile(Path copies, long computerId, String name, byte[] content) throws Exception {
		// Hex SHA-1 of the archive, inserted below as an X'' binary literal.
		String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
		String path = "/" + computerId + "/" + name;
		Files.createDirectories(copies.resolve("UploadManager/sha1/" + computerId));
		Files.write(copies.resolve("UploadManager/sha1" + path), content);
		// The computer id doubles as file id and sequence, so each computer can register only one
		// scan file per test.
		db.sql("INSERT INTO dbo.datasource_files_persistent (id, computer_id, file_name) VALUES (" + computerId + ", " + computerId + ", '" + name + "')");
		db.sql("INSERT INTO dbo.datasource_files_scd (id, full_path, file_size, sha1, sequence) VALUES (" + computerId + ", '" + path + "', "
				+ content.length + ", X'" + sha1 + "', " + computerId + ")");
	}

	/** Deletes the folder and all under it. */
	private static void deleteTree(Path folder) throws IOException {
		try (Stream<Path> files = Files.walk(folder)) {
			// Reverse path order visits children before their folder, so every folder is already
			// empty when its own delete runs.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	/** Runs the step through the import service and checks it succeeded. */
	private JSONObject run(Class<?> step, String parameters) {
		// The config holds a single enabled process whose id is the class's simple name, and the
		// parameters are pasted in as raw XML.
		Response response = resource.postStartEtlService("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ETLconfig><processSteps>"
				+ "<process classname=\"" + step.getName() + "\" enable=\"true\" id=\"" + step.getSimpleName() + "\">"
				+ "<parameters>" + parameters + "</parameters></process></processSteps></ETLconfig>");
		JSONObject status = (JSONObject) response.getEntity();
		// On failure, the returned status JSON is shown as the assertion message.
		assertEquals(200, response.getStatus(), String.valueOf(status));
		// The service must report exactly one completed step.
		assertEquals(1, status.get("completed"));
		return status;
	}
}
