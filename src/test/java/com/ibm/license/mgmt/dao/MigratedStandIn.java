package com.ibm.license.mgmt.dao;

import com.ibm.db2.jcc.DB2SimpleDataSource;
import com.ibm.ilmt.core.ILMTCore;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.DBResourceManager;
import com.ibm.license.mgmt.suaservice.impl.SUASecurityServiceImpl;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * A DB2 stand-in database of its own, bound under a JNDI name and migrated with the shipped schema, as
 * the host does before it starts the import core. The server's keystore is made in the folder, SlmSystem
 * starts again on this database; {@link #close()} gives the tests that follow in the JVM back the
 * database, start-up, working folder and security service there were.
 */
public final class MigratedStandIn implements AutoCloseable {

	private final DB2SimpleDataSource db = new DB2SimpleDataSource();

	private final String contextFactory;

	private final String userDir;

	private final Object resourceManager;

	private final Object slmSystem;

	private final Object security;

	public MigratedStandIn(Path dir, String databaseName, String jndiName) throws Exception {
		System.setProperty("db2.standin.dir", dir.toString());
		// setProperty returns the value it replaced, and close() puts that value back. The
		// keystore is made under the new user.dir.
		userDir = System.setProperty("user.dir", dir.toString());
		db.setDatabaseName(databaseName);
		contextFactory = System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		new InitialContext().bind(jndiName, db);
		// The current singletons are kept for close(). SlmSystem and the security service are
		// cleared so they start again on this database and keystore.
		resourceManager = field(DBResourceManager.class, "instance").get(null);
		slmSystem = field(SlmSystem.class, "uniqueInstance").get(null);
		field(SlmSystem.class, "uniqueInstance").set(null, null);
		security = field(SUASecurityServiceImpl.class, "instance").get(null);
		field(SUASecurityServiceImpl.class, "instance").set(null, null);
		ILMTCore.setupDatabaseJNDIString(jndiName);
		ILMTCore.setupMigrators(Paths.get(MigratedStandIn.class.getResource("/db").toURI()).toString());
		// Creates the schema before any test inserts rows.
		ILMTCore.migrateDatabase();
	}

	public void sql(String sql) throws SQLException {
		try (Connection c = db.getConnection(); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/** @return the first column of the first row the query gives, null if none */
	public String value(String query) throws SQLException {
		try (Connection c = db.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Override
	public void close() throws Exception {
		System.setProperty("user.dir", userDir);
		field(SlmSystem.class, "uniqueInstance").set(null, slmSystem);
		field(DBResourceManager.class, "instance").set(null, resourceManager);
		field(SUASecurityServiceImpl.class, "instance").set(null, security);
		// setProperty refuses a null value, so a property that was unset is cleared instead.
		if (contextFactory == null) {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		} else {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
