/*
 * Validates report query parameters and turns them into settings for report actions and headers
 * for REST responses. The flow begins with validateCommonQParams, which records the requested
 * columns and, on request, the start and end dates, and keeps these in fields of the instance.
 * fillCommonActionParams later copies the dates, the paging and sort state held by the parent
 * class, and the filters parsed from the criteria string onto a report action.
 * translateColumnWithValidation maps each API column name to the SQL column or expression that the
 * report queries use, and checks a filter value against the column's type along the way. The
 * remaining helpers read optional number and date parameters, look up a high-water-mark timestamp,
 * write response headers, and rewrite a saved "all IBM" publisher filter.
 */
package com.ibm.license.mgmt.rest.report;

import com.ibm.license.mgmt.core.actions.report.GetBaseReportAbstractAction;
import com.ibm.license.mgmt.core.actions.report.GetHWMTimeStampAction;
import com.ibm.license.mgmt.core.actions.rest.RestSUAUtils;
import com.ibm.license.mgmt.dao.sam.CustomFieldType;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.rest.report.resources.PVUReportContainerResource;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.filters.ReportFilter;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Inherits from RestSUAUtils the filtering criteria sets and the paging, sorting and
 * computer-group state that fillCommonActionParams reads, and overrides that class's parameter and
 * numeric-value checks with report-specific rules.
 */
public class ReportUtils extends RestSUAUtils {
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Class Name.
     */
    public static final String CLASSNAME =
            ReportUtils.class.getName();

    /**
     * Set by validateCommonParamsDates and possibly moved forward by validateStartDate; stays null
     * until dates are validated, and fillCommonActionParams passes whatever it holds to the
     * action.
     */
    private Date startDate = null;
    /**
     * Holds the requested end day set to 23:59:59 GMT once validateCommonParamsDates has run, or
     * the start date if the end fell before it.
     */
    private Date endDate = null;

    /**
     * Trimmed column names gathered by validateCommonQParams; new names are added to whatever set
     * is already held here.
     */
    private Set<String> columns = new HashSet<String>();

    public ReportUtils() {
    }

    /**
     * @return the columns
     */
    public Set<String> getColumns() {
        return columns;
    }

    /**
     * @param columns
     *            the columns to set
     */
    public void setColumns(Set<String> columns) {
        this.columns = columns;
    }

    /**
     * @param newSupportedFilteringCriteria
     *            filtering is allowed on these fields.
     * @param newStringFilters
     *            filtering uses these fields for string comparison
     * @param newNumericFilters
     *            filtering uses these fields for numeric comparison
     * @param newDateFilters
     *            filtering uses these fields for date value comparison.
     */
    public ReportUtils(final Set<String> newSupportedFilteringCriteria,
            final Set<String> newStringFilters,
            final Set<String> newNumericFilters,
            final Set<String> newDateFilters) {
        super(newSupportedFilteringCriteria,
                newStringFilters,
                newNumericFilters,
                newDateFilters);
    }

    /**
     * @param newSupportedFilteringCriteria
     *            filtering is allowed on these fields.
     * @param newStringFilters
     *            filtering uses these fields for string comparison
     * @param newNumericFilters
     *            filtering uses these fields for numeric comparison
     * @param newDateFilters
     *            filtering uses these fields for date value comparison.
     * @param newDateTimeFilters
     *            filtering uses these fields for date time value comparison.
     */
    public ReportUtils(final Set<String> newSupportedFilteringCriteria,
            final Set<String> newStringFilters,
            final Set<String> newNumericFilters,
            final Set<String> newDateFilters,
            final Set<String> newDateTimeFilters) {
        super(newSupportedFilteringCriteria,
                newStringFilters,
                newNumericFilters,
                newDateFilters,
                newDateTimeFilters);
    }

    /**
     * Treats a missing parameter and a parameter given with no values alike, so callers need a
     * single test for "not supplied".
     */
    private boolean isListNullOrEmpty(List<String> list) {
        return ((list == null) || (list.isEmpty()));
    }

    /**
     * Transform API column names to their internal equivalents.
     * for example 'product_id' becomes 'productid'
     * @param qParams The map we're considering.
     */
    public void transformFromAPIParameters(MultivaluedMap<String, String> qParams) {
        // The method returns early when columns[] is absent, so the map is left untouched and
        // validateCommonQParams can later fall back to csvColumns[].
        List<String> columns = qParams.get("columns[]");
        if (columns == null) {
            return;
        }

        // Builds a new list and swaps it into the map, so the caller's map holds only internal
        // names afterwards, in their original order.
        List<String> result = new LinkedList<String>();
        for (String s : columns) {
            if (s.equals("product_id")) {
                result.add("productid");
            } else if (s.equals("metric_id")) {
                result.add("metrictype");
            } else if (s.equals("product_name")) {
                result.add("product");
            } else if (s.equals("product_publisher_name")) {
                result.add("publisher");
            } else if (s.startsWith("custom_field_")) {
                result.add("metric_" + s);
            } else if (s.startsWith("hwm_quantity")) {
                result.add("quantity");
            } else if (s.startsWith("is_reaggregation_needed")) {
                result.add("isreaggregationneeded");
            } else if (s.startsWith("rollup_history")) {
                // rollup_history columns are dropped
            } else {
                // Names with no rule pass through unchanged; they are checked later and are not
                // rejected here.
                result.add(s);
            }
        }
        qParams.put("columns[]", result);
    }


    /**
     * Validate common parameters for reports.
     * @param qParams parameters map.
     * @param validateDates true to validate startdate and enddate too
     * @throws SlmException exception
     */
    @Override
    public void validateCommonQParams(MultivaluedMap<String, String> qParams, boolean validateDates) throws SlmException {
        final String METHOD = "validateCommonQParams";
        LT.enter(CLASSNAME, METHOD);

        // Runs the parent's common checks first, so those failures are raised before any column or
        // date handling happens here.
        super.validateCommonQParams(qParams, validateDates);

        List<String> columns = qParams.get("columns[]");
        List<String> csvColumns = qParams.get("csvColumns[]");

        // Without columns, fall back to the CSV columns plus the default ones.
        if (isListNullOrEmpty(columns) && !isListNullOrEmpty(csvColumns)) {
            // The name now refers to the csvColumns[] list from the map itself, so the default
            // columns added next are appended to that list.
            columns = csvColumns;
            columns.addAll(ReportFilter.defaultColumns);
        }
        if (!isListNullOrEmpty(columns)) {
            for (String column : columns) {
                // Null and empty entries are skipped, and each kept name is trimmed, so " product
                // " and "product" count as the same column.
                if (column != null && column.length() > 0) {
                    this.columns.add(column.trim());
                }
            }
        }
        else {
            // With neither list given, the instance falls back to the default report columns.
            this.columns = ReportFilter.defaultColumns;
        }
        // Dates are optional at this step because some callers validate parameters without a date
        // range; when asked, a missing date causes a BadRequestException.
        if (validateDates) {
            validateCommonParamsDates(qParams);
        }

        LT.exit(CLASSNAME, METHOD);
    }


    /**
     * Validate start date and end date. A start date before the database
     * creation day and an end date before the start date are moved forward.
     *
     * @param currstartDate
     *            startDate.
     * @param currendDate
     *            endDate.
     * @throws SlmException
     *             exception
     */
    public void validateStartDate(final Date currstartDate,
            final Date currendDate) throws SlmException {

        final String METHOD = "validateStartDate";
        LT.enter(CLASSNAME, METHOD);
        // Works on local copies so that the fields are reassigned only when a date actually has to
        // move.
        Date startDate = currstartDate;
        Date endDate = currendDate;

        // The earliest date the database holds data for; a range that starts earlier is cut so it
        // starts on that day.
        Date dbCreationDate = SlmSystem.getInstance()
            .getDbCreationDay();

        // For example, a start ten days before the creation day becomes the creation day, and the
        // field is updated to match.
        if (startDate.before(dbCreationDate)) {
            LT.debug(
                    CLASSNAME,
                    "validateCommonQParamsDates",
                    "startDate " + startDate
                    + " is before dbCreationDate");
            startDate = dbCreationDate;
            this.startDate = startDate;
        }

        // Checked against the start date as it stands after any move above, so an end date that
        // was valid before can now trail the new start and be lifted to it.
        if (endDate.before(startDate)) {
            LT.debug(CLASSNAME,
                    "validateCommonQParamsDates",
                    "endDate " + endDate
                    + " is before startDate " + startDate);
            // The range then shrinks to the single start instant; the field is updated only in
            // this branch.
            endDate = startDate;
            this.endDate = endDate;
        }
        LT.exit(CLASSNAME, METHOD);
    }

    public void validateCommonParamsDates(MultivaluedMap<String, String> qParams) throws SlmException {
        final String METHOD = "validateCommonParamsDates";
        LT.enter(CLASSNAME, METHOD);
        // Each value passes through validateInputParameters, which parses the startdate and
        // enddate strings into Date objects through validateDateValue.
        startDate = (Date) validateInputParameters(qParams, "startdate");
        endDate = (Date) validateInputParameters(qParams, "enddate");
        // Both dates are mandatory here; a missing one raises the CODIF2017E bad-request error
        // naming the parameter.
        if (startDate == null) {
            LT.error(CLASSNAME, METHOD, "Validate requires a start date. "
                + "None were specified");
            throw new BadRequestException("CODIF2017E",
                    new Object[]{"startdate", " "});
        }
        if (endDate == null) {
            LT.error(CLASSNAME, METHOD, "Validate requires an end date. "
                + "None were specified");
            throw new BadRequestException("CODIF2017E",
                    new Object[]{"enddate", " "});
        }

        // Copy startDate and endDate to GMT calendar dates to trim hours:
        // start date at 00:00:00 and end date at 23:59:59.
        startDate = DateUtil.copyLocalDateToGMTDate(startDate);
        // Trims the start in place to 00:00:00 of its GMT day.
        DateUtil.trimHoursGMTCalendar(startDate);

        endDate = DateUtil.copyLocalDateToGMTDate(endDate);
        // The end keeps its day but is set to 23:59:59, so records from anywhere in the last day
        // fall inside the range.
        Calendar endDateCal = DateUtil.gmtCalendar(endDate.getTime());
        DateUtil.setHours(endDateCal, 23,  59, 59);
        // Writes the adjusted time back into the same Date object that the endDate field refers
        // to.
        endDate.setTime(endDateCal.getTimeInMillis());

        // Runs the clamping only after both bounds are normalised, so the comparisons see the
        // trimmed values.
        validateStartDate(startDate, endDate);
        LT.exit(CLASSNAME, METHOD);
    }

    /**
     * Translates the input value to a long. Values of custom fields of type
     * float are multiplied by 1000.
     *
     * @param columnName
     *            column name
     * @param inputValue
     *            value to be translated
     * @return long encoding of the input value.
     * @throws ParseException if the value can't be parsed
     */
    @Override
    protected Long translateNumericValue(final String columnName,
            final String inputValue) throws ParseException {
        // An empty value is treated as zero instead of being parsed.
        if (inputValue.length() == 0) {
            return 0l;
        } else if (columnName
                .startsWith("amt.metric_custom_field_")
                && (PVUReportContainerResource.availableCustomFields
                        .get(Long.parseLong(columnName
                                .replaceAll(
                                        "amt.metric_custom_field_",
                                                "")))!=null )
                && (PVUReportContainerResource.availableCustomFields
                        .get(Long.parseLong(columnName
                                .replaceAll(
                                        "amt.metric_custom_field_",
                                                ""))).getType()
                        .equals(CustomFieldType.FLOAT))) {
            // BigDecimal keeps the decimal digits exact before scaling; "2.5" becomes 2500, and
            // "1.2345" becomes 1234.5, which longValue truncates to 1234.
            BigDecimal n = new BigDecimal(inputValue);
            return n.multiply(BigDecimal.valueOf(1000L))
                    .longValue();
        } else {
            // Every other column, along with non-float custom fields, uses the parent's numeric
            // translation.
            return super.translateNumericValue(columnName, inputValue);
        }
    }


    /**
     * Validate input parameters.
     *
     * @param qParams
     *            QueryParamsString
     * @param inputParam
     *            input parameter
     * @return return Object parameter value
     * @throws SlmException
     *            exception
     */
    @Override
    public Object validateInputParameters(
            final MultivaluedMap<String, String> qParams, final String inputParam)
        throws SlmException {
        LT.enter(CLASSNAME, "validateInputParameters");
        // The parent's check runs for every parameter; its result is returned only for names with
        // no specific rule below, and for metrictype when a value is present.
        Object objectValue = super.validateInputParameters(qParams, inputParam);

        String value = qParams.getFirst(inputParam);
        if (inputParam.equals("startdate")) {
            // Returns the parsed Date, which validateCommonParamsDates casts and then normalises.
            return this.validateDateValue(value, "startdate");
        } else if (inputParam.equals("enddate")) {
            return this.validateDateValue(value, "enddate");
        } else {
            // A metric type is only required to be present here; its numeric form is checked when
            // it is used as a filter column.
            if (inputParam.equals("metrictype")
                    || inputParam.equals("metric_id")) {
                if (value == null) {
                    LT.error(CLASSNAME, "validateInputParameters",
                            "Metric Type was not specified.");
                    throw new BadRequestException("CODIF2017E",
                            new Object[]{"metrictype", " "});
                }
            }
            // Generic parameters
            else if (inputParam.equals("productid")
                    || inputParam.equals("product_id")) {
                // The number passed after the value differs per parameter: 1 for productid and
                // nodeid, 0 for bundle_id and quantity, and -1 for bundle_type.
                return this.validateIntegerValue(value, 1,
                        null, "productid");
            } else if (inputParam.equals("bundle_id")) {
                return this.validateIntegerValue(value, 0,
                        null, "bundle_id");
            } else if (inputParam.equals("bundle_type")) {
                return this.validateIntegerValue(value, -1,
                        null, "bundle_type");
            } else if (inputParam.equals("nodeid")) {
                    return this.validateIntegerValue(value, 1,
                                null, "nodeid");
            } else if (inputParam.equals("quantity") || inputParam.equals("hwm_quantity")) {
                return this.validateIntegerValue(value,
                        0, null, "quantity");
            }
        }
        return objectValue;
    }

    /**
     * Validate and get the value of an optional (numeric) parameter passed
     * in as a QueryParam.
     *
     * @param qParams
     *            The Query Parameters map
     * @param name
     *            The name of the parameter
     * @param min Minimum accepted value.
     * @param max Maximum accepted value.
     * @return optional Long
     * @throws SlmException
     *             if the value is not a number or is out of range.
     */
    public Optional<Long> validateNumberParameter(
            final MultivaluedMap<String, String> qParams, final String name, long min, long max)
                     throws SlmException {

        final String METHOD = "validateOptionalParameters";
        LT.enter(CLASSNAME, METHOD);

        // Stays empty when the parameter is absent, so callers can tell "not given" apart from a
        // given value.
        Optional<Long> result = Optional.empty();

        String strValue = qParams.getFirst(name);

        if (strValue != null) {
            try {
                // Only whole numbers parse; "1.5" or "abc" throw NumberFormatException and are
                // reported as bad requests.
                long value = Long.parseLong(strValue);
                // Both bounds are inclusive; with min 1 and max 100, "100" is accepted and "0" or
                // "101" is rejected.
                if (value < min || value > max) {
                    LT.error(CLASSNAME, METHOD, "The value of Numeric parameter " + name
                            + " is not in expected range min:max -> " + min + ":" + max);
                    throw new BadRequestException("CODIF2017E", new Object[]{name, strValue});
                }
                result = Optional.of(value);
            } catch (NumberFormatException nfe) {
                LT.error(CLASSNAME, METHOD, name + " must be a integer");
                throw new BadRequestException("CODIF2017E", new Object[]{name, strValue});
            }
        }

        LT.exit(CLASSNAME, METHOD);
        return result;
    }

    /**
     * Validate and get the value of an optional (date) parameter passed
     * in as a QueryParam.
     *
     * @param qParams
     *            The Query Parameters map
     * @param name
     *            The name of the parameter
     * @return An optional containing a Date object or Optional.empty if the
     *         parameter was not present.
     * @throws SlmException
     *            if the value can't be parsed as a date.
     */
    public Optional<Date> validateDateParameter(
            final MultivaluedMap<String, String> qParams,
            final String name) throws SlmException {

        final String METHOD = "validateDateParameter";
        LT.enter(CLASSNAME, METHOD);

        Optional<Date> result = Optional.empty();

        String strValue = qParams.getFirst(name);

        if (strValue != null) {

            // The formatter is chosen from the value being parsed, and its pattern is logged if
            // parsing fails.
            SimpleDateFormat sdf = createDateFormat(strValue);

            try {
                // Any parse failure becomes a CODIF2017E bad request naming the parameter and the
                // raw value.
                result = Optional.of(sdf.parse(strValue));
            } catch (ParseException pe) {
                LT.error(CLASSNAME,
                        METHOD,
                        name + " is not valid.  The expected format is "
                            + sdf.toPattern());
                LT.error(CLASSNAME, METHOD, pe);
                throw new BadRequestException("CODIF2017E",
                                new Object[]{name, strValue});
            }
        }

        LT.exit(CLASSNAME, METHOD);
        return result;
    }

    /**
     * Translate column from filter criteria from API calls
     * to internal representation column name.
     * First checks if column is included in supported filtering criteria set.
     * @param column Filtered column name.
     * @param operator The operator in filter criteria (for columns with relative
     *         dates fields).
     * @param value The value in filter criteria (for columns with date type).
     * @return column Translated filtered column name.
     * @throws BadRequestException exception
     */
    public String translateColumnWithValidation(String column, String operator, String value)
            throws BadRequestException {
        final String METHOD = "translateColumnWithValidation";
        LT.enter(CLASSNAME, METHOD);

        // The first gate is the list of columns allowed in the current REST call, so a column the
        // mapping below knows can still be rejected in this context.
        if (!supportedFilteringCriteria.contains(column)) {
            LT.error(CLASSNAME, "translateColumn", column
                    + " was specified in the criteria parameter"
                    + " and is not a valid column name in currect REST API call context");
            throw new BadRequestException("CODIF2017E",
                    new Object[]{column, " "});
        }

        // Starts from the API name; each branch replaces it with a table-qualified column or an
        // SQL expression that the report query can use.
        String translatedColumn = column;
        // Both custom field spellings end up as the same column, for example metric_custom_field_7
        // and custom_field_7 both become amt.metric_custom_field_7, which is the prefix
        // translateNumericValue uses to spot float fields.
        if (column.startsWith("metric_custom_field_")) {
            /* metric_custom_field_<id> becomes amt.metric_custom_field_<id> */
            translatedColumn = "amt." + column;
        } else if (column.startsWith("custom_field_")) {
            /* custom_field_<id> becomes amt.metric_custom_field_<id> */
            translatedColumn = "amt.metric_" + column;

			/* Columns from chw */
        } else if (column.equals("computername")) {
            translatedColumn = "chw.hostname";
        } else if (column.equals("ip")) {
            translatedColumn = "chw.ip";
        } else if (column.equals("ip")) {
            translatedColumn = "chw.ip";
        } else if (column.equals("operatingsystem")) {
            translatedColumn = "chw.os_full_name";
        } else if (column.equals("installedsoftware")) {
            translatedColumn = "str.release";
        } else if (column.equals("lastseen")) {
            // For the two seen-time columns, a value is date-checked only when it is non-empty,
            // whereas the other columns check any non-null value.
            if (value != null && value.length() > 0) {
                this.validateDateValue(value, column);
            }
            // Uses the deletion time when one is set and the last-seen time otherwise, and casts
            // to a date so that a filter value is compared as a day.
            translatedColumn = " cast(coalesce(chw.deleted_time,chw.last_seen) as date) ";
        } else if (column.equals("firstseen")) {
            if (value != null && value.length() > 0) {
                this.validateDateValue(value, column);
            }
            translatedColumn = " chw.creation_time ";
        } else {
            if (column.equals("processor")) {
                translatedColumn = "sc.processor_name";
            } else if (column.equals("coreslimit")) {
                // A null value skips the integer check; sorting calls this method with a null
                // value, so only the column name is validated then.
                if (value != null) {
                    this.validateIntegerValue(value, null,
                            null, column);
                }
                translatedColumn = "am.cores_limit";
            } else if (column.equals("cores")) {
                if (value != null) {
                    this.validateIntegerValue(value, null,
                            null, column);
                }
                translatedColumn = "am.cores";
            } else if (column.equals("pvuslimit")) {
                if (value != null) {
                    this.validateIntegerValue(value, null,
                            null, column);
                }
                translatedColumn = "am.pvus_limit";
            } else if (column.equals("quantity") || column.equals("hwm_quantity")) {
                if (value != null) {
                    this.validateIntegerValue(value, null,
                            null, column);
                }
                /* For flexpoints returns used quantity, for other - usual */
                translatedColumn = " ( case when fpv.quantity is null then " +
                      "am.quantity else fpv.quantity end ) ";
            } else if (column.equals("bundle_metric_contribution")) {
                // Rows with no flexpoint quantity give -1 instead of null, so they can still be
                // compared numerically.
                translatedColumn = "( case when fpv.flexpoint_quantity is null then -1 else fpv.flexpoint_quantity end )";
            } else if (column.equals("peak_date")) {
                translatedColumn = ReportFilter.QUANTITY_PEAK_DATE;
            } else if (column.equals("hwm_peak_time")) {
            	if (value != null) {
            		// The value may arrive URL-encoded; if decoding fails the raw value is kept
            		// and still goes through validation.
            		String decoded = value;
            		try {
            			decoded = URLDecoder.decode(value, "UTF-8");
            		} catch (UnsupportedEncodingException e) {
            			LT.warning(CLASSNAME, METHOD, "Problem with decoding URL "	+ value);
            		}
            		// Values used with relative date operators are not validated
            		// as date/time values
            		if (!Filter.relativeDateOperators.contains(operator)){
            			this.validateDateTimeValue(decoded, column);
            		}
                }
            	translatedColumn = "htimes.hwm_time";
            } else if (column.equals("threshold")) {
                if (value != null) {
                    this.validateIntegerValue(value, null,
                            null, column);
                }
                translatedColumn = "amt.threshold";
            } else if (column.equals("threshold_delta")) {
                if (value != null) {
                    this.validateIntegerValue(value, null,
                            null, column);
                }
                translatedColumn = ReportFilter.METRIC_THRESHOLD_DELTA;
            } else if (column.equals("pvus")) {
                if (value != null) {
                    this.validateIntegerValue(value, null,
                            null, column);
                }
                translatedColumn = "am.pvus";
            } else if (column.equals("publisher")
                    || column.equals("product_publisher_name")) {
                translatedColumn = "pub.name";
            } else if (column.equals("product")
                    || column.equals("product_name")) {
                translatedColumn = "st.name";
            } else if (column.equals("product_family_guid")) {
                translatedColumn = "st.guid";
            } else if (column.equals("imported_part_numbers")) {
                translatedColumn = "pn.part_numbers";
            } else if (column.equals("bundle_id")) {
                translatedColumn = "am.bundle_id";
            } else if (column.equals("flex_id")) {
                translatedColumn = "am.flex_id";
            } else if (column.equals("bundle_type")) {
                translatedColumn = "am.bundle_type";
            } else if (column.equals("product_bundle_ratio_divider")) {
                translatedColumn = "fpv.divider";
            } else if (column.equals("product_bundle_ratio_factor")) {
                translatedColumn = "fpv.factor";
            } else if (column.equals("bundle_guid")) {
                    translatedColumn = "bundle_st.guid";
            } else if (column.equals("bundle_name")) {
                        translatedColumn = "bundles.name";
            } else if (column.equals("productid")
                    || column.equals("product_id")) {
                if (value != null) {
                    this.validateIntegerValue(value, null,
                            null, column);
                }
                translatedColumn = "st.id";
            } else if (column.equals("nodename")) {
                translatedColumn = "n.tag";
            } else if (column.equals("nodeid")) {
                if (value != null) {
                    this.validateIntegerValue(value, null,
                            null, column);
                }
                translatedColumn = "n.id";
            } else if (column.equals("startdate") ||
            		   column.equals("start_date")) {
                if (value != null) {
                    this.validateDateValue(value, column);
                }
                translatedColumn = "start_date";
            } else if (column.equals("enddate") ||
            		   column.equals("end_date")) {
                if (value != null) {
                    this.validateDateValue(value, column);
                }
                translatedColumn = "end_date";
            }
            else if (column.equals("comment" )) {
                translatedColumn = "customer_comment";

            } else if (column.equals("computerGroupId")) {
                if (value != null) {
                    this.validateIntegerValue(value, null,
                            null, column);
                }
                translatedColumn = "computerGroupId";

            } else if (column.equals("metrictype") ||
            		   column.equals("metric_id")) {
                // Metric type and metric id both filter on the metric type id and take integer
                // values.
                if (value != null) {
                    this.validateIntegerValue(value, null,
                            null, column);
                }
                translatedColumn = "am.metric_type_id";
            } else if (column.equals("metric_name")) {
                translatedColumn = "m.display_name";
            } else if (column.equals("metric_code_name")) {
                translatedColumn = "m.code_name";
            } else if (column.equals("component")) {
                // Joins the component name and id with a space, so filters compare against the
                // combined text.
                translatedColumn = "( sc.name || ' ' || sc.id)";
            } else if (column.equals("path")) {
                translatedColumn = "fp.path";
			} else if (column.equals("excludedcomment")) {
					translatedColumn = "agent_excluded_targets.comment";
			} else if (column.equals("excludedreason")) {
				translatedColumn = "agent_excluded_targets.reason";
			} else if (column.equals("deletedtime")) {
                translatedColumn = "chw.deleted_time";
			 } else if (column.equals("defaultruleapplied")) {
				 translatedColumn = "pi.bundle_type";
			 } else if (column.equals("vcpu")) {
				 translatedColumn = "vcpu";
			 } else {
                // Any column that passed the supported-criteria check but has no mapping here is
                // still rejected as a bad request.
                LT.error(CLASSNAME, "translateColumnWithValidation",
                        column
                        + " was specified in the criteria parameter"
                        + " and is not a valid column name");
                throw new BadRequestException(
                		"CODIF2017E", new Object[]{column, " "});
            }
        }
        LT.debug(CLASSNAME, "translateColumnWithValidation", "column = "
                + column + ", translatedColumn = " + translatedColumn);

        LT.exit(CLASSNAME, "translateColumnWithValidation");
        return translatedColumn;
    }

    /**
     * Get filters from parsed query parametres.
     *
     * @param qParams
     *            query parameters
     * @throws BadRequestException
     *            exception
     */
    public AbstractFilter[] getFilters(
            final MultivaluedMap<String, String> qParams)
        throws BadRequestException {
        String criteria = qParams.getFirst("criteria");

        // A request with no criteria parameter gives null, not an empty array.
        return getFilters(criteria);
    }

    /**
     * Get filters from parsed string criteria.
     *
     * @param criteria - criteria String.
     * @throws BadRequestException Exception.
     */
    public AbstractFilter[] getFilters(final String criteria)
        throws BadRequestException {
        AbstractFilter[] filters = null;
        if (criteria != null) {
            LT.debug(CLASSNAME, "fillCommonActionParams",
                    "criteria"
                    + " specified is " + criteria);
            // Parsing is left to parseCriteria; a null criteria string skips it and null is
            // returned.
            filters = parseCriteria(criteria);
        }
        return filters;
    }

    /**
     * Fill common action parameters for queried report action.
     *
     * @param action
     *            action class.
     * @param qParams
     *            query parameres.
     * @throws SlmException
     *            exception
     */
    public void fillCommonActionParams(AbstractAction action,
            final MultivaluedMap<String, String> qParams)
        throws SlmException {
    	// The group id is read and checked here, then passed on as a boxed Long, so this path
    	// never triggers the null fallback in the overload below.
    	long computerGroupId = RestUtils.getAndValidateIdValue(qParams
				.getFirst("computerGroupId"), true,
				"computerGroupId");
        fillCommonActionParams(action, getFilters(qParams), computerGroupId);
    }


    /**
    * Fill common action parameters for queried report action.
    *
    * @param action
    *            action class.
    * @param filters
    *            filters to apply.
    * @param computerGroupId
    *            computer group id, or null to use the current one.
    * @throws SlmException
    *            exception
    */
   public void fillCommonActionParams(AbstractAction action,
           final AbstractFilter[] filters, Long computerGroupId)
       throws SlmException {
       LT.entry(CLASSNAME, "fillCommonActionParams");
       // A null group id means the one already held by the instance is used.
       if (computerGroupId == null) {
    	   computerGroupId = this.computerGroupId;
       }
       // The cast assumes a report action; any other AbstractAction subclass throws
       // ClassCastException here.
       GetBaseReportAbstractAction repAction =
               (GetBaseReportAbstractAction) action;
       // Copies the dates set by validateCommonParamsDates, so date validation must run first or
       // the action gets nulls.
       repAction.setStartDate(this.startDate);
       repAction.setEndDate(this.endDate);
       repAction.setReportGroupId(computerGroupId);
       ReportFilter currentFilter = new ReportFilter();
       // Paging comes from the offset and limit held by the instance, set by the parent's common
       // parameter handling.
       currentFilter.setRowStart(this.iOffset);
       currentFilter.setRowCount(this.iLimit);

       currentFilter.setFilters(filters);

       // The sort column goes through the same translation as filter columns, with no value, so
       // only its name is checked and an unknown sort column is rejected.
       if (this.sortedColumn != null) {
           String tColumn =
                   this.translateColumnWithValidation(this.sortedColumn, "", null);
           currentFilter.addSortedColumn(tColumn, this.ifAscendingOrder);
       }
       repAction.setFilters(currentFilter);
       LT.exit(CLASSNAME, "fillCommonActionParams");
   }

    /**
     * @return the startDate
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * @return the endDate
     */
    public Date getEndDate() {
        return endDate;
    }

    public Timestamp findHWMTimestamp(Date startDate, Date endDate,
            long reportGroupId, long productId,
            MetricType metricType, long bundleId,
            int quantity) throws SlmException {
        LT.enter(CLASSNAME, "findHWMTimestamp");

        GetHWMTimeStampAction action = new GetHWMTimeStampAction();
        action.setProductId(productId);
        action.setBundleId(bundleId);
        action.setQuantity(quantity);
        action.setMetricType(metricType);
        action.setStartDate(startDate);
        action.setEndDate(endDate);
        action.setReportGroupId(reportGroupId);
        // Runs under READ_UNCOMMITTED isolation, so the lookup does not wait on locks held by
        // other transactions and may see rows they have not yet committed.
        action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
        // The result is read from the action after it runs and may be null; addHWMHeader sends an
        // empty header in that case.
        Timestamp hwm = action.getHwmTimestamp();
        LT.exit(CLASSNAME, "findHWMTimestamp");
        return hwm;
    }

    public void addHWMHeader(Response.ResponseBuilder builder,
            Timestamp hwm) {
        // Without a timestamp the header is still sent, but with an empty value.
        String dtString = "";
        if (hwm != null) {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Formatted in UTC with both the zone name and numeric offset after the time, for
            // example "(UTC +0000)".
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss (z Z)");
            dtString = sdf.format(hwm); // Simply convert the date to a string
        }
        builder.header("hwm" , dtString);
    }


    public void addPVUsPerCoreHeader(Response.ResponseBuilder builder,
            long pvuspercore, boolean custom) {

        // The number is sent as its decimal string.
        builder.header("pvuspercore", String.valueOf(pvuspercore));

        // The boolean is passed as the header object, so it is written as true or false and not as
        // 1 or 0 like the recalculation headers.
        builder.header("custompvuspercore", custom);
    }

    public void addRecalculationHeader(Response.ResponseBuilder builder,
            boolean recalc) {
        // Clients receive the flag as "1" or "0", not as true or false.
        if (recalc) {
            builder.header("recalculationflag", "1");
        } else {
            builder.header("recalculationflag", "0");
        }
    }

    public void addIsRecalculationRunningHeader(Response.ResponseBuilder builder,
            boolean isRecalcRunning) {
        // Uses the same "1"/"0" encoding as recalculationflag.
        if (isRecalcRunning) {
            builder.header("isrecalculationrunning", "1");
        } else {
            builder.header("isrecalculationrunning", "0");
        }
    }

    /**
     * Replace an equality condition on publisher name "ibm" with a condition
     * on the "is_ibm" field.
     * @param filters to change
     * @return refactored filters
     */
    public AbstractFilter[] replaceFilterFromAllIBMSavedReport(AbstractFilter[] filters) {
    	// Null filters pass through as null, matching what getFilters returns when there are no
    	// criteria.
    	if (filters==null){
    		return null;
    	}
    	// The result keeps the length and order of the input, so connectors between conditions
    	// stay in place.
    	AbstractFilter result[] = new AbstractFilter[filters.length];
    	int i = 0;
    	for (AbstractFilter f : filters) {
    		// Matches the translated publisher column with strEquals and a value that is "ibm"
    		// after trimming and ignoring case, so " IBM " matches as well.
    		if (f.getColumnName().equals("pub.name")&&f.getOperator().equals("strEquals")&&f.getEscapedValue().trim().equalsIgnoreCase("ibm")){
    			// The replacement tests the product's is_ibm flag for 1 and keeps the original
    			// connector so it joins the neighbouring conditions in the same way.
    			AbstractFilter newFilter = new Filter("st.is_ibm","=",Long.valueOf(1) ,f.getConnector());
    			result[i++] = newFilter;
    		} else {
    			// Filters that do not match are kept as the same objects.
    			result[i++] = f;
    		}
    	}
    	return result;
    }
}
