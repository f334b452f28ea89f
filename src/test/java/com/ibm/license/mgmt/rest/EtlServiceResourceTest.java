/*
 * Launches imports through EtlServiceResource.postStartEtlService with a generated ETLconfig XML
 * string. It then checks the status JSON it returns and the rows that the steps wrote to
 * etltest.runs. The DataSource comes from JNDI after DAOTest.TestContextFactory is set as the
 * initial context factory. bindDatabase creates the runs table, clean empties it before each test,
 * and drop removes the schema plus any working folders the run created. Record and Failing are the
 * step classes named in the XML: Record writes its id and "param" value, and Failing throws.
 */
package com.ibm.license.mgmt.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.dao.DAOTest;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.etl.core.actions.AbstractEtlAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An import launched with an XML config string, as the Rails host does (SAM::ETL_LAUNCH), on H2 in DB2 mode
 * reached through jdbc/ilmtDatabaseConnection as in DAOTest. The steps record their runs in etltest.runs.
 */
public class EtlServiceResourceTest {

	/** Folders EtlService makes in the working directory; removed afterwards when the test made them. */
	private static final File[] WORK_DIRS = { new File("tmp/datasources"), new File("tmp"),
			new File("LMT/VmManagersScanFiles"), new File("LMT") };

	/**
	 * Holds only the folders that were absent before the tests, so drop never deletes folders that
	 * already existed. WORK_DIRS lists each child before its parent because File.delete removes
	 * only empty directories.
	 */
	private static final List<File> made = new ArrayList<File>();

	private static DataSource db;

	private final EtlServiceResource resource = new EtlServiceResource();

	@BeforeAll
	static void bindDatabase() throws Exception {
		// This check has to run before any import, because EtlService creates these folders when
		// it runs.
		for (File dir : WORK_DIRS) {
			if (!dir.exists()) {
				made.add(dir);
			}
		}
		// The system property must be set before new InitialContext() so that the lookup goes
		// through the test factory.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, DAOTest.TestContextFactory.class.getName());
		db = (DataSource) new InitialContext().lookup("jdbc/ilmtDatabaseConnection");
		sql("CREATE SCHEMA IF NOT EXISTS etltest");
		// The seq identity records the order of the inserts, and runs orders by it to recover the
		// order in which the steps ran.
		sql("CREATE TABLE IF NOT EXISTS etltest.runs (seq INT GENERATED ALWAYS AS IDENTITY, step VARCHAR(32), param VARCHAR(32))");
	}

	@BeforeEach
	void clean() throws SQLException {
		// Each test compares the complete list of runs, so rows left by an earlier test would
		// break it.
		sql("DELETE FROM etltest.runs");
	}

	@AfterAll
	static void drop() throws SQLException {
		// CASCADE drops etltest.runs together with the schema.
		sql("DROP SCHEMA etltest CASCADE");
		for (File dir : made) {
			dir.delete();
		}
	}

	@Test
	void runsTheEnabledStepsInConfigOrderWithTheirParameters() throws SQLException {
		// The config order is second, skipped, first. The disabled step is still listed under
		// "registered tasks" and counted in "count" (3), but only the two enabled steps complete.
		// They run in config order, which is why "second b" comes before "first a".
		Response response = resource.postStartEtlService(config(step("second", Record.class, true, "b"),
				step("skipped", Record.class, false, "x"), step("first", Record.class, true, "a")));

		assertEquals(200, response.getStatus());
		JSONObject status = (JSONObject) response.getEntity();
		assertEquals(List.of("second", "skipped", "first"), status.get("registered tasks"));
		assertEquals(3, status.get("count"));
		assertEquals(2, status.get("completed"));
		assertEquals(false, status.get("isRunning"));
		assertEquals(List.of("second b", "first a"), runs());
	}

	@Test
	void failedStepStopsTheRunAndIsReported() throws SQLException {
		// The failing step is in the middle, so "one" runs and "three" never does. The error text
		// names the step id and carries CODDB2102E, even though Failing throws an
		// IllegalStateException.
		Response response = resource.postStartEtlService(config(step("one", Record.class, true, "a"),
				step("broken", Failing.class, true, "b"), step("three", Record.class, true, "c")));

		assertEquals(500, response.getStatus());
		String errors = (String) ((JSONObject) response.getEntity()).get("Errors Encountered");
		assertTrue(errors.contains("LMT ETL failed on step: broken"), errors);
		assertTrue(errors.contains("CODDB2102E"), errors);
		assertEquals(List.of("one a"), runs());
		// The failure is still reported by a later status call on the same resource instance.
		assertEquals(500, resource.getImportStatus().getStatus());
	}

	@Test
	void unknownStepClassFailsBeforeAnyStepRuns() throws SQLException {
		// The step class that cannot be resolved comes after a valid step, yet runs() stays empty.
		// Every step class is resolved before any step runs.
		Response response = resource.postStartEtlService(config(step("one", Record.class, true, "a"),
				"<process classname=\"com.example.NoSuchStep\" enable=\"true\" id=\"ghost\"><parameters/></process>"));

		assertEquals(500, response.getStatus());
		String errors = (String) ((JSONObject) response.getEntity()).get("Errors Encountered");
		assertTrue(errors.contains("Could not create instance for step class 'com.example.NoSuchStep'"), errors);
		assertTrue(errors.contains("ETL Service initialization error"), errors);
		assertTrue(runs().isEmpty());
	}

	/** A step recording its id and its "param" parameter in the import's transaction. */
	public static class Record extends AbstractEtlAction {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doAction() throws SlmException {
			// getProcessStepName gives the id attribute from the XML, and getParameters gives the
			// parameter elements by name.
			try (PreparedStatement stmt = DbAccess.getConnection()
					.prepareStatement("INSERT INTO etltest.runs (step, param) VALUES (?, ?)")) {
				stmt.setString(1, getProcessStepName());
				stmt.setString(2, getParameters().get("param"));
				stmt.executeUpdate();
			} catch (SQLException e) {
				// SQL errors are wrapped as SlmException with code CODDB2001E, which distinguishes
				// them from the unchecked failure thrown by Failing.
				throw new SlmException("CODDB2001E", e);
			}
		}
	}

	/** A step whose work fails with an unexpected error. */
	public static class Failing extends AbstractEtlAction {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doAction() {
			throw new IllegalStateException("disk full");
		}
	}

	/**
	 * Values are concatenated into the XML as they are, so id and param must not contain quotes,
	 * '<' or '&'. For example, step("first", Record.class, true, "a") yields one process element
	 * with enable="true" and param a.
	 */
	private static String step(String id, Class<?> type, boolean enabled, String param) {
		return "<process classname=\"" + type.getName() + "\" enable=\"" + enabled + "\" id=\"" + id + "\">"
				+ "<parameters><parameter name=\"param\" value=\"" + param + "\"/></parameters></process>";
	}

	private static String config(String... processes) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ETLconfig><processSteps>" + String.join("", processes)
				+ "</processSteps></ETLconfig>";
	}

	/**
	 * Returns "step param" strings in insertion order, such as "one a", or an empty list when no
	 * step wrote anything.
	 */
	private static List<String> runs() throws SQLException {
		List<String> result = new ArrayList<String>();
		try (Connection c = db.getConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT step, param FROM etltest.runs ORDER BY seq")) {
			while (rs.next()) {
				result.add(rs.getString(1) + " " + rs.getString(2));
			}
		}
		return result;
	}

	private static void sql(String sql) throws SQLException {
		try (Connection c = db.getConnection(); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}
}
