/*
 * Tests SchemaMigratorAction and the adm schema check and fix actions against the data source that
 * DAOTest's context factory binds as jdbc/ilmtDatabaseConnection. The migtest, ibm, adm and sam
 * schemas are dropped before each test and again after all of them, so each test starts without
 * them. Script tests write numbered SQL files into a temporary folder and read back the rows the
 * scripts inserted. Other tests run the scripts packed under /db.
 */
package com.ibm.ilmt.migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.DAOTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The schema migrator on H2 in DB2 mode, reached through jdbc/ilmtDatabaseConnection as in DAOTest.
 */
public class SchemaMigratorActionTest {

	/**
	 * Looked up once; the helpers open a new connection from it for each statement.
	 */
	private static DataSource db;

	@TempDir
	Path dir;

	@BeforeAll
	static void bindDatabase() throws Exception {
		// A system property, so every later InitialContext in this JVM also uses DAOTest's
		// factory.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, DAOTest.TestContextFactory.class.getName());
		db = (DataSource) new InitialContext().lookup("jdbc/ilmtDatabaseConnection");
	}

	@BeforeEach
	void clean() throws SQLException {
		dropSchemas();
	}

	@AfterAll
	static void dropSchemas() throws SQLException {
		// CASCADE drops each schema with its tables, and IF EXISTS makes a missing schema no
		// error.
		for (String schema : new String[] { "migtest", "ibm", "adm", "sam" }) {
			sql("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
		}
	}

	@Test
	void appliesNewScriptsInNumberOrderOnlyOnce() throws Exception {
		// The names are out of text order ("10_ten" sorts before "2_two"), so the rows 2 then 10
		// show that scripts run by their leading number.
		script("1_table.sql", "CREATE SCHEMA migtest;\n-- numbers in the order inserted\n"
				+ "CREATE TABLE migtest.t (\n\tid INT GENERATED ALWAYS AS IDENTITY,\n\tn INT NOT NULL\n);");
		script("10_ten.sql", "INSERT INTO migtest.t (n) VALUES (10);");
		script("2_two.sql", "INSERT INTO migtest.t (n) VALUES (2);");

		SchemaMigratorAction migrator = new SchemaMigratorAction("migtest", dir.toString());
		// Before anything is applied, the state reads UNKNOWN when asked with false and
		// MIGRATION_NEEDED with true.
		assertEquals(MigratorStatus.UNKNOWN, migrator.getState(false));
		assertEquals(MigratorStatus.MIGRATION_NEEDED, migrator.getState(true));
		migrator.execute();
		assertEquals(MigratorStatus.UP_TO_DATE, migrator.getState(true));
		// A second migrator over the same folder must apply nothing again, so the numbers stay 2
		// and 10.
		new SchemaMigratorAction("migtest", dir.toString()).execute();
		assertEquals(List.of(2, 10), numbers());
		// One record for each of the three applied scripts.
		assertEquals(List.of(3), query("SELECT COUNT(*) FROM migtest.schema_migrations"));

		script("11_eleven.sql", "INSERT INTO migtest.t (n) VALUES (11);");
		// This script inserts into a table that does not exist, so execute fails with CODDB3111E
		// after 11_eleven is applied; the row 11 stays, and the state is still MIGRATION_NEEDED.
		script("12_bad.sql", "INSERT INTO migtest.missing (n) VALUES (12);");
		assertEquals(MigratorStatus.MIGRATION_NEEDED, migrator.getState(true));
		IBMSlmException e = assertThrows(IBMSlmException.class, migrator::execute);
		assertEquals("CODDB3111E", e.getErrorCode());
		assertEquals(List.of(2, 10, 11), numbers());
		assertEquals(MigratorStatus.MIGRATION_NEEDED, migrator.getState(true));
	}

	@Test
	void missingFolderFailsWithItsCode() {
		// The constructor already fails when the folder does not exist.
		IBMSlmException e = assertThrows(IBMSlmException.class,
				() -> new SchemaMigratorAction("adm", dir.resolve("core").toString()));
		assertEquals("CODDB3110E", e.getErrorCode());
	}

	@Test
	void shippedScriptsCreateTheControlsAndSettings() throws Exception {
		// Turns the /db resource folder on the test class path into a file path for the migrators.
		String path = Paths.get(getClass().getResource("/db").toURI()).toString();
		CheckIfRunADMSchemaMigrationAction check = new CheckIfRunADMSchemaMigrationAction();
		check.execute();
		// Without an adm schema, the check allows migration.
		assertTrue(check.isMigrationAllowed());

		SchemaMigratorAction ibm = new SchemaMigratorAction("ibm", path + "/catalog");
		SchemaMigratorAction adm = new SchemaMigratorAction("adm", path + "/core");
		ibm.execute();
		adm.execute();
		assertEquals(MigratorStatus.UP_TO_DATE, ibm.getState(true));
		assertEquals(MigratorStatus.UP_TO_DATE, adm.getState(true));
		check.execute();
		assertTrue(check.isMigrationAllowed());
		String today = LocalDate.now().toString();
		// The shipped scripts record today's date as DB_CREATION, read here through
		// adm.control_all_v.
		assertEquals(List.of(today), query("SELECT \"VALUE\" FROM adm.control_all_v WHERE name = 'DB_CREATION'"));
		assertEquals(List.of("true"), query("SELECT \"VALUE\" FROM sam.control_values WHERE name = 'validateVMManagersData'"));

		sql("DELETE FROM adm.control WHERE name = 'DB_CREATION'");
		// After the row is deleted, FixAdmSchemaContentAction writes DB_CREATION again with
		// today's date.
		new FixAdmSchemaContentAction().execute();
		assertEquals(List.of(today), query("SELECT \"VALUE\" FROM adm.control WHERE name = 'DB_CREATION'"));
	}

	@Test
	void admSchemaWithoutTheMigratorsRecordIsNotMigrated() throws Exception {
		// An adm schema that has a control table but no migration records, so the check must
		// refuse to migrate it.
		sql("CREATE SCHEMA adm");
		sql("CREATE TABLE adm.control (name VARCHAR(64) NOT NULL, \"VALUE\" VARCHAR(254))");
		CheckIfRunADMSchemaMigrationAction check = new CheckIfRunADMSchemaMigrationAction();
		check.execute();
		assertFalse(check.isMigrationAllowed());
		new FixAdmSchemaContentAction().execute(); // not its schema: left alone
		assertEquals(List.of(0), query("SELECT COUNT(*) FROM adm.control"));
	}

	private void script(String name, String text) throws Exception {
		Files.writeString(dir.resolve(name), text);
	}

	private static List<Object> numbers() throws SQLException {
		return query("SELECT n FROM migtest.t ORDER BY id");
	}

	/**
	 * Collects column one of every row, with its own connection for each call.
	 */
	private static List<Object> query(String sql) throws SQLException {
		List<Object> result = new ArrayList<Object>();
		try (Connection c = db.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				Object value = rs.getObject(1);
				// COUNT(*) comes back as a Long; turning it into an Integer lets a count of 3
				// equal List.of(3).
				result.add(value instanceof Long ? Integer.valueOf(((Long) value).intValue()) : value);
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
