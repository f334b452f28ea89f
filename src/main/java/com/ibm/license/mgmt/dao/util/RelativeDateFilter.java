package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.filters.DateTimeNoSecondsFilter;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class representing relative date/time filter
 */
public class RelativeDateFilter extends AbstractFilter
{
    public static final String COPYRIGHT =
        Copyright.COPYRIGHT;
    public static final String CLASSNAME = RelativeDateFilter.class.getName();

    /**
     * Regex to recognize relative value: PxD|W|M|Y, where
     * x is number of relative units (1-3 digit number),
     * first digit is {@code [1-9]}
     * then digit (0-9 each) is optional (0-2 times),
     * D stands for days, W stands for weeks, M stands for months, Y stands for years
     */
    public static final Pattern RELATIVE_DATE_REGEX =
        Pattern.compile("^P[1-9][0-9]{0,2}[DWMY]$");

    /**
     * Regex to recognize relative value: +PxD|W|M|Y or -PxD|W|M|Y, where
     * x is number of relative units (1-3 digit number),
     * first digit is {@code [1-9]}
     * then digit (0-9 each) is optional (0-2 times),
     * D stands for days, W stands for weeks, M stands for months, Y stands for years
     */
    public static final Pattern RELATIVE_DATE_AGO_AHEAD_REGEX =
        Pattern.compile("^[+-]P[1-9][0-9]{0,2}[DWMY]$");

    /**
     * Regex to recognize relative value: PxD|W|M|Y, where
     * x is number of relative units (1-3 digit number),
     * first digit is {@code [1-9]}
     * then digit (0-9 each) is optional (0-2 times),
     * D stands for days, W stands for weeks, M stands for months, Y stands for years
     */
    public static final Pattern RELATIVE_DATE_AGO_AHEAD_REPLACED_REGEX =
        Pattern.compile("^P[1-9][0-9]{0,2}[DWMY]$");

    // signs for relative date
    private final static char PLUS = '+';
    private final static char MINUS = '-';

    public final static String NOW = "NOW";

    private String relativeValue;
    private String columnName;

    public RelativeDateFilter(String columnName, String operator,
        String relativeValue, String connector)
    {
        super(columnName, operator, connector);
        // For the ahead operators an unsigned value such as P3D gets a leading +, becoming +P3D,
        // so calculateAgoAheadDate treats it as ahead of now. Signed or non-matching values are
        // stored unchanged.
        if (Filter.relativeDateAheadOperators.contains(operator))
        {
            Matcher matcher = RELATIVE_DATE_AGO_AHEAD_REPLACED_REGEX.
                matcher(relativeValue);
            if (matcher.matches())
            {
                LT.debug("RelativeDateFilter", "Adding + to relativeValue="
                    + relativeValue);
                relativeValue = PLUS + relativeValue;
            }
        }
        this.relativeValue = relativeValue;
        this.columnName = columnName;
    }

    /**
     * Returns SQL for given relative filter, depending on the operator
     * (last, next, starting, ending).
     * It utilizes DateTimeNoSecondsFilter to handle it.
     * @return SQL for this filter
     * @throws BadRequestException for bad relative value format
     */
    public String getSQLForOperatorAndValue() throws BadRequestException
    {
        StringBuilder sb = new StringBuilder();
        // last: start exclusive, now inclusive. next: now inclusive, end exclusive.
        if ("last".equals(operator))
        {
            LocalDateTime[] dates = calculateRelativeDates();
            DateTimeNoSecondsFilter filter1 = new DateTimeNoSecondsFilter(
                columnName, ">", Timestamp.valueOf(dates[0]));
            DateTimeNoSecondsFilter filter2 = new DateTimeNoSecondsFilter(
                columnName, "<=", Timestamp.valueOf(dates[1]));
            appendFilter(sb, filter1, filter2);
        }
        else if ("next".equals(operator))
        {
            LocalDateTime[] dates = calculateRelativeDates();
            DateTimeNoSecondsFilter filter1 = new DateTimeNoSecondsFilter(
                columnName, ">=", Timestamp.valueOf(dates[0]));
            DateTimeNoSecondsFilter filter2 = new DateTimeNoSecondsFilter(
                columnName, "<", Timestamp.valueOf(dates[1]));
            appendFilter(sb, filter1, filter2);
        }
        else if ("starting".equals(operator))
        {
            // starting and ending use a single inclusive bound.
            LocalDateTime date = calculateAgoAheadDate();
            DateTimeNoSecondsFilter filter = new DateTimeNoSecondsFilter(
                columnName, ">=", Timestamp.valueOf(date));
            sb.append(filter.getSQLForOperatorAndValue());
        }
        else if ("ending".equals(operator))
        {
            LocalDateTime date = calculateAgoAheadDate();
            DateTimeNoSecondsFilter filter = new DateTimeNoSecondsFilter(
                columnName, "<=", Timestamp.valueOf(date));
            sb.append(filter.getSQLForOperatorAndValue());
        }
        else
        {
            // Only last, next, starting and ending are handled. The constructor does not check the
            // operator, so anything else fails here with AssertionError rather than
            // BadRequestException.
            throw new AssertionError();
        }
        return sb.toString();
    }

    /**
     * Appends both filters, each in parentheses, joined with "and".
     */
    private void appendFilter(StringBuilder sb, DateTimeNoSecondsFilter filter1,
        DateTimeNoSecondsFilter filter2)
    {
        sb.append(" (").
            append(filter1.getSQLForOperatorAndValue()).
            append(") ").
            append(" and ").
            append(" (").
            append(filter2.getSQLForOperatorAndValue()).
            append(") ");
    }

    @Override
    public Object getValue()
    {
        return relativeValue;
    }

    @Override
    public Object getSQLQuotedValue()
    {
        // No literal value: FilterHelper builds this filter's SQL through
        // getSQLForOperatorAndValue instead.
        return null;
    }

    /**
     * Calculate relative date for filter, for example, if currently
     * date and time is 2017-05-28T17:10:59.417Z
     * - last 3M -> [2017-02-28T17:10:59.417Z, 2017-05-28T17:10:59.417Z]
     * - next 5D -> [2017-05-28T17:10:59.417Z, 2017-06-02T17:10:59.417Z]
     * treat changes on the boundaries as in another relative period and do not handle it
     * @return this method returns pair of dates here (limit specified in relative date)
     */
    private LocalDateTime[] calculateRelativeDates() throws BadRequestException
    {
        final String METHOD = "calculateRelativeDates";
        LT.enter(CLASSNAME, METHOD);
        LocalDateTime[] dates = new LocalDateTime[2];
        Matcher matcher = RELATIVE_DATE_REGEX.matcher(relativeValue);
        // Only the unsigned form is accepted here; +P3D or NOW is rejected with CODIF2017E.
        if (! matcher.matches())
        {
            LT.error(CLASSNAME, METHOD, "Invalid relative date value criteria format");
            throw new BadRequestException("CODIF2017E",
                new Object[] {"criteria", operator, relativeValue});
        }
        LocalDateTime timeNow = getUTCDateTime();
        // Example: P12W gives number 12 and unit W, so for last the range starts 12 weeks before
        // now.
        int number = extractRelativeUnits(relativeValue, false);
        char unit = relativeValue.charAt(relativeValue.length() - 1);
        if ("last".equals(operator))
        {
            dates[0] = minusCalendarUnit(timeNow, number, unit);
            dates[1] = timeNow;
        }
        else if ("next".equals(operator))
        {
            dates[0] = timeNow;
            dates[1] = plusCalendarUnit(timeNow, number, unit);
        }
        else
        {
            LT.error(CLASSNAME, METHOD, "Invalid criteria format, unknown operator");
            throw new BadRequestException("CODIF2017E",
                new Object[] {"criteria", operator});
        }
        LT.exit(CLASSNAME, METHOD);
        return dates;
    }

    /**
     * Calculate relative date for filter, for example, if currently
     * date and time is 2017-05-28T17:10:59.417Z
     * - -P3M -> 2017-02-28T17:10:59.417Z
     * - +P3D -> 2017-05-31T17:10:59.417Z
     * @return this method returns valid date (limit specified in relative date)
     */
    private LocalDateTime calculateAgoAheadDate() throws BadRequestException
    {
        final String METHOD = "calculateAgoAheadDate";
        LT.enter(CLASSNAME, METHOD);
        LocalDateTime date = null;
        LocalDateTime timeNow = getUTCDateTime();
        // NOW returns the current time before any format check, and this path skips the exit
        // trace.
        if (NOW.equals(relativeValue))
        {
            return timeNow;
        }
        // Here a sign is required: -P3M is three months before now, +P3D three days after.
        Matcher matcher = RELATIVE_DATE_AGO_AHEAD_REGEX.matcher(relativeValue);
        if (! matcher.matches())
        {
            LT.error(CLASSNAME, METHOD, "Invalid relative date value criteria format");
            throw new BadRequestException("CODIF2017E",
                new Object[] {"criteria", operator, relativeValue});
        }
        int number = extractRelativeUnits(relativeValue, true);
        char unit = relativeValue.charAt(relativeValue.length() - 1);
        char sign = relativeValue.charAt(0);
        if (sign == MINUS)
        {
            date = minusCalendarUnit(timeNow, number, unit);
        }
        else if (sign == PLUS)
        {
            date = plusCalendarUnit(timeNow, number, unit);
        }
        else
        {
            LT.error(CLASSNAME, METHOD, "Unknown sign at the beginning of value criteria format");
            throw new BadRequestException("CODIF2017E",
                new Object[] {"criteria", operator, relativeValue});
        }
        LT.exit(CLASSNAME, METHOD);
        return date;
    }

    /**
     * Extracts number of relative units from the value,
     * for example Px[DWMY] -> x, -Px[DWMY] -> x, +Px[DWMY] -> x
     * it is assumed that the format is correct, so substring from one digit number
     * until the end (between sign, P, and last character)
     * @param relativeValue valid string of relative value
     * @param hasSignCharacter whether relative value has sign (+/-) at the start
     * @return number of elapsing units (x from regex format: -?P[1-9][0-9]{0,2}(D|W|M|Y))
     */
    public static int extractRelativeUnits(String relativeValue,
            boolean hasSignCharacter)
    {
        // The leading characters are the optional sign plus P, so the digits start at index 1 or
        // 2. P12D and +P12D both give "12". The regexes limit the number to 1..999, so it is never
        // zero or too large for int.
        int numCharsToSkip = hasSignCharacter ? 3 : 2;
        return Integer.parseInt(
            relativeValue.substring(numCharsToSkip - 1, relativeValue.length() - 1));
    }

    /**
     * Add certain unit calendar to first argument, for example
     * 21 April 2017, 1 D -> 22 April 2017
     * @param timeNow current time in some time zone, it must not be null
     * @param number number of units to add
     * @param unit D,W,M,Y to indicate days, weeks, months or years
     * @return date for the given parameters
     */
    private LocalDateTime plusCalendarUnit(LocalDateTime timeNow,
        int number, char unit)
    {
        LocalDateTime date = null;
        // A unit other than D, W, M or Y leaves null; the regexes admit only these four. Month and
        // year steps clamp to the last valid day, e.g. day 31 plus P1M lands on day 30 of a 30-day
        // month.
        switch (unit)
        {
            case 'D' : date = timeNow.plusDays(number);
                break;
            case 'M' : date = timeNow.plusMonths(number);
                break;
            case 'W' : date = timeNow.plusWeeks(number);
                break;
            case 'Y' : date = timeNow.plusYears(number);
                break;
        }
        return date;
    }

    /**
     * Subtract certain unit calendar from first argument, for example
     * 21 April 2017, 1 D -> 20 April 2017
     * @param timeNow current time in some time zone, it must not be null
     * @param number number of units to subtract
     * @param unit character: D,W,M,Y to indicate days, weeks, months or years
     * @return date for the given parameters
     */
    private LocalDateTime minusCalendarUnit(LocalDateTime timeNow,
        int number, char unit)
    {
        LocalDateTime date = null;
        // Same rules as plusCalendarUnit: an unknown unit gives null, and month and year steps
        // clamp to the last valid day.
        switch (unit)
        {
            case 'D' : date = timeNow.minusDays(number);
                break;
            case 'M' : date = timeNow.minusMonths(number);
                break;
            case 'W' : date = timeNow.minusWeeks(number);
                break;
            case 'Y' : date = timeNow.minusYears(number);
                break;
        }
        return date;
    }

    /**
     * Returns current time in UTC (at GMT zero zone), first get it from database
     * if any problem with database connection occurs, then get local time
     * @return current time
     */
    private LocalDateTime getUTCDateTime()
    {
        final String METHOD = "getUTCDateTime";
        LocalDateTime timeNow = null;

        Timestamp tsNow;
        // The database clock is preferred so the bounds use the same clock as stored timestamps.
        // Any SlmException or SQLException falls back to the JVM's UTC clock.
        try
        {
            tsNow = DBUtility.
                    getCurrentGmtTimestamp(SlmSystem.getConnection());
            timeNow = tsNow.toLocalDateTime();
        }
        catch (SlmException | SQLException e)
        {
            LT.error(CLASSNAME, METHOD, "Error while getting current GMT timestamp from database");
            LT.error(CLASSNAME, METHOD, e);
        }

        if (timeNow == null)
        {
            LT.warning(CLASSNAME, METHOD,
                    "Getting current GMT timestamp on the server site due to problems with " +
                            "connection to database.");

            timeNow = LocalDateTime.now(Clock.systemUTC());
        }
        LT.exit(CLASSNAME, METHOD);

        return timeNow;
    }

    /**
     * Verifies value and checks is it one of following forms:
     * <ul>
     * <li>PxD|W|M|Y</li>
     * <li>NOW</li>
     * <li>+PxD|W|M|Y</li>
     * <li>-PxD|W|M|Y</li>
     * </ul>
     * here x is a relative number (1..9 first digit and optional at most two
     * following digits 0..9)
     * PxD or PxW or PxM or PxY where x is a number (1..9 first digit and optional
     * two following digits 0..9), for example, P21D are valid.
     *
     * @param value check if it is valid string, it must not be null
     * @return true if it is a valid relative date format string
     */
    public static boolean isValidDate(String value)
    {
        if (NOW.equalsIgnoreCase(value))
        {
            return true;
        }
        // value must not be null: equalsIgnoreCase returns false for null and the matcher then
        // throws. Both the signed and the unsigned forms pass, whatever the operator.
        return RELATIVE_DATE_REGEX.matcher(value).matches() ||
            RELATIVE_DATE_AGO_AHEAD_REGEX.matcher(value).matches();
    }
}
