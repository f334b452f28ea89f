package com.ibm.license.mgmt.dao.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.filters.ArrayFilter;
import com.ibm.license.mgmt.util.filters.AuditTrailsFilters;
import com.ibm.license.mgmt.util.filters.DateTimeNoSecondsFilter;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.filters.FiltersContainer;
import com.ibm.license.mgmt.util.filters.SortedColumnHelper;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * How filters and a FiltersContainer become SQL through FilterHelper (DB2 syntax).
 */
class FilterHelperTest {

	/**
	 * Spacing is collapsed to single blanks and the ends are trimmed, so the assertions compare
	 * the SQL and not the layout FilterHelper emits.
	 */
	private static String where(FiltersContainer fc) throws Exception {
		return FilterHelper.getFilteringStmt("WHERE", fc).trim().replaceAll("\\s+", " ");
	}

	/**
	 * Filters are kept in the given order, and that order is the order of the SQL.
	 */
	private static FiltersContainer container(AbstractFilter... filters) {
		FiltersContainer fc = new FiltersContainer();
		fc.setFilters(filters);
		return fc;
	}

	/**
	 * Numbers go in unquoted. The first filter's own connector ("and") is never written.
	 */
	@Test
	void plainFiltersAreQuotedEscapedAndJoinedWithTheirConnector() throws Exception {
		// value compared as is, quote doubled; connector of the second filter joins it
		assertEquals("WHERE ( c.os = 'it''s' OR n.id >= 5)", where(container(
				new Filter("c.os", "=", "it's", "and"), new Filter("n.id", ">=", 5L, "or"))));
		// string operators ignore case and escape the LIKE wildcards; an operator read at
		// run time is recognised too (FilterHelper compares operators with ==)
		assertEquals("WHERE ( upper(rtrim( char(c.name) )) like upper('%O''B\\_1\\%%') escape '\\' )",
				where(container(new Filter("c.name", new String("strContains"), "O'B_1%"))));
		// exact match keeps the case
		assertEquals("WHERE ( rtrim( char(c.name) ) like 'Ab' escape '\\' )",
				where(container(new Filter("c.name", "strExactMatch", "Ab"))));
	}

	@Test
	void arrayFilterListsItsValuesAndAddsNullsWhenAsked() throws Exception {
		// A null element is left out of the IN list and becomes an "is null" test ORed with it, in
		// brackets so the OR stays inside this filter.
		assertEquals("WHERE ( (m.id in (1, 3) or m.id is null))",
				where(container(new ArrayFilter("m.id", "in", new Long[] { 1L, null, 3L }, "and"))));
		// String elements are quoted with the quote doubled, as for single filters. Without a null
		// there is no extra clause.
		assertEquals("WHERE ( c.os not in ('a''b', 'c'))",
				where(container(new ArrayFilter("c.os", "not in", new String[] { "a'b", "c" }, "and"))));
	}

	@Test
	void dateTimeFilterComparesWholeMinutesInGmt() throws Exception {
		// From 17:10:42.500, "=" becomes the half-open minute [17:10, 17:11), and ">" becomes ">=
		// 17:11" because every later second of 17:10 is still the same minute.
		Timestamp t = Timestamp.from(Instant.parse("2017-05-28T17:10:42.500Z"));
		assertEquals("WHERE ( (t.time >= '2017-05-28 17:10:00.000' and t.time < '2017-05-28 17:11:00.000')"
				+ " OR (t.time >= '2017-05-28 17:11:00.000') )",
				where(container(new DateTimeNoSecondsFilter("t.time", "=", t),
						new DateTimeNoSecondsFilter("t.time", ">", t, "or"))));

		AuditTrailsFilters audit = new AuditTrailsFilters();
		// The window widens to whole days. 22:00 on the first day starts at that day's midnight,
		// and 03:00 on the last day ends before the next midnight, which is an exclusive bound.
		audit.setTimeWindow(Date.from(Instant.parse("2024-01-31T22:00:00Z")), Date.from(Instant.parse("2024-02-02T03:00:00Z")));
		assertEquals("WHERE ( action_time >= '2024-01-31 00:00:00.000' AND action_time < '2024-02-03 00:00:00.000')", where(audit));
	}

	@Test
	void containerGivesSortingAndNothingWhenEmpty() throws Exception {
		FiltersContainer fc = new FiltersContainer();
		// An empty container gives one space, not an empty string, for filtering and sorting
		// alike.
		assertEquals(" ", FilterHelper.getFilteringStmt("WHERE", fc));
		assertEquals(" ", SortedColumnHelper.getSortOrderStmt("ORDER BY", fc));

		fc.addSortedColumn("st.name", false);
		fc.addSortedColumn("am.metric_type_id", true);
		fc.addSortedColumn("st.name", true); // already sorted: keeps its place, takes the new direction
		// True means ascending. st.name was added descending, then again ascending, and only ASC
		// shows.
		assertEquals(" ORDER BY st.name ASC, am.metric_type_id ASC ", SortedColumnHelper.getSortOrderStmt("ORDER BY", fc));

		// filters following other parameters: first one is preceded by a connector unless isFirst
		fc.addFilter(new Filter("n.id", "=", 7));
		// The trailing blank is cut only for this comparison.
		assertEquals(" AND n.id = 7", FilterHelper.getFilteringStmt(fc, false).replaceAll("\\s+", " ").replaceAll(" $", ""));
		// Clearing the sort columns leaves the filters in place.
		fc.clearSortedColumns();
		assertEquals(" ", SortedColumnHelper.getSortOrderStmt("ORDER BY", fc));
	}
}
