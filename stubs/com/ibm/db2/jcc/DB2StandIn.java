/*
 * Stand-in for a DB2 server, behind the stand-ins for IBM's DB2 JDBC driver (DB2Driver,
 * DB2SimpleDataSource; neither DB2 nor its driver is served). Each DB2 database is an H2 file
 * database in MODE=DB2, named after the database, in the folder that the system property
 * db2.standin.dir names (default target/db2-standin). H2 already takes most of the DB2 SQL the
 * code sends (WITH UR, FETCH FIRST, VALUES, SYSIBM.SYSDUMMY1, MERGE, identity columns); this class
 * adds only what H2 lacks and the code uses:
 * - the catalog views SYSCAT.TABLES, VIEWS, INDEXES and COLUMNS (the columns the code reads), over
 *   H2's INFORMATION_SCHEMA;
 * - SYSPROC.ADMIN_CMD for RUNSTATS and REORG: H2 keeps no statistics to refresh and needs no
 *   reorganization, so both only check that the table exists (as DB2 would);
 * - SYSPROC.ADMIN_REVALIDATE_DB_OBJECTS, which recompiles the matching views;
 * - LOCK TABLE t IN SHARE|EXCLUSIVE MODE, as SELECT ... FOR UPDATE of all rows of t in the
 *   caller's transaction (other writers and lockers of those rows wait; H2 has no table lock
 *   statement that would not commit);
 * - DECLARE GLOBAL TEMPORARY TABLE SESSION.x, as an H2 local temporary table in schema SESSION
 *   (ON COMMIT DELETE ROWS unless PRESERVE ROWS is asked, WITH REPLACE drops an older one first);
 * - ALTER TABLE t LOCKSIZE ROW: H2 always locks rows, so it only checks that the table exists;
 * - CURRENT TIMEZONE, as an interval (it is only subtracted from CURRENT TIMESTAMP);
 * - the functions TIMESTAMP(x[, precision]) and DATE(x).
 * Connections are wrapped so that statements are rewritten before they reach H2, and their
 * metadata names the product "DB2/LINUXX8664". DDL commits in H2, also DROP of a temporary table.
 */
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DB2StandIn {

	/** the system property naming the folder of the database files */
	private static final String DIR_PROPERTY = "db2.standin.dir";

	private static final String DEFAULT_DIR = "target/db2-standin";

	private static final String PRODUCT_NAME = "DB2/LINUXX8664";

	private static final String NAME = "([\\w.$\"]+)";

	private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

	private static final Pattern LOCK_TABLE = Pattern.compile("\\s*LOCK\\s+TABLE\\s+" + NAME + "\\s+IN\\s+(?:SHARE|EXCLUSIVE)\\s+MODE\\s*", FLAGS);

	private static final Pattern LOCKSIZE_ROW = Pattern.compile("\\s*ALTER\\s+TABLE\\s+" + NAME + "\\s+LOCKSIZE\\s+ROW\\s*", FLAGS);

	private static final Pattern DECLARE_TEMP = Pattern.compile("\\s*DECLARE\\s+GLOBAL\\s+TEMPORARY\\s+TABLE\\s+" + NAME + "\\s*(\\(.*\\))(.*)", FLAGS);

	private static final Pattern PRESERVE_ROWS = Pattern.compile("ON\\s+COMMIT\\s+PRESERVE\\s+ROWS", FLAGS);

	private static final Pattern WITH_REPLACE = Pattern.compile("WITH\\s+REPLACE", FLAGS);

	private static final Pattern ADMIN_CMD = Pattern.compile("(\\s*CALL\\s+)ADMIN_CMD\\b", FLAGS);

	private static final Pattern ADMIN_CMD_TABLE = Pattern.compile("\\s*(?:RUNSTATS\\s+ON\\s+TABLE|REORG\\s+TABLE)\\s+" + NAME + ".*", FLAGS);

	private static final Pattern CURRENT_TIMEZONE = Pattern.compile("\\bCURRENT\\s+TIMEZONE\\b", FLAGS);

	private static final String TIMEZONE_INTERVAL = "(EXTRACT(TIMEZONE_HOUR FROM CURRENT_TIMESTAMP) * INTERVAL '1' HOUR"
			+ " + EXTRACT(TIMEZONE_MINUTE FROM CURRENT_TIMESTAMP) * INTERVAL '1' MINUTE)";

	private static final Pattern NOT_LOGGED_INITIALLY = Pattern.compile("\\bNOT\\s+LOGGED\\s+INITIALLY\\b", FLAGS);

	private static final Pattern KEY_BEFORE_IDENTITY = Pattern.compile(
			"PRIMARY\\s+KEY\\s+(GENERATED\\s+(?:BY\\s+DEFAULT|ALWAYS)\\s+AS\\s+IDENTITY\\s*(?:\\([^)]*\\))?)", FLAGS);

	private static final String CLASS = DB2StandIn.class.getName();

	private static final List<String> SETUP = List.of(
			"CREATE SCHEMA IF NOT EXISTS SYSCAT",
			"CREATE SCHEMA IF NOT EXISTS SYSPROC",
			"CREATE SCHEMA IF NOT EXISTS SESSION",
			"CREATE SCHEMA IF NOT EXISTS DB2STANDIN",
			"CREATE OR REPLACE VIEW SYSCAT.TABLES AS SELECT TABLE_SCHEMA AS TABSCHEMA, TABLE_NAME AS TABNAME"
					+ " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE <> 'LOCAL TEMPORARY'",
			"CREATE OR REPLACE VIEW SYSCAT.VIEWS AS SELECT TABLE_SCHEMA AS VIEWSCHEMA, TABLE_NAME AS VIEWNAME"
					+ " FROM INFORMATION_SCHEMA.VIEWS",
			"CREATE OR REPLACE VIEW SYSCAT.INDEXES AS SELECT INDEX_SCHEMA AS INDSCHEMA, INDEX_NAME AS INDNAME,"
					+ " TABLE_SCHEMA AS TABSCHEMA, TABLE_NAME AS TABNAME FROM INFORMATION_SCHEMA.INDEXES",
			"CREATE OR REPLACE VIEW SYSCAT.COLUMNS AS SELECT TABLE_SCHEMA AS TABSCHEMA, TABLE_NAME AS TABNAME,"
					+ " COLUMN_NAME AS COLNAME FROM INFORMATION_SCHEMA.COLUMNS",
			alias("SYSPROC.ADMIN_CMD", "adminCmd"),
			alias("SYSPROC.ADMIN_REVALIDATE_DB_OBJECTS", "revalidateDbObjects"),
			alias("DB2STANDIN.LOCK_TABLE", "lockTable"),
			alias("DB2STANDIN.CHECK_TABLE", "checkTable"),
			alias("PUBLIC.\"TIMESTAMP\"", "timestamp"),
			alias("PUBLIC.\"DATE\"", "date"));

	/** the database files already set up by this JVM */
	private static final Set<String> READY = new HashSet<>();

	private DB2StandIn() {
	}

	private static String alias(String name, String method) {
		return "CREATE ALIAS IF NOT EXISTS " + name + " FOR \"" + CLASS + "." + method + "\"";
	}

	/**
	 * Opens a connection to the named database; user and password are accepted and not checked.
	 */
	static Connection connect(String database) throws SQLException {
		if (database == null || !database.matches("\\w+")) {
			throw new SQLException("Not a DB2 database name: " + database, "08001");
		}
		Path file = Paths.get(System.getProperty(DIR_PROPERTY, DEFAULT_DIR)).toAbsolutePath()
				.resolve(database.toUpperCase(Locale.US));
		String url = "jdbc:h2:file:" + file + ";MODE=DB2;DEFAULT_NULL_ORDERING=HIGH;SCHEMA_SEARCH_PATH=PUBLIC;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,KEY,DAY";
		Properties h2User = new Properties();
		h2User.setProperty("user", "sa");
		h2User.setProperty("password", "");
		Connection h2 = org.h2.Driver.load().connect(url, h2User);
		synchronized (READY) {
			if (!READY.contains(url)) {
				try (Statement s = h2.createStatement()) {
					for (String sql : SETUP) {
						s.execute(sql);
					}
				} catch (SQLException e) {
					h2.close();
					throw e;
				}
				READY.add(url);
			}
		}
		return wrap(Connection.class, h2, null);
	}

	/**
	 * Wraps an H2 object so that SQL handed to it is rewritten first, and so that it answers as DB2.
	 */
	private static <T> T wrap(Class<T> type, Object target, Connection connection) {
		Object[] self = new Object[1];
		InvocationHandler handler = (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("getDatabaseProductName") && target instanceof DatabaseMetaData) {
				return PRODUCT_NAME;
			}
			if (name.equals("getConnection") && connection != null) {
				return connection;
			}
			if (name.equals("equals") && args.length == 1) {
				return proxy == args[0];
			}
			if (name.equals("hashCode") && args == null) {
				return System.identityHashCode(proxy);
			}
			if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("prepare")
					|| name.startsWith("execute") || name.equals("addBatch"))) {
				args[0] = rewrite((String) args[0]);
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			Class<?> returned = method.getReturnType();
			if (target instanceof Connection && (Statement.class.isAssignableFrom(returned) || returned == DatabaseMetaData.class)) {
				return wrap(returned, result, (Connection) self[0]);
			}
			return result;
		};
		T proxy = type.cast(Proxy.newProxyInstance(DB2StandIn.class.getClassLoader(), new Class<?>[] { type }, handler));
		self[0] = proxy instanceof Connection ? (Connection) proxy : null;
		return proxy;
	}

	/**
	 * @return the statement as H2 takes it: DB2 forms that H2 lacks are replaced, others are left as they are
	 */
	static String rewrite(String sql) {
		Matcher m = LOCK_TABLE.matcher(sql);
		if (m.matches()) {
			return "CALL DB2STANDIN.LOCK_TABLE('" + m.group(1) + "')";
		}
		m = LOCKSIZE_ROW.matcher(sql);
		if (m.matches()) {
			return "CALL DB2STANDIN.CHECK_TABLE('" + m.group(1) + "')";
		}
		m = DECLARE_TEMP.matcher(sql);
		if (m.matches()) {
			String table = m.group(1).contains(".") ? m.group(1) : "SESSION." + m.group(1);
			String options = m.group(3);
			// H2 keeps the rows at commit unless told otherwise, DB2 deletes them unless told otherwise
			String create = "CREATE LOCAL TEMPORARY TABLE " + table + " " + m.group(2)
					+ (PRESERVE_ROWS.matcher(options).find() ? "" : " ON COMMIT DELETE ROWS") + " TRANSACTIONAL";
			return WITH_REPLACE.matcher(options).find() ? "DROP TABLE IF EXISTS " + table + "; " + create : create;
		}
		m = ADMIN_CMD.matcher(sql);
		if (m.lookingAt()) {
			sql = m.replaceFirst("$1SYSPROC.ADMIN_CMD");
		}
		// H2 logs every table and takes the identity clause before the key
		sql = NOT_LOGGED_INITIALLY.matcher(sql).replaceAll("");
		sql = KEY_BEFORE_IDENTITY.matcher(sql).replaceAll("$1 PRIMARY KEY");
		return CURRENT_TIMEZONE.matcher(sql).replaceAll(TIMEZONE_INTERVAL);
	}

	/**
	 * SYSPROC.ADMIN_CMD: RUNSTATS ON TABLE t ... and REORG TABLE t ... check that t exists; H2 keeps
	 * no statistics to refresh and needs no reorganization.
	 */
	public static void adminCmd(Connection c, String command) throws SQLException {
		Matcher m = ADMIN_CMD_TABLE.matcher(command);
		if (!m.matches()) {
			throw new SQLException("ADMIN_CMD command not supported by the DB2 stand-in: " + command, "42601");
		}
		checkTable(c, m.group(1));
	}

	/**
	 * SYSPROC.ADMIN_REVALIDATE_DB_OBJECTS: recompiles the views of the given schema and name (null
	 * matches all); objects of other types never need it in H2.
	 */
	public static void revalidateDbObjects(Connection c, String type, String schema, String name) throws SQLException {
		if (type != null && !type.equalsIgnoreCase("VIEW")) {
			return;
		}
		try (PreparedStatement s = c.prepareStatement("SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS"
				+ " WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA' AND TABLE_SCHEMA = COALESCE(?, TABLE_SCHEMA)"
				+ " AND TABLE_NAME = COALESCE(?, TABLE_NAME)")) {
			s.setString(1, schema);
			s.setString(2, name);
			try (ResultSet rs = s.executeQuery(); Statement recompile = c.createStatement()) {
				while (rs.next()) {
					recompile.execute("ALTER VIEW \"" + rs.getString(1) + "\".\"" + rs.getString(2) + "\" RECOMPILE");
				}
			}
		}
	}

	/** LOCK TABLE: locks every row of the table for the caller's transaction */
	public static void lockTable(Connection c, String table) throws SQLException {
		try (Statement s = c.createStatement()) {
			s.executeQuery("SELECT 1 FROM " + table + " FOR UPDATE").close();
		}
	}

	/** fails as DB2 would when the table does not exist */
	public static void checkTable(Connection c, String table) throws SQLException {
		try (Statement s = c.createStatement()) {
			s.executeQuery("SELECT 1 FROM " + table + " WHERE 1 = 0").close();
		}
	}

	/** TIMESTAMP(x) */
	public static LocalDateTime timestamp(LocalDateTime value) {
		return value;
	}

	/** TIMESTAMP(x, precision): x cut to the given number of fractional second digits */
	public static LocalDateTime timestamp(LocalDateTime value, int precision) {
		if (value == null) {
			return null;
		}
		int unit = (int) Math.pow(10, 9 - Math.max(0, Math.min(9, precision)));
		return value.withNano(value.getNano() / unit * unit);
	}

	/** DATE(x) */
	public static LocalDate date(LocalDateTime value) {
		return value == null ? null : value.toLocalDate();
	}
}
