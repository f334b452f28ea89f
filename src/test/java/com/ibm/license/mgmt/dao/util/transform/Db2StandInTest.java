/*
 * Runs DB2 statements and DB2Utility calls over connections opened through the DB2 driver, and
 * checks that the answers behave as DB2 would. The tests cover catalog lookups of tables and
 * views, table locks seen from a second connection, session temporary tables, and statement forms
 * such as WITH UR, common table expressions and sysibm.sysdummy1. Before each test, open makes
 * schema dbo with table t holding id 1 and view v over it. It then turns autocommit off on the
 * main connection, so each test's own statements stay in one transaction until it commits.
 */
package com.ibm.license.mgmt.dao.util.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.db2.jcc.DB2SimpleDataSource;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.util.DBType;
import com.ibm.license.mgmt.dao.util.Db2Options;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DB2 forms that the DB2 server stand-in rewrites for H2, sent the way the code sends them.
 */
public class Db2StandInTest {

	/**
	 * Static, so one directory serves every test of the class; its path is handed over as the
	 * db2.standin.dir system property before the connections open.
	 */
	@TempDir
	static Path dir;

	private final DB2Utility db2 = DB2Utility.getInstance();

	/**
	 * The connection under test; DB2Utility and DBUtility calls go through it.
	 */
	private Connection con;

	/**
	 * A second session, opened by URL through DriverManager, used to see what con's locks and
	 * session tables hold back from others.
	 */
	private Connection other;

	@BeforeEach
	void open() throws SQLException {
		System.setProperty("db2.standin.dir", dir.toString());
		// DbAccess.databaseType is a static field, so this choice of DB2 holds for everything else
		// running in the same JVM.
		DbAccess.databaseType = DBType.DB2;
		DB2SimpleDataSource ds = new DB2SimpleDataSource();
		ds.setDatabaseName("standin");
		con = ds.getConnection();
		other = DriverManager.getConnection("jdbc:db2://localhost:50000/STANDIN", "db2inst1", "any");
		// The setup can be repeated safely: IF NOT EXISTS, OR REPLACE, and a MERGE that inserts id
		// 1 only when it is absent leave exactly one row in dbo.t however many times it runs.
		DBUtility.executeStatement(con, "CREATE SCHEMA IF NOT EXISTS dbo");
		DBUtility.executeStatement(con, "CREATE TABLE IF NOT EXISTS dbo.t (id BIGINT NOT NULL PRIMARY KEY)");
		DBUtility.executeStatement(con, "CREATE OR REPLACE VIEW dbo.v AS SELECT id FROM dbo.t");
		DBUtility.executeStatement(con, "MERGE INTO dbo.t USING (VALUES (1)) n(id) ON t.id = n.id WHEN NOT MATCHED THEN INSERT VALUES (n.id)");
		// Autocommit is turned off only after the setup, so the setup is already committed while
		// each test's locks and session rows last until its own commit.
		con.setAutoCommit(false);
	}

	@AfterEach
	void close() throws SQLException {
		con.close();
		other.close();
	}

	@Test
	void catalogAnswersAsDb2() throws SQLException {
		assertTrue(con.getMetaData().getDatabaseProductName().startsWith("DB2"));
		// The name is matched after trimming and ignoring case, while a schema other than dbo is
		// not found.
		assertTrue(db2.checkTableExistence(" dbo.T ", con));
		assertTrue(db2.checkTableExistence("dbo.v", con)); // like DB2, SYSCAT.TABLES holds views too
		assertFalse(db2.checkTableExistence("dbo.missing", con));
		assertFalse(db2.checkTableExistence("sam.t", con));
		assertTrue(db2.checkViewExistence("DBO.V", con));
		assertFalse(db2.checkViewExistence("dbo.t", con));
	}

	@Test
	void lockTableHoldsOtherWritersUntilCommit() throws SQLException {
		// Makes other give up after a short wait instead of blocking forever behind con's lock.
		DBUtility.executeStatement(other, "SET LOCK_TIMEOUT 200");
		db2.lockTable(con, "dbo.t");
		// The exclusive lock from lockTable lasts until con commits, so other's update times out
		// with an SQLException.
		assertThrows(SQLException.class, () -> DBUtility.executeStatement(other, "UPDATE dbo.t SET id = 2"));
		con.commit();
		// A share lock released by commit leaves the table open to other, so the next update goes
		// through.
		db2.lockTableShare(con, "dbo.t");
		con.commit();
		DBUtility.executeStatement(other, "UPDATE dbo.t SET id = 1");
		assertThrows(SQLException.class, () -> db2.lockTable(con, "dbo.missing"));
	}

	@Test
	void sessionTablesAreTheConnectionsOwnAndKeepRowsAsDeclared() throws SQLException {
		// The three ids are visible to con inside the current transaction.
		SessionTmpTable deleted = new SessionTmpTable(con, List.of(1L, 2L, 3L));
		assertEquals(3, count(con, deleted.getTableName()));
		// Another connection cannot see con's session table at all, so its query fails.
		assertThrows(SQLException.class, () -> count(other, deleted.getTableName()));
		// The catalog lookup does not list session tables.
		assertFalse(db2.checkTableExistence(deleted.getTableName(), con));
		con.commit();
		assertEquals(0, count(con, deleted.getTableName())); // on commit delete rows

		String replaced = "session.kept";
		// Each pass declares the table again with replace, inserts one row and commits. The count
		// stays 1 because the second declaration drops the row preserved by the first pass, while
		// preserve rows keeps each pass's own row past its commit.
		for (int i = 1; i <= 2; i++) { // with replace: declaring again replaces the table
			DBUtility.executeStatement(con, DBTransformUtility.createSessionTable(replaced, "( n int )",
					Db2Options.PRESERVE_ROWS[0].toString(), Db2Options.WITH_REPLACE.toString()));
			DBUtility.executeStatement(con, "INSERT INTO " + replaced + " VALUES (" + i + ")");
			con.commit();
			assertEquals(1, count(con, replaced)); // on commit preserve rows
		}
	}

	@Test
	void db2FormsThatH2LacksAreRewritten() throws SQLException {
		DBUtility.executeStatement(con, "UPDATE dbo.t SET id = 1 WHERE id = 1 WITH UR");
		DBUtility.executeStatement(con, "DELETE FROM dbo.t WHERE id = 0 WITH UR");
		// a view over common table expressions, the second reading the first's column list, over dbo.v
		DBUtility.executeStatement(con, "CREATE VIEW dbo.w AS WITH a (n) AS (SELECT id FROM dbo.v),"
				+ " b (m) AS (SELECT n + 1 FROM a x) SELECT HEX(X'0AFF') AS h, m FROM b JOIN sysibm.sysdummy1 ON 1 = 1");
		// Trace: t holds 1, the new v gives 1 + 1 = 2, a passes n = 2, b gives m = 2 + 1 = 3, and
		// HEX of the two-byte literal gives 0AFF.
		DBUtility.dropView("dbo.v", con, false); // as in DB2, dbo.w stays and reads the new dbo.v
		DBUtility.executeStatement(con, "CREATE VIEW dbo.v AS SELECT id + 1 AS id FROM dbo.t");
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery("SELECT h, m FROM dbo.w")) {
			assertTrue(rs.next());
			assertEquals("0AFF", rs.getString(1));
			assertEquals(3, rs.getInt(2));
		}
		DBUtility.dropView("dbo.w", con, false);
	}

	/**
	 * Runs COUNT(*) through the given connection; a table that connection cannot see makes
	 * executeQuery throw.
	 */
	private static int count(Connection c, String table) throws SQLException {
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
