package com.ibm.license.mgmt.datacollector.status.model;

import com.ibm.license.mgmt.pdf.Copyright;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes the dates of the status file as local date and time with the zone offset
 * (<code>2026-12-11 10:15:00 +0100</code>), the form the status command prints too.
 */
public class DateAdapter extends XmlAdapter<String, Date> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Z prints the offset as +0100. Changing the pattern makes the dates in existing status files
	 * unreadable.
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z"); //$NON-NLS-1$

	@Override
	public Date unmarshal(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		// Text not in this form throws DateTimeParseException.
		return Date.from(ZonedDateTime.parse(value.trim(), FORMAT).toInstant());
	}

	@Override
	public String marshal(Date date) {
		return date == null ? null : dataToString(date);
	}

	/**
	 * @return the date in the local time zone, an empty text for no date
	 */
	public static String dataToString(Date date) {
		if (date == null) {
			return ""; //$NON-NLS-1$
		}
		// Uses the zone of the running JVM. The written offset keeps the instant exact when the
		// file is read in another zone.
		return FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault()));
	}
}
