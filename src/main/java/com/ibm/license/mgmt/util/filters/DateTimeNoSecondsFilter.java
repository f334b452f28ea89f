package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.Timestamp;

/**
 * A filter comparing a date-time column with a moment to the minute:
 * the seconds of the value are dropped and the column is compared with
 * the whole minute, e.g. "= 10:15" takes every moment from 10:15:00 to 10:15:59.999.
 */
public class DateTimeNoSecondsFilter extends AbstractFilter {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long MINUTE = 60L * 1000L;

	private final Timestamp value;

	/**
	 * A filter joined with "and".
	 */
	public DateTimeNoSecondsFilter(String columnName, String operator, Timestamp value) {
		this(columnName, operator, value, "and");
	}

	public DateTimeNoSecondsFilter(String columnName, String operator, Timestamp value, String connector) {
		super(columnName, operator, connector);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	/**
	 * @return the value without seconds, as a quoted GMT timestamp
	 */
	@Override
	public Object getSQLQuotedValue() {
		return " " + toSQLLiteral(new Timestamp(minuteStart()));
	}

	/**
	 * @return the condition on the column, e.g. "col >= '2017-05-28 17:10:00.000'"
	 */
	public String getSQLForOperatorAndValue() {
		String column = getColumnName();
		// These operators use no value, so the value may be null here.
		if ("is null".equals(operator) || "is not null".equals(operator)) {
			return column + " " + operator;
		}
		String start = toSQLLiteral(new Timestamp(minuteStart()));
		String next = toSQLLiteral(new Timestamp(minuteStart() + MINUTE));
		switch (operator) {
			case "=":
			case "==":
				return column + " >= " + start + " and " + column + " < " + next;
			case "!=":
				return column + " < " + start + " or " + column + " >= " + next;
			case ">":
				// "> 10:15" means after the whole minute, so the range starts at 10:16:00.
				return column + " >= " + next;
			case ">=":
				return column + " >= " + start;
			case "<":
				return column + " < " + start;
			case "<=":
				// "<= 10:15" takes in the whole minute, so the column must be before 10:16:00.
				return column + " < " + next;
			default:
				throw new IllegalStateException("Operator " + operator + " is not valid for date-time column " + column);
		}
	}

	private long minuteStart() {
		// floorDiv rounds moments before 1970 down rather than toward zero. For example,
		// 10:15:42.500 gives 10:15:00.000.
		return Math.floorDiv(value.getTime(), MINUTE) * MINUTE;
	}
}
