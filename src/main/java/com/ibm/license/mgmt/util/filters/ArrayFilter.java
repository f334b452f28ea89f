package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Arrays;
import java.util.Collections;

/**
 * A filter comparing a column with a set of values ("in" / "not in").
 * Null values of the set stand for "no value": they are left out of the SQL list
 * and make the filter include the rows where the column is null.
 */
public class ArrayFilter extends AbstractFilter {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private Object[] array;

	public ArrayFilter(String columnName, String operator, Object[] array, String connector) {
		super(columnName, operator, connector);
		// A null array becomes an empty one, so the loops and isNullIncluded never see null.
		this.array = array == null ? new Object[0] : array;
	}

	/**
	 * @return whether the operator takes a set of values
	 */
	public static boolean isArrayOperator(String operator) {
		return "in".equals(operator) || "not in".equals(operator);
	}

	/**
	 * @return the values, as the array given (a Long[] for numeric filters)
	 */
	@SuppressWarnings("unchecked")
	public <T> T[] getArray() {
		// Unchecked: if T does not match the array's runtime type, the caller gets a
		// ClassCastException.
		return (T[]) array;
	}

	public void setLongArrayValue(Long[] values) {
		// Null becomes an empty Long[], so a caller reading getArray as Long[] still works.
		this.array = values == null ? new Long[0] : values;
	}

	/**
	 * @return whether the filter also takes the rows where the column is null
	 */
	public boolean isNullIncluded() {
		// Arrays.asList accepts null elements, so contains(null) finds them.
		return Arrays.asList(array).contains(null);
	}

	/**
	 * @return the values as a list
	 */
	@Override
	public Object getValue() {
		return Collections.unmodifiableList(Arrays.asList(array));
	}

	/**
	 * @return the values as a SQL list, e.g. " (1, 2)" or " ('a', 'b')"
	 */
	@Override
	public Object getSQLQuotedValue() {
		StringBuilder sb = new StringBuilder(" (");
		boolean first = true;
		for (Object o : array) {
			if (o == null) {
				// Nulls are left out of the list and handled through isNullIncluded. For example,
				// {1, null, 2} gives " (1, 2)".
				continue;
			}
			if (!first) {
				sb.append(", ");
			}
			sb.append(toSQLLiteral(o));
			first = false;
		}
		if (first) {
			// no value: an empty SQL list is not valid, null matches nothing
			sb.append("null");
		}
		return sb.append(')').toString();
	}
}
