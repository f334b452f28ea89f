package com.ibm.ilmt.core.dao.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the import core's hardware inventory DAOs: statements run in the current transaction and
 * fail with an IBMSlmException carrying the code of the SQL error. Timestamps (java.util.Date) and
 * dates (java.sql.Date) are stored in GMT; a null parameter is given as {@link #nullOf(int)}.
 */
public abstract class HwInventoryDAO extends DAO {

	/**
	 * END_OF_TIME is the stored end of a period that has not ended; the MeasureDAO and VMDAO
	 * queries compare end_time with DBUtility.printMaxTimestamp().
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the end time of a period that has not ended (DBUtility.printMaxTimestamp() in GMT) */
	protected static final Timestamp END_OF_TIME = Timestamp
			.from(LocalDateTime.of(9999, 12, 31, 23, 59, 59, 997000000).toInstant(ZoneOffset.UTC));

	/**
	 * Maps the current row of a result set.
	 */
	protected interface RowMapper<T> {
		T map(ResultSet rs) throws SQLException;
	}

	/** a null statement parameter of the given SQL type */
	private static final class SqlNull {
		private final int sqlType;

		private SqlNull(int sqlType) {
			this.sqlType = sqlType;
		}
	}

	/**
	 * @return the DAO singleton of the class (DAOFactory)
	 */
	public static <T extends HwInventoryDAO> T get(Class<T> daoClass) throws IBMSlmException {
		try {
			return DAOFactory.getOrCreate(daoClass);
		} catch (SlmException e) {
			throw toIBMSlmException(e);
		}
	}

	/**
	 * @return the parameter standing for null of the given java.sql.Types type
	 */
	protected static Object nullOf(int sqlType) {
		// setNull needs the SQL type, and a bare null cannot carry one; it would reach setObject
		// without a type.
		return new SqlNull(sqlType);
	}

	/**
	 * @return the rows of the query
	 */
	protected <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) throws IBMSlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection().prepareStatement(sql);
			setParameters(stmt, params);
			rs = stmt.executeQuery();
			List<T> rows = new ArrayList<T>();
			while (rs.next()) {
				rows.add(mapper.map(rs));
			}
			return rows;
		} catch (SQLException e) {
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			// Closed in finally, so the result set and statement are released even when mapping a
			// row throws; the result set goes first.
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
	}

	/**
	 * @return the first row of the query, null when there is none
	 */
	protected <T> T queryFirst(String sql, RowMapper<T> mapper, Object... params) throws IBMSlmException {
		List<T> rows = query(sql, mapper, params);
		// All rows are still read and mapped; only the first is kept, so the query's order decides
		// which one.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Runs an update, insert or delete.
	 * 
	 * @return the number of rows changed
	 */
	protected int execute(String sql, Object... params) throws IBMSlmException {
		PreparedStatement stmt = null;
		try {
			stmt = connection().prepareStatement(sql);
			setParameters(stmt, params);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Runs an insert into a table whose id the database generates.
	 * 
	 * @return the id of the new row
	 */
	protected long insertRow(String sql, Object... params) throws IBMSlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			setParameters(stmt, params);
			stmt.executeUpdate();
			rs = stmt.getGeneratedKeys();
			// The insert has run but returned no key, so this fails with CODDB2001E and the SQL
			// text.
			if (!rs.next()) {
				throw new IBMSlmException("CODDB2001E", new Object[] { "no id generated", sql });
			}
			return rs.getLong(1);
		} catch (SQLException e) {
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
	}

	/**
	 * @return the connection of the current transaction
	 * @throws IBMSlmException CODDB2005E when no transaction has been started
	 */
	protected static Connection connection() throws IBMSlmException {
		try {
			return getConnection();
		} catch (SlmException e) {
			throw toIBMSlmException(e);
		}
	}

	private static IBMSlmException toIBMSlmException(SlmException e) {
		// Keeps the error code and text parameters of the original and chains it as the cause.
		IBMSlmException exception = new IBMSlmException(e.getErrorCode(), e.getTextParameters());
		exception.initCause(e);
		return exception;
	}

	private static void setParameters(PreparedStatement stmt, Object[] params) throws SQLException {
		// JDBC parameters count from 1, so params[0] is parameter 1.
		for (int i = 0; i < params.length; i++) {
			Object param = params[i];
			// The order of these tests matters: java.sql.Date and java.sql.Timestamp both extend
			// java.util.Date, so dates must be caught first or they would be stored as GMT
			// timestamps.
			if (param instanceof SqlNull) {
				stmt.setNull(i + 1, ((SqlNull) param).sqlType);
			} else if (param instanceof java.sql.Date) {
				DBUtility.setDate(stmt, i + 1, (java.sql.Date) param);
			} else if (param instanceof java.util.Date) {
				// Timestamps land here too, and rebuilding one from getTime() keeps only
				// milliseconds: nanos of 123456789 become 123000000.
				DBUtility.setGmtTimestamp(stmt, i + 1, new Timestamp(((java.util.Date) param).getTime()));
			} else {
				stmt.setObject(i + 1, param);
			}
		}
	}
}
