package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds what a query is asked for: the filters (where clause), the sorted columns
 * (order by, in the order they were added, true for ascending) and the page of rows.
 */
public class FiltersContainer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final List<AbstractFilter> filters = new ArrayList<AbstractFilter>();
	private final Map<String, Boolean> sortedColumns = new LinkedHashMap<String, Boolean>();
	private int rowStart = 0;
	/**
	 * Integer.MAX_VALUE means no limit on the number of rows.
	 */
	private int rowCount = Integer.MAX_VALUE;

	public FiltersContainer() {
	}

	/**
	 * Copies the filters, sorted columns and page of another container.
	 */
	public FiltersContainer(FiltersContainer other) {
		// A shallow copy: the filter objects are shared, so setColumnName on one shows in both
		// containers.
		filters.addAll(other.filters);
		sortedColumns.putAll(other.sortedColumns);
		rowStart = other.rowStart;
		rowCount = other.rowCount;
	}

	/**
	 * @return the filters, or null when there is none
	 */
	public AbstractFilter[] getFilters() {
		// Returns null rather than an empty array when there are no filters, so callers must
		// check.
		return filters.isEmpty() ? null : filters.toArray(new AbstractFilter[filters.size()]);
	}

	/**
	 * Replaces the filters; null removes them all.
	 */
	public void setFilters(AbstractFilter[] newFilters) {
		filters.clear();
		if (newFilters != null) {
			filters.addAll(Arrays.asList(newFilters));
		}
	}

	/**
	 * @return the filters, in order (read only)
	 */
	public List<AbstractFilter> getFiltersList() {
		// A view, not a copy, so it reflects filters added later.
		return Collections.unmodifiableList(filters);
	}

	public void addFilter(AbstractFilter filter) {
		filters.add(filter);
	}

	/**
	 * Adds the filters after the present ones; null adds nothing.
	 */
	public void addFilters(AbstractFilter[] moreFilters) {
		if (moreFilters != null) {
			filters.addAll(Arrays.asList(moreFilters));
		}
	}

	/**
	 * @return the filters on the given column (a new list, possibly empty)
	 */
	public List<AbstractFilter> getFiltersByColumnName(String columnName) {
		List<AbstractFilter> result = new ArrayList<AbstractFilter>();
		for (AbstractFilter f : filters) {
			// A null column name here throws; filters whose column is null never match.
			if (columnName.equals(f.getColumnName())) {
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * Removes every filter on the given column.
	 */
	public void removeFilterByColumnName(String columnName) {
		for (Iterator<AbstractFilter> it = filters.iterator(); it.hasNext();) {
			// Removing through the iterator avoids a ConcurrentModificationException.
			if (columnName.equals(it.next().getColumnName())) {
				it.remove();
			}
		}
	}

	/**
	 * @return the sorted columns in sort order, mapped to true for ascending
	 */
	public Map<String, Boolean> getSortedColumns() {
		// The live map, not a copy, so changes made to it change the sort of this container.
		return sortedColumns;
	}

	/**
	 * Replaces the sorted columns (kept in the map's iteration order).
	 */
	public void setSortedColumns(Map<String, Boolean> columns) {
		sortedColumns.clear();
		if (columns != null) {
			// The order is kept only if the given map iterates in a fixed order.
			sortedColumns.putAll(columns);
		}
	}

	/**
	 * Adds a column after the ones already sorted.
	 */
	public void addSortedColumn(String column, boolean ascending) {
		// Adding a column already present changes its direction but keeps its original place in
		// the sort order.
		sortedColumns.put(column, Boolean.valueOf(ascending));
	}

	public boolean isSortedColumnPresent(String column) {
		return sortedColumns.containsKey(column);
	}

	public void clearSortedColumns() {
		sortedColumns.clear();
	}

	/**
	 * @return the index of the first row wanted (0 based)
	 */
	public int getRowStart() {
		return rowStart;
	}

	public void setRowStart(int rowStart) {
		this.rowStart = rowStart;
	}

	/**
	 * @return the maximum number of rows wanted
	 */
	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
}
