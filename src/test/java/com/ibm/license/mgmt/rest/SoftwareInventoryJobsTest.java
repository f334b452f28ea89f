package com.ibm.license.mgmt.rest;

import static com.ibm.license.mgmt.rest.CatalogJobsTest.params;
import static com.ibm.license.mgmt.rest.CatalogJobsTest.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;

import java.nio.file.Path;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Browsing the software inventory (R19) and confirming (R20), reassigning (R21) and sharing (R22) instances
 * through ContainerResourceController as the Rails host calls it, on the migrated DB2 stand-in.
 *
 * The changing jobs write their audit trail with DBTransformUtility.substring, which gives DB2's
 * SUBSTRING(s, 1, MIN(LENGTH(s), n), CODEUNITS32): H2 has neither the string units argument nor the
 * scalar MIN, so they wait for the DB2 stand-in to take both forms.
 */
public class SoftwareInventoryJobsTest {

	@TempDir
	static Path dir;

	private static MigratedStandIn db;

	private final ContainerResourceController crc = new ContainerResourceController();

	/**
	 * Component 41 (DB2 Server) is bundled by branch 71 with release 31 of IBM's DB2 (product
	 * 21) and may be by branch 72 with release 32 of WebSphere (product 22); its instances 61, 62 and 63, on
	 * computers 51, 52 and 53, are unconfirmed and bundled by the server.
	 */
	@BeforeAll
	static void start() throws Exception {
		db = new MigratedStandIn(dir, "SWINVJOBS", "jdbc/softwareInventoryJobsTest");
		db.sql("INSERT INTO dbo.users (id, computer_group_id, username) VALUES (5, 0, 'admin')");
		db.sql("INSERT INTO sam.publishers_scd (id, valid_from, name) VALUES (3, '2020-01-01 00:00:00', 'IBM')");
		db.sql("INSERT INTO sam.software_titles_persistent (id, guid) VALUES (21, 'db2'), (22, 'was')");
		db.sql("INSERT INTO sam.software_titles_scd (id, valid_from, name, publisher_id, is_ibm) VALUES"
				+ " (21, '2020-01-01 00:00:00', 'DB2', 3, 1), (22, '2020-01-01 00:00:00', 'WebSphere', 3, 1)");
		db.sql("INSERT INTO sam.products_metrics (product_id, metric_id, is_default) VALUES (21, 5, 1), (22, 5, 1)");
		db.sql("INSERT INTO sam.software_title_releases_persistent (id, guid) VALUES (31, 'db2-11'), (32, 'was-9')");
		db.sql("INSERT INTO sam.software_title_releases_scd (id, valid_from, name, release, is_ibm) VALUES"
				+ " (31, '2020-01-01 00:00:00', 'DB2', '11.5', 1), (32, '2020-01-01 00:00:00', 'WebSphere', '9.0', 1)");
		db.sql("INSERT INTO sam.software_components_persistent (id, guid) VALUES (41, 'db2-server')");
		db.sql("INSERT INTO sam.software_components_scd (id, valid_from, name, release, is_ibm) VALUES"
				+ " (41, '2020-01-01 00:00:00', 'DB2 Server', '11.5', 1)");
		db.sql("INSERT INTO adm.computer_hw (computer_id, hostname, os_full_name) VALUES (51, 'db-host', 'Linux'), (52, 'app-host', 'Linux'),"
				+ " (53, 'web-host', 'Linux')");
		db.sql("INSERT INTO adm.branch (id, component_id, release_id, product_id, metric_id, is_default, is_ibm) VALUES"
				+ " (71, 41, 31, 21, 5, 1, 1), (72, 41, 32, 22, 5, 0, 1)");
		db.sql("INSERT INTO adm.prod_inv (id, component_id, computer_id, branch_id, start_time, end_time, status, bundle_type,"
				+ " instance_hash) VALUES (61, 41, 51, 71, '2024-01-01 00:00:00', '2024-12-31 00:00:00', 0, 1, 610),"
				+ " (62, 41, 52, 71, '2024-01-01 00:00:00', '2024-12-31 00:00:00', 0, 1, 620),"
				+ " (63, 41, 53, 71, '2024-01-01 00:00:00', '2024-12-31 00:00:00', 0, 1, 630)");
		db.sql("INSERT INTO adm.software_instance_membership (prod_inv_id, computer_group_id) VALUES (61, 0), (62, 0), (63, 0)");
		ILMTCoreRunner.initialize();
		SlmSystem.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
	}

	/**
	 * The three statements are WITH queries whose later parts read earlier ones: H2 reads the earlier part
	 * again without the statement's parameters (NEW_PRODUCTS of SoftwareInventoryProductLevelDAO finds no
	 * product, the same query with the values written in finds DB2) and without DB2 mode
	 * (SYSIBM.SYSDUMMY1 in the first part of the release and instance queries: schema SYSIBM not found).
	 */

	@Test
	void browsesProductsReleasesAndInstances() throws Exception {
		assertEquals(2, items(ContainerResourceController.SWINVENTORY_PRODUCTS_CONTROLLER).size());
		assertEquals(1, items(ContainerResourceController.SWINVENTORY_PRODUCT_ID_RELEASES_CONTROLLER_CONTROLLER, "product_id", "21").size());
		assertEquals(3, items(ContainerResourceController.SWINVENTORY_RELEASE_ID_INSTANCES_CONTROLLER, "release_id", "31").size());
	}

	@Test
	void confirmsTheBundlingOfAnInstance() throws Exception {
		MultivaluedHashMap<String, String> confirm = params("productInventoryId", "61", "updateTime", later(), "userId", "5");
		assertEquals(204, crc.getResource(ContainerResourceController.SWINVENTORY_CONFIRM, confirm, request("POST", confirm)).getStatus());
		assertEquals("1 71", db.value("SELECT status || ' ' || branch_id FROM adm.prod_inv WHERE id = 61"));
		assertEquals("5 4 db-host DB2 Server 11.5 DB2 11.5", audit(61));
	}

	@Test
	void reassignsAnInstanceToAnotherProduct() throws Exception {
		MultivaluedHashMap<String, String> reassign = params("productInventoryId", "62", "productId", "32", "updateTime", later(),
				"userId", "5");
		Response response = crc.getResource(ContainerResourceController.SWINVENTORY_REASSIGN_CONTROLLER, reassign, request("POST", reassign));
		assertEquals(204, response.getStatus());
		// confirmed, bundled by the user with WebSphere 9.0
		assertEquals("1 72 2", db.value("SELECT status || ' ' || branch_id || ' ' || bundle_type FROM adm.prod_inv WHERE id = 62"));
		assertEquals("5 1 app-host DB2 Server 11.5 DB2 11.5, 5 4 app-host DB2 Server 11.5 WebSphere 9.0", audit(62));
	}

	@Test
	void sharesAnInstanceWithAnotherProduct() throws Exception {
		MultivaluedHashMap<String, String> share = params("productInventoryId", "63", "productIds", "31,32", "updateTime", later(),
				"userId", "5");
		assertEquals(204, crc.getResource(ContainerResourceController.SWINVENTORY_SHARE_CONTROLLER, share, request("POST", share)).getStatus());
		// the instance stays with DB2 and a copy of it counts for WebSphere, both shared and confirmed
		assertEquals("71 1 1, 72 1 1", db.value("SELECT LISTAGG(branch_id || ' ' || status || ' ' || is_shared, ', ')"
				+ " WITHIN GROUP (ORDER BY branch_id) FROM adm.prod_inv WHERE instance_hash = 630"));
		// the copy is recorded as shared (5) and confirmed (4), the instance as confirmed
		assertEquals("5 WebSphere 9.0, 4 WebSphere 9.0, 4 DB2 11.5", db.value("SELECT LISTAGG(action_type || ' ' || param4, ', ')"
				+ " WITHIN GROUP (ORDER BY id) FROM sam.audit_trails WHERE user_id = 5 AND param1 = 'web-host'"));
	}

	/** @return the audit trail of the instance: user, action, host, component and release, in order */
	private static String audit(long prodInvId) throws Exception {
		return db.value("SELECT LISTAGG(user_id || ' ' || action_type || ' ' || param1 || ' ' || param2 || COALESCE(' ' || param4, ''), ', ')"
				+ " WITHIN GROUP (ORDER BY id) FROM sam.audit_trails WHERE target_id = " + prodInvId);
	}

	/** @return an update time after the instances' last change, as the UI sends it */
	private static String later() {
		return String.valueOf(System.currentTimeMillis() + 60000);
	}

	private JSONArray items(String type, String... more) throws Exception {
		String[] pairs = { "reportGroup", "0", "userId", "5", "startDate", "2024-03-01", "endDate", "2024-03-31" };
		String[] all = new String[pairs.length + more.length];
		System.arraycopy(pairs, 0, all, 0, pairs.length);
		System.arraycopy(more, 0, all, pairs.length, more.length);
		MultivaluedHashMap<String, String> query = params(all);
		Response response = crc.getResource(type, query, request("GET", query));
		assertEquals(200, response.getStatus(), String.valueOf(response.getEntity()));
		return (JSONArray) JSONObject.parse((String) response.getEntity()).get("items");
	}
}
