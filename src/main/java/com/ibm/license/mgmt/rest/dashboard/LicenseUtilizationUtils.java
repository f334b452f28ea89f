/*
 * Reads license-utilization query parameters, validates them, and packs them into a filter for a
 * license-utilization action. fillCommonActionParams takes each parameter from the query map,
 * checks it through translateColumnWithValidation, and applies defaults when metric_type_id or
 * last_days is missing or empty. The filter is attached only when the action is a
 * GetLicenseUtilizationAction.
 */
package com.ibm.license.mgmt.rest.dashboard;

import com.ibm.license.mgmt.core.actions.dashboard.GetLicenseUtilizationAction;
import com.ibm.license.mgmt.core.actions.rest.RestSUAUtils;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.LicenseUtilizationFilter;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Calendar;

import javax.ws.rs.core.MultivaluedMap;

public class LicenseUtilizationUtils extends RestSUAUtils {
	/** Class name for matching with methodName string */
	public static final String CLASSNAME = LicenseUtilizationUtils.class.getName();
	/** Copyright statement */
	public final static String COPYRIGHT = Copyright.COPYRIGHT;	
	/** Default period of time for get license utilization */
	private final static int DEFAULT_LAST_DAYS = 90;
	public LicenseUtilizationUtils() {   
	}

	/**
	 * Validate value according to the given column
	 * @param column name
	 * @param operation
	 * @param value may be internal
	 * @return the column name
	 * @throws BadRequestException
	 */
	public String translateColumnWithValidation(String column, String operation, String value) throws BadRequestException {
	
		// metric_type_id is checked only when present, and its range 1 to 32767 matches the Short
		// parse in fillCommonActionParams.
		if(column.equals("metric_type_id")) {
			if (value != null)
				validateIntegerValue(value, 1, 32767, column);
		} else if(column.equals("products_number")) {
			// products_number has no default here; it must be at least 1 and has no upper bound.
			validateIntegerValue(value, 1, null, column);
		} else if(column.equals("last_days")) {
			Calendar d = DateUtil.gmtCalendar();
			d.set(1, 0, 1, 0, 0, 0);			// earliest accepted date: 1 January of year 1
			// The millisecond gap between now and that date, divided by 86,400,000 ms per day,
			// gives the whole number of days back to year 1, so last_days cannot reach past it.
			int maxDays = (int)((DateUtil.gmtCalendar().getTimeInMillis() - d.getTimeInMillis()) / 86400000L);
			validateIntegerValue(value, 0, maxDays, column);
		}
		
		// The column name comes back unchanged, so the method's only effect is the validation
		// above.
		return column;
	}
	
	
	/** 
	 * Fill action parameters with values from qParams 
	 * 
	 */
	public void fillCommonActionParams(AbstractAction action, MultivaluedMap<String, String> qParams) throws SlmException {
		final String methodName = "fillCommonActionParams";
		LT.entry(CLASSNAME, methodName);
		
		String value = qParams.getFirst("products_number");
		translateColumnWithValidation("products_number", "", value);
		int products_number= Integer.valueOf(value);
				
		long metric_type_id;
		value = qParams.getFirst("metric_type_id");
		if (value == null || value.equals("")) {
			// A missing or empty metric type falls back to the PVU_SUB_CAP metric id.
			metric_type_id = MetricType.PVU_SUB_CAP.getId();
		} else {
		    translateColumnWithValidation("metric_type_id", "", value);
		    metric_type_id = Short.valueOf(value);
		}
		
		int last_days;
		value = qParams.getFirst("last_days");
		if (value == null || value.equals("")) {
			// A missing or empty last_days falls back to the last 90 days.
			last_days = DEFAULT_LAST_DAYS;
		} else {
		    translateColumnWithValidation("last_days", "", value);
		    last_days = Integer.valueOf(value);
		}
				
		long bundle_id = validateLongValue(qParams.getFirst("bundle_id"));

		LicenseUtilizationFilter currentFilter = new LicenseUtilizationFilter(products_number, metric_type_id, last_days, bundle_id);
		
		// Any other action type gets its parameters validated, but no filter is set on it.
		if (action instanceof GetLicenseUtilizationAction) {
			GetLicenseUtilizationAction licenseUtilizationAction = (GetLicenseUtilizationAction) action;
			
			licenseUtilizationAction.setFilters(currentFilter);
		}
		
		LT.exit(CLASSNAME, methodName);
	}

}
