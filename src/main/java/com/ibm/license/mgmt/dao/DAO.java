package com.ibm.license.mgmt.dao;

import com.ibm.license.mgmt.dao.bigfix.DatasourceDatabaseType;
import com.ibm.license.mgmt.dao.util.ResultSetSpliterator;
import com.ibm.license.mgmt.dao.util.ResultSetSpliterator.ThrowingFunction;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.TransactionUtil;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.date.TimeManager;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Base of the data access objects. A DAO reads and writes the rows of one table (<code>tableName</code>)
 * as {@link PersistentVO} objects, always through the connection of the current transaction.
 * <p>
 * insert / update / delete / load are template methods: they prepare the objects (last modification
 * time) and hand on to doInsert / doUpdate / doDelete / doLoad, which the subclasses implement with
 * their own SQL.
 */
public abstract class DAO extends DbAccess {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = DAO.class.getName();

	/** Seconds to wait for an answer when checking a cached BigFix database connection */
	private static final int BIGFIX_CONNECTION_CHECK_TIMEOUT = 10;

	/**
	 * Used when the stored port of a BigFix database is null.
	 */
	private static final long DB2_DEFAULT_PORT = 50000;
	private static final long MSSQL_DEFAULT_PORT = 1433;

	/** Open connections to BigFix server databases, by URL and user */
	private static final Map<String, Connection> bigFixConnections = new HashMap<String, Connection>();

	/** Line break between the lines of an SQL statement (readable statements in the logs) */
	protected static final String LINE_FEED = "\n";

	/** Name of the table the DAO works on; set by the subclass constructor */
	protected String tableName;

	/**
	 * Row of a table: its id (<code>oid</code>, 0 while not stored) and its last modification time.
	 */
	public static class PersistentVO {

		public long oid;

		public Timestamp lastModified;

		public PersistentVO() {
		}

		public PersistentVO(long oid) {
			this.oid = oid;
		}

		public long getOid() {
			return oid;
		}

		public void setOid(long oid) {
			this.oid = oid;
		}

		public Timestamp getLastModified() {
			return lastModified;
		}

		public void setLastModified(Timestamp lastModified) {
			this.lastModified = lastModified;
		}

		/**
		 * @return whether the object is stored already (has an id)
		 */
		public boolean isPersistent() {
			// Ids of 0 or less count as not stored.
			return oid > 0;
		}
	}

	/**
	 * Sets the parameters of a prepared statement.
	 */
	@FunctionalInterface
	protected interface StatementFiller {
		void fill(PreparedStatement stmt) throws SQLException;
	}

	// ---------------------------------------------------------------- template methods

	/**
	 * Stores a new row. When the DAO keeps the last modification time, it is set to now first.
	 * The subclass' doInsert sets the generated id; on failure the id is reset to 0.
	 */
	public void insert(PersistentVO pVO) throws SlmException {
		// Single objects go through the collection method, so marking and resetting the ids happen
		// in one place.
		List<PersistentVO> list = new ArrayList<PersistentVO>(1);
		list.add(pVO);
		insertAll(list);
	}

	/**
	 * Stores new rows (see {@link #insert(PersistentVO)}).
	 */
	public void insertAll(Collection<? extends PersistentVO> pVOs) throws SlmException {
		LT.debug(CLASS_NAME, "insertAll", pVOs.size() + " object(s) into " + tableName);
		// Marked before the insert, so the rows are stored with the time. All objects of one call
		// get the same timestamp.
		markModified(pVOs);
		try {
			// doInsert gets its own list; changes it makes to the list do not reach the caller's
			// collection.
			doInsert(getConnection(), new ArrayList<PersistentVO>(pVOs));
		} catch (SlmException ex) {
			// Every id goes back to 0, including ids set before the failure. A later save() then
			// inserts these objects again instead of updating them.
			for (PersistentVO pVO : pVOs) {
				pVO.oid = 0L;
			}
			throw ex;
		}
	}

	/**
	 * Writes the changes of a stored row. When the DAO keeps the last modification time, it is set
	 * to now first.
	 */
	public void update(PersistentVO pVO) throws SlmException {
		List<PersistentVO> list = new ArrayList<PersistentVO>(1);
		list.add(pVO);
		updateAll(list);
	}

	/**
	 * Writes the changes of stored rows (see {@link #update(PersistentVO)}).
	 */
	public void updateAll(Collection<? extends PersistentVO> pVOs) throws SlmException {
		LT.debug(CLASS_NAME, "updateAll", pVOs.size() + " object(s) in " + tableName);
		markModified(pVOs);
		doUpdate(getConnection(), new ArrayList<PersistentVO>(pVOs));
	}

	/**
	 * Updates the row when it is stored already, inserts it otherwise.
	 */
	public void save(PersistentVO pVO) throws SlmException {
		// Decided only by the id: an object with an id of 0 or less is inserted.
		if (pVO.isPersistent()) {
			update(pVO);
		} else {
			insert(pVO);
		}
	}

	/**
	 * Removes the row of the object.
	 */
	public void delete(PersistentVO pVO) throws SlmException {
		List<PersistentVO> list = new ArrayList<PersistentVO>(1);
		list.add(pVO);
		LT.debug(CLASS_NAME, "delete", "object " + pVO + " from " + tableName);
		// Deleting does not set the last modification time.
		doDelete(getConnection(), list);
	}

	/**
	 * Reads the row with the given id.
	 *
	 * @throws SlmException CODDB2002E when there is no such row
	 */
	@SuppressWarnings("unchecked")
	public <T extends PersistentVO> T load(long oid) throws SlmException {
		PersistentVO vo = doLoad(getConnection(), oid);
		if (vo == null) {
			// A null table name is replaced by the simple class name in the message.
			throw new SlmException("CODDB2002E", new Object[] { tableName == null ? getClass().getSimpleName() : tableName.trim(), String.valueOf(oid) });
		}
		return (T) vo;
	}

	/**
	 * Whether the rows carry a last modification time that insert and update set. True unless the
	 * subclass says otherwise.
	 */
	public boolean isUsingLastModifiedDate() {
		return true;
	}

	/**
	 * Inserts the objects with the SQL of the subclass. Subclasses that insert override it.
	 */
	protected void doInsert(Connection con, Collection<PersistentVO> pVOs) throws SlmException {
		throw operationNotSupportedSlmException("insert");
	}

	/**
	 * Updates the objects with the SQL of the subclass. Subclasses that update override it.
	 */
	protected void doUpdate(Connection con, Collection<PersistentVO> pVOs) throws SlmException {
		throw operationNotSupportedSlmException("update");
	}

	/**
	 * Deletes the objects with the SQL of the subclass. Subclasses that delete override it.
	 */
	protected void doDelete(Connection con, List<PersistentVO> pVOs) throws SlmException {
		throw operationNotSupportedSlmException("delete");
	}

	/**
	 * Reads the row with the given id: by default <code>select * from tableName where id = ?</code>,
	 * mapped by {@link #createVOFromResultSet(ResultSet)}.
	 *
	 * @return the object, null when there is no such row
	 */
	protected PersistentVO doLoad(Connection con, long oid) throws SlmException {
		// Assumes the table has an id column.
		return loadVO("select * from " + tableName + " where id = ?", oid);
	}

	/**
	 * Maps the current row of a result set to an object. Subclasses that read rows override it.
	 */
	protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
		// The default throws, so a subclass that reads rows without mapping them fails at the
		// first row.
		throw new SQLException(getClass().getName() + " does not map rows of " + tableName + " to objects");
	}

	/**
	 * Sets the statement parameters from an object. Subclasses that write rows override it.
	 */
	protected void fillStatementFromVO(PreparedStatement stmt, PersistentVO vo) throws SQLException {
		throw new SQLException(getClass().getName() + " does not map objects to rows of " + tableName);
	}

	// ---------------------------------------------------------------- helpers for subclasses

	/**
	 * Runs the query with the id as its only parameter and maps the first row.
	 *
	 * @return the object, null when the query returns no row
	 */
	protected PersistentVO loadVO(String sql, long oid) throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement(sql);
			DBUtility.setLong(stmt, 1, oid);
			rs = stmt.executeQuery();
			// Only the first row is mapped; any further rows are ignored.
			return rs.next() ? createVOFromResultSet(rs) : null;
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "loadVO", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
	}

	/**
	 * Executes an SQL update (insert, update, delete, merge, DDL) in the current transaction.
	 * Timestamp parameters are set as GMT timestamps, the others as objects.
	 *
	 * @return number of affected rows
	 */
	protected int update(String sql, Object... params) throws SlmException {
		return executeUpdate(sql, params);
	}

	/**
	 * Runs an update that handles at most <code>batchSize</code> rows per execution (its SQL limits
	 * the rows) again and again, committing after each run, until a run affects fewer rows.
	 */
	protected static void updateInBatches(String sql, Integer batchSize) throws SlmException {
		long total = 0;
		int count;
		// Runs at least once. The commit after each run keeps the earlier runs when a later one
		// fails.
		do {
			try {
				count = DBUtility.executeUpdate(sql, getConnection());
			} catch (SQLException e) {
				LT.error(CLASS_NAME, "updateInBatches", "Statement failed: " + sql);
				throw SqlUtility.sqlToSlmException(e);
			}
			TransactionUtil.commitData();
			total += count;
			LT.debug(CLASS_NAME, "updateInBatches", count + " row(s) in this batch, " + total + " in all");
		} while (count > 0 && count >= batchSize);
	}

	/**
	 * Same as {@link #updateInBatches(String, Integer)}.
	 */
	protected void batchUpdate(String sql, int batchSize) throws SlmException {
		updateInBatches(sql, batchSize);
	}

	/**
	 * @return the number in the first column of the first row of the query's result, 0 when there is
	 *         no row or it is null
	 */
	protected long getNumberFromQuery(String sql) throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement(sql);
			rs = stmt.executeQuery();
			// getLong gives 0 for SQL NULL.
			return rs.next() ? rs.getLong(1) : 0L;
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
	}

	/**
	 * Runs a query and returns its rows as a lazily read stream of objects. The statement is closed
	 * when the rows are read or the stream is closed; the connection stays open.
	 */
	protected <T> Stream<T> streamQuery(Connection con, String sql, StatementFiller filler,
			ThrowingFunction<ResultSet, T, SQLException> mapper) throws SlmException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			filler.fill(stmt);
			// The statement goes to the spliterator, so it is closed together with the result set;
			// the connection is not.
			ResultSetSpliterator<T> spliterator = new ResultSetSpliterator<T>(stmt.executeQuery(), mapper, stmt);
			// Callers that do not read every row must close the stream, or the statement stays
			// open.
			return StreamSupport.stream(spliterator, false).onClose(spliterator::close);
		} catch (SQLException e) {
			// Closed here only on failure; on success the stream owns the statement.
			DBUtility.close(stmt);
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/**
	 * @return the exception for an object of a type the DAO does not handle
	 */
	protected SlmException objectTypeIncorrectSlmException() {
		LT.error(CLASS_NAME, "objectTypeIncorrectSlmException", getClass().getName() + " got an object of a wrong type");
		return new SlmException("CODDB3014E", new Object[] { getClass().getSimpleName() });
	}

	private SlmException operationNotSupportedSlmException(String operation) {
		LT.error(CLASS_NAME, operation, getClass().getName() + " does not " + operation + " rows of " + tableName);
		return new SlmException("CODDB3015E", new Object[] { getClass().getSimpleName(), operation });
	}

	private void markModified(Collection<? extends PersistentVO> pVOs) {
		if (isUsingLastModifiedDate()) {
			Timestamp now = new Timestamp(TimeManager.getDate().getTime());
			for (PersistentVO pVO : pVOs) {
				pVO.lastModified = now;
			}
		}
	}

	// ---------------------------------------------------------------- BigFix server database

	/**
	 * Returns a connection to the database of a BigFix server (the credentials and type stored in
	 * dbo.datasource_databases). The connection is opened once and kept for later calls with the same
	 * server, database and user; it runs outside the transaction of the DAO.
	 */
	protected static Connection getConnectionToBigFixDB(String host, String database, String user, String pass,
			DatasourceDatabaseType dbType, Long port, boolean windowsAuthenticated) throws SlmException {
		final String METHOD = "getConnectionToBigFixDB";
		String url;
		Properties props = new Properties();
		if (dbType == DatasourceDatabaseType.db2) {
			url = "jdbc:db2://" + host + ":" + (port == null ? DB2_DEFAULT_PORT : port) + "/" + database;
		} else if (dbType == DatasourceDatabaseType.mssql) {
			url = "jdbc:sqlserver://" + host + ":" + (port == null ? MSSQL_DEFAULT_PORT : port) + ";databaseName=" + database;
			if (windowsAuthenticated) {
				// The process signs in with its Windows credentials, so no user or password is
				// sent (see below).
				url += ";integratedSecurity=true";
			}
		} else {
			LT.error(CLASS_NAME, METHOD, "Not a database of a BigFix server: " + dbType);
			throw new SlmException("CODDB3016E", new Object[] { String.valueOf(dbType) });
		}
		if (!(dbType == DatasourceDatabaseType.mssql && windowsAuthenticated)) {
			if (user != null) {
				props.setProperty("user", user);
			}
			if (pass != null) {
				props.setProperty("password", pass);
			}
		}
		// Keyed by URL and user, so different users of one database get separate connections.
		String key = url + ";user=" + user;
		// Lookup, check and connect all run under the lock, so two threads cannot open two
		// connections for one key. A slow connect blocks the other keys as well.
		synchronized (bigFixConnections) {
			Connection con = bigFixConnections.get(key);
			try {
				// Waits up to 10 s for the database to answer.
				if (con != null && con.isValid(BIGFIX_CONNECTION_CHECK_TIMEOUT)) {
					return con;
				}
			} catch (SQLException e) {
				LT.warning(CLASS_NAME, METHOD, "Cached connection to " + url + " is not usable: " + e.getLocalizedMessage());
			}
			// A connection that failed its check is closed and dropped before a new one is opened.
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
					// the connection is replaced anyway
				}
				bigFixConnections.remove(key);
			}
			try {
				LT.debug(CLASS_NAME, METHOD, "Connecting to " + url);
				// When connecting fails nothing is cached, so the next call tries again.
				con = DriverManager.getConnection(url, props);
			} catch (SQLException e) {
				LT.error(CLASS_NAME, METHOD, "Cannot connect to the BigFix database " + url + ": " + e.getLocalizedMessage());
				throw SqlUtility.sqlToSlmException(e);
			}
			bigFixConnections.put(key, con);
			return con;
		}
	}

	/**
	 * @return " with ur " for a DB2 BigFix database, "" otherwise
	 */
	protected static String withUrBigFixDB2(DatasourceDatabaseType dbType) {
		// Appended to queries on a DB2 BigFix database: they read with uncommitted-read isolation.
		return dbType == DatasourceDatabaseType.db2 ? " with ur " : "";
	}

	/**
	 * @return " with (nolock) " for an MSSQL BigFix database, "" otherwise
	 */
	protected static String withUrBigFixMSSQL(DatasourceDatabaseType dbType) {
		// Appended after table names on an MSSQL BigFix database: the table is read without taking
		// shared locks.
		return dbType == DatasourceDatabaseType.mssql ? " with (nolock) " : "";
	}
}
