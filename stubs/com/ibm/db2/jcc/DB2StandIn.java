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
 * - the functions TIMESTAMP(x[, precision]), DATE(x), HEX(binary) and VARCHAR(x);
 * - a timestamp string ('yyyy-mm-dd hh:mm:ss[.f]') where a DATE is expected, as a TIMESTAMP literal;
 * - SYSIBM.SYSDUMMY1 as a view, so that it is found in common table expressions too;
 * - WITH UR after UPDATE, DELETE and MERGE (dropped: H2 has no isolation clause there);
 * - CALL of a procedure without parentheses;
 * - DROP VIEW of a view that other views read: as in DB2 (AUTO_REVAL DEFERRED) these stay, invalid,
 *   and come back into use once a view of that name is created again (by Statement.execute*).
 * - a leading WITH (also of a view body) as derived tables: H2 2.2 finds no common table expression of
 *   a view outside its current schema and leaves them behind in the database file, and it loses the
 *   column list of one that a later one reads. References after FROM or JOIN are replaced; a
 *   recursive one stays a common table expression (H2 keeps one that a later one reads in the database
 *   file), and a view with a recursive one or a statement with an unbalanced one is left as it is. Each
 *   parameter marker of such a statement is numbered in a comment, so that a prepared statement sets a value on every copy of it
 *   (a part read twice) and none on a part never read.
 * - a bare parameter marker that names a column of a MERGE statement's source (, ? AS c), as a value
 *   of the type of the target's column c (else a character value): H2 finds no type for that column,
 *   DB2 takes the type of the value bound to it.
 * - UPDATE, DELETE and INSERT of a view that shows the columns of one table under their own names, as
 *   of that table (DB2 changes such a view, H2 changes no view).
 * - XMLSERIALIZE(XMLAGG(XMLTEXT(x) [ORDER BY ...]) AS type), the string concatenation of DB2's, as
 *   LISTAGG of x with the XML text escapes (&amp; &lt; &gt;) cast to the type;
 * - TRUNCATE TABLE t ... IMMEDIATE, as DELETE FROM t (the identity goes on, as with DB2's default);
 * - INSERT INTO t [(columns)] WITH ... SELECT: the common table expressions as derived tables, as for a
 *   leading WITH.
 * - declared temporary tables kept from one transaction of a thread to the next, as the server's
 *   connection pool hands a thread the connection it gave back: a closed connection that has some is
 *   rolled back and kept for the thread's next connection to the same database.
 * - getString of a binary column, as DB2's driver gives it: hexadecimal digits (lower case);
 * - a generated column without a data type (DB2 derives it from the expression), as BIGINT: the code's
 *   generated columns are checksums;
 * - a derived table with a column list whose query ends in GROUP BY ... HAVING c = ? on a grouping column
 *   c: H2 counts the condition as a column and, with a parameter there, reads a grouping name that is
 *   also a select alias as the aliased expression (DB2 as the column); the condition moves to WHERE and c
 *   out of the grouping (it is the same in every row), and such aliases get another name (the column list
 *   names the columns anyway);
 * - LISTAGG(x) without a separator: DB2 joins without one, H2 with a comma;
 * - CREATE INDEX ... COLLECT STATISTICS without the clause, RENAME [TABLE|INDEX] as ALTER ... RENAME TO,
 *   DELETE FROM s.t naming s.t.column with the table aliased (H2 finds no such column of a synonym), and a
 *   common table with a column list over a query with HAVING as SELECT * of that query;
 * - DROP TABLE of a table that views read: the views stay, invalid, as for DROP VIEW.
 * - LEFT [OUTER] JOIN TABLE (f(args)) q ON 1=1 with args naming columns of the tables before it (DB2 correlates
 *   a table function there, H2 takes constant arguments only): each q.c as the value of column c of the first
 *   row of f(args), null when it gives none (the same rows for a function of one row at most, as adm.split_qualifier).
 * - CAST(x AS DATE) compared with a timestamp string, as with the date of that string (DB2 casts the string to a DATE,
 *   H2 the DATE to a TIMESTAMP).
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

	/** DB2's string units argument (SUBSTRING(s, start[, length], CODEUNITS32)): H2 counts characters */
	private static final Pattern STRING_UNITS = Pattern.compile(",\\s*(?:CODEUNITS16|CODEUNITS32|OCTETS)\\s*\\)", Pattern.CASE_INSENSITIVE);

	/** DB2's scalar MIN(a, b) over a length: H2's LEAST */
	private static final Pattern SCALAR_MIN = Pattern.compile("\\bMIN\\((LENGTH\\([^()]*\\)\\s*,[^()]*)\\)", Pattern.CASE_INSENSITIVE);

	/** a string literal holding a timestamp, not already typed: DB2 takes it where a DATE is expected too, H2 does not */
	private static final Pattern TIMESTAMP_STRING = Pattern.compile("(?<!TIMESTAMP\\s)'(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,9})?)'", Pattern.CASE_INSENSITIVE);

	private static final Pattern CURRENT_TIMEZONE = Pattern.compile("\\bCURRENT\\s+TIMEZONE\\b", FLAGS);

	private static final String TIMEZONE_INTERVAL = "(EXTRACT(TIMEZONE_HOUR FROM CURRENT_TIMESTAMP) * INTERVAL '1' HOUR"
			+ " + EXTRACT(TIMEZONE_MINUTE FROM CURRENT_TIMESTAMP) * INTERVAL '1' MINUTE)";

	private static final Pattern NOT_LOGGED_INITIALLY = Pattern.compile("\\bNOT\\s+LOGGED\\s+INITIALLY\\b", FLAGS);

	private static final Pattern KEY_BEFORE_IDENTITY = Pattern.compile(
			"PRIMARY\\s+KEY\\s+(GENERATED\\s+(?:BY\\s+DEFAULT|ALWAYS)\\s+AS\\s+IDENTITY\\s*(?:\\([^)]*\\))?)", FLAGS);

	private static final Pattern CHANGE_WITH_UR = Pattern.compile("(\\s*(?:UPDATE|DELETE|MERGE)\\b.*?)\\s+WITH\\s+UR\\s*", FLAGS);

	private static final Pattern CALL_NO_ARGS = Pattern.compile("\\s*CALL\\s+" + NAME + "\\s*", FLAGS);

	private static final Pattern LEADING_WITH = Pattern.compile("(\\s*CREATE\\s+VIEW\\s+\\S+\\s+AS\\s+)?\\s*WITH\\s+", FLAGS);

	private static final Pattern CTE = Pattern.compile("\\s*,?\\s*(\\w+)\\s*(\\([^()]*\\))?\\s*AS\\s*\\(", FLAGS);

	private static final Pattern TABLE_REFERENCE = Pattern.compile("\\b(FROM|JOIN)\\s+(\\w+)(?:\\s+(?:AS\\s+)?(?!(?:WHERE|JOIN|INNER|LEFT|RIGHT|FULL|CROSS|ON|GROUP|ORDER|UNION|EXCEPT|INTERSECT|FETCH|WITH|HAVING|FOR|OFFSET|LIMIT)\\b)(\\w+))?", FLAGS);

	/** a parameter marker numbered by {@link #numberParameters(String)} */
	private static final Pattern NUMBERED_PARAMETER = Pattern.compile("\\?/\\*DB2STANDIN:(\\d+)\\*/");

	private static final Pattern MERGE = Pattern.compile("\\s*MERGE\\s+INTO\\s+" + NAME, FLAGS);

	/** a bare parameter marker as a named column of a select list */
	private static final Pattern PARAMETER_COLUMN = Pattern.compile("((?:,|\\bSELECT|\\bDISTINCT)\\s*)\\?(\\s+AS\\s+(\\w+))", FLAGS);

	private static final Pattern DROP_VIEW = Pattern.compile("\\s*DROP\\s+VIEW\\s+" + NAME + "\\s*", FLAGS);

	private static final Pattern CREATE_VIEW = Pattern.compile("\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?VIEW\\b.*", FLAGS);

	private static final Pattern CHANGE_OF = Pattern.compile("(\\s*(?:UPDATE|DELETE\\s+FROM|INSERT\\s+INTO)\\s+)" + NAME + "(\\s.*)", FLAGS);

	private static final Pattern ONE_TABLE_VIEW = Pattern.compile("\\s*SELECT\\s+((?:\"\\w+\"\\s*,\\s*)*\"\\w+\")\\s+FROM\\s+(\"\\w+\"\\.\"\\w+\")\\s*", FLAGS);

	private static final Pattern XML_STRING_AGG = Pattern.compile("\\bXMLSERIALIZE\\s*\\(\\s*XMLAGG\\s*\\(\\s*XMLTEXT\\s*\\(", FLAGS);

	private static final Pattern XML_AGG_ORDER = Pattern.compile("\\s*(ORDER\\s+BY\\b.*)?", FLAGS);

	private static final Pattern XML_SERIALIZE_AS = Pattern.compile("\\s*AS\\s+(\\w+\\s*(?:\\(\\s*\\d+\\s*\\))?)\\s*\\)", FLAGS);

	private static final Pattern TRUNCATE_IMMEDIATE = Pattern.compile("\\s*TRUNCATE\\s+(?:TABLE\\s+)?" + NAME + "(?:\\s+.*)?\\s+IMMEDIATE\\s*", FLAGS);

	private static final Pattern INSERT_WITH = Pattern.compile("(\\s*INSERT\\s+INTO\\s+" + NAME + "\\s*(?:\\([^()]*\\))?)(\\s*WITH\\s.*)", FLAGS);

	private static final Pattern UNTYPED_GENERATED_COLUMN = Pattern.compile("([(,]\\s*\\w+\\s+)(GENERATED\\s+ALWAYS\\s+AS\\s*\\()", FLAGS);

	private static final Pattern DERIVED_COLUMN_LIST = Pattern.compile("\\)\\s*AS\\s+\\w+\\s*\\(\\s*\\w+(?:\\s*,\\s*\\w+)*\\s*\\)", FLAGS);

	private static final Pattern GROUP_HAVING = Pattern.compile("(\\s*SELECT\\b(?:(?!\\bWHERE\\b).)*?(\\bWHERE\\b.*?)?)\\s+GROUP\\s+BY\\s+([\\w\\s.,]+?)"
			+ "\\s+HAVING\\s+(\\w+)\\s*=\\s*(\\?(?:/\\*DB2STANDIN:\\d+\\*/)?)\\s*", FLAGS);

	private static final Pattern LISTAGG = Pattern.compile("\\bLISTAGG\\s*\\(", FLAGS);

	private static final String CLASS = DB2StandIn.class.getName();

	private static final List<String> SETUP = List.of(
			"CREATE SCHEMA IF NOT EXISTS SYSCAT",
			"CREATE SCHEMA IF NOT EXISTS SYSPROC",
			"CREATE SCHEMA IF NOT EXISTS SESSION",
			"CREATE SCHEMA IF NOT EXISTS DB2STANDIN",
			"CREATE SCHEMA IF NOT EXISTS SYSIBM",
			"CREATE OR REPLACE VIEW SYSIBM.SYSDUMMY1 AS SELECT CAST('Y' AS CHAR(1)) AS IBMREQD",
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
			alias("PUBLIC.\"DATE\"", "date"),
			alias("DB2STANDIN.DROP_VIEW", "dropView"),
			alias("DB2STANDIN.DROP_TABLE", "dropTable"),
			alias("PUBLIC.HEX", "hex"),
			alias("PUBLIC.\"VARCHAR\"", "varchar"),
			alias("DB2STANDIN.TABLE_VALUE", "tableValue"));

	/** per thread and database URL: a closed connection kept for its declared temporary tables */
	private static final ThreadLocal<Map<String, Connection>> KEPT = ThreadLocal.withInitial(HashMap::new);

	/** the URL each open H2 connection was made with */
	private static final Map<Connection, String> URLS = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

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
		Connection kept = KEPT.get().remove(url);
		if (kept != null && !kept.isClosed()) {
			kept.setAutoCommit(true); // as a new one
			return wrap(Connection.class, kept, null);
		}
		Connection h2 = org.h2.Driver.load().connect(url, h2User);
		URLS.put(h2, url);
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
		boolean[] kept = new boolean[1];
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
			if (name.equals("close") && target instanceof Connection && (kept[0] || keepForTemporaryTables((Connection) target))) {
				kept[0] = true; // a second close by the one who had it must not touch the connection's next user
				return null;
			}
			if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("prepare")
					|| name.startsWith("execute") || name.equals("addBatch"))) {
				args[0] = typeMergeSourceParameters(target, changeOfView(target, rewrite((String) args[0])));
			}
			if (name.equals("getString") && target instanceof ResultSet && isBinary((ResultSet) target, args[0])) {
				byte[] bytes = args[0] instanceof String ? ((ResultSet) target).getBytes((String) args[0]) : ((ResultSet) target).getBytes((Integer) args[0]);
				return bytes == null ? null : java.util.HexFormat.of().formatHex(bytes);
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (target instanceof Statement && name.startsWith("execute") && args != null && args.length > 0
					&& args[0] instanceof String && CREATE_VIEW.matcher((String) args[0]).matches()) {
				revalidateInvalidViews(((Statement) target).getConnection());
			}
			Class<?> returned = method.getReturnType();
			if (target instanceof Statement && returned == ResultSet.class && result != null) {
				return wrap(ResultSet.class, result, connection);
			}
			if (target instanceof Connection && (Statement.class.isAssignableFrom(returned) || returned == DatabaseMetaData.class)) {
				return copyParameters(wrap(returned, result, (Connection) self[0]), args);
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
		sql = inlineCommonTableExpressions(sql);
		sql = inlineInsertCommonTableExpressions(sql);
		sql = xmlStringAggregates(sql);
		sql = truncateImmediate(sql);
		sql = derivedTablesWithHaving(sql);
		sql = listaggWithoutSeparator(sql);
		sql = UNTYPED_GENERATED_COLUMN.matcher(sql).replaceAll("$1BIGINT $2");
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
		m = DROP_TABLE.matcher(sql);
		if (m.matches()) {
			return "CALL DB2STANDIN.DROP_TABLE('" + m.group(1) + "')";
		}
		m = DROP_VIEW.matcher(sql);
		if (m.matches()) {
			return "CALL DB2STANDIN.DROP_VIEW('" + m.group(1) + "')";
		}
		m = CALL_NO_ARGS.matcher(sql);
		if (m.matches()) {
			return "CALL " + m.group(1) + "()";
		}
		m = CHANGE_WITH_UR.matcher(sql);
		if (m.matches()) {
			sql = m.group(1);
		}
		m = ADMIN_CMD.matcher(sql);
		if (m.lookingAt()) {
			sql = m.replaceFirst("$1SYSPROC.ADMIN_CMD");
		}
		// H2 logs every table and takes the identity clause before the key
		sql = NOT_LOGGED_INITIALLY.matcher(sql).replaceAll("");
		sql = KEY_BEFORE_IDENTITY.matcher(sql).replaceAll("$1 PRIMARY KEY");
		sql = STRING_UNITS.matcher(sql).replaceAll(")");
		sql = SCALAR_MIN.matcher(sql).replaceAll("LEAST($1)");
		sql = datesComparedWithTimestampStrings(sql);
		sql = typeTimestampStrings(sql);
		sql = correlatedTableFunctions(sql);
		sql = deleteAliased(renameTable(withoutIndexStatistics(sql)));
		return CURRENT_TIMEZONE.matcher(sql).replaceAll(TIMEZONE_INTERVAL);
	}

	/**
	 * @return the MERGE statement with each bare parameter marker naming a source column cast to the type of the
	 *         target's column of that name, else to a character value
	 */
	private static String typeMergeSourceParameters(Object target, String sql) throws SQLException {
		Matcher m = MERGE.matcher(sql);
		if (!m.lookingAt() || !PARAMETER_COLUMN.matcher(sql).find() || !(target instanceof Connection || target instanceof Statement)) {
			return sql;
		}
		Connection c = target instanceof Connection ? (Connection) target : ((Statement) target).getConnection();
		String[] table = m.group(1).replace("\"", "").toUpperCase(Locale.US).split("\\.", 2);
		Map<String, String> types = new HashMap<>();
		try (PreparedStatement s = c.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE || COALESCE('(' || CHARACTER_MAXIMUM_LENGTH || ')',"
				+ " CASE WHEN DATA_TYPE = 'NUMERIC' THEN '(' || NUMERIC_PRECISION || ', ' || NUMERIC_SCALE || ')' END, '')"
				+ " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = COALESCE(?, CURRENT_SCHEMA) AND TABLE_NAME = ?")) {
			s.setString(1, table.length > 1 ? table[0] : null);
			s.setString(2, table[table.length - 1]);
			try (ResultSet rs = s.executeQuery()) {
				while (rs.next()) {
					types.put(rs.getString(1), rs.getString(2));
				}
			}
		}
		return PARAMETER_COLUMN.matcher(sql).replaceAll(p -> p.group(1) + "CAST(? AS "
				+ types.getOrDefault(p.group(3).toUpperCase(Locale.US), "VARCHAR(32672)") + ")" + p.group(2));
	}

	/** @return the statement with its timestamp strings as TIMESTAMP literals, which H2 also compares with and stores into DATE columns */
	private static String typeTimestampStrings(String sql) {
		return TIMESTAMP_STRING.matcher(sql).replaceAll("TIMESTAMP '$1'");
	}

	/**
	 * @return the statement, changing the table instead when it changes a view that shows the columns
	 *         of one table under their own names
	 */
	private static String changeOfView(Object target, String sql) throws SQLException {
		Matcher m = CHANGE_OF.matcher(sql);
		if (!m.matches() || !m.group(2).contains(".") || !(target instanceof Connection || target instanceof Statement)) {
			return sql;
		}
		Connection c = target instanceof Connection ? (Connection) target : ((Statement) target).getConnection();
		String[] view = m.group(2).replace("\"", "").toUpperCase(Locale.US).split("\\.", 2);
		try (PreparedStatement s = c.prepareStatement("SELECT VIEW_DEFINITION, (SELECT LISTAGG('\"' || COLUMN_NAME || '\"', ',')"
				+ " WITHIN GROUP (ORDER BY ORDINAL_POSITION) FROM INFORMATION_SCHEMA.COLUMNS c WHERE c.TABLE_SCHEMA = v.TABLE_SCHEMA"
				+ " AND c.TABLE_NAME = v.TABLE_NAME) FROM INFORMATION_SCHEMA.VIEWS v WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
			s.setString(1, view[0]);
			s.setString(2, view[1]);
			try (ResultSet rs = s.executeQuery()) {
				Matcher v = rs.next() ? ONE_TABLE_VIEW.matcher(rs.getString(1)) : null;
				if (v != null && v.matches() && v.group(1).replaceAll("\\s", "").equals(rs.getString(2))) {
					return m.group(1) + v.group(2) + m.group(3);
				}
			}
		}
		return sql;
	}

	/** @return the statement with the common table expressions of its leading WITH as derived tables */
	private static String inlineCommonTableExpressions(String sql) {
		Matcher with = LEADING_WITH.matcher(sql);
		if (!with.lookingAt()) {
			return sql;
		}
		sql = numberParameters(sql);
		Map<String, String[]> tables = new HashMap<>(); // name: query, column list
		Matcher cte = CTE.matcher(sql);
		StringBuilder recursive = new StringBuilder(); // kept as common table expressions of the statement
		int at = with.end();
		while (cte.region(at, sql.length()).lookingAt()) {
			int end = closingParenthesis(sql, cte.end() - 1);
			String query = end < 0 ? null : inline(sql.substring(cte.end(), end), tables);
			boolean self = query != null && Pattern.compile("\\b" + cte.group(1) + "\\b", FLAGS).matcher(query).find();
			if (query == null || self && with.group(1) != null) {
				return sql;
			} else if (self) {
				recursive.append(recursive.length() == 0 ? "WITH " : ", ").append(sql, cte.start(1), cte.end()).append(query).append(')');
			} else {
				tables.put(cte.group(1).toUpperCase(Locale.US), new String[] { query, cte.group(2) == null ? "" : cte.group(2) });
			}
			at = end + 1;
		}
		return tables.isEmpty() ? sql : (with.group(1) == null ? "" : with.group(1)) + recursive + " " + inline(sql.substring(at), tables);
	}

	/** @return INSERT INTO t WITH ... SELECT with the common table expressions as derived tables */
	private static String inlineInsertCommonTableExpressions(String sql) {
		Matcher m = INSERT_WITH.matcher(sql);
		return m.matches() ? m.group(1) + " " + inlineCommonTableExpressions(m.group(3)) : sql;
	}

	/**
	 * @return the statement with XMLSERIALIZE(XMLAGG(XMLTEXT(x) [ORDER BY o]) AS type) as
	 *         CAST(LISTAGG(x escaped as XML text, '') [WITHIN GROUP (ORDER BY o)] AS type)
	 */
	private static String xmlStringAggregates(String sql) {
		Matcher m = XML_STRING_AGG.matcher(sql);
		while (m.find()) {
			int text = closingParenthesis(sql, m.end() - 1);
			int agg = closingParenthesis(sql, sql.lastIndexOf('(', m.end() - 2));
			Matcher order = text < 0 || agg < 0 ? null : XML_AGG_ORDER.matcher(sql.substring(text + 1, agg));
			Matcher as = XML_SERIALIZE_AS.matcher(sql);
			if (order == null || !order.matches() || !as.region(agg + 1, sql.length()).lookingAt()) {
				return sql;
			}
			String value = "REPLACE(REPLACE(REPLACE(" + sql.substring(m.end(), text) + ", '&', '&amp;'), '<', '&lt;'), '>', '&gt;')";
			String replaced = "CAST(LISTAGG(" + value + ", '')" + (order.group(1) == null ? "" : " WITHIN GROUP (" + order.group(1) + ")")
					+ " AS " + as.group(1) + ")";
			sql = sql.substring(0, m.start()) + replaced + sql.substring(as.end());
			m = XML_STRING_AGG.matcher(sql);
		}
		return sql;
	}

	/** @return whether the column (index or label) of the result set is of a binary type */
	private static boolean isBinary(ResultSet rs, Object column) throws SQLException {
		int index = column instanceof String ? rs.findColumn((String) column) : (Integer) column;
		int type = rs.getMetaData().getColumnType(index);
		return type == java.sql.Types.BINARY || type == java.sql.Types.VARBINARY || type == java.sql.Types.LONGVARBINARY;
	}

	/**
	 * Keeps an open connection with declared temporary tables for the thread's next connection to its
	 * database, after rolling back what it has not committed.
	 *
	 * @return whether it was kept (and so is not to be closed)
	 */
	private static boolean keepForTemporaryTables(Connection c) throws SQLException {
		if (c.isClosed()) {
			return false;
		}
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
				+ " WHERE TABLE_TYPE = 'LOCAL TEMPORARY'")) {
			if (!rs.next() || rs.getInt(1) == 0) {
				return false;
			}
		}
		if (!c.getAutoCommit()) {
			c.rollback();
		}
		Connection before = KEPT.get().put(URLS.get(c), c);
		if (before != null && before != c) {
			before.close();
		}
		return true;
	}

	/** @return the statement with HAVING c = ? on a grouping column of a derived table with a column list as WHERE */
	private static String derivedTablesWithHaving(String sql) {
		Matcher m = DERIVED_COLUMN_LIST.matcher(sql);
		StringBuilder b = new StringBuilder();
		int done = 0;
		while (m.find()) {
			int open = m.start();
			for (int depth = 0; open >= done; open--) {
				depth += sql.charAt(open) == ')' ? 1 : sql.charAt(open) == '(' ? -1 : 0;
				if (depth == 0) {
					break;
				}
			}
			Matcher q = open < done ? null : GROUP_HAVING.matcher(sql.substring(open + 1, m.start()));
			List<String> grouped = q == null || !q.matches() ? List.of() : new ArrayList<>(List.of(q.group(3).trim().split("\\s*,\\s*")));
			if (grouped.size() > 1 && grouped.removeIf(c -> c.equalsIgnoreCase(q.group(4)))) {
				String query = q.group(1);
				int from = Pattern.compile("\\bFROM\\b", FLAGS).matcher(query).results().mapToInt(r -> r.start()).findFirst().orElse(query.length());
				String select = query.substring(0, from);
				for (String c : grouped) {
					select = Pattern.compile("\\bAS\\s+" + Pattern.quote(c) + "\\b", FLAGS).matcher(select).replaceAll("AS " + c + "_DB2STANDIN");
				}
				b.append(sql, done, open + 1).append(select).append(query.substring(from)).append(q.group(2) == null ? " WHERE " : " AND ")
						.append(q.group(4)).append(" = ").append(q.group(5)).append(" GROUP BY ").append(String.join(", ", grouped)).append(' ');
				done = m.start();
			}
		}
		return b.append(sql.substring(done)).toString();
	}

	/** @return the statement with LISTAGG(x) as LISTAGG(x, '') */
	private static String listaggWithoutSeparator(String sql) {
		Matcher m = LISTAGG.matcher(sql);
		StringBuilder b = new StringBuilder();
		int done = 0;
		while (m.find()) {
			int close = closingParenthesis(sql, m.end() - 1);
			if (close < 0) {
				break;
			}
			int depth = 0;
			boolean separator = false;
			boolean quoted = false;
			for (int i = m.end(); i < close && !separator; i++) {
				char c = sql.charAt(i);
				quoted ^= c == '\'';
				depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
				separator = !quoted && c == ',' && depth == 0;
			}
			if (!separator) {
				b.append(sql, done, close).append(", ''");
				done = close;
			}
		}
		return b.append(sql.substring(done)).toString();
	}

	/** @return TRUNCATE TABLE t ... IMMEDIATE as DELETE FROM t */
	private static String truncateImmediate(String sql) {
		Matcher m = TRUNCATE_IMMEDIATE.matcher(sql);
		return m.matches() ? "DELETE FROM " + m.group(1) : sql;
	}

	private static String inline(String sql, Map<String, String[]> tables) {
		Matcher m = TABLE_REFERENCE.matcher(sql);
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			String[] table = tables.get(m.group(2).toUpperCase(Locale.US));
			String alias = m.group(3) == null ? m.group(2) : m.group(3);
			m.appendReplacement(b, Matcher.quoteReplacement(table == null ? m.group()
					: m.group(1) + " (" + underColumnList(table) + ") AS " + alias + " " + table[1]));
		}
		return m.appendTail(b).toString();
	}

	/** @return the statement with each parameter marker outside literals numbered in a comment after it */
	private static String numberParameters(String sql) {
		StringBuilder b = new StringBuilder();
		char quote = 0;
		int n = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			b.append(c);
			if (quote != 0) {
				quote = c == quote ? 0 : quote;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '?') {
				b.append("/*DB2STANDIN:").append(++n).append("*/");
			}
		}
		return b.toString();
	}

	/**
	 * @return the prepared statement so that a value set for a numbered parameter marker of the statement's
	 *         SQL (args[0]) is set for each of its copies, as is
	 */
	private static Object copyParameters(Object statement, Object[] args) {
		if (!(statement instanceof PreparedStatement) || args == null || !(args[0] instanceof String)) {
			return statement;
		}
		Matcher m = NUMBERED_PARAMETER.matcher((String) args[0]);
		List<Integer> original = new ArrayList<>(); // of each marker H2 counts, in order
		while (m.find()) {
			original.add(Integer.valueOf(m.group(1)));
		}
		if (original.isEmpty()) {
			return statement;
		}
		InvocationHandler handler = (proxy, method, margs) -> {
			if (method.getName().equals("equals") && margs.length == 1) {
				return proxy == margs[0];
			}
			try {
				if (method.getDeclaringClass() != PreparedStatement.class || !method.getName().startsWith("set")) {
					return method.invoke(statement, margs);
				}
				Object index = margs[0];
				for (int i = 0; i < original.size(); i++) {
					if (original.get(i).equals(index)) {
						margs[0] = i + 1;
						method.invoke(statement, margs);
					}
				}
				return null;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		};
		return Proxy.newProxyInstance(DB2StandIn.class.getClassLoader(), statement.getClass().getInterfaces(), handler);
	}

	/** @return the index of the parenthesis that closes the one at the given index, -1 if none */
	private static int closingParenthesis(String sql, int open) {
		int depth = 0;
		char quote = 0;
		for (int i = open; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (quote != 0) {
				quote = c == quote ? 0 : quote;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i;
			}
		}
		return -1;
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

	/**
	 * DROP VIEW: drops the view and the views that read it, then creates these again, invalid, with
	 * their columns and query.
	 */
	public static void dropView(Connection c, String view) throws SQLException {
		dropKeepingDependentViews(c, "VIEW", view);
	}

	/** DROP TABLE: as DROP VIEW, the views that read the table stay, invalid (DB2 makes them inoperative) */
	public static void dropTable(Connection c, String table) throws SQLException {
		dropKeepingDependentViews(c, "TABLE", table);
	}

	private static void dropKeepingDependentViews(Connection c, String kind, String view) throws SQLException {
		String[] name = view.toUpperCase(Locale.US).replace("\"", "").split("\\.");
		Map<String, String> dependents = new LinkedHashMap<>();
		List<String> read = new ArrayList<>(List.of("\"" + String.join("\".\"", name.length == 2 ? name
				: new String[] { c.getSchema(), name[0] }) + "\""));
		try (PreparedStatement views = c.prepareStatement("SELECT TABLE_SCHEMA, TABLE_NAME, VIEW_DEFINITION"
				+ " FROM INFORMATION_SCHEMA.VIEWS WHERE STATUS = 'VALID' AND POSITION(? IN VIEW_DEFINITION) > 0");
				PreparedStatement columns = c.prepareStatement("SELECT LISTAGG('\"' || COLUMN_NAME || '\"', ', ')"
						+ " WITHIN GROUP (ORDER BY ORDINAL_POSITION) FROM INFORMATION_SCHEMA.COLUMNS"
						+ " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
			for (int i = 0; i < read.size(); i++) {
				views.setString(1, read.get(i));
				try (ResultSet rs = views.executeQuery()) {
					while (rs.next()) {
						String dependent = "\"" + rs.getString(1) + "\".\"" + rs.getString(2) + "\"";
						columns.setString(1, rs.getString(1));
						columns.setString(2, rs.getString(2));
						try (ResultSet cols = columns.executeQuery()) {
							cols.next();
							if (dependents.put(dependent, "CREATE OR REPLACE FORCE VIEW " + dependent + "(" + cols.getString(1) + ") AS "
									+ rs.getString(3)) == null) {
								read.add(dependent);
							}
						}
					}
				}
			}
		}
		try (Statement s = c.createStatement()) {
			s.execute("DROP " + kind + " " + read.get(0) + " CASCADE");
			for (String create : dependents.values()) {
				s.execute(create);
			}
		}
	}

	/** recompiles the invalid views, as DB2 revalidates them when they are next used */
	private static void revalidateInvalidViews(Connection c) throws SQLException {
		for (long invalid = Long.MAX_VALUE, before = Long.MAX_VALUE; invalid > 0 && (invalid < before || before == Long.MAX_VALUE);) {
			before = invalid;
			invalid = 0;
			try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT TABLE_SCHEMA, TABLE_NAME"
					+ " FROM INFORMATION_SCHEMA.VIEWS WHERE STATUS = 'INVALID'"); Statement recompile = c.createStatement()) {
				while (rs.next()) {
					invalid++;
					try {
						recompile.execute("ALTER VIEW \"" + rs.getString(1) + "\".\"" + rs.getString(2) + "\" RECOMPILE");
					} catch (SQLException stillInvalid) {
						// it reads another view that is still missing or invalid
					}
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

	/** VARCHAR(x): the value as a string (H2 hands over any argument converted to one) */
	public static String varchar(String value) {
		return value;
	}

	/** HEX(x) of a binary value: two upper case hexadecimal digits a byte */
	public static String hex(byte[] value) {
		return value == null ? null : java.util.HexFormat.of().withUpperCase().formatHex(value);
	}

	/** DB2's CREATE INDEX ... COLLECT [SAMPLED] [DETAILED] STATISTICS: H2 keeps no statistics to collect */
	private static final Pattern COLLECT_STATISTICS = Pattern.compile(
			"(\\s*CREATE\\s+(?:UNIQUE\\s+)?INDEX\\b.*?)\\s+COLLECT\\s+(?:SAMPLED\\s+)?(?:DETAILED\\s+)?STATISTICS\\s*", FLAGS);

	private static String withoutIndexStatistics(String sql) {
		Matcher m = COLLECT_STATISTICS.matcher(sql);
		return m.matches() ? m.group(1) : sql;
	}

	/**
	 * @return the query of a common table as the derived table under its column list takes it: H2 refuses a
	 *         column list over a query with HAVING (it counts the condition as a column), not over a query of it;
 *         HAVING c = ? on a grouping column is left to {@link #derivedTablesWithHaving(String)}
	 */
	private static final Pattern HAVING = Pattern.compile("\\bHAVING\\b", FLAGS);

	private static String underColumnList(String[] table) {
		return table[1].isEmpty() || !HAVING.matcher(table[0]).find() || GROUP_HAVING.matcher(table[0]).matches() ? table[0] : "SELECT * FROM (" + table[0] + ")";
	}

	private static final Pattern DROP_TABLE = Pattern.compile("\\s*DROP\\s+TABLE\\s+" + NAME + "\\s*", FLAGS);

	private static final Pattern RENAME_TABLE = Pattern.compile("\\s*RENAME\\s+(TABLE\\s+|INDEX\\s+)?" + NAME + "\\s+TO\\s+(\\w+)\\s*", FLAGS);

	/** DB2's RENAME [TABLE|INDEX] s.a TO b (b stays in schema s): H2's ALTER TABLE|INDEX s.a RENAME TO b */
	private static String renameTable(String sql) {
		Matcher m = RENAME_TABLE.matcher(sql);
		return m.matches() ? "ALTER " + (m.group(1) == null ? "TABLE " : m.group(1)) + m.group(2) + " RENAME TO " + m.group(3) : sql;
	}

	private static final Pattern DELETE_UNALIASED = Pattern.compile("(\\s*DELETE\\s+FROM\\s+)(\\w+)\\.(\\w+)(\\s+WHERE\\b.*)", FLAGS);

	/**
	 * DELETE FROM s.t WHERE ... s.t.column ...: H2 does not find the columns of a synonym qualified by its
	 * name, so the table gets an alias that qualifies them
	 */
	private static String deleteAliased(String sql) {
		Matcher m = DELETE_UNALIASED.matcher(sql);
		if (!m.matches()) {
			return sql;
		}
		String alias = m.group(2) + "_" + m.group(3);
		Matcher qualified = Pattern.compile("\\b" + m.group(2) + "\\." + m.group(3) + "\\.(?=\\w)", FLAGS).matcher(m.group(4));
		return qualified.find() ? m.group(1) + m.group(2) + "." + m.group(3) + " AS " + alias + qualified.replaceAll(alias + ".") : sql;
	}

	private static final Pattern TABLE_FUNCTION_JOIN = Pattern.compile("\\bLEFT\\s+(?:OUTER\\s+)?JOIN\\s+TABLE\\s*\\(\\s*([\\w.\"]+)\\s*\\(", FLAGS);

	private static final Pattern ON_TRUE = Pattern.compile("\\s*\\)\\s*(?:AS\\s+)?(\\w+)\\s+ON\\s+1\\s*=\\s*1(?!\\s*(?:AND|OR)\\b)(?=\\s|\\)|$)", FLAGS);

	/**
	 * @return the statement with each LEFT [OUTER] JOIN TABLE (f(args)) q ON 1=1 left out and each q.c read as
	 *         DB2STANDIN.TABLE_VALUE('f', 'c', args): H2 takes no column of another table as argument of a table function
	 */
	private static String correlatedTableFunctions(String sql) {
		for (Matcher m = TABLE_FUNCTION_JOIN.matcher(sql); m.find();) {
			int close = closingParenthesis(sql, m.end() - 1);
			Matcher on = close < 0 ? null : ON_TRUE.matcher(sql).region(close + 1, sql.length());
			if (on != null && on.lookingAt()) {
				String args = sql.substring(m.end(), close).trim();
				String call = "DB2STANDIN.TABLE_VALUE('" + m.group(1).replace("'", "''") + "', '$1'" + (args.isEmpty() ? "" : ", " + Matcher.quoteReplacement(args)) + ")";
				sql = Pattern.compile("\\b" + on.group(1) + "\\.(\\w+)\\b", FLAGS).matcher(sql.substring(0, m.start()) + sql.substring(on.end())).replaceAll(call);
				m = TABLE_FUNCTION_JOIN.matcher(sql);
			}
		}
		return sql;
	}

	/** a value of a table function for {@link #correlatedTableFunctions(String)}: the column of its first row, null for none */
	public static String tableValue(Connection c, String function, String column, String... args) throws SQLException {
		try (PreparedStatement s = c.prepareStatement("SELECT " + column + " FROM " + function + "("
				+ String.join(", ", java.util.Collections.nCopies(args.length, "?")) + ")")) {
			for (int i = 0; i < args.length; i++) {
				s.setString(i + 1, args[i]);
			}
			try (ResultSet rs = s.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static final Pattern DATE_TIMESTAMP_STRING = Pattern.compile("(\\bCAST\\s*\\([^()']*\\s+AS\\s+DATE\\s*\\)\\s*(?:=|<>|<=|>=|<|>)\\s*)"
			+ "'(\\d{4}-\\d{2}-\\d{2}) \\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,9})?'", FLAGS);

	/** @return the statement with each timestamp string compared with CAST(x AS DATE) as the DATE of that string, as DB2 compares them */
	private static String datesComparedWithTimestampStrings(String sql) {
		return DATE_TIMESTAMP_STRING.matcher(sql).replaceAll("$1DATE '$2'");
	}
}
