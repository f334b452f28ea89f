/*
 * Holds a quantity measured over a fixed time span and turns it into a JSON-ready map whose start
 * and end are epoch milliseconds.
 */
package com.ibm.license.mgmt.beans.report;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.ResourceBundle;

public class AggrMetricBean extends AbstractJsonBean {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final long quantity;
	private final Date startTime;
	private final Date endTime;

	public AggrMetricBean(long quantity, Date startTime, Date endTime) {
		super();
		this.quantity = quantity;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getQuantity() {
		return quantity;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle resourceBundle) {
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		
		// Both dates must be non-null, since Calendar.setTime reads their time; the calendars use
		// the JVM default time zone, so the year tested below is the year in that zone.
		Calendar startDateCal = new GregorianCalendar();
		startDateCal.setTime(startTime);
		
		Calendar endDateCal = new GregorianCalendar();
		endDateCal.setTime(endTime);
		
		putJsonValueToMap(map, "quantity", quantity, false);
		// getTimeInMillis here equals startTime.getTime(); the calendars only matter for reading
		// the end year.
		putJsonValueToMap(map, "startDate", startDateCal.getTimeInMillis(), false);
		/*
		 * If the year is 9999, the end date is sent as null.
		 */
		putJsonValueToMap(map, "endDate", endDateCal.get(Calendar.YEAR) == 9999 ? null : endDateCal.getTimeInMillis(), false);
		return map;
	}
}
