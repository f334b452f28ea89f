package com.ibm.license.mgmt.util.date;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The server's clock: every call returns a new object holding the current time.
 */
public class TimeManager {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * Only static methods are used, so no instance is ever made.
	 */
	private TimeManager() {
	}

	/** A new calendar in the GMT time zone, set to the current time. */
	public static Calendar getGmtCalendar() {
		// A new calendar on every call, so a caller may change its fields without affecting any
		// other caller.
		return new GregorianCalendar(GMT);
	}

	/** A new Date holding the current time. */
	public static Date getDate() {
		return new Date();
	}
}
