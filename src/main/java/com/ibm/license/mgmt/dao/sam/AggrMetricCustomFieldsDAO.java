/*
 * Manages user-defined custom fields for aggregated metrics, where each field is a row in
 * sam.metric_custom_fields plus a column named metric_custom_field_<id> in
 * adm.aggr_metric_thresholds. createCustomField and removeCustomField both take an exclusive lock
 * on the thresholds table before changing either table, and use the row id to name the column.
 * findAll loads every field into value objects keyed by id. Each value object builds its column
 * names from that id and formats a report bean's stored value according to its CustomFieldType.
 */
package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.beans.report.ReportBean;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Aggregated Metric Custom Fields DAO
 *
 */
public class AggrMetricCustomFieldsDAO extends DAO {

	/**
	 * FLOAT values are kept as bigint scaled by this factor. getFormatedCustomFieldValue divides
	 * by it, so a stored 12345 is shown as "12.345".
	 */
	public static final int floatNumberMultiplyFactor = 1000;
	
	public static final String CLASS_NAME = AggrMetricCustomFieldsDAO.class.getName();

	// Simple table name
	private static final String TABLE_NAME = " sam.metric_custom_fields ";

	/**
	 * The column order here must match the reading order in createVOFromRSet: id, then name, then
	 * type.
	 */
	private static final String ALL = "id,name,type";

	// SQL statements
	private static final String SQL_FIND_ALL =             " select " + ALL
	+ " from " + TABLE_NAME
	+ " order by id ";

	/**
	 * Looks a field up by its (name, type) pair. createCustomField uses only the first matching
	 * row.
	 */
	private static final String SQL_FIND_ID =             " select id"
			+ " from " + TABLE_NAME
			+ " where name = ? and type = ? ";

	private static final String SQL_DELETE = 
		" delete from " + TABLE_NAME
		+ " where id = ? ";

	private static final String SQL_INSERT = " insert into " + TABLE_NAME +
			" (name, type)" +
			" values (?,?)" ;

	/**
	 * Delete given field by id and its column in aggr_metric_thresholds
	 */
	public void removeCustomField(Long id) throws SlmException {
		LT.debug("removeCustomFiled(" + id + ")");
		PreparedStatement stmt = null;
		Connection con = null;
		try {
			con = getConnection();
			// The exclusive lock is taken before the delete, so the field row and its thresholds
			// column are removed while the table is locked.
			DBUtility.lockTableTryMultipleTimes(con, " adm.aggr_metric_thresholds ", 3, true, DBUtility.LockMode.EXCLUSIVE);
			
			stmt = con.prepareStatement(SQL_DELETE);
			DBUtility.setLong(stmt, 1, id);
			stmt.executeUpdate();
			
			// The column name is built from the same id as getColumnName, so it names the column
			// that createCustomField added.
			DBUtility.deleteColumn(con, " adm.aggr_metric_thresholds ", "metric_custom_field_" + id);
		}
		catch (SQLException sqle) {
			LT.error(CLASS_NAME, "removeCustomFiled", sqle);
			throw SqlUtility.sqlToSlmException(sqle);
		}
		finally {
			DBUtility.close(stmt);
		}

	}

	/**
	 * Create a custom field column in aggr_metric_thresholds.
	 * @param name - of field
	 * @param type - type of field
	 * @param updateMetricsCustomFieldsTable - whether to update MetricsCustomFieldsTable
	 * @return id of the custom field
	 */
	public Long createCustomField(String name, CustomFieldType type, boolean updateMetricsCustomFieldsTable) throws SlmException{
		LT.debug("createCustomField(" + name + "," + type.getType() + ")");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = null;
		Long id = null;
		try {
			con = getConnection();
			DBUtility.lockTableTryMultipleTimes(con, " adm.aggr_metric_thresholds ", 3, true, DBUtility.LockMode.EXCLUSIVE);
			
			// When this flag is false, the row must already exist. Otherwise the lookup below
			// finds nothing and an SlmException is thrown.
			if(updateMetricsCustomFieldsTable) {
				stmt = con.prepareStatement(SQL_INSERT);
				DBUtility.setString(stmt, 1, name);
				DBUtility.setString(stmt, 2, type.getType());
				stmt.executeUpdate();
				// Closed here because the variable is reused for the lookup, and the finally block
				// closes only the last statement assigned to it.
				DBUtility.close(stmt);
			}
			
			stmt = con.prepareStatement(SQL_FIND_ID );
			DBUtility.setString(stmt, 1, name);
			DBUtility.setString(stmt, 2, type.getType());
			rs = stmt.executeQuery();
			
			// The id comes from the database, whether the row was just inserted or was already
			// there.
			if(rs.next()) {
				id = rs.getLong(1);
			} else {
				throw new SlmException("createCustomField: Field with name " + name + " and type " + type + " does not exists.");
			}
			
			// The column type comes from the enum, so for example a FLOAT field gets a bigint
			// column.
			DBUtility.addColumn(con, " adm.aggr_metric_thresholds ", "metric_custom_field_" + id, type.getDatabaseType());
		} catch (SQLException sqle) {
			LT.error(CLASS_NAME, "removeCustomFiled", sqle);
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return id;
	}

	/**
	 * Returns an empty map when the table has no rows. Because the result is a HashMap, the order
	 * by id in the query is not kept.
	 */
	public Map<Long, AggrMetricCustomFieldsVO> findAll() throws SlmException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = getConnection();
		Map<Long, AggrMetricCustomFieldsVO> results = new HashMap<Long, AggrMetricCustomFieldsDAO.AggrMetricCustomFieldsVO>();

		try {

			stmt = conn.prepareStatement(SQL_FIND_ALL);
			rs = stmt.executeQuery();

			while (rs.next()) {
				AggrMetricCustomFieldsVO vo = createVOFromRSet(rs);
				results.put(vo.getOid(), vo);
			}

		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return results;

	}

	private AggrMetricCustomFieldsVO createVOFromRSet(ResultSet rs)
			throws SQLException {
		int i = 1;
		AggrMetricCustomFieldsVO vo = new AggrMetricCustomFieldsVO();
		vo.setOid(DBUtility.getLong(rs, i++));
		vo.setName(DBUtility.getString(rs, i++));
		// getInstanceByValue throws IllegalArgumentException for an unknown stored type. That is
		// not an SQLException, so it reaches the caller without being converted.
		vo.setType(CustomFieldType.getInstanceByValue(DBUtility.getString(rs, i++)));
		return vo;
	}

	public static class AggrMetricCustomFieldsVO extends DAO.PersistentVO {

		private String name;
		private CustomFieldType type;

		public AggrMetricCustomFieldsVO() {
		}

		public AggrMetricCustomFieldsVO(long id, String name, String type) {
			this.oid = id;
			this.name = name;
			this.type = CustomFieldType.getInstanceByValue(type);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public CustomFieldType getType() {
			return type;
		}

		public void setType(CustomFieldType type) {
			this.type = type;
		}

		/**
		 * All three names are derived from oid. The first is the database column, the second is
		 * used on the API side, and the third is qualified with the amt alias for filters.
		 */
		public String getColumnName() {
			return "metric_custom_field_" + oid;
		}

		public String getAPIColumnName() {
			return "custom_field_" + oid;
		}

		public String getFilterColumnName() {
			return "amt.metric_custom_field_" + oid ;
		}



		@Override
		public String toString() {
			return "AggrMetricCustomFieldsVO [name=" + name + ", type="
			+ type.getType() + ", oid=" + oid + "]";
		}


		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The hash depends only on oid, which keeps it consistent with equals.
			result = prime * result + (new Long(oid)).hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AggrMetricCustomFieldsVO other = (AggrMetricCustomFieldsVO) obj;
			// An object with oid 0 is never equal to another instance, even one with the same oid,
			// name and type. Only the identity check above can make it equal.
			if(oid == 0 || other.oid == 0)
				return false;
			else if(oid == other.oid)
				return true;
			else
				return false;

		}

		/**
		 * Reads this field's entry from the bean's custom field map by getColumnName and returns
		 * null when the entry is missing. DATE, FLOAT and INTEGER values become strings, and the
		 * casts assume the map holds a Date for DATE and a Long for the other two. Any other type
		 * is returned as stored.
		 */
		public Object getFormatedCustomFieldValue(DateFormat dateTimeOutputFormat, ReportBean bean) {

			if(type.equals(CustomFieldType.DATE)) {
				String stringDate = null;
				if(bean.getCustomFieldsMap().get(getColumnName()) != null) {
					Date d =   (Date) bean.getCustomFieldsMap().get(getColumnName());
					stringDate = dateTimeOutputFormat.format(d);
				}
				return stringDate;
			} else if(type.equals(CustomFieldType.FLOAT)) {
				String s = null;
				if(bean.getCustomFieldsMap().get(getColumnName()) != null) {
					Long l =   (Long) bean.getCustomFieldsMap().get(getColumnName());
					BigDecimal d = BigDecimal.valueOf(l.longValue());
					// The division by 1000 is exact within DECIMAL128. A stored 2000 gives "2" and
					// -5 gives "-0.005".
					d = d.divide(BigDecimal.valueOf(floatNumberMultiplyFactor), MathContext.DECIMAL128);
					s = d.toString();
				}
				return s;
			} else if(type.equals(CustomFieldType.INTEGER)) {
				String s = null;
				if(bean.getCustomFieldsMap().get(getColumnName()) != null) {
					Long l =   (Long) bean.getCustomFieldsMap().get(getColumnName());
					s = l.toString();
				}
				return s;
			}

			else //return data fetched from DB
				return bean.getCustomFieldsMap().get(getColumnName());
		}





	}

}
