package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Filters of the audit trails: the time window of the actions and the sorting.
 */
public class AuditTrailsFilters extends FiltersContainer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String ACTION_TIME = "action_time";

	/**
	 * Keeps the actions done from the first to the last day of the window, both whole
	 * (GMT days, as the report periods), replacing a window set before.
	 * 
	 * @param startDate a moment of the first day
	 * @param endDate a moment of the last day
	 */
	public void setTimeWindow(Date startDate, Date endDate) {
		// Removed first, so a second call replaces the window instead of adding another pair of
		// bounds.
		removeFilterByColumnName(ACTION_TIME);
		// Both dates must be non-null.
		Instant firstDay = Instant.ofEpochMilli(startDate.getTime()).atZone(ZoneOffset.UTC)
				.truncatedTo(ChronoUnit.DAYS).toInstant();
		// For example, an end of 2017-05-28 17:10 GMT gives 2017-05-29 00:00. With "<", the whole
		// of May 28 is kept.
		Instant dayAfter = Instant.ofEpochMilli(endDate.getTime()).atZone(ZoneOffset.UTC)
				.truncatedTo(ChronoUnit.DAYS).plusDays(1).toInstant();
		addFilter(new Filter(ACTION_TIME, ">=", Timestamp.from(firstDay), "and"));
		addFilter(new Filter(ACTION_TIME, "<", Timestamp.from(dayAfter), "and"));
	}
}
