package com.ibm.license.mgmt.entities;

import com.ibm.license.mgmt.pdf.Copyright;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes and reads the times of the software instances API in XML as the JSON form does:
 * "yyyy-MM-dd HH:mm:ss.SSS" in UTC, so a client can send a time back exactly as it got it.
 */
public class DateAdapter extends XmlAdapter<String, Date> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Fixed to UTC so the text does not depend on the server's time zone.
	 */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	// SimpleDateFormat is not thread safe: one per call
	private static SimpleDateFormat newFormat() {
		SimpleDateFormat format = new SimpleDateFormat(FORMAT);
		format.setTimeZone(UTC);
		// Strict parsing makes out-of-range fields, such as month 13, fail instead of rolling over
		// into the next year.
		format.setLenient(false);
		return format;
	}

	@Override
	public Date unmarshal(String value) throws Exception {
		// Null and blank text both read as no time.
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return newFormat().parse(value.trim());
	}

	@Override
	public String marshal(Date value) {
		return value == null ? null : newFormat().format(value);
	}
}
