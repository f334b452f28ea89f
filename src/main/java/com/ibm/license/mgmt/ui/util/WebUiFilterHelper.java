/*
 * Turns request parameters into settings for software inventory detail queries.
 * extractFilterCriteria collects parameters whose names end in "_filter" and throws
 * BadRequestException on the first one not in the supported list. populateFilters then copies
 * non-empty entries into a SoftwareInventoryDetailsFilters and sets ordering and order column. The
 * interface is implemented only for its inherited constants.
 */
package com.ibm.license.mgmt.ui.util;

import com.ibm.license.mgmt.ui.softinv.SoftwareInventoryElement;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class WebUiFilterHelper implements SoftwareInventoryElement{

	/**
	 * A null filtersMap copies no filters, and a null descendingSort leaves the existing ordering
	 * as it is. orderColumn is set unconditionally, passed as given.
	 */
	public static void populateFilters(SoftwareInventoryDetailsFilters filters,
			Map<String, String> filtersMap, Boolean descendingSort, 
			SoftwareInventoryDetailsFilters.OrderColumn orderColumn) {
		if (filtersMap != null) {
			for (Map.Entry<String, String> filter : filtersMap.entrySet()) {
				String filterName = filter.getKey();
				String filterValue = filter.getValue();
				if (filterValue == null || filterValue.length() == 0) 
					continue;
				// One search value is applied to three name filters; the combined key itself is
				// not added.
				if (filterName.equals("product_release_component_filter")) {
					filters.addFilter("name_product_filter", filterValue);
					filters.addFilter("name_release_filter", filterValue);
					filters.addFilter("name_filter", filterValue);
				} else {
					filters.addFilter(filterName, filterValue);
				}
			}
		}
		if (descendingSort != null) {
			filters.setOrdering(descendingSort ? 
					SoftwareInventoryDetailsFilters.Ordering.DESC : SoftwareInventoryDetailsFilters.Ordering.ASC);
		}
		filters.setOrderColumn(orderColumn);
	}
	
	/**
	 * Only the first value of each key is kept, and parameters not ending in "_filter" are
	 * ignored. Which unsupported key gets reported depends on the key set's iteration order.
	 */
	public static Map<String, String> extractFilterCriteria(MultivaluedMap<String, String> queryParams) throws SlmException {
		
		Map<String, String> filtersMap = new HashMap<String, String>();
		Set<String> keys = queryParams.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next().toString();
			if (key.endsWith("_filter")) {
				if (isFilterSupported(key)) {
					filtersMap.put(key, (String) queryParams.getFirst(key));
				} else {
					throw new BadRequestException("CODIF2017E", new Object[] { "_filter", key });
				}
			}
		}
		
		return filtersMap;
	}
	
	/**
	 * Same rules as the MultivaluedMap variant; getParameter returns the first value of a
	 * multi-valued parameter.
	 */
	public static Map<String, String> extractFilterCriteria(HttpServletRequest httpServletRequest) throws SlmException {
		
		Map<String, String> filtersMap = new HashMap<String, String>();
		Enumeration<?> parameterNames = httpServletRequest.getParameterNames();
		while (parameterNames.hasMoreElements()) {
			String key = parameterNames.nextElement().toString();
			if (key.endsWith("_filter")) {
				if (isFilterSupported(key)) {
					filtersMap.put(key, (String) httpServletRequest.getParameter(key));
				} else {
					throw new BadRequestException("CODIF2017E", new Object[] { "_filter", key });
				}
			}
		}
		
		return filtersMap;
	}

	/**
	 * "name_filter" ends in "_filter" but is not listed, so a request naming it is rejected, even
	 * though populateFilters adds it through the combined filter.
	 */
	private static boolean isFilterSupported(String filter_name) {
		switch (filter_name) {
		case "confirmed_filter":
		case "product_release_component_filter":
		case "license_type_filter":
		case "operating_system_filter":
		case "name_server_filter":
		case "name_host_filter":
		case "part_number_filter":
		case "exclude_free_filter":
			return true;
		default:
			return false;
		}
	}
	
}
