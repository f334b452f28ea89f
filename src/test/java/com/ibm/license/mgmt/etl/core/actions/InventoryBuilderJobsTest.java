/*
 * Runs the three ETL steps against one shared database and checks what they write to inventory,
 * bundle, part-number, catalog and shared-disk tables. It also checks adding a metric to a bundled
 * product and validating the bundle CSV. The database, the temp directory and the core singletons
 * are static and live for the whole class, so the ordered tests build on each other. Order 1 seeds
 * the catalog, computers 101 and 102, and the bundles file. Order 2 adds SLM tags for the same
 * product and computers, order 3 adds shared disks, and order 4 reuses the bundles file path from
 * order 1. Tests without @Order run after the ordered ones.
 */
package com.ibm.license.mgmt.etl.core.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.common.util.parsers.csv.CsvParserAdapter;
import com.ibm.ilmt.core.ILMTCore;
import com.ibm.ilmt.core.etl.core.actions.files.parser.csv.ProductBundleCsvMapper;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;
import com.ibm.license.mgmt.rest.EtlServiceResource;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The inventory builder with the SLM tag and shared disk managers, launched with a config string
 * through EtlServiceResource as the Rails host does, and the addition of a metric to a product
 * through ILMTCore, on the migrated DB2 stand-in with a catalog, scans and bundles file the test makes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class InventoryBuilderJobsTest {

	/**
	 * One process element per step, in the order InventoryBuilder, SlmTagManager,
	 * SharedDiskManager, each enabled with empty parameters; launch() expects a count of 3 back,
	 * so adding or removing a step here means changing that assertion too.
	 */
	private static final String STEPS = "<process classname=\"" + RunInventoryBuilderAction.class.getName()
			+ "\" enable=\"true\" id=\"InventoryBuilder\"><parameters/></process>"
			+ "<process classname=\"" + RunSlmTagManagerAction.class.getName() + "\" enable=\"true\" id=\"SlmTagManager\"><parameters/></process>"
			+ "<process classname=\"" + RunSharedDiskManagerAction.class.getName() + "\" enable=\"true\" id=\"SharedDiskManager\"><parameters/></process>";

	/**
	 * Static, so one directory serves the whole class: it holds the database files and the
	 * product_bundles.csv that the order 4 test points its catalog update at.
	 */
	@TempDir
	static Path dir;

	/**
	 * Opened once in start() and closed in stop(); every test reads and writes the same rows, so
	 * earlier tests' data is still present in later ones.
	 */
	private static MigratedStandIn db;

	/**
	 * The database is created before the core runner and the system singleton are initialised; the
	 * order 3 test later changes a property on that same SlmSystem instance.
	 */
	@BeforeAll
	static void start() throws Exception {
		db = new MigratedStandIn(dir, "INVENTORYBUILDER", "jdbc/inventoryBuilderJobsTest");
		ILMTCoreRunner.initialize();
		SlmSystem.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
	}

	@Test
	@Order(1)
	void inventoryBuilderBundlesTheDiscoveredComponentToTheDefaultProductAndImportsTheProductBundles() throws Exception {
		Path csv = dir.resolve("product_bundles.csv");
		// Two rows of one bundle with RATIO_LEFT 1 and RATIO_RIGHT 2 for product a…001, and 1 and
		// 1 for product a…002; both rows list the same part number.
		Files.writeString(csv, "BUNDLE_TYPE,BUNDLE_GUID,BUNDLE_NAME,BUNDLE_METRIC,PRODUCT_GUID,PRODUCT_METRIC,RATIO_LEFT,RATIO_RIGHT,PART_NUMBERS\n"
				+ "CLOUDPAK,b0000000-0000-0000-0000-000000000001,Cloud Pak,VIRTUAL_PROCESSOR_CORE,a0000000-0000-0000-0000-000000000001,VIRTUAL_PROCESSOR_CORE,1,2,D0AB1LL\n"
				+ "CLOUDPAK,b0000000-0000-0000-0000-000000000001,Cloud Pak,VIRTUAL_PROCESSOR_CORE,a0000000-0000-0000-0000-000000000002,VIRTUAL_PROCESSOR_CORE,1,1,D0AB1LL\n");
		// products 1001 (VPC by default) and 1002 (VPC, not by default) share component 3001; 1003 is the bundle
		db.sql("INSERT INTO sam.software_titles_persistent (id, guid) VALUES (1001, 'a0000000-0000-0000-0000-000000000001'),"
				+ " (1002, 'a0000000-0000-0000-0000-000000000002'), (1003, 'b0000000-0000-0000-0000-000000000001')");
		// Both products get releases 9.7 that are linked as CHARGED to the single component c1, so
		// one file match could count toward either product.
		db.sql("INSERT INTO sam.software_titles_scd (id, valid_from, name, is_ibm) VALUES (1001, '2024-01-01 00:00:00', 'Db2', 1),"
				+ " (1002, '2024-01-01 00:00:00', 'Db2 Advanced', 1), (1003, '2024-01-01 00:00:00', 'Cloud Pak', 1)");
		db.sql("INSERT INTO sam.software_title_versions_persistent (id, guid) VALUES (1501, 'v1'), (1502, 'v2')");
		db.sql("INSERT INTO sam.software_title_versions_scd (id, valid_from, software_title_id, version) VALUES"
				+ " (1501, '2024-01-01 00:00:00', 1001, '9'), (1502, '2024-01-01 00:00:00', 1002, '9')");
		db.sql("INSERT INTO sam.software_title_releases_persistent (id, guid) VALUES (2001, 'r1'), (2002, 'r2')");
		db.sql("INSERT INTO sam.software_title_releases_scd (id, valid_from, software_title_version_id, name, release, is_ibm) VALUES"
				+ " (2001, '2024-01-01 00:00:00', 1501, 'Db2', '9.7', 1), (2002, '2024-01-01 00:00:00', 1502, 'Db2 Advanced', '9.7', 1)");
		db.sql("INSERT INTO sam.software_components_persistent (id, guid) VALUES (3001, 'c1')");
		db.sql("INSERT INTO sam.software_components_scd (id, valid_from, name, release, is_ibm) VALUES (3001, '2024-01-01 00:00:00', 'Db2 Server', '9.7', 1)");
		db.sql("INSERT INTO sam.software_relationships_persistent (id, guid) VALUES (3501, 'l1'), (3502, 'l2')");
		db.sql("INSERT INTO sam.software_relationships_scd (id, valid_from, source_guid, sink_guid, pvu_type) VALUES"
				+ " (3501, '2024-01-01 00:00:00', 'r1', 'c1', 'CHARGED'), (3502, '2024-01-01 00:00:00', 'r2', 'c1', 'CHARGED')");
		db.sql("INSERT INTO sam.discoverables_persistent (id, guid) VALUES (1001, 'a0000000-0000-0000-0000-000000000001'),"
				+ " (1002, 'a0000000-0000-0000-0000-000000000002'), (1003, 'b0000000-0000-0000-0000-000000000001')");
		db.sql("INSERT INTO sam.charge_unit_definitions_persistent (id, name) VALUES (91, 'VIRTUAL_PROCESSOR_CORE'), (93, 'REGISTERED_USER')");
		db.sql("INSERT INTO sam.charge_unit_definitions_scd (id, valid_from, description) VALUES (91, '2024-01-01 00:00:00', 'VPC'), (93, '2024-01-01 00:00:00', 'Registered User')");
		db.sql("INSERT INTO sam.product_charge_units_persistent (id, discoverable_id, charge_unit_definition_id) VALUES"
				+ " (9101, 1001, 91), (9103, 1002, 91), (9104, 1003, 91)");
		// The charge unit of product 1001 is the default (is_default 1), the one of 1002 is not;
		// the asserts below expect the inventory to go only to 1001.
		db.sql("INSERT INTO sam.product_charge_units_scd (id, valid_from, is_default) VALUES"
				+ " (9101, '2024-01-01 00:00:00', 1), (9103, '2024-01-01 00:00:00', 0), (9104, '2024-01-01 00:00:00', 1)");
		db.sql("INSERT INTO sam.signatures_persistent (id, guid) VALUES (4001, 's1')");
		db.sql("INSERT INTO sam.signatures_scd (id, valid_from, discoverable_guid) VALUES (4001, '2024-01-01 00:00:00', 'c1')");
		db.sql("INSERT INTO sam.file_rules_persistent (id, signature_guid) VALUES (5001, 's1')");
		db.sql("INSERT INTO sam.file_rules_scd (id, valid_from, signature_id, name) VALUES (5001, '2024-01-01 00:00:00', 4001, 'db2sysc')");
		// A catalog import with status 1; its imported_at is the value that order 4 later expects
		// CATALOG_LAST_MODIFIED to keep.
		db.sql("INSERT INTO sam.catalog_updates (type, version, imported_at, status) VALUES (1, '10.0.1', '2024-06-01 00:00:00', 1)");
		// A type 4 catalog update that points at the CSV written above, with version 2.0.3; the
		// same version comes back in the audit trail checked at the end.
		db.sql("INSERT INTO ibm.catalog_updates (type, path, version) VALUES (4, '" + csv + "', '2.0.3')");
		// the Db2 server file found on computers 101 and 102
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id) VALUES (101, 1, 11), (102, 1, 12)");
		db.sql("INSERT INTO adm.computer_hw (computer_id, hostname, deleted) VALUES (101, 'a', 0), (102, 'b', 0)");
		db.sql("INSERT INTO sam.file_facts_scd (id, valid_from, computer_id, path, name, size, version) VALUES"
				+ " (601, '2024-06-02 10:00:00', 101, '/opt/db2', 'db2sysc', 1024, '9.7.0.1'), (602, '2024-06-02 10:00:00', 102, '/opt/db2', 'db2sysc', 1024, '9.7.0.1')");
		db.sql("INSERT INTO sam.file_rule_matches_persistent (id, file_fact_id, file_rule_id) VALUES (701, 601, 5001), (702, 602, 5001)");
		db.sql("INSERT INTO sam.file_rule_matches_scd (id, valid_from, computer_id) VALUES (701, '2024-06-02 10:00:00', 101), (702, '2024-06-02 10:00:00', 102)");
		db.sql("INSERT INTO sam.signature_matches_scd (id, valid_from, computer_id, signature_id) VALUES"
				+ " (801, '2024-06-02 10:00:00', 101, 4001), (802, '2024-06-02 10:00:00', 102, 4001)");
		// A new successful import row, later than the scan facts, is inserted before every launch
		// in this class.
		db.sql("INSERT INTO dbo.imports (created_at, success) VALUES ('2024-06-02 11:00:00', 1)");

		// Status 200 means all three steps ended without error; order 4 expects 500 for a failing
		// builder.
		assertEquals(200, launch().getStatus());

		// Both computers are counted under product 1001 only, even though the release of 1002 is
		// also linked to component c1.
		assertEquals("101 1001 11040, 102 1001 11040", db.value("SELECT LISTAGG(pi.computer_id || ' ' || b.product_id || ' ' || b.metric_id, ', ')"
				+ " WITHIN GROUP (ORDER BY pi.computer_id) FROM adm.prod_inv pi JOIN adm.branch b ON b.id = pi.branch_id"));
		// Factor and divider are RATIO_RIGHT over RATIO_LEFT: the first CSV row (1, 2) is stored
		// as 2/1 for product 1001, and the second row (1, 1) as 1/1 for 1002.
		assertEquals("1001 2/1, 1002 1/1", db.value("SELECT LISTAGG(d.product_id || ' ' || d.factor || '/' || d.divider, ', ') WITHIN GROUP"
				+ " (ORDER BY d.product_id) FROM ibm.flexpoint_bundles_details d JOIN ibm.bundles b ON b.id = d.bundle_id AND b.product_id = 1003"));
		// Only one row, with the bundle's product 1003, although both CSV rows carry D0AB1LL.
		assertEquals("1003 D0AB1LL", db.value("SELECT product_id || ' ' || part_number FROM adm.part_numbers"));
		// The implicit cross join returns one value only if the catalog update table and the
		// action-type-54 audit entries each hold one row here; status 1 and param1 2.0.3 show the
		// file was imported.
		assertEquals("1 2.0.3", db.value("SELECT status || ' ' || param1 FROM ibm.catalog_updates, sam.audit_trails WHERE action_type = 54"));
	}

	@Test
	@Order(4)
	void bundlesFileOfAnotherProtocolVersionFailsTheBuilderAndImportsNothing() throws Exception {
		// A newer catalog import than the one from order 1, together with a bundles file update
		// that carries version 3.1.0 instead of 2.0.3.
		db.sql("INSERT INTO sam.catalog_updates (type, version, imported_at, status) VALUES (1, '10.0.2', '2024-06-03 00:00:00', 1)");
		db.sql("INSERT INTO ibm.catalog_updates (type, path, version) VALUES (4, '" + dir.resolve("product_bundles.csv") + "', '3.1.0')");
		db.sql("INSERT INTO dbo.imports (created_at, success) VALUES ('2024-06-03 11:00:00', 1)");

		// The builder fails on the version mismatch, so the whole launch answers 500.
		assertEquals(500, launch().getStatus());

		// The rejected update keeps a null status, so it is not marked as imported.
		assertNull(db.value("SELECT status FROM ibm.catalog_updates WHERE version = '3.1.0'"));
		// CATALOG_LAST_MODIFIED keeps the imported_at of the first catalog import and does not
		// move to the newer one inserted above.
		assertEquals("2024-06-01 00:00:00.000", db.value("SELECT \"VALUE\" FROM adm.control WHERE name = 'CATALOG_LAST_MODIFIED'"));
	}

	@Test
	@Order(2)
	void slmTagOfAProductWithoutACatalogComponentForItsMetricGetsAPhantomComponentAndInventory() throws Exception {
		// Db2 (1001) is licensed by registered users too; SLM tags on 101 and 102 name the product, not a component:
		// registered users (no component for it) and VPC (aggregated from the capacity scans, outside ICP clusters)
		db.sql("INSERT INTO sam.products_metrics (product_id, metric_id) VALUES (1001, -11416)");
		// Gives each computer a node equal to its own id.
		db.sql("UPDATE adm.computer_hw SET node_id = computer_id");
		// Definition source 61 is where the test expects the generated component to be stored (see
		// the first assert below).
		db.sql("INSERT INTO sam.definition_sources_persistent (id, remote_id) VALUES (61, 3)");
		db.sql("INSERT INTO sam.definition_sources_scd (id, valid_from, name) VALUES (61, '2024-01-01 00:00:00', 'SLM tags')");
		db.sql("INSERT INTO sam.expanded_usage_types (id, type) VALUES (81, 'REGISTERED_USER'), (83, 'VIRTUAL_PROCESSOR_CORE')");
		db.sql("INSERT INTO sam.expanded_usage_links (id, value_hash, link_value) VALUES (82, 'h1', 'db2inst1')");
		// The same product GUID is written in two forms: 32 upper-case hex characters on 101 and
		// the dashed lower-case form on 102. The registered-user row on 101 still gives product
		// 1001 an inventory row, so the undashed form is matched too.
		db.sql("INSERT INTO sam.expanded_usage_facts (computer_id, type_id, link_id, persistent_id, tags_path, first_seen, last_seen) VALUES"
				+ " (101, 81, 82, 'A0000000000000000000000000000001', '/opt/db2/slmtags', CURRENT TIMESTAMP, CURRENT TIMESTAMP),"
				+ " (102, 83, 82, 'a0000000-0000-0000-0000-000000000001', '/opt/db2/slmtags', CURRENT TIMESTAMP, CURRENT TIMESTAMP)");
		db.sql("INSERT INTO dbo.imports (created_at, success) VALUES ('2024-06-03 12:00:00', 1)");

		// The response is not checked here, but launch() itself still asserts the step count.
		launch();

		// Exactly one component, with release 0.0, is created under the SLM tag source for the
		// metric that has no catalog component.
		assertEquals("License Reporter for Db2 with metric Registered User 0.0", db.value("SELECT LISTAGG(name || ' ' || release, ', ')"
				+ " FROM sam.software_components WHERE definition_source_id = 61"));
		// Computer 101 gains a -11416 row on release *, next to the 9.7 scan rows from order 1.
		// Computer 102's VPC tag adds no second row, so its count stays at the one scan-based row.
		assertEquals("101 1001 -11416 *, 101 1001 11040 9.7, 102 1001 11040 9.7", db.value("SELECT LISTAGG(pi.computer_id || ' ' || b.product_id"
				+ " || ' ' || b.metric_id || ' ' || r.release, ', ') WITHIN GROUP (ORDER BY pi.computer_id, b.metric_id) FROM adm.prod_inv pi"
				+ " JOIN adm.branch b ON b.id = pi.branch_id JOIN sam.software_title_releases r ON r.id = b.release_id"));
	}

	@Test
	@Order(3)
	void sharedDiskSeenByTwoComputersGetsTheLastSeenOneAndDisksUnderAnOperationalRootBecomeItsChildren() throws Exception {
		// the Rails host's callbacks that start and stop the scans of a shared disk
		org.jruby.Ruby.getGlobalRuntime().evalScriptlet("module SAM; class SharedDiskLifecycle; def self.method_missing(*a); true; end; end; end");
		// Turns on automatic scanning of shared disks, which makes the manager assign designated
		// computers.
		SlmSystem.getInstance().setProperty("autoscan_shared_disks_enable", "true");
		// Computer 202 has the latest last_seen, 201 the earliest; disk 14 is seen by all three
		// computers, so 202 should be the one chosen.
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id, last_seen) VALUES"
				+ " (201, 1, 21, '2024-06-01 00:00:00'), (202, 1, 22, '2024-06-05 00:00:00'), (203, 1, 23, '2024-06-03 00:00:00')");
		db.sql("INSERT INTO sam.scan_templates (id, computer_id, type, name) VALUES (71, 201, 1, '/export')");
		// /export scanned by 201; /export/a and /export/a/b were roots of their own; /data is new; /gone has no computer
		db.sql("INSERT INTO sam.shared_disks_table (id, status, type, designated_computer_id, scan_template_id, exported_directory) VALUES"
				+ " (11, 4, 1, 201, 71, '/export'), (12, 4, 1, NULL, NULL, '/export/a'), (13, 2, 1, NULL, NULL, '/export/a/b'),"
				+ " (14, 0, 1, NULL, NULL, '/data'), (15, 0, 1, NULL, NULL, '/gone')");
		db.sql("INSERT INTO sam.shared_disks_computers_rel_table (computer_id, shared_disk_id, mount_point_path_id) VALUES"
				+ " (201, 11, 1), (202, 12, 1), (203, 13, 1), (201, 14, 2), (202, 14, 2), (203, 14, 2)");
		db.sql("INSERT INTO dbo.imports (created_at, success) VALUES ('2024-06-05 11:00:00', 1)");

		launch();

		// Worked case: 12 (/export/a) gets parent 11 and status 1, and 13 (/export/a/b) gets
		// parent 12, its nearest enclosing disk, not root 11. Disk 14 gets status 3, computer 202
		// and a count of 3. Disk 15, which no computer sees, is no longer in the table. Root 11
		// keeps status 4 and computer 201.
		assertEquals("11 4 - 201 1, 12 1 11 - 1, 13 1 12 - 1, 14 3 - 202 3", db.value("SELECT LISTAGG(id || ' ' || status || ' '"
				+ " || COALESCE(VARCHAR(parent_id), '-') || ' ' || COALESCE(VARCHAR(designated_computer_id), '-') || ' ' || computers_count, ', ')"
				+ " WITHIN GROUP (ORDER BY id) FROM sam.shared_disks_table"));
	}

	@Test
	void warmStandbyMetricAddedToABundledProductGetsTheBundleRatioOthersNothing() throws Exception {
		// Bundle 50 already has a details row for product 5001 with metric 11040 and ratio 3/2.
		db.sql("INSERT INTO ibm.bundles (id, type, product_id, name, metric_id) VALUES (50, 2, 5003, 'Pak', 11040)");
		db.sql("INSERT INTO ibm.flexpoint_bundles_details (bundle_id, product_id, metric_id, factor, divider) VALUES (50, 5001, 11040, 3, 2)");
		db.sql("INSERT INTO sam.products_metrics (product_id, metric_id) VALUES (5001, 11040), (5001, -31095)");

		// The metric is already in the bundle, so the count below stays at 1 and no duplicate row
		// is added.
		ILMTCore.addProductMetric("5001", "11040");
		assertEquals("1", db.value("SELECT COUNT(*) FROM ibm.flexpoint_bundles_details WHERE bundle_id = 50"));

		// A metric that is new to the bundle gets its own details row, with the factor and divider
		// copied from the existing row of the same product.
		ILMTCore.addProductMetric("5001", "-31095");
		assertEquals("3/2", db.value("SELECT factor || '/' || divider FROM ibm.flexpoint_bundles_details WHERE bundle_id = 50 AND metric_id = -31095"));
	}

	@Test
	void bundlesFileRowsOutsideTheFormatMakeTheFileInvalid() throws Exception {
		String header = "BUNDLE_TYPE,BUNDLE_GUID,BUNDLE_NAME,BUNDLE_METRIC,PRODUCT_GUID,PRODUCT_METRIC,RATIO_LEFT,RATIO_RIGHT,PART_NUMBERS\n";
		String row = "cloudpak,b0000000-0000-0000-0000-000000000001,Pak,VIRTUAL_PROCESSOR_CORE,a0000000-0000-0000-0000-000000000001,VIRTUAL_PROCESSOR_CORE,1,2,";
		Path file = dir.resolve("bundles.csv");
		// Lower-case bundle type and part numbers, two part numbers separated by "; ", and a
		// trailing blank line must still give a valid file.
		Files.writeString(file, header + row + "d0ab1ll; E0XY2LL\n\n");
		// The blank line yields no record, so one data row parses to exactly one entry.
		assertEquals(1, new CsvParserAdapter<>(new ProductBundleCsvMapper()).parse(file.toFile()).size());
		// Each variant breaks one rule: an unknown bundle type, RATIO_LEFT of 0, a GUID missing a
		// dash, a six-character part number, or an extra trailing column.
		for (String wrong : new String[] { row.replace("cloudpak", "SUITE") + "\n", row.replace(",1,2,", ",0,2,") + "\n",
				row.replace("b0000000-", "b0000000") + "\n", row + "D0AB1L\n", row + ",\n" }) {
			Files.writeString(file, header + wrong);
			// Every variant must fail with the same error code; `wrong` is the assertion message,
			// so a failure shows which row was wrongly accepted.
			assertEquals("CODIF1505E", assertThrows(IBMSlmException.class,
					() -> new CsvParserAdapter<>(new ProductBundleCsvMapper()).parse(file.toFile()), wrong).getErrorCode());
		}
	}

	/**
	 * Posts the ETL config the same way for every test and checks that the response reports all
	 * three steps; the status is left to the caller.
	 */
	private static Response launch() {
		Response response = new EtlServiceResource().postStartEtlService("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ETLconfig><processSteps>"
				+ STEPS + "</processSteps></ETLconfig>");
		assertEquals(3, ((JSONObject) response.getEntity()).get("count"));
		return response;
	}
}
