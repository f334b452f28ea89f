/*
 * Turns an aggregated metric bean into JSON holding its quantity and its start and end times as
 * yyyy-MM-dd dates, formatted in DBDateUtility.TZ with the locale given at construction; the
 * reverse conversion throws.
 */
package com.ibm.license.mgmt.rest.report.converters;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.beans.report.AggrMetricBean;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.rest.AbstractJSONConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Converter for {@link AggrMetricBean}
 * 
 */
public class AggrMetricJSONConverter extends AbstractJSONConverter<AggrMetricBean> {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	static final String QUANTITY = "quantity";
	static final String START_DATE = "start_date";
	static final String END_DATE = "end_date";

	private DateFormat dateTimeOutputFormat;

	/**
	 * @param locale the locale
	 */
	public AggrMetricJSONConverter(Locale locale) {
		dateTimeOutputFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
		// Without this the formatter would use the JVM default zone, and a time near midnight
		// could print as the previous or next day.
		dateTimeOutputFormat.setTimeZone(DBDateUtility.TZ);
	}

	/**
	 * Convert {@link AggrMetricBean} to JSONObject
	 *
	 * @param bean aggregated metric bean
	 * @return JSONObject
	 */
	@Override
	public JSONObject beanToJSONObject(AggrMetricBean bean) {
		JSONObject object = new JSONObject();
		
		object.put(QUANTITY, bean.getQuantity());
		// Only the date part is kept, so a start and end on the same day in DBDateUtility.TZ print
		// identical strings whatever their hours.
		object.put(START_DATE, dateTimeOutputFormat.format(bean.getStartTime()));
		object.put(END_DATE, dateTimeOutputFormat.format(bean.getEndTime()));

		return object;
	}

	@Override
	public AggrMetricBean jsonObjectToBean(JSONObject object) {
		throw new UnsupportedOperationException();
	}
}
