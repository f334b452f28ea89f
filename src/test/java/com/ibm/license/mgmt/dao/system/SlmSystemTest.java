/*
 * Migrates a new database, changes one control value, then starts SlmSystem through enableIlmtCore
 * and checks what start-up read and wrote. migrateAndStart binds the data source, runs the
 * migrators and sets maxWaitingForHardwareData to 7 before start-up. Both tests therefore expect 7
 * in SlmSystem, in ILMTCoreSettings and in the table. restore puts back only the DBResourceManager
 * singleton and the context factory. value and sql open their own connection on each call.
 */
package com.ibm.license.mgmt.dao.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.db2.jcc.DB2SimpleDataSource;
import com.ibm.ilmt.core.ILMTCore;
import com.ibm.ilmt.core.ILMTCoreSettings;
import com.ibm.license.mgmt.dao.util.DBResourceManager;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SlmSystem's start-up as ILMTCoreRunner.initialize runs it, on the DB2 stand-in whose schema the
 * migrator has just created: the settings come from sam.control_values, the import core's ones go on
 * to ILMTCoreSettings. Reads config/etl_settings.yml under the working directory (the project root).
 */
public class SlmSystemTest {

	private static final String JNDI_NAME = "jdbc/slmSystemTest";

	@TempDir
	static Path dir;

	private static DB2SimpleDataSource db;

	private static String contextFactory;

	private static Object resourceManager;

	@BeforeAll
	static void migrateAndStart() throws Exception {
		// Set before the data source is made, so the database files go under the temporary folder.
		System.setProperty("db2.standin.dir", dir.toString());
		db = new DB2SimpleDataSource();
		db.setDatabaseName("SLMSYSTEM");
		// The previous value is kept so restore can put it back, or clear it when it was null.
		contextFactory = System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		new InitialContext().bind(JNDI_NAME, db);
		// Saved before ILMTCore is pointed at this class's JNDI name.
		resourceManager = resourceManagerField().get(null);

		ILMTCore.setupDatabaseJNDIString(JNDI_NAME);
		ILMTCore.setupMigrators(Paths.get(SlmSystemTest.class.getResource("/db").toURI()).toString());
		ILMTCore.migrateDatabase();
		// Changed after migration and before start-up, so start-up reads 7 in place of the
		// migrated value.
		sql("UPDATE sam.control_values SET \"VALUE\" = '7' WHERE name = 'maxWaitingForHardwareData'");
		// Runs start-up once; the tests only fetch the started instance.
		SlmSystem.enableIlmtCore();
	}

	/** Gives the tests that follow in this JVM back the database they bound under the default name. */
	@AfterAll
	static void restore() throws Exception {
		resourceManagerField().set(null, resourceManager);
		if (contextFactory == null) {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		} else {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
		}
	}

	@Test
	void startUpReadsTheSettingsFromTheDatabase() throws Exception {
		SlmSystem system = SlmSystem.getInstance();
		// The flag start-up sets once it has completed.
		assertTrue(SlmSystem.initalizationSuccessfull);
		assertEquals(7, system.getProperty("maxWaitingForHardwareData", 0));
		assertEquals("7", ILMTCoreSettings.getInstance().getProperty("maxWaitingForHardwareData"));
		Date today = Date.from(LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant());
		// The schema was created during this run, so the creation day is today at UTC midnight.
		assertEquals(today, system.getDbCreationDay());
		assertEquals("0", system.getEtlSetting(EtlSettings.scoped_etl_enabled));
		// the empty instance identifier is set to the host name
		String host = InetAddress.getLocalHost().getHostName();
		// Start-up writes the host name both to the cached settings and to sam.control_values.
		assertEquals(host, system.getProperty("rhm_lmt_instance_identifier"));
		assertEquals(host, value("rhm_lmt_instance_identifier"));
	}

	@Test
	void valueBelowTheMinimumIsRefused() throws Exception {
		SlmSystem system = SlmSystem.getInstance();
		// -1 is below the setting's minimum, so setProperty throws instead of storing it.
		BadRequestException e = assertThrows(BadRequestException.class,
				() -> system.setProperty("maxWaitingForHardwareData", "-1"));
		assertEquals("CODIF2017E", e.getErrorCode());
		// Nothing is written: the table and the cached value both still hold 7.
		assertEquals("7", value("maxWaitingForHardwareData"));
		assertEquals(7, system.getProperty("maxWaitingForHardwareData", 0));
	}

	private static Field resourceManagerField() throws NoSuchFieldException {
		Field field = DBResourceManager.class.getDeclaredField("instance");
		field.setAccessible(true);
		return field;
	}

	private static String value(String name) throws SQLException {
		try (Connection c = db.getConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT \"VALUE\" FROM sam.control_values WHERE name = '" + name + "'")) {
			// Returns null when no row has that name.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void sql(String sql) throws SQLException {
		try (Connection c = db.getConnection(); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}
}
