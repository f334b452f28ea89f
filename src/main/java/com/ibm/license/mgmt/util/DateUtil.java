package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date arithmetic and formatting helpers.
 * <p>
 * Days of the application are GMT days: a day starts at 00:00:00.000 GMT. Methods taking a {@link Date} and returning
 * nothing (or a plain value) change the given date object in place, as their callers expect.
 */
public final class DateUtil {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Year of the "open end" timestamp 9999-12-31 23:59:59.997 GMT. */
	private static final int MAX_DATE_YEAR = 9999;

	private DateUtil() {
	}

	/**
	 * @return a new GMT time zone object (callers may change it freely)
	 */
	public static TimeZone gmtTimeZone() {
		return TimeZone.getTimeZone("GMT"); //$NON-NLS-1$
	}

	/**
	 * @return a GMT calendar set to the current time
	 */
	public static Calendar gmtCalendar() {
		// Locale.US fixes the week rules (first day, minimal days of the first week), so week
		// fields do not depend on the server locale.
		return new GregorianCalendar(gmtTimeZone(), Locale.US);
	}

	/**
	 * @param millis time in milliseconds since the epoch
	 * @return a GMT calendar set to the given time
	 */
	public static Calendar gmtCalendar(long millis) {
		Calendar cal = gmtCalendar();
		cal.setTimeInMillis(millis);
		return cal;
	}

	/**
	 * @param millis time in milliseconds since the epoch
	 * @return a calendar of the server's default time zone set to the given time
	 */
	public static Calendar defaultCalendar(long millis) {
		// This calendar uses the server's default time zone and locale.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(millis);
		return cal;
	}

	/**
	 * Sets the time of day of the calendar to 00:00:00.000 in the calendar's own time zone.
	 */
	public static void trimHours(Calendar cal) {
		// A GMT calendar thus gets GMT midnight, and a default calendar gets the server's local
		// midnight.
		setHours(cal, 0, 0, 0);
	}

	/**
	 * Moves the date to the start (00:00:00.000 GMT) of its GMT day. The date is changed in place.
	 * 
	 * @param date date to trim; null is left alone
	 * @return the trimmed time in milliseconds (0 for null)
	 */
	public static long trimHoursGMTCalendar(Date date) {
		if (date == null) {
			return 0L;
		}
		Calendar cal = gmtCalendar(date.getTime());
		trimHours(cal);
		date.setTime(cal.getTimeInMillis());
		return date.getTime();
	}

	/**
	 * Sets hour, minute and second of the calendar (in its own time zone) and zeroes the milliseconds.
	 */
	public static void setHours(Calendar cal, int hours, int minutes, int seconds) {
		// HOUR_OF_DAY is the 0-23 hour. The calendar is lenient, so 24 moves to 00 of the next
		// day.
		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, seconds);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Sets the GMT time of day of the date, keeping its GMT day. The date is changed in place.
	 */
	public static void setHoursGmt(Date date, int hours, int minutes, int seconds, int millis) {
		Calendar cal = gmtCalendar(date.getTime());
		setHours(cal, hours, minutes, seconds);
		// This replaces the 0 written by setHours.
		cal.set(Calendar.MILLISECOND, millis);
		date.setTime(cal.getTimeInMillis());
	}

	/**
	 * @return a copy of the date without its milliseconds (null for null)
	 */
	public static Date trimMilliseconds(Date date) {
		if (date == null) {
			return null;
		}
		// floorMod keeps times before the epoch moving back: -1500 ms gives -2000, where % would
		// give -1000.
		return new Date(date.getTime() - Math.floorMod(date.getTime(), 1000L));
	}

	/**
	 * Adds days to the calendar (negative values go back).
	 */
	public static void addDays(Calendar cal, int days) {
		// This uses add, not roll, so crossing the end of a year changes the year as well.
		cal.add(Calendar.DAY_OF_YEAR, days);
	}

	/**
	 * Adds calendar days in the server's default time zone (keeping the local time of day across daylight saving
	 * changes). The date is changed in place.
	 */
	public static void addDays(Date date, int days) {
		Calendar cal = defaultCalendar(date.getTime());
		addDays(cal, days);
		date.setTime(cal.getTimeInMillis());
	}

	/**
	 * Adds GMT days to the date. The date is changed in place.
	 */
	public static void addDaysGMT(Date date, int days) {
		// GMT has no daylight saving, so every day added is exactly 86,400,000 ms.
		Calendar cal = gmtCalendar(date.getTime());
		addDays(cal, days);
		date.setTime(cal.getTimeInMillis());
	}

	/**
	 * Adds seconds to the date (negative values go back). The date is changed in place.
	 */
	public static void addSeconds(Date date, int seconds) {
		// The long factor keeps the product from overflowing int, for example with 3,000,000
		// seconds.
		date.setTime(date.getTime() + seconds * 1000L);
	}

	/**
	 * @return true if both dates fall on the same GMT day; false if either is null
	 */
	public static boolean isSameDay(Date first, Date second) {
		if (first == null || second == null) {
			return false;
		}
		Calendar c1 = gmtCalendar(first.getTime());
		Calendar c2 = gmtCalendar(second.getTime());
		// The era is compared because a year number alone repeats before and after year 1.
		return c1.get(Calendar.ERA) == c2.get(Calendar.ERA) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * @return true if the date lies in the year 9999 (GMT), i.e. it is the "open end" date of a period
	 */
	public static boolean isMaxDate(Date date) {
		// Any time in year 9999 counts, not only the exact end timestamp.
		return date != null && gmtCalendar(date.getTime()).get(Calendar.YEAR) == MAX_DATE_YEAR;
	}

	/**
	 * @return a SQL timestamp of the same instant (null for null)
	 */
	public static Timestamp timestamp(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}

	/**
	 * Reads the date's year, month, day and time of day in the server's default time zone and returns the instant that
	 * has the same fields in GMT. A day chosen by a user (parsed as local midnight) thus becomes the same day in GMT.
	 * 
	 * @return new date, or null for null
	 */
	public static Date copyLocalDateToGMTDate(Date localDate) {
		if (localDate == null) {
			return null;
		}
		Calendar local = defaultCalendar(localDate.getTime());
		Calendar gmt = gmtCalendar();
		// Clearing drops the fields of the current time, so only the copied fields count. The era
		// is set too, because YEAR alone does not tell the era.
		gmt.clear();
		gmt.set(Calendar.ERA, local.get(Calendar.ERA));
		// With the server at UTC+2, local midnight (22:00 GMT of the day before) becomes 00:00 GMT
		// of the local day.
		gmt.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
				local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
		gmt.set(Calendar.MILLISECOND, local.get(Calendar.MILLISECOND));
		return gmt.getTime();
	}

	/**
	 * @return the day of the date in the given time zone, in the locale's medium date style ("" for null)
	 */
	public static String getDateStringFromDate(Date date, Locale locale, TimeZone timeZone) {
		return format(DateFormat.getDateInstance(DateFormat.MEDIUM, locale), date, timeZone);
	}

	/**
	 * @return the date and time (with seconds) in the given time zone, in the locale's medium styles ("" for null)
	 */
	public static String getTimestampStringFromDate(Date date, Locale locale, TimeZone timeZone) {
		return format(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale), date, timeZone);
	}

	/**
	 * @return the date and time (without seconds) in the given time zone, in the locale's medium date and short
	 *         time styles ("" for null)
	 */
	public static String getShortTimestampStringFromDate(Date date, Locale locale, TimeZone timeZone) {
		return format(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale), date, timeZone);
	}

	private static String format(DateFormat format, Date date, TimeZone timeZone) {
		if (date == null) {
			return ""; //$NON-NLS-1$
		}
		// The format is built anew for each call, so setting its time zone affects no other
		// caller.
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
