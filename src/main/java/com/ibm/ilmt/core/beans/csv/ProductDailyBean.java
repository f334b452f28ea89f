package com.ibm.ilmt.core.beans.csv;

import com.ibm.license.mgmt.pdf.Copyright;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The day by day license use of one product with one metric (a row group of products_daily.csv):
 * the calculated and the customized quantity of each day and the high water mark reached up to
 * each day of the report period.
 */
public class ProductDailyBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private String name;
	private String guid;
	private String metricName;

	/**
	 * Hash maps serve the lookup by day. The history is a TreeMap so that it iterates in date
	 * order.
	 */
	private final Map<LocalDate, Long> calculatedValues = new HashMap<LocalDate, Long>();
	private final Map<LocalDate, Long> customValues = new HashMap<LocalDate, Long>();
	private final TreeMap<LocalDate, Long> hwmHistory = new TreeMap<LocalDate, Long>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/** @return the code name of the metric (PROCESSOR_VALUE_UNIT, RESOURCE_VALUE_UNIT, ...) */
	public String getMetricName() {
		return metricName;
	}

	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	/** @return the quantity the aggregation calculated, per day (to be filled by the caller) */
	public Map<LocalDate, Long> getCalculatedValues() {
		return calculatedValues;
	}

	/** @return the quantity a user set in place of the calculated one, per day (to be filled by the caller) */
	public Map<LocalDate, Long> getCustomValues() {
		return customValues;
	}

	/**
	 * Calculates the high water mark of each day from start to end (both included): the highest
	 * quantity of the day and the days before it in the period, where a day's customized quantity
	 * replaces its calculated one. Days before the first one with a quantity get none.
	 */
	public void calculateHWMHistory(LocalDate start, LocalDate end) {
		// Cleared first, so a second call with a shorter period keeps no days from the call
		// before.
		hwmHistory.clear();
		Long hwm = null;
		// Both ends are included. A start after the end leaves the history empty.
		for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
			// A day that has a custom entry uses it even when it is null. A null custom entry
			// hides the calculated quantity, and that day counts as having no value.
			Long value = customValues.containsKey(day) ? customValues.get(day) : calculatedValues.get(day);
			// Worked example: quantities 3, none, 7, 5 give marks 3, 3, 7, 7. A custom 2 on a day
			// calculated as 9 counts as 2.
			if (value != null && (hwm == null || value > hwm)) {
				hwm = value;
			}
			// Days before the first quantity are left out rather than set to 0.
			if (hwm != null) {
				hwmHistory.put(day, hwm);
			}
		}
	}

	/** @return the high water mark per day, in the order of the days (see calculateHWMHistory) */
	public TreeMap<LocalDate, Long> getHwmHistory() {
		return hwmHistory;
	}
}
