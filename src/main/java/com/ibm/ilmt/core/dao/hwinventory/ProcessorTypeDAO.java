package com.ibm.ilmt.core.dao.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The processor types of the PVU table (ibm.processor_type) and their PVUs per core by period
 * (ibm.vut). Each type has internal values (vendor, brand, type, model), which the capacity scan's
 * processor qualifier is matched with, and display values.
 */
public class ProcessorTypeDAO extends HwInventoryDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** id of the processor type of processors not found in the PVU table */
	public static final long UNKNOWN_PROCESSOR_TYPE_ID = 1L;

	public static final String TABLE_NAME = "ibm.processor_type";

	private static final String VALUE_UNITS_TABLE_NAME = "ibm.vut";

	private static final String SQL_FIND = "select id, vendor_disp_value, brand_disp_value, type_disp_value,"
			+ " model_disp_value from " + TABLE_NAME + " where id = ?";

	/**
	 * This is an inner join: a type with no ibm.vut period holding the day is left out, and one
	 * with two such periods appears twice. Periods are half-open, [start_date, end_date).
	 */
	private static final String SQL_FIND_WITH_VALUE_UNITS_AT = "select pt.id, pt.vendor_int_value, pt.brand_int_value,"
			+ " pt.type_int_value, pt.model_int_value, v.value_units from " + TABLE_NAME + " pt join "
			+ VALUE_UNITS_TABLE_NAME + " v on v.processor_type_id = pt.id where v.start_date <= ? and v.end_date > ?"
			+ " order by pt.id";

	/**
	 * A processor type: display values when loaded by id; internal values and the PVUs per core of a
	 * day when loaded with the PVU table.
	 */
	public static class ProcessorTypeVO extends PersistentVO {

		private String vendor;
		private String brand;
		private String type;
		private String model;
		private Integer valueUnits;

		public String getVendor() {
			return vendor;
		}

		public String getBrand() {
			return brand;
		}

		public String getType() {
			return type;
		}

		public String getModel() {
			return model;
		}

		/** @return the PVUs per core, null when loaded by id */
		public Integer getValueUnits() {
			return valueUnits;
		}
	}

	/**
	 * Both mappers fill the same fields. After findById they hold display values, after
	 * findAllWithValueUnitsAt internal ones, so the getters' meaning depends on how the VO was
	 * loaded.
	 */
	private static final RowMapper<ProcessorTypeVO> DISPLAY_MAPPER = new RowMapper<ProcessorTypeVO>() {
		public ProcessorTypeVO map(ResultSet rs) throws SQLException {
			ProcessorTypeVO vo = new ProcessorTypeVO();
			vo.setOid(DBUtility.getLong(rs, 1));
			vo.vendor = DBUtility.getOptString(rs, 2);
			vo.brand = DBUtility.getOptString(rs, 3);
			vo.type = DBUtility.getOptString(rs, 4);
			vo.model = DBUtility.getOptString(rs, 5);
			return vo;
		}
	};

	private static final RowMapper<ProcessorTypeVO> INTERNAL_MAPPER = new RowMapper<ProcessorTypeVO>() {
		public ProcessorTypeVO map(ResultSet rs) throws SQLException {
			ProcessorTypeVO vo = new ProcessorTypeVO();
			vo.setOid(DBUtility.getLong(rs, 1));
			vo.vendor = DBUtility.getOptString(rs, 2);
			vo.brand = DBUtility.getOptString(rs, 3);
			vo.type = DBUtility.getOptString(rs, 4);
			vo.model = DBUtility.getOptString(rs, 5);
			// Only this mapper sets valueUnits; a null column stays null.
			vo.valueUnits = DBUtility.getOptInteger(rs, 6);
			return vo;
		}
	};

	/**
	 * @return the processor type with its display values, null when there is none
	 */
	public ProcessorTypeVO findById(long oid) throws IBMSlmException {
		return queryFirst(SQL_FIND, DISPLAY_MAPPER, Long.valueOf(oid));
	}

	/**
	 * @return the processor types with their internal values and the PVUs per core the PVU table
	 *         gives them on the day
	 */
	public List<ProcessorTypeVO> findAllWithValueUnitsAt(java.sql.Date day) throws IBMSlmException {
		// The day fills both bounds; as a java.sql.Date it is set by DBUtility.setDate, not as a
		// GMT timestamp.
		return query(SQL_FIND_WITH_VALUE_UNITS_AT, INTERNAL_MAPPER, day, day);
	}
}
