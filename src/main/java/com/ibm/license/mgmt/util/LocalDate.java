package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Class representing date in current time zone. Date is stored in this object as UTS time for 1970, but before or after storing it is translated to a local time - so that when the date is stored to database it has the correct date in
 * the current time zone.
 */
public class LocalDate {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	// Milliseconds are always written as a fixed 000
	private static String dbDateFormatStore = "yyyy-MM-dd-HH.mm.ss.000"; //$NON-NLS-1$;

	/**
	 * Time in current time zone for 1970 stored as UTC time. To convert it to normal UTC modify the value adding the current offset.
	 */
	private long time;

	/**
	 * private constructor. use parseDateAsLocal to create from Date.
	 */
	private LocalDate() {
	}

	/**
	 * Constructs a LocalDate object from UTC time. When the time correct in the current time zone was given, use parseDateAsLocal or this UTC time will be incorrect.
	 * 
	 * @param time
	 *            UTC time (with correct values for current time zone).
	 */
	public LocalDate(long time) {
		// Takes an already shifted value as is; no time zone offset is applied.
		this.time = time;
	}

	/**
	 * Returns a date value translated to local time zone.
	 * 
	 * @param d
	 *            date. May be null.
	 * @return LocalDate object with date d.
	 */
	public static LocalDate parseDateAsLocal(Date d) {
		// A null date passes through as null.
		if (d == null) {
			return null;
		}

		LocalDate ld = new LocalDate();
		ld.setLocalDate(d);
		return ld;
	}

	/**
	 * Returns a java.util.Date object with correct date for current time zone. The date is computed as UTC.
	 * 
	 * @return current date for current time zone as UTC date.
	 */
	public Date getDateAsLocal() {
		// We create the rs based on the dbDate (which is in local time zone)
		// when we create Date it will be from the local time zone.
		Calendar cal = new GregorianCalendar();
		// Undoes the shift from setLocalDate. TimeZone.getOffset is in milliseconds and positive
		// east of UTC, so in UTC+2 it subtracts 7,200,000 ms.
		cal.setTimeInMillis(time - cal.getTimeZone().getOffset(time));
		return cal.getTime();
	}

	/**
	 * Returns a java.util.Calendar object with correct values of fields for current time zone. The date is computed as UTC date.
	 * 
	 * @return current values of components of the date for current time zone. The date is computed as UTC date.
	 */
	public Calendar getDateAsLocalCalendar() {
		Date d = getDateAsLocal();
		Calendar cal = new GregorianCalendar();
		cal.setTime(d);
		return cal;
	}

	/**
	 * Returns a string with date for current time zone. The format of this string corresponds to the format that should be used when storing date in database.
	 * 
	 * @return String with date representation ready to store in database.
	 */
	public String getDateAsDBString() {
		// Locale.US keeps digits and separators independent of the default locale. The trailing
		// "000" consists of digits, not pattern letters, so it is copied literally.
		SimpleDateFormat sdf = new SimpleDateFormat(dbDateFormatStore, Locale.US);
		Date dateAsLocal = getDateAsLocal();
		String s = sdf.format(dateAsLocal);
		return s;
	}

	/**
	 * Sets the date and translates it to UTC using correct offset for current time zone.
	 * 
	 * @param d
	 *            date to store.
	 */
	private void setLocalDate(Date d) {
		// getTimezoneOffset is in minutes and negative east of UTC. In UTC+2 it returns -120, so
		// time = d + 7,200,000 ms: a UTC instant whose fields read as the local wall-clock time.
		time = d.getTime() - (d.getTimezoneOffset() * 60 * 1000L);
	}

	/**
	 * Returns the date in UTC for 1970 with the offset of local time zone.
	 * 
	 * @return time in UTC for 1970 year.
	 */
	public long getTime() {
		return time;
	}

	@Override
	public boolean equals(Object o) {
		// Another LocalDate is equal only when the stored shifted millisecond values match.
		if (o instanceof LocalDate) {
			// if other object is Local Date compare values of time
			if (this.time == ((LocalDate) o).time) {
				return true;
			}
		} else if (o instanceof Date) {
			// if other object is Date then translate its value to LocalDate and then compare
			LocalDate otherLD = LocalDate.parseDateAsLocal((Date) o);
			// A Date is shifted the same way as in parseDateAsLocal before comparing, so it
			// matches when it denotes the same instant.
			return equals(otherLD);
		}
		return false;
	}

	@Override
	public String toString() {
		return getDateAsDBString();
	}

	@Override
	public int hashCode() {
		// Truncates to the low 32 bits; equal time values still give equal hashes.
		return (int) time;
	}

}
