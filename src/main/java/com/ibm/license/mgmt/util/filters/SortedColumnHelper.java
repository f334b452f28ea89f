package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Map;

/**
 * Helper for creating the SQL sorting statement of a FiltersContainer.
 */
public final class SortedColumnHelper {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private SortedColumnHelper() {
	}

	/**
	 * @param prefix "ORDER BY" (or an equivalent clause opening)
	 * @param fc     the container with the sorted columns; may be null
	 * @return e.g. " ORDER BY st.name ASC, am.quantity DESC ", or " " when nothing is sorted
	 */
	public static String getSortOrderStmt(String prefix, FiltersContainer fc) {
		if (fc == null || fc.getSortedColumns().isEmpty()) {
			// Returns a single blank rather than an empty string, so the result can always be
			// placed between two SQL fragments.
			return " ";
		}
		StringBuilder sb = new StringBuilder(" ").append(prefix).append(' ');
		boolean first = true;
		// Columns are written in the map's iteration order. Each key goes into the SQL as it is,
		// so it must be a column expression.
		for (Map.Entry<String, Boolean> e : fc.getSortedColumns().entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			// Only an explicit FALSE sorts descending. TRUE or a null value sorts ascending.
			sb.append(e.getKey()).append(Boolean.FALSE.equals(e.getValue()) ? " DESC" : " ASC");
			first = false;
		}
		return sb.append(' ').toString();
	}
}
