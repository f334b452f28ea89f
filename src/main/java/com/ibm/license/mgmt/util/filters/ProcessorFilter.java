package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Filters of the processors (hardware inventory, adm.current_hardware_inventory).
 */
public class ProcessorFilter extends FiltersContainer {

	/**
	 * Every name in doubleFilters is also in numericFilters. Both sets are unmodifiable, so adding
	 * a column means editing these lists.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Numeric columns */
	public static final Set<String> numericFilters = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"pvu", "default_pvu", "no_processors_srv", "no_logical_processors_agt", "no_processors_agt",
			"entitlement", "online_vp_count", "node_total_processors", "no_processors_shared_pool",
			"no_processors_pshared_pool", "cluster_cores_count", "server_id")));

	/**
	 * Numeric columns holding hundredths (shown with two decimals): a filter value
	 * is multiplied by 100 to compare with them.
	 */
	public static final Set<String> doubleFilters = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"no_processors_agt", "entitlement")));
}
