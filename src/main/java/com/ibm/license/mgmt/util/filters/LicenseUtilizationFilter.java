package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Filters of the license utilization dashboard. bl.dashboard.LicenseUtilizationBO reads
 * them by position: products number (Integer), metric type id (Long), last days (Integer)
 * and bundle id (Long).
 */
public class LicenseUtilizationFilter extends FiltersContainer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public LicenseUtilizationFilter(int productsNumber, long metricTypeId, int lastDays, long bundleId) {
		// Keep this order and these boxed types, because LicenseUtilizationBO reads the filters by
		// position and casts their values.
		addFilter(new Filter("products_number", "=", Integer.valueOf(productsNumber)));
		addFilter(new Filter("metric_type_id", "=", Long.valueOf(metricTypeId)));
		addFilter(new Filter("last_days", "=", Integer.valueOf(lastDays)));
		addFilter(new Filter("bundle_id", "=", Long.valueOf(bundleId)));
	}
}
