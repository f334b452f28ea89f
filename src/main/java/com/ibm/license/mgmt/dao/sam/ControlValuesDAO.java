package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO of the server settings (sam.control_values): one row per setting with its value, the type of
 * the value, its limits and whether users see it.
 */
public class ControlValuesDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = ControlValuesDAO.class.getName();

	public static final String TABLE_NAME = "sam.control_values";

	/** value_type of a numeric setting */
	private static final int TYPE_NUMERIC = 0;
	/** value_type of a boolean setting */
	private static final int TYPE_BOOLEAN = 1;
	/** value_type of a text setting */
	private static final int TYPE_STRING = 2;

	/**
	 * createVOFromResultSet reads these columns by position, so their order must stay.
	 */
	private static final String ALL = " name, value, value_type, description, value_min, value_max, hidden ";

	private static final String SQL_LOAD_ALL = " SELECT " + ALL + " FROM " + TABLE_NAME + " ORDER BY name ";

	private static final String SQL_SET_VALUE = " UPDATE " + TABLE_NAME + " SET value = ? WHERE name = ? ";

	public ControlValuesDAO() {
		tableName = TABLE_NAME;
	}

	/**
	 * @return all settings, by name
	 */
	public List<ControlValuesVO> loadAll() throws SlmException {
		final String METHOD = "loadAll";
		LT.enter(CLASSNAME, METHOD);
		List<ControlValuesVO> result = new ArrayList<ControlValuesVO>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement(SQL_LOAD_ALL);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		LT.exit(CLASSNAME, METHOD);
		return result;
	}

	/**
	 * Stores a new value of a setting.
	 *
	 * @throws SlmException CODDB2002E when there is no setting of that name
	 */
	public void setValue(String name, String value) throws SlmException {
		final String METHOD = "setValue";
		LT.debug(CLASSNAME, METHOD, "Setting " + name + " to " + value);
		// The value is stored as given whatever the setting's type. A count of 0 means no row has
		// that name.
		if (update(SQL_SET_VALUE, value, name) == 0) {
			LT.error(CLASSNAME, METHOD, "There is no server property " + name);
			throw new SlmException("CODDB2002E", new Object[] { "server property", name });
		}
	}

	@Override
	protected ControlValuesVO createVOFromResultSet(ResultSet rs) throws SQLException {
		int i = 1;
		// name is read as required. value, description and the limits may be null.
		String name = DBUtility.getString(rs, i++);
		String value = DBUtility.getOptString(rs, i++);
		int valueType = DBUtility.getInteger(rs, i++);
		String description = DBUtility.getOptString(rs, i++);
		Long valueMin = DBUtility.getOptLong(rs, i++);
		Long valueMax = DBUtility.getOptLong(rs, i++);
		boolean hidden = DBUtility.getBoolean(rs, i++);
		return new ControlValuesVO(name, value, valueType, description, valueMin, valueMax, hidden);
	}

	/**
	 * One server setting. Numeric settings (value type 0) have limits; the others have none.
	 */
	public static class ControlValuesVO extends PersistentVO {

		private final String name;
		private String value;
		private final Integer valueType;
		private final String description;
		private final Long valueMin;
		private final Long valueMax;
		private final boolean hidden;

		public ControlValuesVO(String name, String value, int valueType, String description, Long valueMin,
				Long valueMax, boolean hidden) {
			this.name = name;
			this.value = value;
			// Boxed from an int, so it is never null when built through this constructor, which
			// getTypeDesc relies on.
			this.valueType = valueType;
			this.description = description;
			this.valueMin = valueMin;
			this.valueMax = valueMax;
			this.hidden = hidden;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * @return 0 numeric, 1 boolean, 2 string
		 */
		public Integer getValueType() {
			return valueType;
		}

		/**
		 * @return the name of the value type: "numeric", "boolean" or "string"
		 */
		public String getTypeDesc() {
			// Type codes other than 0, 1 and 2 give "unknown".
			switch (valueType.intValue()) {
			case TYPE_NUMERIC:
				return "numeric";
			case TYPE_BOOLEAN:
				return "boolean";
			case TYPE_STRING:
				return "string";
			default:
				return "unknown";
			}
		}

		/**
		 * @return the smallest value allowed; the smallest long when there is no limit
		 */
		public Long getValueMin() {
			// A missing limit becomes the long range end, so callers can compare without null
			// checks. toString still shows the stored null.
			return valueMin == null ? Long.valueOf(Long.MIN_VALUE) : valueMin;
		}

		/**
		 * @return the greatest value allowed; the greatest long when there is no limit
		 */
		public Long getValueMax() {
			return valueMax == null ? Long.valueOf(Long.MAX_VALUE) : valueMax;
		}

		/**
		 * @return whether the setting is kept from users (not listed, not readable by name)
		 */
		public boolean isHidden() {
			return hidden;
		}

		@Override
		public String toString() {
			// Prints the stored limits, null when there is none, unlike getValueMin and
			// getValueMax.
			return "ControlValuesVO [name=" + name + ", value=" + value + ", valueType=" + valueType
					+ ", description=" + description + ", valueMin=" + valueMin + ", valueMax=" + valueMax
					+ ", hidden=" + hidden + "]";
		}
	}
}
