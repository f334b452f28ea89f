package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * SQL type of a column that is selected generically (such as the columns of the SLM tag export);
 * each type reads its value from a result set. A SQL null gives null.
 */
public enum DBColumnType {

	/** character column, read as String */
	STRING {
		@Override
		public Object getValueFromResultSet(ResultSet rs, int index) throws SQLException {
			// getString already returns null for SQL null.
			return rs.getString(index);
		}
	},
	/** BIGINT column, read as Long */
	BIGINT {
		@Override
		public Object getValueFromResultSet(ResultSet rs, int index) throws SQLException {
			// getLong returns 0 for SQL null, so wasNull must be asked right after this read.
			long value = rs.getLong(index);
			return rs.wasNull() ? null : Long.valueOf(value);
		}
	},
	/** SMALLINT column, read as Short */
	SMALLINT {
		@Override
		public Object getValueFromResultSet(ResultSet rs, int index) throws SQLException {
			short value = rs.getShort(index);
			return rs.wasNull() ? null : Short.valueOf(value);
		}
	},
	/** flag kept as SMALLINT 0/1 (as DBUtility.setBoolean writes it), read as Boolean */
	BOOLEAN {
		@Override
		public Object getValueFromResultSet(ResultSet rs, int index) throws SQLException {
			short value = rs.getShort(index);
			// Only 1 is true; any other non-null value reads as false.
			return rs.wasNull() ? null : Boolean.valueOf(value == 1);
		}
	},
	/** DATE column, read in GMT as java.util.Date */
	DATE {
		@Override
		public Object getValueFromResultSet(ResultSet rs, int index) throws SQLException {
			// The shared calendar is cloned for each read, since Calendar is not thread safe and
			// the driver may change its fields.
			java.sql.Date value = rs.getDate(index, (Calendar) DBDateUtility.GMT_CAL.clone());
			return value == null ? null : new Date(value.getTime());
		}
	},
	/** TIMESTAMP column, read in GMT as java.util.Date */
	TIMESTAMP {
		@Override
		public Object getValueFromResultSet(ResultSet rs, int index) throws SQLException {
			Timestamp value = rs.getTimestamp(index, (Calendar) DBDateUtility.GMT_CAL.clone());
			// A plain Date keeps only the milliseconds of the timestamp.
			return value == null ? null : new Date(value.getTime());
		}
	};

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Reads the value of the column at the given position of the current row.
	 *
	 * @param rs result set positioned on a row
	 * @param index 1-based column position
	 * @return the value, or null for SQL null
	 * @throws SQLException when the column cannot be read
	 */
	public abstract Object getValueFromResultSet(ResultSet rs, int index) throws SQLException;
}
