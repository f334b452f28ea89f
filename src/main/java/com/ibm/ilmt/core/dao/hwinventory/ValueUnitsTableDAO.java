package com.ibm.ilmt.core.dao.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.Date;
import java.sql.Types;

/**
 * Writes an imported PVU table: the processor types (ibm.processor_type) with their internal values
 * (matched with the capacity scans) and display values, and the PVUs per core of each type by
 * period (ibm.vut, from start_date until the day before end_date).
 */
public class ValueUnitsTableDAO extends HwInventoryDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String SQL_UPDATE_PROCESSOR_TYPE = "update " + ProcessorTypeDAO.TABLE_NAME
			+ " set vendor_int_value = ?, brand_int_value = ?, type_int_value = ?, model_int_value = ?,"
			+ " vendor_disp_value = ?, brand_disp_value = ?, type_disp_value = ?, model_disp_value = ? where id = ?";

	private static final String SQL_INSERT_PROCESSOR_TYPE = "insert into " + ProcessorTypeDAO.TABLE_NAME
			+ " (vendor_int_value, brand_int_value, type_int_value, model_int_value,"
			+ " vendor_disp_value, brand_disp_value, type_disp_value, model_disp_value, id)"
			+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String SQL_DELETE_VALUE_UNITS = "delete from ibm.vut where processor_type_id = ?";

	private static final String SQL_INSERT_VALUE_UNITS = "insert into ibm.vut"
			+ " (processor_type_id, start_date, end_date, value_units) values (?, ?, ?, ?)";

	/**
	 * Stores the processor type under its id: its values are replaced when the type exists.
	 *
	 * @param internal vendor, brand, type and model as the capacity scans are matched with them
	 * @param display vendor, brand, type and model as they are shown
	 */
	public void saveProcessorType(long id, String[] internal, String[] display) throws IBMSlmException {
		// One array serves both statements because each takes the eight values first and the id
		// last, in the same order.
		Object[] params = new Object[] { text(internal[0]), text(internal[1]), text(internal[2]), text(internal[3]),
				text(display[0]), text(display[1]), text(display[2]), text(display[3]), Long.valueOf(id) };
		// Update first: zero updated rows means no type has this id yet, so it is inserted under
		// the same id with the same values.
		if (execute(SQL_UPDATE_PROCESSOR_TYPE, params) == 0) {
			execute(SQL_INSERT_PROCESSOR_TYPE, params);
		}
	}

	/**
	 * A null value is passed as nullOf(Types.VARCHAR) instead of a bare null, so the parameter
	 * still carries a string type.
	 */
	private static Object text(String value) {
		return value == null ? nullOf(Types.VARCHAR) : value;
	}

	/**
	 * Removes all periods of PVUs per core of the processor type.
	 */
	public void deleteValueUnits(long processorTypeId) throws IBMSlmException {
		// Removes every period of the type whatever its dates; a type with no periods is left as
		// it was.
		execute(SQL_DELETE_VALUE_UNITS, Long.valueOf(processorTypeId));
	}

	/**
	 * Stores the PVUs per core of the processor type from the start date until the day before the end
	 * date.
	 */
	public void insertValueUnits(long processorTypeId, Date startDate, Date endDate, int valueUnits)
			throws IBMSlmException {
		// The end date is exclusive: with start d1 and end d5 the rate covers d1 to d4.
		execute(SQL_INSERT_VALUE_UNITS, Long.valueOf(processorTypeId), startDate, endDate, Integer.valueOf(valueUnits));
	}
}
