package com.ibm.license.mgmt.dao.util.transform;

import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.util.DBType;
import com.ibm.license.mgmt.dao.util.DatabaseTransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.StringReader;
import java.sql.BatchUpdateException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A set of functions related to database providers (implementation of interfaces)
 * To add support to a specific provider - add it to the providers map and implement IDBUtility.java interface
 */
public class DBUtility extends DBDateUtility {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	private static final String CLASSNAME = DBUtility.class.getName();

	/**
	 * Only DB2 and MSSQL are registered. Every delegating method looks up DbAccess.getDBType() in
	 * this map, so any other type gets null and fails with a NullPointerException.
	 */
	private static Map<DBType, IDBUtility> providers = new HashMap<DBType, IDBUtility>();
	static {
		providers.put(DBType.DB2, DB2Utility.getInstance());
		providers.put(DBType.MSSQL, MSSQLUtility.getInstance());
	}

	private static final char APO = '\'';
	/**
	 * "02000" is the SQLState for no data. forceNextResultSet raises it, and sendBatchUpdate
	 * accepts it as a harmless outcome.
	 */
	private static final String JDBC_NO_ROWS_SQL_STATE_ERROR_CODE = "02000";
	private static final String JDBC_SQL_STATE_OK = "00000";

	/**
	 * Builds " in (...)" for inlining into SQL text. Null input returns null; an empty array gives
	 * " in (-1)" so the statement stays valid and matches only rows whose value is -1. Example:
	 * {3, 7} gives " in (3,7)".
	 */
	public static final String buildInClause(short[] x) {
		if (x == null)
			return null;
		if (x.length == 0) {
			return " in (-1)";
		}
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(" in (");
		int i = 0;
		// The loop stops before the last element so that element gets the closing parenthesis
		// instead of a trailing comma.
		for (; i < x.length - 1; i++) {
			stringBuffer.append(x[i]).append(",");
		}
		stringBuffer.append(x[i]).append(")");
		return stringBuffer.toString();
	}

	/**
	 * Same output as the array overload, with each element written by String.valueOf. Example: [5,
	 * 12L] gives " in (5,12)".
	 */
	public static final String buildInClause(Collection<? extends Number> x) {
		if (x == null)
			return null;
		if (x.isEmpty()) {
			return " in (-1)";
		}
		return x.stream().map(String::valueOf).collect(Collectors.joining(",", " in (", ")"));
	}

	/**
	 * Close errors are swallowed, so a cleanup call in a finally block never replaces the
	 * exception thrown by the statement itself.
	 */
	public static void close(Statement stmt) {
		if (stmt != null)
			try {
				stmt.close();
			} catch (SQLException e) {
			}
	}

	public static void close(ResultSet rs) {
		if (rs != null)
			try {
				rs.close();
			} catch (SQLException e) {
			}
	}

	/**
	 * Advances the cursor. An exhausted result set becomes an SQLException with SQLState 02000
	 * instead of a false return.
	 */
	public static final void forceNextResultSet(ResultSet rs) throws SQLException {
		if (!rs.next()) {
			throw new SQLException("ResultSet has no more elements", JDBC_NO_ROWS_SQL_STATE_ERROR_CODE);
		}
	}

	public static void traceSQLException(SQLException sqle, String message) {
		if (sqle != null) {
			String msg = "SQLException -> Message       : " + message + "\n"
					+ "             -> SQL message   : " + sqle.getMessage() + "\n"
					+ "             -> SQL errorcode : " + sqle.getErrorCode() + "\n"
					+ "             -> SQL state     : " + sqle.getSQLState();
			LT.error(msg, sqle);
		}
	}

	public static int executeUpdate(String query, Connection connection) throws SQLException {
		final String METHOD = "executeUpdate";
		Statement stmt = null;
		try {
			// Only the execution is timed. The elapsed milliseconds go to the trace log together
			// with the full query text.
			long time1 = System.currentTimeMillis();
			stmt = connection.createStatement();
			int returnValue = stmt.executeUpdate(query);
			long time2 = System.currentTimeMillis();
			LT.trace(CLASSNAME, "executeUpdate", "query: " + query + "\n took: " + (time2 - time1) + " milliseconds");
			return returnValue;
		} finally {
			close(stmt);
		}
	}

	public static final void executeStatement(Connection conn, String sqlString) throws SQLException {
		final String METHOD = "executeStatement(Connection,String)";

		LT.enter(CLASSNAME, METHOD + " sql=" + sqlString);
		// try-with-resources closes the statement even when execute throws, but the exit trace
		// below is then skipped.
		try (Statement stmt = conn.createStatement()) {
			stmt.execute(sqlString);
		}
		LT.exit(CLASSNAME, METHOD);
	}

	public static final int executeUpdate(PreparedStatement stmt) throws SQLException {
		return stmt.executeUpdate();
	}

	public static void createTable(String createSql, Connection conToUse) throws SQLException {
		final String METHOD = "createTable(String,Connection)";
		LT.enter(CLASSNAME, METHOD);
		if (LT.isDebugLoggingMode())
			LT.debug(CLASSNAME, METHOD, "Create sql: " + createSql);

		Statement stmt = null;

		try {
			stmt = conToUse.createStatement();
			stmt.executeUpdate(createSql);
			if (LT.isDebugLoggingMode())
				LT.debug(CLASSNAME, METHOD, "created table");
		} catch (SQLException sqle) {
			// Logged here and rethrown unchanged, so callers still receive the original
			// SQLException.
			LT.error(CLASSNAME, METHOD + " - Unable to create table", sqle);
			throw sqle;
		} finally {
			DBUtility.close(stmt);
		}
		LT.exit(CLASSNAME, METHOD);
	}

	public static final byte[] getBytes(ResultSet rs, int paramIndex) throws SQLException {
		return rs.getBytes(paramIndex);
	}

	public static final void setObject(PreparedStatement statement, int position, Object value) throws SQLException {
		statement.setObject(position, value);
	}
	
	/**
	 * Booleans are stored as smallint 1 or 0. A null value is bound as SQL NULL typed INTEGER.
	 */
	public static final void setOptBoolean(PreparedStatement statement, int position, Boolean value) throws SQLException {
		if (value == null) {
			setNull(statement, position, java.sql.Types.INTEGER);
		} else {
			short booleanValue = (value.booleanValue() ? (short) 1 : (short) 0);
			statement.setShort(position, booleanValue);
		}
	}

	public static final void setBoolean(PreparedStatement statement, int position, boolean value) throws SQLException {
		short booleanValue = (value ? (short) 1 : (short) 0);
		statement.setShort(position, booleanValue);
	}

	/**
	 * Only a stored 1 reads as true. Any other value, such as 0 or 2, reads as false.
	 */
	public static final Boolean getBoolean(ResultSet rs, int paramIndex) throws SQLException {
		
		// null is treated as false
		return new Boolean(rs.getShort(paramIndex) == 1);
	}

	public static final Boolean getOptBoolean(ResultSet rs, int paramIndex) throws SQLException {
		short ret = rs.getShort(paramIndex);
		// The wasNull check must come after getShort, because getShort returns 0 for NULL and that
		// would look the same as false.
		if (rs.wasNull())
			return null;
		return new Boolean(ret == 1);
	}

	public static int getInteger(ResultSet rs, int paramIndex) throws SQLException {
		return rs.getInt(paramIndex);
	}

	public static Integer getOptInteger(ResultSet rs, int paramIndex) throws SQLException {
		int ret = rs.getInt(paramIndex);
		if (rs.wasNull())
			return null;
		return new Integer(ret);
	}

	/**
	 * Example: with valueIfNull -1, a NULL column returns -1 while a stored 0 returns 0.
	 */
	public static int getOptInt(ResultSet rs, int paramIndex, int valueIfNull) throws SQLException {
		int ret = rs.getInt(paramIndex);
		if (rs.wasNull())
			return valueIfNull;
		return ret;
	}

	public static final long getLong(ResultSet rs, int i) throws SQLException {
		return rs.getLong(i);
	}

	public static Long getOptLong(ResultSet rs, int paramIndex) throws SQLException {
		long ret = rs.getLong(paramIndex);
		if (rs.wasNull())
			return null;
		return ret;
	}

	public static Short getShort(ResultSet rs, int paramIndex) throws SQLException {
		return rs.getShort(paramIndex);
	}

	public static Short getOptShort(ResultSet rs, int paramIndex) throws SQLException {
		short ret = rs.getShort(paramIndex);
		if (rs.wasNull())
			return null;
		return ret;
	}

	public static final Double getOptDouble(ResultSet rs, int paramIndex) throws SQLException {
		double ret = rs.getDouble(paramIndex);
		if (rs.wasNull())
			return null;
		return new Double(ret);
	}

	public static String getString(ResultSet rs, int paramIndex) throws SQLException {
		return rs.getString(paramIndex);
	}

	/**
	 * getString already returns null for SQL NULL, so no wasNull check is needed here.
	 */
	public static String getOptString(ResultSet rs, int paramIndex) throws SQLException {
		return rs.getString(paramIndex);
	}

	public static String getOptCString(ResultSet rs, int paramIndex) throws SQLException {
		String ret = rs.getString(paramIndex);
		if (rs.wasNull())
			return null;
		return ret;
	}

	public static final void setNull(PreparedStatement stmt, int position, int sqlType) throws SQLException {
		stmt.setNull(position, sqlType);
	}

	public static final void setLong(PreparedStatement stmt, int position, long value) throws SQLException {
		stmt.setLong(position, value);
	}

	public static final void setOptLong(PreparedStatement stmt, int position, Long value) throws SQLException {
		if (value == null) {
			setNull(stmt, position, java.sql.Types.BIGINT);
		} else {
			setLong(stmt, position, value.longValue());
		}
	}

	public static final void setInteger(PreparedStatement stmt, int position, int value) throws SQLException {
		stmt.setInt(position, value);
	}

	public static final void setOptInteger(PreparedStatement stmt, int position, Integer value) throws SQLException {
		if (value == null) {
			setNull(stmt, position, java.sql.Types.INTEGER);
		} else {
			setInteger(stmt, position, value.intValue());
		}
	}

	public static final void setOptDbString(PreparedStatement stmt, int position, String value) throws SQLException {
		// for values that are stored in a __CHAR column, need to use setString in DB and setNString in MSSQL
		if (DBTransformUtility.isDB2()) {
			stmt.setString(position, value);
		} else {
			stmt.setNString(position, value);
		}
	}

	/*
	 * set String value in VARCHAR column ignoring the null value
	 */
	public static final void setString(PreparedStatement stmt, int position, String value) throws SQLException {
		// DB2 uses setString (if not used, value inserted into NVARCHAR will be incorrect)
		if (DbAccess.isDB2()) {
			stmt.setString(position, value);
		}
		// MSSQL uses setNString (especially in case of special characters like Japanese characters)
		else {
			stmt.setNString(position, value);
		}
	}

	public static final void setOptString(PreparedStatement stmt, int position, String value) throws SQLException {
		if (value == null) {
			// A null value goes through setNull typed VARCHAR, so neither string setter is called
			// for it.
			setNull(stmt, position, java.sql.Types.VARCHAR);
		} else {
			// DB2 uses setString (if not used, value inserted into NVARCHAR will be incorrect)
			if (DbAccess.isDB2()) {
				stmt.setString(position, value);
			}
			// MSSQL uses setNString (especially in case of special characters like Japanese characters)
			else {
				stmt.setNString(position, value);
			}

		}
	}

	public static final Timestamp getGmtTimestamp(ResultSet rs, int paramIndex) throws SQLException {
		// With GMT_CAL the driver reads the stored value in that calendar's zone rather than the
		// JVM default zone. setGmtTimestamp writes with the same calendar, so a round trip keeps
		// the same instant.
		Timestamp timestamp = rs.getTimestamp(paramIndex, GMT_CAL);
		if (rs.wasNull()) {
			return null;
		}
		return timestamp;
	}

	public static final void setGmtTimestamp(PreparedStatement stmt, int position, Timestamp value) throws SQLException {
		if (value == null) {
			setNull(stmt, position, java.sql.Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(position, value, GMT_CAL);
		}
	}

	public static final Date getGmtTimestampAsDate(ResultSet rs, int i) throws SQLException {
		final Timestamp ret = getGmtTimestamp(rs, i);
		if (ret == null) {
			return null;
		}
		return new java.util.Date(ret.getTime());
	}

	/**
	 * The millisecond value is carried over unchanged. A null date reaches the Timestamp overload
	 * and is bound as a TIMESTAMP NULL.
	 */
	public static final void setGmtTimestamp(PreparedStatement statement, int position, java.util.Date value) throws SQLException {
		Timestamp tsmp = null;
		if (value != null) {
			tsmp = new Timestamp(value.getTime());
		}
		setGmtTimestamp(statement, position, tsmp);
	}

	public static final Date getDate(ResultSet rs, int i) throws SQLException {
		// Read with the same GMT_CAL that setDate writes with, so a stored date maps back to the
		// same millisecond value.
		final java.sql.Date ret = rs.getDate(i, GMT_CAL);

		return ret == null ? null : new java.util.Date(ret.getTime());
	}

	public static final void setDate(PreparedStatement statement, int position, Date value) throws SQLException {
		if (value == null) {
			statement.setNull(position, java.sql.Types.DATE);
		}
		else {
			java.sql.Date date = new java.sql.Date(value.getTime());
			statement.setDate(position, date, GMT_CAL);
		}
	}

	public static final void setShort(PreparedStatement stmt, int position, Short value) throws SQLException {
		stmt.setShort(position, value);
	}

	public static final void setOptShort(PreparedStatement stmt, int position, Short value) throws SQLException {
		if (value == null) {
			setNull(stmt, position, java.sql.Types.SMALLINT);
		} else {
			stmt.setShort(position, value.shortValue());
		}
	}

	/*
	 * This is a helper function to return the given string as DB string:
	 * it escapes any quotes inside the given string with an additional quote.
	 * This method should not be used to format lengthy strings !!!
	 */
	static final String printString(String s) {
		// find any quotes inside the string
		int index = s.indexOf(APO);
		// With no apostrophe in the input, the input is returned as is, without copying.
		if (index == -1) {
			return s;
		}
		// quotes may use the length of string + 1
		StringBuffer buffer = new StringBuffer(s.length() + 1);
		int offset = 0;
		// Each pass copies the text up to the quote and adds one extra apostrophe. Offset stays on
		// the quote, so the quote itself is copied by the next substring. Example: "it's" becomes
		// "it''s".
		while (index != -1) {
			buffer.append(s.substring(offset, index));
			// replace quote with double quote according to sql
			// standards
			buffer.append(APO);
			offset = index;
			// get next quote
			index = s.indexOf(APO, index + 1);
		}
		buffer.append(s.substring(offset));

		return buffer.toString();
	}

	/**
	 * Returned already wrapped in apostrophes, ready to inline into SQL text.
	 */
	public static final String printMaxTimestamp() {
		return "'9999-12-31 23:59:59.997'";
	}

	/**
	 * trim removes the blank padding that a fixed-length CHAR column returns.
	 */
	public static final String getChar(ResultSet rs, int i) throws SQLException {
		String value = null;
		value = rs.getString(i);
		return value.trim();
	}

	/**
	 * value must not be null. Its length in characters is passed as the stream length.
	 */
	public static final void setClobFromString(PreparedStatement statement, int position, String value) throws SQLException {
		StringReader r = new StringReader(value);
		statement.setCharacterStream(position, r, value.length());
	}

	public static final String getClobAsString(ResultSet rs, int i) throws SQLException {
		Clob clob = rs.getClob(i);
		// Clob positions start at 1, so this reads the whole value in one call.
		String ret = clob.getSubString(1L, (int) clob.length());
		return ret;
	}

	public static final void setBlob(PreparedStatement statement, int position, byte[] value) throws SQLException {
		statement.setBytes(position, value);
	}

	public static void addBatchUpdate(PreparedStatement statement) throws SQLException {
		statement.addBatch();
	}

	/** Return the total number of row concerned in the batch update
	 * @param batchResult the array of batch result from an update
	 * @return the total number of row concerned in the batch update
	 */
	private static int logBatchUpdate(int[] batchResult) {
		final String METHOD = "logBatchUpdate";
		int countUpdate = 0;
		int countWrong = 0;
		int countNothing = 0;
		int countUnknown = 0;
		// Only positive counts are summed. SUCCESS_NO_INFO entries are counted but add nothing, so
		// the result can be lower than the number of rows actually changed. Example: {2, 0,
		// SUCCESS_NO_INFO, 1} returns 3.
		for (int i = 0; i < batchResult.length; i++) {
			if (batchResult[i] > 0)
				countUpdate += batchResult[i];
			else if (batchResult[i] == 0)
				countNothing++;
			else if (batchResult[i] == Statement.SUCCESS_NO_INFO)
				countUnknown++;
			else if (batchResult[i] == Statement.EXECUTE_FAILED)
				countWrong++;
		}

		if (LT.isDebugLoggingMode())
			LT.debug(CLASSNAME, METHOD, "Batch result: updates=" + countUpdate + ", nothing=" + countNothing + ", Unknown=" + countUnknown
					+ ", wrong=" + countWrong);

		return countUpdate;
	}

	public enum LockMode { SHARE, EXCLUSIVE };

	/**
	 * Locks table using specific LOCK command issued multiples times if previous unsuccessful.
	 * 
	 * @param conn connection used for locking
	 * @param tableName the table name to lock
	 * @param triesNumber number of tries
	 * @param ignoreIfFailed if the table could not be locked within the given number of tries, do not throw any exception.
	 *  		  use only in case there is no need to ensure the table has been locked.
	 * 
	 * @throws SlmException exception thrown if exceeded the defined number of tries
	 */
	public static final void lockTableTryMultipleTimes(Connection conn, String tableName, int triesNumber, boolean ignoreIfFailed) throws SlmException {
		lockTableTryMultipleTimes(conn, tableName, triesNumber, ignoreIfFailed, DBUtility.LockMode.EXCLUSIVE);
	}

	/**
	 * Locks table using specific LOCK command issued multiples times if previous unsuccessful.
	 * 
	 * @param conn connection used for locking
	 * @param tableName the table name to lock
	 * @param triesNumber number of tries
	 * @param ignoreIfFailed if the table could not be locked within the given number of tries, do not throw any exception.
	 *  		  use only in case there is no need to ensure the table has been locked.
	 * @param mode defines how to lock table
	 * 
	 * @throws SlmException exception thrown if exceeded the defined number of tries
	 */
	public static final void lockTableTryMultipleTimes(Connection conn, String tableName, int triesNumber, boolean ignoreIfFailed, LockMode mode) throws SlmException {
		final String METHOD = "lockTableTryMultipleTimes(Connection,String,int,boolean)";
		int currentTryNumber = 0;
		boolean success = false;
		// At least one attempt is always made, even when triesNumber is 0 or less. With
		// triesNumber 3 there are up to three attempts, with about two seconds of sleep in total.
		while (!success) {
			currentTryNumber++;
			try {
				switch (mode) {
					case SHARE:
						// Only an SQLException triggers a retry. Any other exception from the
						// provider leaves the loop at once.
						providers.get(DbAccess.getDBType()).lockTableShare(conn, tableName);
						break;
					case EXCLUSIVE:
						providers.get(DbAccess.getDBType()).lockTable(conn, tableName);
						break;
					default:
						throw new AssertionError("Not known lock mode: " + mode);
				}
				success = true;
			} catch (SQLException e) {
				if (triesNumber > currentTryNumber) {
					if (LT.isDebugLoggingMode())
						LT.debug(CLASSNAME, METHOD, "Attempt to lock the table " + tableName + " failed at the " + currentTryNumber + ". time");
					// sleep 1 seconds between two tries
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
						// do nothing
					}
				} else {
					// After the last attempt the SQLException is converted to SlmException. With
					// ignoreIfFailed it is dropped instead, and the method returns as if the lock
					// were held.
					if (!ignoreIfFailed)
						throw SqlUtility.sqlToSlmException(e);
					else // do not verify the exception that happened
						success = true;
				}
			}
		}
	}

	/** this function should be called with a valid connection!
	 *  
	 * @param tableName
	 * @param connection valid connection
	 * @param ifCheckExistence When true checks the existence of the table prior carrying out the drop (and don't treat error that the table doesn't exists)
	 * @throws SlmException
	 */
	public static void dropTable(String tableName, Connection connection, boolean ifCheckExistence) throws SlmException {
		final String METHOD = "dropTable(String,Connection,boolean)";

		LT.enter(CLASSNAME, METHOD);
		if (LT.isDebugLoggingMode())
			LT.debug(CLASSNAME, METHOD, "tableName=" + tableName);

		Statement stmt = null;
		try {
			boolean tableExist = true;
			// With ifCheckExistence false the drop is always issued, and a missing table surfaces
			// as SlmException.
			if (ifCheckExistence) {
				tableExist = checkTableExistence(tableName, connection);
			}
			if (LT.isDebugLoggingMode())
				LT.debug(CLASSNAME, "dropTable", "tableExistence=" + tableExist);

			if (tableExist) {
				stmt = connection.createStatement();
				stmt.executeUpdate("drop table " + tableName);
			}
			if (LT.isDebugLoggingMode())
				LT.debug(CLASSNAME, METHOD, "table dropped");
			// The exit trace is written only when no exception occurred.
			LT.exit(CLASSNAME, METHOD);
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/** this function should be called with a valid connection!
	 * 
	 * @param viewName
	 * @param connection valid connection
	 * @param ifCheckExistence When true checks the existence of the view prior carrying out the drop (and don't treat error that the view doesn't exists)
	 * @throws SQLException
	 */
	public static void dropView(String viewName, Connection connection, boolean ifCheckExistence) throws SQLException {
		final String METHOD = "dropView(String,Connection,boolean)";

		LT.enter(CLASSNAME, METHOD);
		if (LT.isDebugLoggingMode())
			LT.debug(CLASSNAME, METHOD, "viewName=" + viewName);

		Statement stmt = null;
		try {
			boolean viewExist = true;
			if (ifCheckExistence) {
				viewExist = checkViewExistence(viewName, connection);
			}
			if (LT.isDebugLoggingMode())
				LT.debug(CLASSNAME, "dropView", "viewExistence=" + viewExist);

			if (viewExist) {
				stmt = connection.createStatement();
				stmt.executeUpdate("drop view " + viewName);
			}
			if (LT.isDebugLoggingMode())
				LT.debug(CLASSNAME, METHOD, "view dropped");
			LT.exit(CLASSNAME, METHOD);
		} catch (SQLException sqle) {
			// Unlike dropTable, the SQLException is rethrown as is rather than converted to
			// SlmException.
			LT.error(METHOD, sqle);
			throw sqle;
		} finally {
			DBUtility.close(stmt);
		}
	}

	public static int sendBatchUpdate(PreparedStatement statement) throws SQLException {
		final String METHOD = "sendBatchUpdate";
		int[] countedRows = null;

		try {
			countedRows = statement.executeBatch();
		} catch (BatchUpdateException bue) {
			String sqlState = bue.getSQLState();
			// A BatchUpdateException with SQLState 02000 or 00000 is treated as a batch that
			// changed nothing, and its update counts are summed as usual. Any other state is
			// rethrown.
			if (sqlState != null && (sqlState.equals(JDBC_NO_ROWS_SQL_STATE_ERROR_CODE) || sqlState.equals(JDBC_SQL_STATE_OK))) {
				// A batch update with no modification has been performed
				if (LT.isDebugLoggingMode())
					LT.debug(CLASSNAME, METHOD, " A batch update with no modification has been performed");
				countedRows = bue.getUpdateCounts();
			} else { // This is an error with the statement
				throw bue;
			}
		}

		// Returns only the summed positive counts computed by logBatchUpdate.
		return logBatchUpdate(countedRows);
	}

	/**
	 * Check if a given record exist in general tables where id is unique key record
	 * 
	 * @param tableName
	 * @param recordId
	 * @return true if a record with the given id exists in the table
	 * @throws SQLException
	 */
	public static boolean checkIfRecordsExists(String tableName, Long recordId) throws SQLException {
		final String METHOD = "checkIfRecordsExists(String,Connection)";
		LT.debug(CLASSNAME, METHOD + " Enter: tableName=" + tableName + " id:" + recordId);

		boolean result = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		Connection connection = null;

		// The name is lowercased with Locale.US so the result does not depend on the default
		// locale. Any apostrophe in the name is doubled by printString.
		String sqlCheck = "select id from " + printString(tableName.toLowerCase(Locale.US)) + " where id = ?";

		try {
			// The connection belongs to the current transaction, so it is not closed here. Only
			// the result set and the statement are closed.
			connection = ((DatabaseTransaction) tx_mgr.getTransaction()).getConnection();
			stmt = connection.prepareStatement(sqlCheck);
			// recordId is unboxed here, so it must not be null.
			setLong(stmt, 1, recordId);
			rs = stmt.executeQuery();
			result = rs.next();
		} catch (SQLException sqle) {
			LT.error(CLASSNAME, METHOD + " - Unable to check whether record with id " + recordId + " exists in table " + tableName, sqle);
			throw sqle;
		} finally {
			close(rs);
			close(stmt);
		}
		return result;
	}

	// These are all function that will pass the call to the provider-specific function
	
	public static final boolean checkViewExistence(String viewName, Connection connection) throws SQLException {
		return providers.get(DbAccess.getDBType()).checkViewExistence(viewName, connection);
	}

	public static final boolean checkTableExistence(String tableName, Connection connection) throws SQLException {
		return providers.get(DbAccess.getDBType()).checkTableExistence(tableName, connection);
	}

	public static final boolean checkIndexExistence(String indexName, Connection connection) throws SQLException {
		return providers.get(DbAccess.getDBType()).checkIndexExistence(indexName, connection);
	}

	public static Timestamp getCurrentGmtTimestamp(Connection conn) throws SQLException, SlmException {
		return providers.get(DbAccess.getDBType()).getCurrentGmtTimestamp(conn);
	}

	/**
	 * Gives the highest id in a table or view, 0 when it holds no row.
	 */
	public static long getMaxIdFromTable(Connection conn, String tableName) throws SQLException {
		Statement stmt = conn.createStatement();
		ResultSet rs = null;
		try {
			// max(id) always yields one row. On an empty table that value is NULL, which getLong
			// reads as 0.
			rs = stmt.executeQuery("select max(id) from " + tableName);
			return rs.next() ? rs.getLong(1) : 0;
		} finally {
			close(rs);
			close(stmt);
		}
	}

	/**
	 * Keeps the locks on a large table at row level, so that a long update does not lock the whole table.
	 */
	public static void disableLockEscalationOnTable(Connection conn, String tableName) throws SQLException {
		// Any type other than DB2 gets the SQL Server ALTER TABLE syntax.
		executeStatement(conn, DbAccess.isDB2() ? "ALTER TABLE " + tableName + " LOCKSIZE ROW"
				: "ALTER TABLE " + tableName + " SET (LOCK_ESCALATION = DISABLE)");
	}

	public static void runRunstatsOnTable(Connection conn, String tableName){
		try {
			// A failure is logged as a warning and swallowed, so gathering statistics never stops
			// the caller's work.
			providers.get(DbAccess.getDBType()).runRunstatsOnTable(conn, tableName);
		} catch (SQLException e) {
			//this statement does not need to stop the insertion to db so we just log a warning:
			LT.warning(CLASSNAME, "runRunstatsOnTable", "Running statistics on table: " + tableName + "failed due to exception: " + e.getMessage());
		}
	}
	
	public static void revalidateObjects(Connection conn, String objectType, String objectSchema, String objectName) throws SQLException{
		providers.get(DbAccess.getDBType()).revalidateObjects(conn, objectType, objectSchema, objectName);
	}

	/**
	 * DANGER!! deletes all data in the column!
	 * This function deletes a column from a table by name according to the DB's syntax
	 * @param conn a live connection
	 * @param tableName the table holding the column. the schema is assumed to be the current schema
	 * @param columnName the name of the column to be deleted
	 * @throws SQLException table does not exist/no permission to delete is connection is locked and can't be refreshed (exit and re-enter session) when holding a table created in the same session
	 */
	public static void deleteColumn(Connection conn, String tableName, String columnName) throws SQLException{
		providers.get(DbAccess.getDBType()).deleteColumn(conn, tableName, columnName);
	}

	/**
	 * This function adds a column to a table according to the DB's syntax. adds to end. can't add not null columns with out defaults to existing columns
	 * @param conn a live connection
	 * @param tableName the table to add the column to. the schema is assumed to be the current schema
	 * @param columnName the name of the column to add
	 * @param columnType the type of the column to add
	 * @throws SQLException table does not exist/no permission to edit
	 */
	public static void addColumn(Connection conn, String tableName, String columnName, String columnType) throws SQLException{
		providers.get(DbAccess.getDBType()).addColumn(conn, tableName, columnName, columnType);
	}

	/**
	 * This function can be used to rename indexes in the DB according to the DB's syntax
	 * @param conn a live connection
	 * @param tableName the table holding the index. the schema is assumed to be the current schema
	 * @param schemaName the schema of the index
	 * @param oldName the current name of the index
	 * @param newName the desired name of the index
	 * @throws SQLException table does not exist/no permission to edit is connection is locked and can't be refreshed (exit and re-enter session) when holding a table created in the same session
	 */
	public static void renameIndex(Connection conn, String tableName, String schemaName, String oldName, String newName) throws SQLException{
		providers.get(DbAccess.getDBType()).renameIndex(conn, tableName, schemaName, oldName, newName);
	}

	/**
	 * This function can be used to rename tables in the DB according to the DB's syntax
	 * @param con a live connection
	 * @param oldName the current name of the table
	 * @param newName the desired name of the table
	 * @throws SQLException table does not exist/no permission to edit is connection is locked and can't be refreshed (exit and re-enter session) when holding a table created in the same session
	 */
	public static void renameTable(Connection con, String oldName, String newName) throws SQLException{
		providers.get(DbAccess.getDBType()).renameTable(con, oldName, newName);
	}


	public static void freezeDate(Connection con, String freezeDate) throws SQLException {
		providers.get(DbAccess.getDBType()).freezeDate(con, freezeDate);
	}

	public static void unfreezeDate(Connection con) throws SQLException {
		providers.get(DbAccess.getDBType()).unfreezeDate(con);
	}
}
