/*
 * Tests the date helpers with the default zone set to Warsaw, which is ahead of GMT and has summer
 * time. The tests show that trimming, day arithmetic, day comparison and the open-end check use
 * GMT days, not server-local ones. They also show that report strings follow the zone passed in.
 * The default zone is saved before each test and restored after it.
 */
package com.ibm.license.mgmt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Day rules the reports rely on, run with a server time zone away from GMT (east of it, with daylight saving).
 */
class DateUtilTest {

	private TimeZone serverZone;

	@BeforeEach
	void setServerZone() {
		serverZone = TimeZone.getDefault();
		// Must be set before each test, because `Calendar.getInstance()` and the local dates below
		// depend on the default zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
	}

	@AfterEach
	void restoreServerZone() {
		TimeZone.setDefault(serverZone);
	}

	private static Date at(String instant) {
		return Date.from(Instant.parse(instant));
	}

	@Test
	void reportPeriodIsTheChosenDaysInGmt() {
		// the user picks 2021-03-28 .. 2021-03-28; the dates arrive as server-local midnights (22:00/23:00 GMT the day before)
		Calendar local = Calendar.getInstance();
		// `clear()` zeroes the time fields and milliseconds, so `getTime()` is exactly local
		// midnight.
		local.clear();
		local.set(2021, Calendar.MARCH, 28);
		// The copy keeps the field values 2021-03-28 00:00 and reads them as GMT, which moves the
		// instant to GMT midnight.
		Date start = DateUtil.copyLocalDateToGMTDate(local.getTime());
		// `start` is already GMT midnight, so trimming leaves the millis unchanged.
		long startMillis = DateUtil.trimHoursGMTCalendar(start);

		Date end = DateUtil.copyLocalDateToGMTDate(local.getTime());
		Calendar endCal = DateUtil.gmtCalendar(end.getTime());
		// The end of the chosen day is set on a GMT calendar, giving 23:59:59 GMT on the same
		// date.
		DateUtil.setHours(endCal, 23, 59, 59);

		assertEquals(at("2021-03-28T00:00:00Z"), start);
		assertEquals(start.getTime(), startMillis);
		assertEquals(at("2021-03-28T23:59:59Z"), endCal.getTime());
	}

	@Test
	void trimmingAndDayArithmeticFollowGmtDays() {
		Date lateEvening = at("2020-02-28T23:30:15.250Z"); // already 29 Feb in Warsaw
		// Trims to GMT midnight of 28 Feb, even though the Warsaw day is 29 Feb.
		assertEquals(at("2020-02-28T00:00:00Z").getTime(), DateUtil.trimHoursGMTCalendar(lateEvening));
		assertEquals(at("2020-02-28T00:00:00Z"), lateEvening); // changed in place

		DateUtil.addDaysGMT(lateEvening, 2);
		assertEquals(at("2020-03-01T00:00:00Z"), lateEvening); // leap day counted

		Date end = at("2020-03-01T10:00:00Z");
		// Keeps the GMT day 1 March and sets only the time, including 997 ms.
		DateUtil.setHoursGmt(end, 23, 59, 59, 997);
		assertEquals(at("2020-03-01T23:59:59.997Z"), end);

		// 23:59:59.997 GMT is 00:59:59.997 on 2 March in Warsaw, yet it still matches 1 March, so
		// the comparison uses GMT days.
		assertTrue(DateUtil.isSameDay(at("2020-03-01T00:00:00Z"), end));
		assertFalse(DateUtil.isSameDay(end, at("2020-03-02T00:00:00Z")));
		assertFalse(DateUtil.isSameDay(null, end));

		// Drops the .999 without rounding up to the next second.
		assertEquals(at("2020-03-01T10:00:05Z"), DateUtil.trimMilliseconds(at("2020-03-01T10:00:05.999Z")));
	}

	@Test
	void openEndDateIsRecognisedInGmt() {
		// 9999-12-31 23:59:59.997 GMT is already year 10000 in Warsaw; the rule must still see year 9999
		assertTrue(DateUtil.isMaxDate(at("9999-12-31T23:59:59.997Z")));
		assertFalse(DateUtil.isMaxDate(at("2024-12-31T23:59:59.997Z")));
		assertFalse(DateUtil.isMaxDate(null));
	}

	@Test
	void reportStringsUseTheRequestedTimeZone() {
		Date instant = at("2020-01-05T23:30:00Z");
		assertEquals("Jan 5, 2020", DateUtil.getDateStringFromDate(instant, Locale.US, DateUtil.gmtTimeZone()));
		assertEquals("Jan 6, 2020", DateUtil.getDateStringFromDate(instant, Locale.US, TimeZone.getTimeZone("GMT+02:00")));

		String stamp = DateUtil.getTimestampStringFromDate(instant, Locale.US, DateUtil.gmtTimeZone());
		// US format prints the hour on a 12-hour clock, so 23:30 appears as 11:30:00.
		assertTrue(stamp.startsWith("Jan 5, 2020") && stamp.contains("11:30:00"), stamp);
		String shortStamp = DateUtil.getShortTimestampStringFromDate(instant, Locale.US, TimeZone.getTimeZone("GMT+02:00"));
		// The short form has hours and minutes but no seconds.
		assertTrue(shortStamp.startsWith("Jan 6, 2020") && shortStamp.contains("1:30") && !shortStamp.contains("1:30:00"), shortStamp);
		// A null date gives an empty string.
		assertEquals("", DateUtil.getDateStringFromDate(null, Locale.US, DateUtil.gmtTimeZone()));
	}
}
