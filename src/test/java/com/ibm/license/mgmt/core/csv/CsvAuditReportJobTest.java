/*
 * Builds a signed audit snapshot zip from hand-inserted aggregate rows, then reads the entries
 * back to check their names, rows, checksums and signature. start migrates a new database through
 * MigratedStandIn, inserts ROWS in order, then initializes the import core and SlmSystem on it;
 * stop restores what MigratedStandIn replaced. snapshot calls CsvAuditReportService.exportToCSV
 * for a day range and a permission flag and returns the zip entries by name. columns reduces a CSV
 * to chosen columns joined by |, so each assertion compares whole rows.
 */
package com.ibm.license.mgmt.core.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.license.mgmt.core.actions.rest.AuthenticationAction;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;
import com.ibm.license.mgmt.util.filters.ReportFilter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The signed audit snapshot through CsvAuditReportService, as the resource calls it, on aggregated
 * rows inserted into the migrated DB2 stand-in: DB2 (PVU full and sub-capacity), Cognos (RVU full and
 * sub-capacity, waiting for recalculation) and the Cloud Pak for Integration bundle of WebSphere and MQ
 * (VPC), on two servers, 1-10 March 2024.
 */
public class CsvAuditReportJobTest {

	@TempDir
	static Path dir;

	private static MigratedStandIn db;

	/**
	 * Run in array order after migration: publishers and titles, metrics and bundle definitions,
	 * aggregates, node and computer topology, inventory, then part numbers. Products 12 and 13
	 * belong to bundle 5, whose parent is product 20, and all other aggregates use bundle 0.
	 * Product 14 also has an adm.aggr_pending row.
	 */
	private static final String[] ROWS = {
			"INSERT INTO sam.publishers_persistent (id) VALUES (1)",
			"INSERT INTO sam.publishers_scd (id, valid_from, name) VALUES (1, '2020-01-01 00:00:00', 'IBM')",
			"INSERT INTO sam.software_titles_persistent (id, guid) VALUES (11, 'db2'), (12, 'was'), (13, 'mq'), (14, 'cognos'), (20, 'cp4i')",
			"INSERT INTO sam.software_titles_scd (id, valid_from, name, publisher_id) VALUES (11, '2020-01-01 00:00:00', 'DB2', 1),"
					+ " (12, '2020-01-01 00:00:00', 'WebSphere', 1), (13, '2020-01-01 00:00:00', 'MQ', 1),"
					+ " (14, '2020-01-01 00:00:00', 'Cognos', 1), (20, '2020-01-01 00:00:00', 'Cloud Pak', 1)",
			"INSERT INTO sam.metrics (id, code_name, display_name, source_type, source_id) VALUES (11040, 'VIRTUAL_PROCESSOR_CORE', 'Virtual Processor Core (VPC)', 1, 91)", // of a catalog charge unit
			"INSERT INTO ibm.bundles (id, type, product_id, name, metric_id) VALUES (5, 2, 20, 'Cloud Pak', 11040)",
			"INSERT INTO ibm.flexpoint_bundles_details (bundle_id, product_id, metric_id, factor, divider) VALUES (5, 12, 11040, 1, 4), (5, 13, 11040, 1, 2)",
			"INSERT INTO adm.aggr_metric_pvu (product_id, metric_type_id, bundle_id, pvus, start_time, end_time) VALUES"
					+ " (11, 4, 0, 100, '2024-03-01', '2024-03-04'), (11, 4, 0, 200, '2024-03-05', '2024-03-10'), (11, 3, 0, 600, '2024-03-01', '2024-03-10')",
			"INSERT INTO adm.aggr_metric_rvu (product_id, metric_type_id, bundle_id, quantity, start_time, end_time) VALUES"
					+ " (14, 8, 0, 30, '2024-03-01', '2024-03-06'), (14, 8, 0, 25, '2024-03-07', '2024-03-10'), (14, 7, 0, 50, '2024-03-01', '2024-03-10'),"
					+ " (12, 11040, 5, 8, '2024-03-01', '2024-03-10'), (13, 11040, 5, 3, '2024-03-01', '2024-03-10')",
			"INSERT INTO adm.aggr_metric_other (product_id, metric_type_id, bundle_id, quantity, start_time, end_time) VALUES (20, 10, 5, 4, '2024-03-01', '2024-03-10')",
			"INSERT INTO adm.aggr_node_pvu_sub (product_id, bundle_id, node_id, cores_limit, cores, pvus_limit, pvus, start_time, end_time) VALUES"
					+ " (11, 0, 2, 2, 1, 200, 100, '2024-03-01', '2024-03-04'), (11, 0, 1, 4, 2, 400, 200, '2024-03-05', '2024-03-10')",
			"INSERT INTO adm.aggr_node_pvu_full (product_id, bundle_id, node_id, cores, pvus, start_time, end_time) VALUES"
					+ " (11, 0, 1, 4, 400, '2024-03-01', '2024-03-10'), (11, 0, 2, 2, 200, '2024-03-01', '2024-03-10')",
			"INSERT INTO adm.aggr_node_rvu_sub (product_id, metric_type_id, bundle_id, node_id, cores_limit, cores, start_time, end_time) VALUES"
					+ " (14, 8, 0, 2, 2, 2, '2024-03-01', '2024-03-06'), (12, 11040, 5, 1, 4, 4, '2024-03-01', '2024-03-10'), (13, 11040, 5, 2, 2, 2, '2024-03-01', '2024-03-10')",
			"INSERT INTO adm.aggr_node_rvu_full (product_id, bundle_id, node_id, cores, start_time, end_time) VALUES (14, 0, 2, 4, '2024-03-01', '2024-03-10')",
			"INSERT INTO adm.aggr_last_dates (report_group_id, metric_type_id, last_date) VALUES (0, 3, '2024-03-10'), (0, 4, '2024-03-10'), (0, 7, '2024-03-10'),"
					+ " (0, 8, '2024-03-10'), (0, 11040, '2024-03-10'), (0, 10, '2024-03-10')",
			"INSERT INTO adm.aggr_pending (report_group_id, product_id, metric_id, start_date, end_date) VALUES (0, 14, 6, '2024-03-01', '2024-03-10')",
			"INSERT INTO ibm.vut (processor_type_id, start_date, end_date, value_units) VALUES (1, '2023-06-01', '9999-12-31', 100)",
			"INSERT INTO adm.node (id, name, tag) VALUES (1, 'esx-a', 'esx-a'), (2, 'esx-b', 'esx-b')",
			"INSERT INTO adm.vm (id, node_id, type, depth) VALUES (1, 1, 1, 1), (2, 2, 1, 1)",
			"INSERT INTO adm.server_coretype_rel_current (node_id, processor_type_id, pvu) VALUES (1, 1, 100), (2, 1, 100)",
			"INSERT INTO adm.computer_hw (computer_id, hostname, node_id, last_seen, creation_time) VALUES"
					+ " (101, 'db-host', 1, '2024-03-10 12:00:00', '2024-01-01 00:00:00'), (102, 'bi-host', 2, '2024-03-10 12:00:00', '2024-01-01 00:00:00')",
			"INSERT INTO adm.agt_vm_rel (agent_id, vm_id, start_time, end_time) VALUES (101, 1, '2024-01-01 00:00:00', '9999-12-31 00:00:00'),"
					+ " (102, 2, '2024-01-01 00:00:00', '9999-12-31 00:00:00')",
			"INSERT INTO adm.branch (id, component_id, release_id, product_id, metric_id) VALUES (1, 201, 301, 11, 5), (2, 202, 302, 14, 6),"
					+ " (3, 203, 303, 12, 11040), (4, 204, 304, 13, 11040)",
			"INSERT INTO adm.prod_inv (id, component_id, computer_id, branch_id, start_time, end_time, status, instance_hash, bundle_id) VALUES"
					+ " (1, 201, 101, 1, '2024-01-01 00:00:00', '9999-12-31 00:00:00', 1, 1, 0), (2, 201, 102, 1, '2024-01-01 00:00:00', '9999-12-31 00:00:00', 1, 2, 0),"
					+ " (3, 202, 102, 2, '2024-01-01 00:00:00', '9999-12-31 00:00:00', 1, 3, 0), (4, 203, 101, 3, '2024-01-01 00:00:00', '9999-12-31 00:00:00', 1, 4, 5),"
					+ " (5, 204, 102, 4, '2024-01-01 00:00:00', '9999-12-31 00:00:00', 1, 5, 5)",
			"INSERT INTO adm.software_instance_membership (prod_inv_id, computer_group_id) VALUES (1, 0), (2, 0), (3, 0), (4, 0), (5, 0)",
			"INSERT INTO adm.computer_membership (computer_group_id, computer_id) VALUES (0, 101), (0, 102)",
			"INSERT INTO sam.software_components_scd (id, valid_from, name, release) VALUES (201, '2020-01-01 00:00:00', 'DB2', '11.5'),"
					+ " (202, '2020-01-01 00:00:00', 'Cognos', '11.2'), (203, '2020-01-01 00:00:00', 'WAS', '9.0'), (204, '2020-01-01 00:00:00', 'MQ', '9.3')",
			"INSERT INTO sam.software_title_releases_scd (id, valid_from, release) VALUES (301, '2020-01-01 00:00:00', '11.5'),"
					+ " (302, '2020-01-01 00:00:00', '11.2'), (303, '2020-01-01 00:00:00', '9.0'), (304, '2020-01-01 00:00:00', '9.3')",
			"INSERT INTO adm.part_numbers (product_id, metric_id, part_number) VALUES (11, 5, 'E0256LL'), (11, 5, 'D55W8LL'), (12, 11040, 'D0R5ALL')",
			"INSERT INTO adm.current_part_numbers (part_number, report_group_id) VALUES ('D55W8LL', 0), ('E0256LL', 0), ('D0R5ALL', 0)" };

	@BeforeAll
	static void start() throws Exception {
		// Must come before ILMTCoreRunner.initialize and SlmSystem.getInstance, so both start on
		// this database and not on one left by an earlier class.
		db = new MigratedStandIn(dir, "AUDITSNAPSHOT", "jdbc/auditSnapshotTest");
		// Each statement runs on its own connection, and any failing insert aborts set-up for the
		// whole class.
		for (String row : ROWS) {
			db.sql(row);
		}
		ILMTCoreRunner.initialize();
		// Starts SlmSystem on this database, since MigratedStandIn cleared its singleton.
		SlmSystem.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		// Restores the singletons, the working folder and the context factory for later test
		// classes in the JVM.
		db.close();
	}

	@Test
	void writesTheSignedSnapshotOfTheAggregatedLicenseUse() throws Exception {
		// Covers all ten aggregated days with audit-trail permission, so every optional file is
		// written.
		Map<String, String> files = snapshot("2024-03-01", "2024-03-10", true);

		assertEquals(Set.of("audit_snapshot_summary.csv", "bundling_definitions.csv", "products_daily.csv", "pvu_full_capacity.csv",
				"pvu_sub_capacity.csv", "rvu_full_capacity.csv", "rvu_sub_capacity.csv", "vpc_sub_capacity.csv", "cloud_paks.csv",
				"part_numbers.csv", "audit_trails.csv", "data_condition.txt", "audit_comment.txt", "checksums.txt", "signature.rsa",
				"pub_key.pem", "readme.txt"), files.keySet());
		// Reads columns 3, 4, 5, 6 and 8: product, parent bundle, metric, value and the Yes/No
		// flag. Product 11's sub-capacity value is the larger of 100 and 200, and product 14's is
		// the larger of 30 and 25. Both product 14 rows read Yes, matching its adm.aggr_pending
		// row.
		assertEquals(List.of("DB2|None|Processor Value Unit (PVU) - full capacity|600|No",
				"DB2|None|Processor Value Unit (PVU) - subcapacity|200|No",
				"Cognos|None|Resource Value Unit (RVU MAPC) - full capacity|50|Yes",
				"Cognos|None|Resource Value Unit (RVU MAPC) - subcapacity|30|Yes",
				"WebSphere|Cloud Pak|Virtual Processor Core (VPC)|8|No", "MQ|Cloud Pak|Virtual Processor Core (VPC)|3|No",
				"Cloud Pak|None|Virtual Processor Core (VPC)|4|No"), columns(files.get("audit_snapshot_summary.csv"), 3, 4, 5, 6, 8));

		// every file but the signature and the key is in checksums.txt with its SHA-256, which the key verifies
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		// Sorted by file name; each checked file removes its own entry, so anything left over
		// names a listed file that was not checked.
		Map<String, String> sums = new TreeMap<>();
		for (String line : files.get("checksums.txt").split("\n")) {
			// Each line holds 64 hex digits, two separator characters, then the file name from
			// index 66.
			sums.put(line.substring(66), line.substring(0, 64));
		}
		for (String name : files.keySet()) {
			if (!Set.of("checksums.txt", "signature.rsa", "pub_key.pem", "readme.txt").contains(name)) {
				// ISO-8859-1 maps each byte to one char and back, so getBytes returns exactly the
				// bytes read from the zip, which the digest needs.
				assertEquals(HexFormat.of().formatHex(sha256.digest(files.get(name).getBytes(StandardCharsets.ISO_8859_1))), sums.remove(name), name);
			}
		}
		// An empty map means checksums.txt lists no file beyond those checked.
		assertEquals(Map.of(), sums);
		// Strips the PEM armour lines and all whitespace, leaving the base64 body of an X.509
		// public key.
		String pem = files.get("pub_key.pem").replaceAll("-----[A-Z ]+-----|\\s", "");
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem))));
		// The signature covers checksums.txt only; the other files are bound to it through their
		// digests.
		signature.update(files.get("checksums.txt").getBytes(StandardCharsets.ISO_8859_1));
		// signature.rsa holds raw signature bytes, which the ISO-8859-1 round trip keeps intact.
		assertTrue(signature.verify(files.get("signature.rsa").getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	void capacityFilesListTheServersOfTheLastPeakDayAndCloudPakValuesRoundUp() throws Exception {
		// The snapshot is built again here, so this test does not depend on the one above.
		Map<String, String> files = snapshot("2024-03-01", "2024-03-10", true);

		// the sub-capacity peak of DB2 (200) is on 5-10 March, on esx-a only; the one of Cognos (30) ends on 6 March
		assertEquals(List.of("DB2|200|2024-03-10 00:00:00.000|esx-a|4|2|400|200"),
				columns(files.get("pvu_sub_capacity.csv"), 4, 6, 7, 9, 14, 15, 16, 17));
		// One row per node, each with the product total of 600: node 1 with 4 cores and 400 PVU,
		// node 2 with 2 cores and 200.
		assertEquals(List.of("DB2|600|esx-a|4|400", "DB2|600|esx-b|2|200"), columns(files.get("pvu_full_capacity.csv"), 4, 6, 9, 14, 15));
		// Product 14's sub-capacity row is on node 2, where computer 102 runs; the Yes repeats the
		// pending recalculation.
		assertEquals(List.of("Cognos|30|2024-03-06 00:00:00.000|Yes|esx-b|bi-host"), columns(files.get("rvu_sub_capacity.csv"), 4, 6, 7, 8, 9, 17));
		// WebSphere 8 VPC at 1 per 4, MQ 3 VPC at 1 per 2: 1.5 rounds up to 2
		assertEquals(List.of("Cloud Pak|4||2024-03-10", "WebSphere|8|2|2024-03-10", "MQ|3|2|2024-03-10"),
				columns(files.get("cloud_paks.csv"), 3, 6, 7, 8));
		// Two current part numbers of product 11 and one of product 12; products 13 and 14 have
		// none, so they add no rows.
		assertEquals(List.of("D55W8LL|DB2", "E0256LL|DB2", "D0R5ALL|WebSphere"), columns(files.get("part_numbers.csv"), 2, 3));
	}

	@Test
	void dataConditionTellsTheAggregationStateAndAPeriodWithoutDataGivesOnlyTheAlwaysFiles() throws Exception {
		// The text gives the PVU table version from the ibm.vut row, the last aggregated day per
		// metric from adm.aggr_last_dates, and the columns of each CSV.
		String condition = snapshot("2024-03-01", "2024-03-10", true).get("data_condition.txt");
		assertTrue(condition.contains("PVU table version:\n\tJun 1, 2023\n"), condition);
		assertTrue(condition.contains("\tProcessor Value Unit (PVU) - subcapacity: aggregated up to Mar 10, 2024\n"), condition);
		assertTrue(condition.contains("\tpvu_sub_capacity.csv\n\t\tNo.\n\t\tPublisher Name\n"), condition);

		// no license use in January 2025, and a user without the audit trail permission
		Map<String, String> empty = snapshot("2025-01-01", "2025-01-31", false);
		// With no aggregates in the range, the capacity and bundle files are left out, and
		// audit_trails.csv is missing as well, since the permission is off.
		assertEquals(Set.of("audit_snapshot_summary.csv", "bundling_definitions.csv", "products_daily.csv", "part_numbers.csv",
				"data_condition.txt", "audit_comment.txt", "checksums.txt", "signature.rsa", "pub_key.pem", "readme.txt"), empty.keySet());
		// Only the header line is left, and columns skips it, giving an empty list.
		assertEquals(List.of(), columns(empty.get("audit_snapshot_summary.csv"), 1));
		// Both read Not available for a period with no data, even though the ibm.vut and
		// adm.aggr_last_dates rows still exist.
		assertTrue(empty.get("data_condition.txt").contains("PVU table version:\n\tNot available\n"));
		assertTrue(empty.get("data_condition.txt").contains("Aggregation status:\n\tNot available\n"));
	}

	/** @return the files of the snapshot of the days by name, read as ISO-8859-1 */
	private static Map<String, String> snapshot(String start, String end, boolean auditTrailPermission) throws Exception {
		// The row count is set to the largest int, so no paging trims the CSVs.
		ReportFilter filter = new ReportFilter();
		filter.setRowStart(0);
		filter.setRowCount(Integer.MAX_VALUE);
		// The permission map grants view_license_usage and sets view_sam_audit_trail from the
		// argument.
		AuthenticationAction.AuthenticationInfo user = new AuthenticationAction.AuthenticationInfo(5L, 0L, "auditor",
				Map.of("view_license_usage", true, "view_sam_audit_trail", auditTrailPermission), true, true);
		// Days start at UTC midnight, matching the GMT zone passed below, so the range lines up
		// with the inserted aggregate days.
		byte[] zip = CsvAuditReportService.exportToCSV(0, Date.from(Instant.parse(start + "T00:00:00Z")),
				Date.from(Instant.parse(end + "T00:00:00Z")), filter, new HashMap<>(), Locale.US, "UTF-8", false,
				TimeZone.getTimeZone("GMT"), "first quarter", null, "", user, true);
		Map<String, String> files = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Reads each entry fully; an entry with a repeated name would replace the earlier one
			// in the map.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		return files;
	}

	/** @return the given columns (1: the first) of the rows after the header, unquoted, joined by | */
	private static List<String> columns(String csv, int... columns) {
		return csv.lines().skip(1).map(line -> {
			// A limit of -1 keeps trailing empty cells, so column indexes stay valid. A comma
			// inside a quoted cell would shift the columns, so the checked data must contain none.
			String[] cells = line.split(",", -1);
			StringBuilder row = new StringBuilder();
			for (int column : columns) {
				// Columns are 1-based and quotes are stripped, so a quoted cell reads the same as
				// a bare one.
				row.append(row.length() == 0 ? "" : "|").append(cells[column - 1].replace("\"", ""));
			}
			return row.toString();
		}).toList();
	}
}
