/*
 * Builds date-time formatters for CSV table cells, each a new SimpleDateFormat set to the caller's
 * locale and time zone; the two public methods differ only in whether the pattern carries
 * milliseconds.
 */
package com.ibm.license.mgmt.core.csv;

import com.ibm.license.mgmt.pdf.Copyright;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class CsvGeneratorHelper {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CSV_FILE_EXTENSION = ".csv";

	public static final String TXT_FILE_EXTENSION = ".txt";

	/**
	 * A fresh formatter per call matters because SimpleDateFormat is not thread-safe, so each
	 * caller owns its own instance.
	 */
	private static DateFormat getDateTimeFormat(Locale locale, TimeZone tz, String datePattern) {
		DateFormat dateFormat = new SimpleDateFormat(datePattern, locale);
		dateFormat.setTimeZone(tz);
		return dateFormat;
	}

	public static DateFormat getTableDateTimeFormatWithMs(Locale locale, TimeZone tz) {
		String datePattern = "yyyy-MM-dd HH:mm:ss.SSS";
		DateFormat dateFormat = getDateTimeFormat(locale, tz, datePattern);
		return dateFormat;
	}

	public static DateFormat getTableDateTimeFormat(Locale locale, TimeZone tz) {
		String datePattern = "yyyy-MM-dd HH:mm:ss";
		DateFormat dateFormat = getDateTimeFormat(locale, tz, datePattern);
		return dateFormat;
	}
}
