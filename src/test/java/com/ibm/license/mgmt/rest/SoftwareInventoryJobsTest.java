/*
 * Drives the software-inventory jobs of ContainerResourceController, and once the bulk
 * /swinstances resource directly, against one database seeded in @BeforeAll. The seed holds
 * products, releases, components, branches linking a component to a release, instances on five
 * computers, and a flexpoint offering. Writes go through post, which adds userId 5 and a future
 * updateTime; reads go through items, which adds report group 0 and a March 2024 range and unwraps
 * "items". Parameter maps and servlet requests come from the CatalogJobsTest helpers. The tests
 * change the shared rows, so each one mostly works on its own instances, and the product-list
 * check tests only a prefix.
 */
package com.ibm.license.mgmt.rest;

import static com.ibm.license.mgmt.rest.CatalogJobsTest.params;
import static com.ibm.license.mgmt.rest.CatalogJobsTest.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;
import com.ibm.license.mgmt.rest.swinstances.SoftwareInstanceContainerResource;
import com.ibm.license.mgmt.util.synchronization.SwClassificationSynchronizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The software inventory jobs through ContainerResourceController as the Rails host calls it, on the migrated
 * DB2 stand-in: browsing, confirming, reassigning and sharing instances, bundling
 * targets, exclusion, suppression, flexpoint bundles and discovery tags.
 */
public class SoftwareInventoryJobsTest {

	@TempDir
	static Path dir;

	private static MigratedStandIn db;

	/**
	 * JUnit makes a new test instance per method, so each test has a fresh controller over the
	 * shared database.
	 */
	private final ContainerResourceController crc = new ContainerResourceController();

	/**
	 * Component 41 (DB2 Server) is bundled by branch 71 with release 31 of IBM's DB2 (product
	 * 21) and may be by branch 72 with release 32 of WebSphere (product 22); its instances 61, 62 and 63, on
	 * computers 51, 52 and 53, are unconfirmed and bundled by the server; 66 and 67 on computers 54 and 55 too.
	 * Component 42 (TM Agent) has instances 64 and 65 with Tivoli Monitoring 6.3 (product 23), which the
	 * flexpoint offering 1 does not count; it counts DB2.
	 */
	@BeforeAll
	static void start() throws Exception {
		db = new MigratedStandIn(dir, "SWINVJOBS", "jdbc/softwareInventoryJobsTest");
		// The only user; every helper sends userId 5, which is why the audit trails expected below
		// start with 5.
		db.sql("INSERT INTO dbo.users (id, computer_group_id, username) VALUES (5, 0, 'admin')");
		db.sql("INSERT INTO sam.publishers_scd (id, valid_from, name) VALUES (3, '2020-01-01 00:00:00', 'IBM')");
		// Each catalogue entity has a persistent row with its guid and a scd row with the same id;
		// the guid of release 32 is what the bulk PUT sends as releaseguid.
		db.sql("INSERT INTO sam.software_titles_persistent (id, guid) VALUES (21, 'db2'), (22, 'was')");
		db.sql("INSERT INTO sam.software_titles_scd (id, valid_from, name, publisher_id, is_ibm) VALUES"
				+ " (21, '2020-01-01 00:00:00', 'DB2', 3, 1), (22, '2020-01-01 00:00:00', 'WebSphere', 3, 1)");
		db.sql("INSERT INTO sam.products_metrics (product_id, metric_id, is_default) VALUES (21, 5, 1), (22, 5, 1)");
		db.sql("INSERT INTO sam.software_title_releases_persistent (id, guid) VALUES (31, 'db2-11'), (32, '00000000-0000-0000-0000-000000000032')");
		db.sql("INSERT INTO sam.software_title_releases_scd (id, valid_from, name, release, is_ibm) VALUES"
				+ " (31, '2020-01-01 00:00:00', 'DB2', '11.5', 1), (32, '2020-01-01 00:00:00', 'WebSphere', '9.0', 1)");
		db.sql("INSERT INTO sam.software_components_persistent (id, guid) VALUES (41, 'db2-server')");
		db.sql("INSERT INTO sam.software_components_scd (id, valid_from, name, release, is_ibm) VALUES"
				+ " (41, '2020-01-01 00:00:00', 'DB2 Server', '11.5', 1)");
		// Hostnames are what the instance listings and audit rows show.
		db.sql("INSERT INTO adm.computer_hw (computer_id, hostname, os_full_name) VALUES (51, 'db-host', 'Linux'), (52, 'app-host', 'Linux'),"
				+ " (53, 'web-host', 'Linux')");
		// Branch 71 is the default for component 41; 72 (not default) is the other release it may
		// be bundled with, which the target lookups return.
		db.sql("INSERT INTO adm.branch (id, component_id, release_id, product_id, metric_id, is_default, is_ibm) VALUES"
				+ " (71, 41, 31, 21, 5, 1, 1), (72, 41, 32, 22, 5, 0, 1)");
		// All start with status 0, bundle_type 1 and a distinct instance_hash; the share test
		// later finds an instance and its copy by hash 630.
		db.sql("INSERT INTO adm.prod_inv (id, component_id, computer_id, branch_id, start_time, end_time, status, bundle_type,"
				+ " instance_hash) VALUES (61, 41, 51, 71, '2024-01-01 00:00:00', '2024-12-31 00:00:00', 0, 1, 610),"
				+ " (62, 41, 52, 71, '2024-01-01 00:00:00', '2024-12-31 00:00:00', 0, 1, 620),"
				+ " (63, 41, 53, 71, '2024-01-01 00:00:00', '2024-12-31 00:00:00', 0, 1, 630)");
		// Membership in computer group 0 makes the instances visible to requests with reportGroup
		// 0.
		db.sql("INSERT INTO adm.software_instance_membership (prod_inv_id, computer_group_id) VALUES (61, 0), (62, 0), (63, 0)");
		db.sql("INSERT INTO sam.software_titles_persistent (id, guid) VALUES (23, 'itm')");
		db.sql("INSERT INTO sam.software_titles_scd (id, valid_from, name, publisher_id, is_ibm) VALUES (23, '2020-01-01 00:00:00', 'Tivoli Monitoring', 3, 1)");
		db.sql("INSERT INTO sam.products_metrics (product_id, metric_id, is_default) VALUES (23, 5, 1)");
		db.sql("INSERT INTO sam.software_title_releases_persistent (id, guid) VALUES (33, 'itm-6')");
		db.sql("INSERT INTO sam.software_title_releases_scd (id, valid_from, name, release, is_ibm) VALUES (33, '2020-01-01 00:00:00', 'Tivoli Monitoring', '6.3', 1)");
		db.sql("INSERT INTO sam.software_components_persistent (id, guid) VALUES (42, 'itm-agent')");
		db.sql("INSERT INTO sam.software_components_scd (id, valid_from, name, release, is_ibm) VALUES (42, '2020-01-01 00:00:00', 'TM Agent', '6.3', 1)");
		db.sql("INSERT INTO adm.computer_hw (computer_id, hostname, os_full_name) VALUES (54, 'test-host', 'Linux'), (55, 'dev-host', 'Linux')");
		db.sql("INSERT INTO adm.branch (id, component_id, release_id, product_id, metric_id, is_default, is_ibm) VALUES (73, 42, 33, 23, 5, 1, 1)");
		// Instance 69 sits on computer 54 beside 66 and on the same branch, so the bulk test can
		// rebundle it without touching 66.
		db.sql("INSERT INTO adm.prod_inv (id, component_id, computer_id, branch_id, start_time, end_time, status, bundle_type,"
				+ " instance_hash) VALUES (64, 42, 51, 73, '2024-01-01 00:00:00', '2024-12-31 00:00:00', 0, 1, 640),"
				+ " (65, 42, 52, 73, '2024-01-01 00:00:00', '2024-12-31 00:00:00', 0, 1, 650),"
				+ " (66, 41, 54, 71, '2024-01-01 00:00:00', '2024-12-31 00:00:00', 0, 1, 660),"
				+ " (67, 41, 55, 71, '2024-01-01 00:00:00', '2024-12-31 00:00:00', 0, 1, 670),"
				+ " (69, 41, 54, 71, '2024-01-01 00:00:00', '2024-12-31 00:00:00', 0, 1, 690)");
		db.sql("INSERT INTO adm.software_instance_membership (prod_inv_id, computer_group_id) VALUES (64, 0), (65, 0), (66, 0), (67, 0), (69, 0)");
		// what /swinstances reads besides: the components' publisher and the computers
		db.sql("UPDATE sam.software_components_scd SET publisher_id = 3");
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id) VALUES (51, 1, 1051), (52, 1, 1052), (53, 1, 1053),"
				+ " (54, 1, 1054), (55, 1, 1055)");
		// component 43 (DB2 Client) may be bundled with DB2 10.5 (release 34) or WebSphere 9.0
		db.sql("INSERT INTO sam.software_title_releases_scd (id, valid_from, name, release, is_ibm) VALUES (34, '2020-01-01 00:00:00', 'DB2', '10.5', 1)");
		// Component 43 has branches but no instances; it exists only so a session can combine it
		// with component 41.
		db.sql("INSERT INTO adm.branch (id, component_id, release_id, product_id, metric_id, is_default, is_ibm) VALUES"
				+ " (74, 43, 34, 21, 5, 1, 1), (75, 43, 32, 22, 5, 0, 1)");
		db.sql("INSERT INTO ibm.bundles (id, type, product_id, name, metric_id) VALUES (1, 1, 24, 'Flex Offering', 10)");
		// The offering counts only product 21 with metric 5 (factor 2), so the flexpoint options
		// offer it for that product's metric.
		db.sql("INSERT INTO ibm.flexpoint_bundles_details (bundle_id, product_id, metric_id, factor) VALUES (1, 21, 5, 2)");
		// Started after all inserts so what they load sees the seeded data.
		ILMTCoreRunner.initialize();
		SlmSystem.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
	}

	/** the products (the other tests add WebSphere), Tivoli Monitoring's release and its instances */
	@Test
	void browsesProductsReleasesAndInstances() throws Exception {
		// Names are sorted, so the prefix check holds whether or not another test has already
		// added instances to product 22.
		assertTrue(names(items(ContainerResourceController.SWINVENTORY_PRODUCTS_CONTROLLER), "productReleaseComponent")
				.startsWith("DB2, Tivoli Monitoring"));
		assertEquals("Tivoli Monitoring 6.3", names(items(ContainerResourceController.SWINVENTORY_PRODUCT_ID_RELEASES_CONTROLLER_CONTROLLER,
				"product_id", "23"), "productReleaseComponent"));
		// Release 33 has instances 64 on db-host and 65 on app-host; sorting gives "app-host,
		// db-host".
		assertEquals("app-host, db-host", names(items(ContainerResourceController.SWINVENTORY_RELEASE_ID_INSTANCES_CONTROLLER,
				"release_id", "33"), "hostname"));
	}

	@Test
	void looksUpBundlingTargets() throws Exception {
		// Instance 61 is on branch 71 (release 31); the only other branch of component 41 is 72,
		// so release 32 is the single target.
		assertEquals("WebSphere 9.0", names(items(ContainerResourceController.SWINVENTORY_TARGET_BUNDLES_OF_INSTANCES_CONTROLLER,
				"productInventoryId", "61"), "productName"));
		// for all selected components: the releases every one of them may be bundled with
		db.sql("INSERT INTO sam.temp_bundle_ids (session_key, item_id, id_type) VALUES (9, 41, 1), (10, 41, 1), (10, 43, 1)");
		// Component 41 has branches to releases 31 and 32, so both are offered.
		assertEquals("DB2 11.5, WebSphere 9.0", options("9"));
		// Worked intersection: 41 allows releases {31, 32}, 43 allows {34, 32}; only 32 is in
		// both.
		assertEquals("WebSphere 9.0", options("10"));
		// Component 41 has no branch to release 33, and that is the only release listed as a
		// custom target for instance 66.
		assertEquals("Tivoli Monitoring 6.3", names(items(ContainerResourceController.SWINVENTORY_CUSTOM_INSTANCES_CONTROLLER,
				"productInventoryId", "66"), "productName"));
	}

	@Test
	void excludesAndIncludesAnInstance() throws Exception {
		// The exclusion is stored against computer 54 and release 31, not the instance itself.
		assertEquals(204, post(ContainerResourceController.SWINVENTORY_EXCLUDE, "productInventoryId", "66", "reason", "evaluation",
				"comment", "trial").getStatus());
		// the computer's DB2 11.5 is excluded for evaluation (reason 0)
		assertEquals("1 54 31 0 trial", db.value("SELECT LISTAGG(target_type || ' ' || target_id || ' ' || release_id || ' ' || reason"
				+ " || ' ' || comment) FROM adm.excluded_targets"));
		// Including the same instance removes the exclusion row again.
		assertEquals(204, post(ContainerResourceController.SWINVENTORY_INCLUDE, "productInventoryId", "66").getStatus());
		assertEquals("0", db.value("SELECT COUNT(*) FROM adm.excluded_targets"));
		// excluded (2) and so confirmed (4), then included (3)
		assertEquals("5 2 test-host DB2 11.5, 5 4 test-host DB2 Server 11.5 DB2 11.5, 5 3 test-host DB2 11.5", audit(66));
	}

	@Test
	void suppressesAndUnsuppressesInstances() throws Exception {
		// Suppress and unsuppress each get their own session key over the same instance 67.
		db.sql("INSERT INTO sam.temp_bundle_ids (session_key, item_id, id_type) VALUES (8, 67, 0), (18, 67, 0)");
		// Suppression moves the instance to branch -1 and records its hash, the flag, the old
		// branch 71 and the comment.
		assertEquals(204, post(ContainerResourceController.SWCLASSIFICATION_SUPPRESS_FOR_ALL_CONTROLLER, "sessionKey", "8",
				"comment", "noise").getStatus());
		// taken from its product, the branch it had kept
		assertEquals("-1", db.value("SELECT branch_id FROM adm.prod_inv WHERE id = 67"));
		assertEquals("670 1 71 noise", db.value("SELECT LISTAGG(instance_hash || ' ' || suppressed || ' ' || old_branch_id || ' ' || comment)"
				+ " FROM adm.component_instance_info"));
		// Unsuppression puts back branch 71 from old_branch_id and deletes the info row, so the
		// count drops to 0.
		assertEquals(204, post(ContainerResourceController.SWCLASSIFICATION_UNSUPPRESS_FOR_ALL_CONTROLLER, "sessionKey", "18").getStatus());
		assertEquals("71 0", db.value("SELECT branch_id || ' ' || (SELECT COUNT(*) FROM adm.component_instance_info) FROM adm.prod_inv WHERE id = 67"));
	}

	@Test
	void assignsInstancesToAFlexpointBundle() throws Exception {
		// The products_metrics id is read from the table instead of assumed, since
		// productMetricIds expects that id.
		String db2Metric = db.value("SELECT id FROM sam.products_metrics WHERE product_id = 21");
		assertEquals("Flex Offering", names(items(ContainerResourceController.SWCLASSIFICATION_FLEXPOINT_BUNDLING_OPTIONS_CONTROLLER,
				"productMetricIds", db2Metric), "bundleName"));
		// Instance 66 belongs to product 21, the one product the offering counts.
		assertEquals(204, post(ContainerResourceController.SWCLASSIFICATION_ASSIGN_TO_FLEXPOINT_BUNDLE_CONTROLLER, "bundleId", "1",
				"prodInvIds", "66").getStatus());
		// a simple bundle (0) in the offering
		assertEquals("1 0", db.value("SELECT bundle_id || ' ' || bundle_type FROM adm.prod_inv WHERE id = 66"));
	}

	@Test
	void tagsInstances() throws Exception {
		// Both instances get both tags, and the count comes back as the string "2".
		assertEquals("2", JSONObject.parse((String) post(ContainerResourceController.SWCLASSIFICATION_ADD_DISCOVERY_TAGS_CONTROLLER,
				"prodInvIds", "64,65", "tags", "prod,eu").getEntity()).get("updatedInstances"));
		post(ContainerResourceController.SWCLASSIFICATION_REMOVE_DISCOVERY_TAGS_CONTROLLER, "prodInvIds", "64", "tags", "eu");
		assertEquals("prod", names(items(ContainerResourceController.SWCLASSIFICATION_GET_DISCOVERY_TAGS_CONTROLLER, "prodInvIds", "64"), "name"));
		// 64 now has only prod and 65 has prod and eu; names over both give each tag once, so "eu,
		// prod".
		assertEquals("eu, prod", names(items(ContainerResourceController.SWCLASSIFICATION_GET_DISCOVERY_TAGS_CONTROLLER, "prodInvIds", "64,65"),
				"name"));
	}

	/** GET and PUT /swinstances as a bulk client calls them, through the resource */
	@Test
	void listsAndRebundlesInstancesInBulk() throws Exception {
		// Asks for up to ten items from 0 and passes the user as a USER_ID header.
		MultivaluedHashMap<String, String> headers = params("Accept", "application/json", "Range", "items=0-9", "USER_ID", "5");
		HttpServletRequest query = request("GET", params("productId", "33"));
		// The proxy answers getParameterNames with just productId and forwards every other call,
		// with its arguments, to the helper's request.
		HttpServletRequest get = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> m.getName().equals("getParameterNames") ? Collections.enumeration(List.of("productId")) : m.invoke(query, args));
		// The entity is a StreamingOutput, so it is written to a buffer before the JSON can be
		// read.
		Response list = new SoftwareInstanceContainerResource(get, headers).getSoftwareInstances();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((StreamingOutput) list.getEntity()).write(out);
		// productId 33 is taken as a release id here: its two instances fill items 0-1 of 2
		// although ten were allowed.
		assertEquals("items 0-1/2", list.getMetadata().getFirst("Content-Range"));
		assertEquals("app-host, db-host", names(JSONArray.parse(out.toString("UTF-8")), "hostname"));
		// instance 69 to WebSphere 9.0, confirmed, as last read
		String read = db.value("SELECT FORMATDATETIME(last_modified, 'yyyy-MM-dd HH:mm:ss.SSS') FROM adm.prod_inv WHERE id = 69");
		// Moves instance 69 to release 32 by its guid; the body is a JSON array with one entry per
		// instance.
		Response put = new SoftwareInstanceContainerResource(get, headers).updateSoftwareInstancesJSON(new ByteArrayInputStream(
				("[{\"softwareinstanceid\":69,\"releaseguid\":\"00000000-0000-0000-0000-000000000032\",\"confirmed\":\"true\","
						+ "\"lastmodified\":\"" + read + "\"}]").getBytes("UTF-8")));
		assertEquals("200 {\"instance\":[{\"excluded\":false,\"rebundled\":true,\"id\":69,\"confirmed\":false}]}",
				put.getStatus() + " " + put.getEntity());
		// The instance ends on branch 72 (component 41 with release 32), with status 1 and
		// bundle_type 2.
		assertEquals("72 1 2", db.value("SELECT branch_id || ' ' || status || ' ' || bundle_type FROM adm.prod_inv WHERE id = 69"));
	}

	@Test
	void refusesHarmlessMistakes() throws Exception {
		// productId is read as a release id, hence the message about release 999.
		assertEquals("{\"errorCode\":\"CODDB2002E\",\"message\":\"The release 999 does not exist.\"}",
				post(ContainerResourceController.SWINVENTORY_REASSIGN_CONTROLLER, "productInventoryId", "61", "productId", "999").getEntity());
		assertEquals("{\"errorCode\":\"CODDB2002E\",\"message\":\"The bundleId 7 does not exist.\"}",
				post(ContainerResourceController.SWCLASSIFICATION_ASSIGN_TO_FLEXPOINT_BUNDLE_CONTROLLER, "bundleId", "7", "prodInvIds", "61")
						.getEntity());
		// "holiday" is not an accepted exclusion reason, so the request is refused before anything
		// is stored.
		assertEquals("{\"errorCode\":\"CODIF2017E\",\"message\":\"The value \\\"holiday\\\" of the parameter \\\"reason\\\" is not valid.\"}",
				post(ContainerResourceController.SWINVENTORY_EXCLUDE, "productInventoryId", "61", "reason", "holiday").getEntity());
		// an empty selection changes nothing
		assertEquals(204, post(ContainerResourceController.SWCLASSIFICATION_SUPPRESS_FOR_ALL_CONTROLLER, "sessionKey", "99").getStatus());
	}

	@Test
	void aChangeWaitsForNoOtherOnTheSameInstances() throws Exception {
		// Session 28 selects instance 65, the same one held under the synchronizer below.
		db.sql("INSERT INTO sam.temp_bundle_ids (session_key, item_id, id_type) VALUES (28, 65, 0)");
		// The lambda can only write to an element of an effectively final array, so the entity is
		// passed out through answer[0].
		Object[] answer = new Object[1];
		// While instances {65} are held under key 27, the suppress for session 28 on the same
		// instance gets an error back; it does not wait for the holder.
		SwClassificationSynchronizer.getInstance().synchronize(java.util.Set.of(65L), 27, () -> {
			answer[0] = post(ContainerResourceController.SWCLASSIFICATION_SUPPRESS_FOR_ALL_CONTROLLER, "sessionKey", "28").getEntity();
			return 1;
		});
		assertEquals("{\"errorCode\":\"CODDB3020E\",\"message\":\"The request refers to data that is not valid for this operation.\"}",
				answer[0]);
		// Status 0 shows the refused request left instance 65 unconfirmed.
		assertEquals("0", db.value("SELECT status FROM adm.prod_inv WHERE id = 65"));
	}

	@Test
	void confirmsTheBundlingOfAnInstance() throws Exception {
		// The same map serves as the query and as the POST request's parameters; updateTime is one
		// minute ahead of now.
		MultivaluedHashMap<String, String> confirm = params("productInventoryId", "61", "updateTime", later(), "userId", "5");
		assertEquals(204, crc.getResource(ContainerResourceController.SWINVENTORY_CONFIRM, confirm, request("POST", confirm)).getStatus());
		// Confirming sets status 1 and keeps branch 71.
		assertEquals("1 71", db.value("SELECT status || ' ' || branch_id FROM adm.prod_inv WHERE id = 61"));
		assertEquals("5 4 db-host DB2 Server 11.5 DB2 11.5", audit(61));
	}

	@Test
	void reassignsAnInstanceToAnotherProduct() throws Exception {
		// productId 32 is release 32, reached through component 41's branch 72.
		MultivaluedHashMap<String, String> reassign = params("productInventoryId", "62", "productId", "32", "updateTime", later(),
				"userId", "5");
		Response response = crc.getResource(ContainerResourceController.SWINVENTORY_REASSIGN_CONTROLLER, reassign, request("POST", reassign));
		assertEquals(204, response.getStatus());
		// confirmed, bundled by the user with WebSphere 9.0
		assertEquals("1 72 2", db.value("SELECT status || ' ' || branch_id || ' ' || bundle_type FROM adm.prod_inv WHERE id = 62"));
		assertEquals("5 1 app-host DB2 Server 11.5 DB2 11.5, 5 4 app-host DB2 Server 11.5 WebSphere 9.0", audit(62));
		// for all, to a release that has no branch of the component yet: TM Agent's new instance 68 to DB2 11.5 on a custom branch
		db.sql("INSERT INTO adm.prod_inv (id, component_id, computer_id, branch_id, start_time, end_time, status, bundle_type, instance_hash)"
				+ " VALUES (68, 42, 53, 73, '2024-01-01 00:00:00', '2024-12-31 00:00:00', 0, 1, 680)");
		db.sql("INSERT INTO sam.software_title_versions_scd (id, valid_from, software_title_id) VALUES (35, '2020-01-01 00:00:00', 21)");
		db.sql("UPDATE sam.software_title_releases_scd SET software_title_version_id = 35 WHERE id = 31");
		// Session 31 selects instance 68 (id_type 0) and component 42 (id_type 1).
		db.sql("INSERT INTO sam.temp_bundle_ids (session_key, item_id, id_type) VALUES (31, 68, 0), (31, 42, 1)");
		// productId 31 is again a release id; with no branch of component 42 to it, a new branch
		// is created.
		assertEquals(204, post(ContainerResourceController.SWCLASSIFICATION_REASSIGN_CUSTOM_FOR_ALL_CONTROLLER, "sessionKey", "31", "productId", "31",
				"metricId", "5", "charged", "1").getStatus());
		// The instance's new branch points to release 31 and is marked custom.
		assertEquals("31 1", db.value("SELECT release_id || ' ' || is_custom FROM adm.branch WHERE id = (SELECT branch_id FROM adm.prod_inv WHERE id = 68)"));
	}

	@Test
	void sharesAnInstanceWithAnotherProduct() throws Exception {
		// Releases 31 (the instance's own) and 32 (the new one) are both listed.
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
		// ' ' || param4 is null when param4 is, and COALESCE turns that into an empty string so
		// the row still shows; rows are joined in id order.
		return db.value("SELECT LISTAGG(user_id || ' ' || action_type || ' ' || param1 || ' ' || param2 || COALESCE(' ' || param4, ''), ', ')"
				+ " WITHIN GROUP (ORDER BY id) FROM sam.audit_trails WHERE target_id = " + prodInvId);
	}

	/** @return an update time after the instances' last change, as the UI sends it */
	private static String later() {
		// 60000 ms puts the time one minute ahead of now.
		return String.valueOf(System.currentTimeMillis() + 60000);
	}

	private Response post(String type, String... pairs) {
		// Builds userId 5 and updateTime first, then the caller's pairs: post(X, "a", "1") sends
		// userId, 5, updateTime, t, a, 1.
		String[] all = new String[pairs.length + 4];
		System.arraycopy(new String[] { "userId", "5", "updateTime", later() }, 0, all, 0, 4);
		System.arraycopy(pairs, 0, all, 4, pairs.length);
		MultivaluedHashMap<String, String> query = params(all);
		// The same map goes in as the query and as the parameters of a POST request.
		return crc.getResource(type, query, request("POST", query));
	}

	/** @return the bundling options for all components of the session: product and release, sorted */
	private String options(String sessionKey) throws Exception {
		// The session's options are turned into "product release" strings and sorted, so database
		// order does not matter.
		return String.join(", ", items(ContainerResourceController.SWCLASSIFICATION_BUNDLING_OPTIONS_FOR_ALL_CONTROLLER, "sessionKey",
				sessionKey).stream().map(i -> ((JSONObject) i).get("productName") + " " + ((JSONObject) i).get("productRelease")).sorted()
				.toArray(String[]::new));
	}

	/** @return the values of the key in the items, sorted, joined by ", " */
	private static String names(JSONArray items, String key) {
		// Sorting makes the result independent of row order; a missing key shows as "null".
		return String.join(", ", items.stream().map(i -> String.valueOf(((JSONObject) i).get(key))).sorted().toArray(String[]::new));
	}

	private JSONArray items(String type, String... more) throws Exception {
		// March 2024 lies inside every instance's 2024 validity, and report group 0 matches the
		// seeded memberships.
		String[] pairs = { "reportGroup", "0", "userId", "5", "startDate", "2024-03-01", "endDate", "2024-03-31" };
		String[] all = new String[pairs.length + more.length];
		System.arraycopy(pairs, 0, all, 0, pairs.length);
		System.arraycopy(more, 0, all, pairs.length, more.length);
		MultivaluedHashMap<String, String> query = params(all);
		Response response = crc.getResource(type, query, request("GET", query));
		// The entity is the failure message, so a refused read shows its error JSON.
		assertEquals(200, response.getStatus(), String.valueOf(response.getEntity()));
		return (JSONArray) JSONObject.parse((String) response.getEntity()).get("items");
	}
}
