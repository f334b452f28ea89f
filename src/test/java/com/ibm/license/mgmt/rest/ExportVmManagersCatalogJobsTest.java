/*
 * Seeds a MigratedStandIn database once for three areas of the program and then runs
 * ILMTCoreRunner.initialize. The seed holds a user with an encrypted API token and the
 * view_license_usage role, a secret_key_base global, two computers with expanded usage values, two
 * VM managers on one tool, and later the catalog publishers. The export test builds a session
 * cookie in JRuby, injects a proxied multipart request into SlmTagExportHistoryContainerResource
 * by reflection, and unzips the streamed CSV. The VM manager tests post JSON to
 * VMManagersContainerResource and pick out each manager's status with action. The merge test calls
 * CatalogMerger.merge three times on changing ibm.publishers rows and reads the persistent and
 * history tables.
 */
package com.ibm.license.mgmt.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.core.tools.merger.CatalogMerger;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;
import com.ibm.license.mgmt.rest.slmtag.SlmTagExportHistoryContainerResource;
import com.ibm.license.mgmt.rest.vmmanagers.VMManagersContainerResource;
import com.ibm.license.mgmt.suaservice.impl.SUASecurityServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.jruby.embed.ScriptingContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SLM tag export history and the VM managers list and update through their resources,
 * and the catalog merge through CatalogMerger, on the migrated DB2 stand-in.
 */
public class ExportVmManagersCatalogJobsTest {

	private static final String SECRET_KEY_BASE = "jobs-test-secret-key-base";

	@TempDir
	static Path dir;

	private static MigratedStandIn db;

	@BeforeAll
	static void start() throws Exception {
		db = new MigratedStandIn(dir, "EXPORTVMCAT", "jdbc/exportVmCatJobsTest");
		// The stored token is the encrypted form of the plain token the export request sends in
		// its form.
		db.sql("INSERT INTO dbo.users (id, computer_group_id, username, api_token) VALUES (7, 0, 'exporter', '"
				+ SUASecurityServiceImpl.getInstance().encryptDatabasePassword("export-token") + "')");
		db.sql("INSERT INTO dbo.roles (id, permissions) VALUES (31, 'view_license_usage')");
		db.sql("INSERT INTO dbo.roles_users (role_id, user_id) VALUES (31, 7)");
		// The value is prefixed with "--- " in the form of a YAML scalar, as it is stored in
		// system_globals. The cookie script below derives its keys from the same base string.
		db.sql("INSERT INTO dbo.system_globals (name, \"VALUE\") VALUES ('secret_key_base', '--- " + SECRET_KEY_BASE + "')");
		db.sql("INSERT INTO dbo.datasources (id, name) VALUES (1, 'BigFix')");
		// Computer 501 has a name, an OS and a usage value inside the requested period. Computer
		// 502 has only a name and a value outside that period, so the export yields exactly one
		// CSV row.
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id) VALUES (501, 1, 9001), (502, 1, 9002)");
		db.sql("INSERT INTO dbo.computer_property_values (computer_id, computer_property_id, \"VALUE\") VALUES"
				+ " (501, -2, 'app-srv-1'), (501, -4, 'Linux'), (502, -2, 'app-srv-2')");
		db.sql("INSERT INTO dbo.computer_group_memberships_scd (computer_group_id, computer_id) VALUES (0, 501), (0, 502)");
		db.sql("INSERT INTO sam.expanded_usage_types (id, type, sub_type) VALUES (1, 'PROCESSOR_VALUE_UNIT', 'PVU')");
		db.sql("INSERT INTO sam.expanded_usage_names (id, name) VALUES (1, 'IBM MQ')");
		db.sql("INSERT INTO sam.expanded_usage_facts (id, computer_id, type_id, name_id) VALUES (11, 501, 1, 1), (12, 502, 1, 1)");
		db.sql("INSERT INTO sam.expanded_usage_values (fact_id, \"VALUE\", start_time, end_time) VALUES"
				+ " (11, 210, '2026-11-21 00:00:00', '2026-11-22 00:00:00'), (12, 25, '2026-10-01 00:00:00', '2026-10-02 00:00:00')");
		db.sql("INSERT INTO sam.vm_manager_tools (id, computer_id, vmtool_type) VALUES (2, 501, 1)");
		// Both managers share tool 2. Manager 21 is type 1 and manager 22 is type 3, and the
		// update tests assert against those types and addresses.
		db.sql("INSERT INTO sam.vm_managers (id, vm_manager_tool_id, url, login, password, status, type, protocol) VALUES"
				+ " (21, 2, 'https://vc1.lab.test/sdk', 'admin', 'x', 0, 1, 0),"
				+ " (22, 2, 'https://rhev.lab.test/ovirt-engine/api', 'admin@internal', 'y', 0, 3, 0)");
		ILMTCoreRunner.initialize();
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
	}

	@Test
	void exportHistoryZipsTheTagValuesOfThePeriod() throws Exception {
		// The script derives two 64-byte keys with PBKDF2-HMAC-SHA1 over 1000 iterations. It
		// encrypts a Marshal dump of user_id 7 and the current time with AES-256-CBC under the
		// first 32 bytes of one key and a random IV. It then base64-encodes "cipher--iv" and
		// appends "--" plus the hex HMAC-SHA1 made with the second key. The result is CGI-escaped
		// for the cookie value.
		String cookie = (String) new ScriptingContainer().runScriptlet("require 'openssl'; require 'base64'; require 'cgi'\n"
				+ "kdf = ->(salt) { OpenSSL::PKCS5.pbkdf2_hmac_sha1('" + SECRET_KEY_BASE + "', salt, 1000, 64) }\n"
				+ "c = OpenSSL::Cipher.new('aes-256-cbc'); c.encrypt; c.key = kdf.('encrypted cookie')[0, 32]; iv = c.random_iv\n"
				+ "enc = c.update(Marshal.dump({'user_id' => 7, 'last_visit_java' => Time.now.to_i})) + c.final\n"
				+ "data = Base64.strict_encode64(\"#{Base64.strict_encode64(enc)}--#{Base64.strict_encode64(iv)}\")\n"
				+ "CGI.escape(\"#{data}--#{OpenSSL::HMAC.hexdigest('SHA1', kdf.('signed encrypted cookie'), data)}\")");
		SlmTagExportHistoryContainerResource resource = new SlmTagExportHistoryContainerResource();
		// The request is written straight into the resource's private field. getDeclaredField
		// looks only at the concrete class, so the call would throw NoSuchFieldException if that
		// field moved to a superclass.
		field(resource, "request", request(cookie, Map.of("token", "export-token", "upload[logtime_start]", "2026-11-01",
				"upload[logtime_end]", "2026-11-30", "columns", "computer.name,computer.os,computer.datasource_name,software_name")));

		Response response = resource.getExportHistory();

		// The entity is passed as the failure message so that an error body is visible when the
		// status is not 200.
		assertEquals(200, response.getStatus(), String.valueOf(response.getEntity()));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		((StreamingOutput) response.getEntity()).write(zip);
		// The header has a fixed column order that differs from the order of the requested
		// columns, and it adds Start Time, End Time and Value. Computer 502's value lies outside
		// the period and does not appear.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			assertEquals("export_history.csv", in.getNextEntry().getName());
			assertEquals("Computer Name,Data Source,Operating System,Software Name,Start Time,End Time,Value\n"
					+ "app-srv-1,BigFix,Linux,IBM MQ,2026-11-21 00:00:00.000,2026-11-22 00:00:00.000,0.210",
					new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
		}
	}

	@Test
	void vmManagersAreListedAndUpdated() throws Exception {
		// Changes manager 22's address and password and sets sharecredentials, while keeping its
		// type 3.
		String update = "[{\"vmmanagerid\":22,\"url\":\"https://rhev2.lab.test/ovirt-engine/api\",\"login\":\"admin@internal\","
				+ "\"password\":\"new\",\"type\":3,\"protocol\":0,\"sharecredentials\":true}]";
		JSONArray status = JSONArray.parse((String) vmManagers().updateVMManagersRubyInput(update).getEntity());
		// When the status array has a single element, action returns it whatever id is asked for,
		// so the 0 here is never compared.
		assertEquals("SUCCESS", action(status, 0).get("status"));

		JSONArray list = (JSONArray) vmManagers().getVMManagers().getEntity();
		assertEquals(2, list.size());
		// Index 1 is taken to be manager 22, the second of the two managers in the list.
		JSONObject changed = (JSONObject) list.get(1);
		assertEquals("https://rhev2.lab.test/ovirt-engine/api", changed.get("url"));
		assertEquals(true, changed.get("sharecredentials"));
		// The stored value differs from the plain password that was posted.
		assertTrue(!"new".equals(db.value("SELECT password FROM sam.vm_managers WHERE id = 22")), "the password is stored encrypted");
	}

	@Test
	void updateOfAnUnknownOrAlreadyDefinedManagerIsRefused() throws Exception {
		// Three entries: 99 does not exist, 21 keeps its own address but changes its login, and 22
		// asks for manager 21's address.
		String update = "[{\"vmmanagerid\":99,\"url\":\"https://x.lab.test/sdk\",\"login\":\"a\",\"type\":1},"
				+ "{\"vmmanagerid\":21,\"url\":\"https://vc1.lab.test/sdk\",\"login\":\"root\",\"password\":\"p\",\"type\":1},"
				+ "{\"vmmanagerid\":22,\"url\":\"https://vc1.lab.test/sdk\",\"login\":\"admin\",\"password\":\"p\",\"type\":1}]";
		JSONArray status = JSONArray.parse((String) vmManagers().updateVMManagersRubyInput(update).getEntity());

		assertEquals("FAILURE", action(status, 99).get("status"));
		assertEquals("Resource with ID: 99 not found in database.", action(status, 99).get("error"));
		assertEquals("SUCCESS", action(status, 21).get("status"));
		assertEquals("SKIPPED", action(status, 22).get("status"), "another manager has the address");
		assertEquals("1 root", db.value("SELECT type || ' ' || login FROM sam.vm_managers WHERE id = 21"));
		// Manager 22 was skipped, so its type was not changed to 1.
		assertTrue(!"1".equals(db.value("SELECT type FROM sam.vm_managers WHERE id = 22")));
	}

	@Test
	void catalogMergeKeepsTheHistoryOfAddedUpdatedAndDeletedRows() throws Exception {
		// The first merge copies all three publishers into sam.publishers_persistent, with none
		// marked deleted. A return of 0 means the merge succeeded.
		db.sql("INSERT INTO ibm.definition_sources (id, name, remote_id) VALUES (1, 'IBM catalog', 1)");
		db.sql("INSERT INTO ibm.publishers (id, definition_source_id, definition_source_remote_id, guid, name, valid_from) VALUES"
				+ " (1, 1, 1, 'pub-ibm', 'IBM', '2026-11-01 00:00:00'), (2, 1, 1, 'pub-acme', 'Acme', '2026-11-01 00:00:00'),"
				+ " (3, 1, 1, 'pub-old', 'Old Soft', '2026-11-01 00:00:00')");
		assertEquals(0, CatalogMerger.merge("2026-12-01 00:00:00"));
		assertEquals("3 0", db.value("SELECT COUNT(*) || ' ' || SUM(deleted) FROM sam.publishers_persistent"));

		// Closing publishers 2 and 3 and adding a renamed version of 2 plus a new publisher 4
		// leaves publisher 3 with no open row, so the next successful merge marks it deleted.
		db.sql("UPDATE ibm.publishers SET valid_to = '2026-12-05 00:00:00' WHERE id IN (2, 3)");
		db.sql("INSERT INTO ibm.publishers (id, definition_source_id, definition_source_remote_id, guid, name, valid_from) VALUES"
				+ " (2, 1, 1, 'pub-acme', 'Acme Corp', '2026-12-05 00:00:00'), (4, 1, 1, 'pub-new', 'New Soft', '2026-12-05 00:00:00')");
		// A freeze date in another format makes merge return 1, and the count that follows shows
		// that no history row was closed by the failed run.
		assertEquals(1, CatalogMerger.merge("12/10/2026"), "a freeze date DB2 can't read fails the merge");
		assertEquals("0", db.value("SELECT COUNT(*) FROM sam.publishers_scd WHERE valid_to < '9999-01-01 00:00:00'"));

		assertEquals(0, CatalogMerger.merge("2026-12-10 00:00:00"));

		// updated_at carries the freeze date of the last merge that changed the row. The unchanged
		// first publisher keeps the first merge's date, and the renamed, removed and new
		// publishers carry the second successful merge's date.
		assertEquals("pub-ibm 0 2026-12-01|pub-acme 0 2026-12-10|pub-old 1 2026-12-10|pub-new 0 2026-12-10", db.value(
				"SELECT LISTAGG(guid || ' ' || deleted || ' ' || CAST(CAST(updated_at AS DATE) AS VARCHAR(10)), '|') WITHIN GROUP (ORDER BY id)"
						+ " FROM sam.publishers_persistent"));
		// The renamed publisher keeps its old name as a row closed at the second freeze date, and
		// the new name opens at that same date. The open rows end at the open-ended value.
		assertEquals("IBM 2026-12-01 9999-12-31|Acme 2026-12-01 2026-12-10|Acme Corp 2026-12-10 9999-12-31|Old Soft 2026-12-01 2026-12-10|New Soft 2026-12-10 9999-12-31",
				db.value("SELECT LISTAGG(name || ' ' || CAST(CAST(valid_from AS DATE) AS VARCHAR(10)) || ' '"
						+ " || CAST(CAST(valid_to AS DATE) AS VARCHAR(10)), '|')"
						+ " WITHIN GROUP (ORDER BY id, valid_from) FROM sam.publishers_scd"));
	}

	/**
	 * A new resource is built for each call, scoped to computer group 0 and asking for JSON, with
	 * null passed as the first constructor argument.
	 */
	private static VMManagersContainerResource vmManagers() {
		MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
		params.add("COMPUTER_GROUP_ID", "0");
		params.add("Accept", "application/json");
		return new VMManagersContainerResource(null, params);
	}

	/**
	 * Returns the first action of the resource whose id matches, or of the only resource when the
	 * array has one element. For example, id 99 finds the entry with id 99 and returns its FAILURE
	 * action. If nothing matches, it throws an AssertionError that shows the whole status.
	 */
	private static JSONObject action(JSONArray status, long id) {
		for (Object resource : status) {
			if (((Number) ((JSONObject) resource).get("id")).longValue() == id || status.size() == 1) {
				return (JSONObject) ((JSONArray) ((JSONObject) resource).get("actions")).get(0);
			}
		}
		throw new AssertionError("no status of " + id + ": " + status);
	}

	/** A multipart form request with the Rails session cookie, as the UI posts it. */
	private static HttpServletRequest request(String session, Map<String, String> form) {
		// Each form field becomes a Part proxy that answers only getName and the UTF-8 bytes of
		// getInputStream. Map.of gives no fixed order, so the order of the parts can vary between
		// runs.
		List<Part> parts = new ArrayList<>();
		for (Map.Entry<String, String> field : form.entrySet()) {
			parts.add((Part) Proxy.newProxyInstance(Part.class.getClassLoader(), new Class<?>[] { Part.class }, (p, m, a) ->
					m.getName().equals("getName") ? field.getKey()
							: m.getName().equals("getInputStream") ? new ByteArrayInputStream(field.getValue().getBytes(StandardCharsets.UTF_8)) : null));
		}
		// The content type with a boundary tells the resource to read getParts. The session cookie
		// goes under the _DSS_session name, and every other request method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> switch (m.getName()) {
				case "getContentType" -> "multipart/form-data; boundary=x";
				case "getParts" -> parts;
				case "getCookies" -> new Cookie[] { new Cookie("_DSS_session", session) };
				default -> null;
				});
	}

	/**
	 * Sets a private field by name through reflection, with the same NoSuchFieldException rule as
	 * the export test.
	 */
	private static void field(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
