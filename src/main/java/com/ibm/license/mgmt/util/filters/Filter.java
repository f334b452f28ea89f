package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A filter comparing a column with a single value.
 */
public class Filter extends AbstractFilter {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Relative date operators, handled by dao.util.RelativeDateFilter */
	public static final Set<String> relativeDateOperators = unmodifiable(
			"last", "next", "starting", "ending");

	/** Relative date operators whose value is a moment ago (-P..) or ahead (+P..) of now */
	public static final Set<String> relativeDateAheadOperators = unmodifiable(
			"starting", "ending");

	/** Operators valid on string columns */
	public static final Set<String> stringOperators = unmodifiable(
			"strContains", "strNotContains", "strStartsWith", "srtNotStartsWith",
			"strEndsWith", "strNotEndWith", "strEquals", "strNotEquals", "strExactMatch",
			"is null", "is not null", "in", "not in");

	/** Operators valid on numeric columns */
	public static final Set<String> numericOperators = unmodifiable(
			"=", "!=", "<", "<=", ">", ">=", "is null", "is not null", "in", "not in");

	/** Operators valid on date columns */
	public static final Set<String> dateOperators = unmodifiable(
			"=", "!=", "<", "<=", ">", ">=", "is null", "is not null", "in", "not in",
			"last", "next", "starting", "ending");

	private final Object value;

	/**
	 * A filter joined with "and".
	 */
	public Filter(String columnName, String operator, Object value) {
		this(columnName, operator, value, "and");
	}

	public Filter(String columnName, String operator, Object value, String connector) {
		super(columnName, operator, connector);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public Object getSQLQuotedValue() {
		// The leading space lets the literal follow the operator directly.
		return " " + toSQLLiteral(value);
	}

	/**
	 * @return whether a string comparison keeps the case (exact match) instead of ignoring it
	 */
	public boolean isCaseSensitive() {
		// Only strExactMatch keeps the case; every other string operator ignores it.
		return "strExactMatch".equals(operator);
	}

	private static Set<String> unmodifiable(String... operators) {
		// A HashSet is used for membership tests only; the order of the operators is not kept.
		return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(operators)));
	}
}
