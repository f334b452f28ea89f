/*
 * Checks the SQL date literals and the GMT parsing and formatting helpers, with the default zone
 * set to Tokyo so local and GMT days differ. The SQL form depends on the static
 * `DbAccess.databaseType`, which each test sets and `restore` clears. Formatting and parsing are
 * checked both ways: round trips, day bounds, strict day parsing, and scan and time strings.
 */
package com.ibm.license.mgmt.util.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.util.DBType;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Date rules the reports and aggregation SQL rely on: everything is printed and read in GMT,
 * whatever the server's time zone, and the SQL form depends on the database.
 */
class DBDateUtilityTest {

	/** 2020-01-31 23:30:00.250 GMT, already 1 February in Tokyo */
	private static final Date LATE_EVENING = Date.from(Instant.parse("2020-01-31T23:30:00.250Z"));

	private TimeZone defaultZone;

	@BeforeEach
	void serverInTokyo() {
		defaultZone = TimeZone.getDefault();
		// Tokyo is 9 hours ahead, so `LATE_EVENING` falls on a different local day; a helper using
		// local time would print 1 February.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
	}

	@AfterEach
	void restore() {
		TimeZone.setDefault(defaultZone);
		// `databaseType` is static, so it is cleared to keep one test's database from leaking into
		// the next.
		DbAccess.databaseType = null;
	}

	@Test
	void sqlValuesAreGmtAndFitTheDatabase() {
		DbAccess.databaseType = DBType.DB2;
		// The literal keeps the milliseconds and the GMT day, 31 January, not Tokyo's 1 February.
		assertEquals(" cast('2020-01-31 23:30:00.250' as timestamp) ", DBDateUtility.printGmtDate(LATE_EVENING));
		assertEquals(" cast('2020-01-31' as date) ", DBDateUtility.printDay(LATE_EVENING));

		DbAccess.databaseType = DBType.MSSQL;
		// This database uses a different conversion call for full timestamps, but the day literal
		// is the same as for the first one.
		assertEquals(" convert(datetime, '2020-01-31 23:30:00.250', 121) ", DBDateUtility.printGmtDate(LATE_EVENING));
		assertEquals(" cast('2020-01-31' as date) ", DBDateUtility.printDay(LATE_EVENING));

		// A null date becomes a SQL null literal.
		assertEquals(" null ", DBDateUtility.printGmtDate(null));
	}

	@Test
	void formattedTimesReadBackExactly() {
		assertEquals("2020-01-31", DBDateUtility.formatDay(LATE_EVENING));
		// A `java.sql.Date` with the same millis gives the same GMT day.
		assertEquals("2020-01-31", DBDateUtility.formatDay(new java.sql.Date(LATE_EVENING.getTime())));
		// The round trip keeps the .250 ms, so the format carries milliseconds.
		assertEquals(LATE_EVENING, DBDateUtility.parseDate(DBDateUtility.formatDate(LATE_EVENING)));
		// the open end of a period is the value DBUtility.printMaxTimestamp() writes
		assertEquals("9999-12-31 23:59:59.997", DBDateUtility.formatDate(DBDateUtility.GMT_MAX_END_TIMESTAMP));
		// the bounds the inventory reports build for a day
		assertEquals(Instant.parse("2020-01-31T23:59:59Z"),
				DBDateUtility.parseTimestamp(DBDateUtility.formatDay(LATE_EVENING) + " 23:59:59.000").toInstant());
		assertEquals(Instant.parse("2020-01-31T00:00:00Z"),
				DBDateUtility.parseTimestamp(DBDateUtility.formatDay(LATE_EVENING) + " 00:00:00.000").toInstant());

		// A copy, because the next call changes the date in place.
		Date today = new Date(LATE_EVENING.getTime());
		DBDateUtility.removeTimeOfDayInUtcTimezone(today);
		assertEquals(Instant.parse("2020-01-31T00:00:00Z"), today.toInstant());
	}

	@Test
	void daysAreParsedStrictlyAsGmtMidnight() {
		assertEquals(Instant.parse("2020-02-29T00:00:00Z"), DBDateUtility.parseDay("2020-02-29").toInstant());
		// Any text after the date part is ignored, and the result is still GMT midnight.
		assertEquals(Instant.parse("2020-02-29T00:00:00Z"), DBDateUtility.parseDay("2020-02-29-10.11.12.000000").toInstant());
		// Each entry is rejected: 29 Feb in a non-leap year, month 13, another field order, an
		// unpadded month, an empty string and trailing characters.
		for (String bad : new String[] { "2021-02-29", "2020-13-01", "31.01.2020", "2020-1-31", "", "2020-01-31x" }) {
			assertThrows(IllegalArgumentException.class, () -> DBDateUtility.parseDay(bad), bad);
		}
	}

	@Test
	void scanAndBigFixTimesAreGmt() {
		// Scan times are yyyyMMddHHmm read as GMT.
		assertEquals(Instant.parse("2020-01-31T15:30:00Z"), DBDateUtility.parseScanDate("202001311530").toInstant());
		// 30 February and hour 24 with minute 60 are rejected, not rolled over into the next day.
		assertThrows(NumberFormatException.class, () -> DBDateUtility.parseScanDate("202002301530"));
		assertThrows(NumberFormatException.class, () -> DBDateUtility.parseScanDate("202001312460"));

		// A trailing space is tolerated.
		assertEquals(Instant.parse("2020-01-31T15:30:45Z"), DBDateUtility.parseTime("2020-01-31 15:30:45 ").toInstant());
		assertThrows(IllegalArgumentException.class, () -> DBDateUtility.parseTime("Fri, 31 Jan 2020"));
	}
}
