package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Date rules of the database layer. The database keeps all times in GMT (UTC), so every date
 * is printed to SQL, formatted and parsed here in GMT, whatever the time zone of the server.
 * DBUtility extends this class, so the members are also reached as DBUtility.xxx.
 */
public class DBDateUtility {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** The time zone of all times stored in the database. */
	public static final TimeZone TZ = TimeZone.getTimeZone("UTC");

	/** Calendar handed to JDBC to read and write timestamps in GMT. */
	public static final Calendar GMT_CAL = new GregorianCalendar(TZ);

	/**
	 * End time of a record that has not ended yet: 9999-12-31 23:59:59.997 GMT, the value that
	 * DBUtility.printMaxTimestamp() prints (.997 is the last millisecond an MSSQL datetime keeps).
	 */
	public static final Timestamp GMT_MAX_END_TIMESTAMP = Timestamp
			.from(LocalDateTime.of(9999, 12, 31, 23, 59, 59, 997_000_000).toInstant(ZoneOffset.UTC));

	/** yyyy-MM-dd */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuu-MM-dd")
			.withResolverStyle(ResolverStyle.STRICT).withZone(ZoneOffset.UTC);

	/** yyyy-MM-dd HH:mm:ss.SSS */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS")
			.withZone(ZoneOffset.UTC);

	/** yyyy-MM-dd_HH-mm-ss: no blank or colon, so it may stand in a file name */
	private static final DateTimeFormatter CSV_DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss")
			.withZone(ZoneOffset.UTC);

	/** yyyy-MM-dd[ HH:mm[:ss[.fraction]]]: what formatDay and formatDate write, and shorter forms */
	private static final DateTimeFormatter DATE_PARSER = new DateTimeFormatterBuilder()
			.appendPattern("uuuu-MM-dd")
			.optionalStart().appendLiteral(' ').appendPattern("HH:mm")
			.optionalStart().appendPattern(":ss")
			.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
			.optionalEnd().optionalEnd().optionalEnd()
			.parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
			.toFormatter().withResolverStyle(ResolverStyle.STRICT);

	/** yyyy-MM-dd HH:mm[:ss[.fraction]], with a blank or a 'T' between day and time */
	private static final DateTimeFormatter TIME_PARSER = new DateTimeFormatterBuilder()
			.appendPattern("uuuu-MM-dd")
			.optionalStart().appendLiteral(' ').optionalEnd()
			.optionalStart().appendLiteral('T').optionalEnd()
			.appendPattern("HH:mm")
			.optionalStart().appendPattern(":ss")
			.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
			.optionalEnd().optionalEnd()
			.toFormatter().withResolverStyle(ResolverStyle.STRICT);

	/** yyyyMMddHHmm: the time stamp that starts the name of a disconnected scan package */
	private static final DateTimeFormatter SCAN_DATE = DateTimeFormatter.ofPattern("uuuuMMddHHmm")
			.withResolverStyle(ResolverStyle.STRICT);

	/**
	 * SQL expression of the given time as a GMT timestamp, to be put into a query in place of a
	 * value: DB2 {@code cast('2020-01-31 10:00:00.000' as timestamp)}, MSSQL
	 * {@code convert(datetime, '2020-01-31 10:00:00.000', 121)} (style 121 reads the literal the
	 * same way whatever the language of the session). A null date prints SQL null.
	 */
	public static String printGmtDate(Date date) {
		if (date == null) {
			// Every expression is padded with blanks, so it can be joined into SQL without extra
			// spacing.
			return " null ";
		}
		// formatDate writes only digits, '-', ':', '.' and a blank, so no quote needs escaping in
		// the literal.
		String literal = "'" + formatDate(date) + "'";
		if (DbAccess.isDB2()) {
			return " cast(" + literal + " as timestamp) ";
		}
		// Any database other than DB2 gets the MSSQL form.
		return " convert(datetime, " + literal + ", 121) ";
	}

	/**
	 * SQL expression of the GMT day of the given time, as a date: {@code cast('2020-01-31' as date)}
	 * (the yyyy-MM-dd form is read alike by DB2 and MSSQL). Compared with a timestamp it stands
	 * for the midnight that starts the day. A null date prints SQL null.
	 */
	public static String printDay(Date date) {
		if (date == null) {
			return " null ";
		}
		return " cast('" + formatDay(date) + "' as date) ";
	}

	/** The GMT day of the given time as yyyy-MM-dd. */
	public static String formatDay(Date date) {
		// A null date throws NullPointerException.
		return DAY.format(Instant.ofEpochMilli(date.getTime()));
	}

	/** The given time in GMT as yyyy-MM-dd HH:mm:ss.SSS; parseDate reads it back to the millisecond. */
	public static String formatDate(Date date) {
		return DATE.format(Instant.ofEpochMilli(date.getTime()));
	}

	/** The given time in GMT as yyyy-MM-dd_HH-mm-ss, for names of downloaded CSV files. */
	public static String formatCSVDate(Date date) {
		return CSV_DATE.format(Instant.ofEpochMilli(date.getTime()));
	}

	/**
	 * Reads a GMT day written as yyyy-MM-dd (a time part after it, as in a timestamp string, is
	 * ignored) and returns its midnight GMT. Null gives null.
	 *
	 * @throws IllegalArgumentException when the text is not a valid day
	 */
	public static Date parseDay(String day) {
		if (day == null) {
			return null;
		}
		// The text is trimmed first, so leading blanks do not move the separator away from
		// position 10.
		String text = day.trim();
		try {
			// Only the first ten characters are read when a blank, 'T' or '-' follows, as in
			// yyyy-MM-dd HH:mm:ss or the DB2 form yyyy-MM-dd-HH.mm.ss.
			LocalDate localDate = LocalDate.parse(text.length() > 10 && isTimeSeparator(text.charAt(10))
					? text.substring(0, 10) : text, DAY);
			return Date.from(localDate.atStartOfDay(ZoneOffset.UTC).toInstant());
		} catch (DateTimeException e) {
			throw new IllegalArgumentException("Not a day (yyyy-MM-dd): " + day, e);
		}
	}

	/**
	 * Reads a GMT time written by formatDate (yyyy-MM-dd HH:mm:ss.SSS); the seconds, the fraction
	 * or the whole time part may be left out. Null gives null.
	 *
	 * @throws IllegalArgumentException when the text is not such a time
	 */
	public static Date parseDate(String date) {
		if (date == null) {
			return null;
		}
		return Date.from(parseGmt(date, DATE_PARSER));
	}

	/**
	 * As parseDate, but returns a Timestamp (for example parseTimestamp(formatDay(d) + " 23:59:59.000")
	 * is the last second of the GMT day of d).
	 *
	 * @throws IllegalArgumentException when the text is not such a time
	 */
	public static Timestamp parseTimestamp(String timestamp) {
		if (timestamp == null) {
			return null;
		}
		return Timestamp.from(parseGmt(timestamp, DATE_PARSER));
	}

	/**
	 * Reads a GMT time as BigFix reports it once the "UTC" marker is removed:
	 * yyyy-MM-dd HH:mm:ss (also with 'T' between day and time, without seconds or with a fraction).
	 *
	 * @throws IllegalArgumentException when the text is not such a time
	 */
	public static Date parseTime(String time) {
		// Unlike parseDate, this does not accept null, because trimming it throws
		// NullPointerException.
		return Date.from(parseGmt(time, TIME_PARSER));
	}

	/**
	 * Reads the time stamp at the start of the name of a disconnected scan package:
	 * twelve digits yyyyMMddHHmm, in GMT.
	 *
	 * @throws NumberFormatException when the digits are not a valid time
	 */
	public static Date parseScanDate(String scanDate) {
		try {
			return Date.from(LocalDateTime.parse(scanDate, SCAN_DATE).toInstant(ZoneOffset.UTC));
		} catch (DateTimeException e) {
			// The cause is not kept.
			throw new NumberFormatException("Not a scan time (yyyyMMddHHmm): " + scanDate);
		}
	}

	/** Moves the given date back to the midnight (GMT) that starts its day. */
	public static void removeTimeOfDayInUtcTimezone(Date date) {
		// Truncating an Instant works in UTC, whatever the server zone.
		date.setTime(Instant.ofEpochMilli(date.getTime()).truncatedTo(ChronoUnit.DAYS).toEpochMilli());
	}

	private static boolean isTimeSeparator(char c) {
		return c == ' ' || c == 'T' || c == '-';
	}

	private static Instant parseGmt(String text, DateTimeFormatter parser) {
		try {
			// The text is read without a zone, then fixed at offset 0, so the server zone plays no
			// part.
			return LocalDateTime.parse(text.trim(), parser).toInstant(ZoneOffset.UTC);
		} catch (DateTimeException e) {
			throw new IllegalArgumentException("Not a time (yyyy-MM-dd HH:mm:ss.SSS): " + text, e);
		}
	}
}
