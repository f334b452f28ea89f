package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * An immutable point in time seen as the GMT day it falls on (aggregation and reaggregation work day by day, in GMT).
 */
public final class DateValue {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * 24 h * 60 min * 60 s * 1000 ms.
	 */
	private static final long MILLIS_PER_DAY = 86400000L;

	/**
	 * The zone is required because an Instant cannot be formatted without one.
	 */
	private static final DateTimeFormatter DAY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC); //$NON-NLS-1$

	private final long millis;

	/**
	 * @param millis time in milliseconds since the epoch
	 */
	public DateValue(long millis) {
		this.millis = millis;
	}

	/**
	 * @return the GMT day of the date as yyyy-MM-dd (null for null)
	 */
	public static String formatDay(Date date) {
		return date == null ? null : DAY_FORMAT.format(Instant.ofEpochMilli(date.getTime()));
	}

	/**
	 * @return start (00:00:00.000 GMT) of the GMT day of this value, in milliseconds
	 */
	public long getGmtLastMidNightMillis() {
		// floorDiv rounds times before the epoch down: -1 ms gives -86,400,000, the start of the
		// previous day, where / would give 0.
		return Math.floorDiv(millis, MILLIS_PER_DAY) * MILLIS_PER_DAY;
	}

	/**
	 * @return start of the GMT day following the day of this value, in milliseconds
	 */
	public long getGmtNextMidNightMillis() {
		return getGmtLastMidNightMillis() + MILLIS_PER_DAY;
	}

	/**
	 * @return start of the GMT day of this value
	 */
	public Date getGmtLastMidNightDate() {
		return new Date(getGmtLastMidNightMillis());
	}

	/**
	 * @return start of the GMT day following the day of this value
	 */
	public Date getGmtNextMidNightDate() {
		return new Date(getGmtNextMidNightMillis());
	}

	/**
	 * @return the GMT day of this value as an SQL date (holding the day's start instant)
	 */
	public java.sql.Date getGmtSqlDate() {
		return new java.sql.Date(getGmtLastMidNightMillis());
	}

	/**
	 * @return the start of the GMT day before the day of this value
	 */
	public DateValue getPreviousDay() {
		// A fixed day length holds in GMT, which has no daylight saving.
		return new DateValue(getGmtLastMidNightMillis() - MILLIS_PER_DAY);
	}
}
