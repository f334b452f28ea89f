package com.ibm.license.mgmt.dao.slmtag;

import com.ibm.license.mgmt.beans.IBean;
import com.ibm.license.mgmt.dao.slmtag.csv.SlmTagCsvColumn;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Represents one line from CSV file in export SLM Tags History operation.
 */
public class EUMExportHistoryBean implements IBean {

	/** Date formatting stuff */
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * Formatted dates use UTC, not the JVM default time zone.
	 */
	private static final TimeZone TZ = TimeZone.getTimeZone("UTC");
	private static final Calendar GMT_CAL = new GregorianCalendar(TZ);
	/**
	 * SimpleDateFormat keeps mutable state and this instance is shared by all beans, so every
	 * format call below synchronizes on it.
	 */
	private static final SimpleDateFormat dateFormatUTC = new SimpleDateFormat(FORMAT);
	static {
		dateFormatUTC.setCalendar(GMT_CAL);
	}

	private static final String NEW_LINE_WIN = "\r\n";
	private static final String NEW_LINE_NONWIN = "\n";

	/** The name of this class needed by LT. */
	private static final String CLASS_NAME = EUMExportHistoryBean.class.getName();

	/** List of values from table format result table */
	private final Map<SlmTagCsvColumn, Object> values = new HashMap<>();

	/**
	 * Add value of selected column.
	 *
	 * @param column parameter taken from shared list of columns
	 * @param value the value from database
	 */
	public void putValue(SlmTagCsvColumn column, Object value) {
		values.put(column, value);
	}

	/**
	 * Gets single record as CSV line.
	 *
	 * @return all columns from line separated by the given separator, preceded by a line break
	 */
	public String getCSVLine(boolean isWindows, String separator) {
		LT.entry(CLASS_NAME, "getCSVLine()");
		StringBuilder builder = new StringBuilder();

		if (isWindows) {
			builder.append(NEW_LINE_WIN);
		} else {
			builder.append(NEW_LINE_NONWIN);
		}

		int i = 1;
		// Columns are written in enum declaration order, and only those put into the map. i counts
		// the columns written so far, so the separator goes before every column except the first.
		for (SlmTagCsvColumn c : SlmTagCsvColumn.values()) {
			if (values.containsKey(c)) {
				if (i != 1) {
					builder.append(separator);
				}
				Object value = values.get(c);
				if (value == null) {
					value = "";
				}
				if (SlmTagCsvColumn.IP_ADDRESS.equals(c)) {
					String val = (String) value;
					val = splitIpAddress(val.trim());
					builder.append(val);
				} else if (SlmTagCsvColumn.VALUE.equals(c)) {
					Long val = (Long) value;
					// VALUE is held in thousandths. For example, 12345 is written as "12.345",
					// 12005 as "12.005" and 12000 as "12".
					builder.append(val / 1000);
					if (val % 1000 > 0) {
						builder.append(".");
						// fraction is in thousandths, keep leading zeros
						builder.append(String.format("%03d", val % 1000));
					}
				} else if (SlmTagCsvColumn.END_TIME.equals(c)) {
					Calendar cal = DateUtil.gmtCalendar();
					cal.setTimeInMillis(((Date) value).getTime());
					// An end time whose UTC year is 9999 is written as an empty field.
					if (cal.get(Calendar.YEAR) != 9999) {
						synchronized (dateFormatUTC) {
							builder.append(dateFormatUTC.format((Date) value));
						}
					}
				} else if (value instanceof Date) {
					synchronized (dateFormatUTC) {
						builder.append(dateFormatUTC.format((Date) value));
					}
				} else {
					builder.append(value);
				}
				++i;
			}
		}
		LT.exit(CLASS_NAME, "getCSVLine()");

		return builder.toString();
	}

	/**
	 * Gets an instance of this bean from set of columns registered in the DAO.
	 *
	 * @param rs the result set from DAO query
	 * @param columns registered columns
	 * @return value object for single row
	 * @throws SQLException containing any SQL error
	 */
	public static EUMExportHistoryBean getInstanceFromResultSet(ResultSet rs, Set<SlmTagCsvColumn> columns) throws SQLException {
		EUMExportHistoryBean bean = new EUMExportHistoryBean();
		int i = 1;
		// Result set indexes advance only for registered columns, in enum order. The query must
		// therefore select exactly those columns in that same order.
		for (SlmTagCsvColumn c : SlmTagCsvColumn.values()) {
			if (columns.contains(c)) {
				bean.putValue(c, c.getColumnType().getValueFromResultSet(rs, i++));
			}
		}
		return bean;
	}

	/**
	 * Split IP addresses if contains more than one IP address.
	 *
	 * @param ipAddress IP address
	 * @return IP addresses separated by comma
	 */
	@SuppressWarnings("checkstyle:EmptyForIteratorPad")
	private String splitIpAddress(String ipAddress) {
		StringBuilder sb = new StringBuilder();
		// Splits on single whitespace characters. More than one part is wrapped in quotes and
		// joined with ", ", so "a b" becomes "\"a, b\"" and the comma stays inside one CSV field.
		// An empty input yields an empty field.
		String[] spl = ipAddress.split("\\s");
		if (spl.length == 1) {
			sb.append(spl[0]);
		} else if (spl.length > 1) {
			sb.append("\"");
			int i = 1;
			for (String b : spl) {
				if (i != 1) {
					sb.append(", ");
				}
				sb.append(b);
				++i;
			}
			sb.append("\"");
		}
		return sb.toString();
	}
}
