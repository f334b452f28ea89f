package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Filters of the software inventory details: named filters with a text value
 * (e.g. "name_host_filter"), the sorted column and its ordering, and the page of rows.
 */
public class SoftwareInventoryDetailsFilters extends FiltersContainer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Column the rows are sorted by */
	public enum OrderColumn {
		NAME, CONFIDENCE
	}

	/** Sort direction; its name is the SQL keyword */
	public enum Ordering {
		ASC, DESC
	}

	/**
	 * Rows are sorted by name in ascending order until a setter is called. The setters do not
	 * check for null, so passing null replaces these defaults.
	 */
	private OrderColumn orderColumn = OrderColumn.NAME;
	private Ordering ordering = Ordering.ASC;

	/**
	 * Adds a named filter; the DAOs look filters up by name and read their value.
	 */
	public void addFilter(String name, String value) {
		// Every named filter is an equality joined with "and". Only the name and value given here
		// vary.
		addFilter(new Filter(name, "=", value, "and"));
	}

	public OrderColumn getOrderColumn() {
		return orderColumn;
	}

	public void setOrderColumn(OrderColumn orderColumn) {
		this.orderColumn = orderColumn;
	}

	public Ordering getOrdering() {
		return ordering;
	}

	public void setOrdering(Ordering ordering) {
		this.ordering = ordering;
	}
}
