package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.pdf.Copyright;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * One condition of a filtering statement: a column, an operator and a value,
 * joined to the previous condition with a connector ("and" / "or").
 * dao.util.FilterHelper turns a list of them into a SQL where clause.
 */
public abstract class AbstractFilter {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Timestamps are stored in GMT, so literals are written in GMT too. */
	private static final DateTimeFormatter GMT_TIMESTAMP =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).withZone(ZoneOffset.UTC);

	private String columnName;

	/**
	 * The operator; interned, because FilterHelper compares it with {@code ==}
	 * against the operator literals.
	 */
	protected String operator;

	private final String connector;

	protected AbstractFilter(String columnName, String operator, String connector) {
		this.columnName = columnName;
		this.operator = operator == null ? null : operator.intern();
		// A null connector means "and". Locale.US keeps "OR" becoming "or" whatever the default
		// locale.
		this.connector = connector == null ? "and" : connector.toLowerCase(Locale.US);
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getOperator() {
		return operator;
	}

	/**
	 * @return "and" or "or", lower case
	 */
	public String getConnector() {
		return connector;
	}

	/**
	 * @return the value as given to the filter
	 */
	public abstract Object getValue();

	/**
	 * @return the value as a SQL literal (or list of literals) ready to follow the operator
	 */
	public abstract Object getSQLQuotedValue();

	/**
	 * @return the value as text with single quotes doubled, to be put between quotes in SQL
	 */
	public String getEscapedValue() {
		Object value = getValue();
		// A null value gives an empty string, not the text "null".
		return value == null ? "" : escape(String.valueOf(value));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + connector + " " + columnName + " " + operator + " " + getValue() + "]";
	}

	/**
	 * Doubles the single quotes of a text put in a SQL string literal.
	 */
	protected static String escape(String text) {
		return text.replace("'", "''");
	}

	/**
	 * Writes one value as a SQL literal: numbers as they are, booleans as 1/0,
	 * dates as quoted GMT timestamps (java.sql.Date as a quoted day), anything else
	 * as a quoted and escaped (national on MSSQL) string.
	 */
	protected static String toSQLLiteral(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Number) {
			return value.toString();
		}
		if (value instanceof Boolean) {
			// Written as 1/0 rather than true/false.
			return ((Boolean) value).booleanValue() ? "1" : "0";
		}
		// Must come before the Date check, because java.sql.Date is a Date. Its text is the day
		// only, e.g. '2017-05-28'.
		if (value instanceof java.sql.Date) {
			return "'" + value + "'";
		}
		if (value instanceof Date) {
			// Timestamps land here too, so any precision finer than a millisecond is dropped.
			return "'" + formatGmt((Date) value) + "'";
		}
		return DBTransformUtility.Nprefix() + "'" + escape(value.toString()) + "'";
	}

	/**
	 * @return the moment as "yyyy-MM-dd HH:mm:ss.SSS" in GMT
	 */
	protected static String formatGmt(Date date) {
		// For example, epoch millisecond 0 gives "1970-01-01 00:00:00.000", whatever the server's
		// zone.
		return GMT_TIMESTAMP.format(Instant.ofEpochMilli(date.getTime()));
	}
}
