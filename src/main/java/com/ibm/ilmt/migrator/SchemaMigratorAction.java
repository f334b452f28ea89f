package com.ibm.ilmt.migrator;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Brings one database schema up to date: applies, in the order of their numbers, the DB2 scripts
 * (<code>0001_name.sql</code>, ...) of its folder that were not applied to the schema yet, each in a
 * transaction of its own, and records each applied script in the table
 * <code>&lt;schema&gt;.schema_migrations</code>, which it creates when it is missing. A script holds
 * SQL statements, each ended by a <code>;</code> at the end of a line; lines starting with
 * <code>--</code> are comments.
 */
public class SchemaMigratorAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = SchemaMigratorAction.class.getName();

	/** table, in the migrated schema, of the scripts applied to that schema */
	static final String RECORD_TABLE = "schema_migrations";

	/** the folder of the migrator does not exist or cannot be read */
	private static final String CODE_NO_FOLDER = "CODDB3110E";
	/** a script could not be read or failed */
	private static final String CODE_SCRIPT_FAILED = "CODDB3111E";
	/** what was applied to the schema could not be read or written */
	static final String CODE_SCHEMA_STATE = "CODDB3112E";
	/** the schema name is not a plain SQL name */
	private static final String CODE_SCHEMA_NAME = "CODDB3113E";

	/**
	 * The schema name goes into the SQL text as it is, so only letters, digits and underscores are
	 * allowed, and the name must not start with a digit.
	 */
	private static final Pattern SCHEMA_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/**
	 * Leading digits only: "0001_name.sql" gives 1.
	 */
	private static final Pattern SCRIPT_NUMBER = Pattern.compile("^(\\d+)");

	/** scripts by their number, then by name */
	private static final Comparator<File> SCRIPT_ORDER = Comparator
			.comparingLong(SchemaMigratorAction::scriptNumber).thenComparing(File::getName);

	private final String schema;

	private final File folder;

	private MigratorStatus state = MigratorStatus.UNKNOWN;

	/**
	 * @param schema the schema migrated
	 * @param path the folder of its scripts
	 * @throws IBMSlmException CODDB3113E when the schema name is not a plain SQL name, CODDB3110E
	 *             when the folder does not exist
	 */
	public SchemaMigratorAction(String schema, String path) throws IBMSlmException {
		if (schema == null || !SCHEMA_NAME.matcher(schema).matches()) {
			LT.error(CLASSNAME, "SchemaMigratorAction", "Not a schema name: " + schema);
			throw new IBMSlmException(CODE_SCHEMA_NAME, new Object[] { schema });
		}
		this.schema = schema;
		// String.valueOf turns a null path into the folder "null", which fails as a missing folder
		// unless one by that name exists.
		this.folder = new File(String.valueOf(path));
		// Called only for its check, so a missing folder fails here with CODDB3110E; the list is
		// read again at each use.
		scripts();
	}

	/**
	 * Reads again which scripts of the folder are not applied yet.
	 */
	public void refreshStatus() throws IBMSlmException {
		// Reads the record table and the folder anew; a failure leaves the state as it was.
		state = pendingScripts().isEmpty() ? MigratorStatus.UP_TO_DATE : MigratorStatus.MIGRATION_NEEDED;
		LT.debug(CLASSNAME, "refreshStatus", "Schema " + schema + ": " + state);
	}

	/**
	 * @param refresh whether to read the state from the database and the folder first
	 * @return the state last read, {@link MigratorStatus#UNKNOWN} before the first reading
	 */
	public MigratorStatus getState(boolean refresh) throws IBMSlmException {
		if (refresh) {
			refreshStatus();
		}
		return state;
	}

	/**
	 * Applies the scripts not applied yet, in order, and stops at the first that fails.
	 *
	 * @throws IBMSlmException CODDB3111E (schema, script) when a script fails; that script and the
	 *             following ones stay unapplied
	 */
	public void execute() throws IBMSlmException {
		final String METHOD = "execute";
		LT.enter(CLASSNAME, METHOD);
		List<File> pending = pendingScripts();
		// With nothing pending the loop does not run and the state still becomes UP_TO_DATE.
		if (pending.isEmpty()) {
			LT.info(CLASSNAME, METHOD, "Schema " + schema + " is up to date, no script to apply from " + folder);
		}
		// Set before the loop, so a failing script leaves the state MIGRATION_NEEDED when the
		// exception skips the end.
		state = MigratorStatus.MIGRATION_NEEDED;
		for (File script : pending) {
			String name = script.getName();
			// The script is read before its transaction; a read failure throws CODDB3111E before
			// any of its statements run.
			List<String> statements = statements(script);
			LT.info(CLASSNAME, METHOD, "Applying " + name + " (" + statements.size() + " statements) to schema " + schema);
			// The statements of the script and its record commit together or roll back together,
			// so a failed script is not recorded and is tried again next time. Scripts applied
			// before it stay committed.
			inTransaction(con -> {
				try (Statement stmt = con.createStatement()) {
					for (String sql : statements) {
						try {
							stmt.execute(sql);
						} catch (SQLException e) {
							LT.error(CLASSNAME, METHOD, "Statement of " + name + " failed: " + sql);
							// Rethrown so that inTransaction rolls back and throws CODDB3111E with
							// the schema and the script name.
							throw e;
						}
					}
				}
				record(con, name);
				return null;
			}, CODE_SCRIPT_FAILED, schema, name);
		}
		state = MigratorStatus.UP_TO_DATE;
		LT.exit(CLASSNAME, METHOD);
	}

	/**
	 * @return the scripts of the folder not applied yet, in order
	 */
	private List<File> pendingScripts() throws IBMSlmException {
		List<File> scripts = scripts();
		// Without the record table nothing counts as applied, so every script is pending.
		Set<String> applied = inTransaction(con -> {
			Set<String> names = new HashSet<String>();
			if (tableExists(con, schema, RECORD_TABLE)) {
				try (Statement stmt = con.createStatement();
						ResultSet rs = stmt.executeQuery("SELECT script FROM " + schema + "." + RECORD_TABLE)) {
					while (rs.next()) {
						names.add(rs.getString(1));
					}
				}
			}
			return names;
		}, CODE_SCHEMA_STATE, schema);
		List<File> pending = new ArrayList<File>();
		for (File script : scripts) {
			// Matched by file name: a renamed script counts as new, and records of scripts no
			// longer in the folder are ignored.
			if (!applied.contains(script.getName())) {
				pending.add(script);
			}
		}
		return pending;
	}

	/**
	 * @return the .sql files of the folder, in order
	 */
	private List<File> scripts() throws IBMSlmException {
		// listFiles also gives null when the folder cannot be read, so both cases end in
		// CODDB3110E. The suffix is matched in any case, e.g. "0003_x.SQL", and subfolders are
		// skipped.
		File[] files = folder.isDirectory()
				? folder.listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".sql"))
				: null;
		if (files == null) {
			LT.error(CLASSNAME, "scripts", "The migration folder " + folder.getAbsolutePath() + " of schema " + schema
					+ " does not exist or cannot be read");
			throw new IBMSlmException(CODE_NO_FOLDER, new Object[] { schema, folder.getPath() });
		}
		List<File> scripts = new ArrayList<File>(Arrays.asList(files));
		// listFiles promises no order. Numbers compare as numbers, so 10 comes after 9 whatever
		// the padding; "2_a.sql" and "0002_b.sql" share number 2 and are then ordered by name.
		scripts.sort(SCRIPT_ORDER);
		return scripts;
	}

	private static long scriptNumber(File script) {
		Matcher m = SCRIPT_NUMBER.matcher(script.getName());
		// A name without leading digits sorts after all numbered ones; more digits than a long
		// holds make parseLong throw NumberFormatException.
		return m.find() ? Long.parseLong(m.group(1)) : Long.MAX_VALUE;
	}

	/**
	 * @return the statements of the script: each ends with a ';' at the end of a line
	 */
	private List<String> statements(File script) throws IBMSlmException {
		List<String> lines;
		try {
			// Bytes that are not valid UTF-8 fail the reading with an IOException and so give
			// CODDB3111E.
			lines = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LT.error(CLASSNAME, "statements", e);
			throw new IBMSlmException(CODE_SCRIPT_FAILED, new Object[] { schema, script.getName() });
		}
		List<String> statements = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		for (String line : lines) {
			String text = line.trim();
			// Only whole lines are comments, indented ones included; "--" after code stays in the
			// statement.
			if (text.startsWith("--")) {
				continue;
			}
			// Only a ';' at the end of a line ends a statement, so "a; b" on one line stays one
			// statement.
			boolean last = text.endsWith(";");
			if (last) {
				text = text.substring(0, text.length() - 1);
			}
			// Lines are joined with newlines, so a statement keeps its line breaks; blank lines
			// before a statement add nothing.
			sql.append(sql.length() == 0 ? "" : "\n").append(text);
			if (last) {
				addStatement(statements, sql);
			}
		}
		// Text after the last ';' still becomes a statement.
		addStatement(statements, sql);
		return statements;
	}

	private static void addStatement(List<String> statements, StringBuilder sql) {
		String statement = sql.toString().trim();
		// An empty statement, such as a line holding only ';', is dropped.
		if (!statement.isEmpty()) {
			statements.add(statement);
		}
		sql.setLength(0);
	}

	/**
	 * Records the script as applied, creating the schema and the record table when they are missing.
	 */
	private void record(Connection con, String script) throws SQLException {
		// The schema and the record table are made in the transaction of the script, after its
		// statements, so a script may create the schema itself.
		if (!schemaExists(con, schema)) {
			execute(con, "CREATE SCHEMA " + schema);
		}
		if (!tableExists(con, schema, RECORD_TABLE)) {
			LT.info(CLASSNAME, "record", "Creating " + schema + "." + RECORD_TABLE);
			// The primary key makes a second record of the same script name fail, which rolls back
			// that script.
			execute(con, "CREATE TABLE " + schema + "." + RECORD_TABLE + " (script VARCHAR(255) NOT NULL, "
					+ "applied_at TIMESTAMP NOT NULL, PRIMARY KEY (script))");
		}
		// CURRENT TIMESTAMP is the DB2 special register, so the time is that of the database
		// server.
		try (PreparedStatement stmt = con.prepareStatement(
				"INSERT INTO " + schema + "." + RECORD_TABLE + " (script, applied_at) VALUES (?, CURRENT TIMESTAMP)")) {
			stmt.setString(1, script);
			stmt.executeUpdate();
		}
	}

	private static void execute(Connection con, String sql) throws SQLException {
		try (Statement stmt = con.createStatement()) {
			stmt.execute(sql);
		}
	}

	static boolean schemaExists(Connection con, String schema) throws SQLException {
		try (ResultSet rs = con.getMetaData().getSchemas()) {
			while (rs.next()) {
				// Compared without regard to case, as the catalog holds unquoted names in upper
				// case.
				if (schema.equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean tableExists(Connection con, String schema, String table) throws SQLException {
		// Upper case because the catalog holds unquoted names in upper case and getTables matches
		// them as they stand; "_" in a name is a one-character wildcard of the pattern.
		try (ResultSet rs = con.getMetaData().getTables(null, schema.toUpperCase(Locale.ROOT),
				table.toUpperCase(Locale.ROOT), null)) {
			return rs.next();
		}
	}

	/** Work on the connection of a transaction. */
	interface Work<T> {
		T run(Connection con) throws SQLException;
	}

	/**
	 * Runs the work in a transaction of its own, committed when the work succeeds and rolled back
	 * otherwise.
	 *
	 * @param errorCode code of the exception thrown when the work fails with an SQL error
	 * @param params parameters of that exception
	 */
	static <T> T inTransaction(Work<T> work, String errorCode, Object... params) throws IBMSlmException {
		ITransactionManager tm = TransactionManagerFactory.getTransactionManager();
		// Rollback and end run only once begin has succeeded.
		boolean begun = false;
		boolean success = false;
		try {
			tm.begin();
			begun = true;
			T result = work.run(DbAccess.getConnection());
			tm.commit();
			success = true;
			return result;
		} catch (TransactionException e) {
			LT.error(CLASSNAME, "inTransaction", e);
			// Transaction and SLM errors keep their own code and parameters; only SQL errors take
			// the code and parameters of the caller.
			throw new IBMSlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} catch (SlmException e) {
			LT.error(CLASSNAME, "inTransaction", e);
			throw new IBMSlmException(e.getErrorCode(), e.getTextParameters());
		} catch (SQLException e) {
			SqlUtility.traceSQLException(e, errorCode + " " + Arrays.toString(params));
			throw new IBMSlmException(errorCode, params);
		} finally {
			if (begun) {
				// Any failure after begin, unchecked exceptions included, rolls back; end follows
				// in every case.
				if (!success) {
					tm.rollback();
				}
				tm.end();
			}
		}
	}
}
