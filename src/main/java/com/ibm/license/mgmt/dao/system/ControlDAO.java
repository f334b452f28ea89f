package com.ibm.license.mgmt.dao.system;

import com.ibm.ilmt.common.util.constants.ControlConstants;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ControlDAO extends DAO {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASS_NAME = ControlDAO.class.getName();

	private static final String TABLE_NAME = " adm.control ";

	private static final String ALL_CONTROLS_VIEW_NAME = " adm.control_all_v ";

	
	/**
	 * The placeholder is swapped for a table or view name before the statement is prepared,
	 * because JDBC cannot bind a table name as a parameter. Only the name is bound.
	 */
	private static final String SQL_GET_VALUE = " select value "
			+ " from %QUERY_PLACEHOLDER_0% where name = ? ";

	/**
	 * A name without an existing row matches nothing. This statement never inserts one.
	 */
	private static final String SQL_SET_VALUE = " update " + TABLE_NAME
			+ " set value = ? " + " where name = ? ";

	private static final String SQL_DELETE_VALUE = " delete from " + TABLE_NAME
			+ " where name = ? ";
	
	

	/**
	 * Deletes the value associated with the specified name.
	 * 
	 * @param name
	 *            - name
	 */
	public void deleteValue(String name) throws SlmException {

		LT.debug("deleteValue(" + name + ", " + name + ")");

		PreparedStatement stmt = null;
		Connection con = null;

		try {

			con = getConnection();

			stmt = con.prepareStatement(SQL_DELETE_VALUE);
			DBUtility.setString(stmt, 1, name);

			stmt.executeUpdate();

		} catch (SQLException e) {
			LT.error(CLASS_NAME, "deleteValue", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}

	}

	/**
	 * Retrieves the value associated with the specified name.
	 * 
	 * @param name
	 *            - name
	 * @return value associated with the specified name.
	 */
	public String getValue(String name) throws SlmException {

		String query = SQL_GET_VALUE;
		// A null name skips the membership check and is looked up in the table.
		String tableName = TABLE_NAME;
		
		// Core constants are read from the view over all controls
		if (name != null && ControlConstants.allILMTCoreConstants.contains(name)) {
			tableName = ALL_CONTROLS_VIEW_NAME;
		}
		
		LT.debug("getValue(" + name + ")");

		String result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = null;

		try {

			con = getConnection();

			stmt = con.prepareStatement(query.replace("%QUERY_PLACEHOLDER_0%", tableName));
			DBUtility.setString(stmt, 1, name);

			rs = stmt.executeQuery();

			// Only the first row is read. A missing name and a stored null value both return null.
			if (rs.next()) {
				result = rs.getString(1);
			}

		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return result;
	}

	/**
	 * Sets the value associated with the specified name. If there is already a value associated with
	 * the specified name, it is replaced with the specified value.
	 * 
	 * @param name
	 *            - name
	 * @param value
	 *            - value to be set
	 */
	public void setValue(String name, String value) throws SlmException {

		LT.debug("setValue(" + name + ", " + value + ")");

		PreparedStatement stmt = null;
		Connection con = null;

		try {

			con = getConnection();

			stmt = con.prepareStatement(SQL_SET_VALUE);
			// Bind order follows SQL_SET_VALUE: the new value first, then the name in the where
			// clause.
			DBUtility.setString(stmt, 1, value);
			DBUtility.setString(stmt, 2, name);

			stmt.executeUpdate();

		} catch (SQLException e) {
			LT.error(CLASS_NAME, "setValue", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}

	}

	/**
	 * The oid is used as the control name. A control that does not exist still yields a ControlVO,
	 * with a null value.
	 */
	public PersistentVO load(String oid) throws SlmException {

		LT.debug("load(" + oid + ")");

		PersistentVO pvo = null;
		String value = getValue(oid);

		pvo = new ControlVO(oid, value);

		return pvo;
	}

	/**
	 * Name and value pair for one control, built by load from getValue.
	 */
	public static class ControlVO extends PersistentVO {
		/**
		 * @param value
		 *            the value to set
		 */
		public void setValue(String value) {
			this.value = value;
		}

		private String name;
		private String value;

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer();
			sb.append("(name=").append(name).append(", value=").append(value).append(")");
			return sb.toString();
		}

		public ControlVO(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

}
