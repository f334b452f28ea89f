/*
 * Turns raw REST query values for software inventory calls into checked Java values: single and
 * comma-separated ids, strings, days, non-negative integers, the report group, the newest update
 * time, filter objects, user ids and metric ids. Most rejections are logged through LT and then
 * raised as a BadRequestException with code CODIF2017E, whose arguments are the parameter name and
 * the offending text. Missing optional values fall back to defaults: the first day still to
 * aggregate for a computer group, today's date, the session or default report group, or a
 * caller-given integer. Many helpers funnel through validateIdIsLong, and the class keeps no state
 * beyond its constants.
 */
package com.ibm.license.mgmt.rest.softwareinventory;

import com.ibm.license.mgmt.core.actions.rest.RestSUAUtils;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.ui.util.WebUiFilterHelper;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.date.TimeManager;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MultivaluedMap;

/**
 * 
 * Util class to interpret input request parameters
 * 
 */
public class SwInvRestUtil {
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	/**
	 * Passed as the source class to every LT logging call in this file.
	 */
	static final String CLASSNAME = SwInvRestUtil.class.getName();

	/**
	 * Query parameter names that REST resources look up; the same names appear in the error
	 * arguments, so the client sees which parameter was rejected.
	 */
	public static final String REQUEST_PARAM_REPORT_GROUP = "reportGroup";
	public static final String REQUEST_PARAM_RELEASES = "releases";
	public static final String REQUEST_PARAM_END_DATE = "endDate";
	public static final String REQUEST_PARAM_START_DATE = "startDate";
	public static final String REQUEST_PARAM_SORT = "sort";
	public static final String REQUEST_PARAM_START = "start";
	public static final String REQUEST_PARAM_COUNT = "count";
	public static final String REQUEST_PARAM_RELEASE = "releaseId";
	public static final String REQUEST_PARAM_PRODINVID = "productInventoryId";
	public static final String REQUEST_PARAM_SESSION_KEY = "sessionKey";
	public static final String REQUEST_PARAM_PROD_ID = "productId";
	public static final String REQUEST_PARAM_METRIC_ID = "metricId";
	public static final String REQUEST_PARAM_PROD_IDS = "productIds";
	public static final String REQUEST_PARAM_BUNDLE_ID = "bundleId";
	public static final String REQUEST_PARAM_UPDATE_TIME = "updateTime";
	public static final String REQUEST_PARAM_TARGET = "target";
	public static final String REQUEST_PARAM_REASON = "reason";
	public static final String REQUEST_PARAM_CHARGED = "charged";
	public static final String REQUEST_PARAM_CONFIRM = "confirm";
	public static final String REQUEST_PARAM_COMMENT = "comment";
	public static final String REQUEST_PARAM_PRESERVE = "preserve";
	public static final String REQUEST_PARAM_USER_ID = "userId";
	public static final String REQUEST_PARAM_PROD_INV_IDS = "prodInvIds";
	public static final String REQUEST_PARAM_TERM = "term";
	public static final String REQUEST_PARAM_TAGS = "tags";

	public static final String REQUEST_PARAM_PROD_METRIC_IDS = "productMetricIds";

	public static final int REQUEST_PARAM_COMMENT_MAXSIZE = 254;

	private static final String INCORRECT_PARAMS_ERROR_LOG = "Incorrect or not enough parameters for the API call: ";
	
	/**
	 * The user id is optional: null or "" gives null, but a value of only spaces is not treated as
	 * empty and fails in validateIdIsLong because Long.valueOf does not trim.
	 */
	public static Long getUserId(String userIdString) throws SlmException {
		if (userIdString == null || userIdString.equals("")) {
			// it's optional
			return null;
		}
		else {
			return validateIdIsLong(userIdString, SwInvRestUtil.REQUEST_PARAM_USER_ID); 
		}
	}

	/**
	 * computerGroupId only matters when no startDate is given, because it selects which group's
	 * first-to-aggregate day becomes the default.
	 */
	public static Date getAndValidateStartDate(String startDateStr, long computerGroupId)
			throws SlmException {
		Date startDate = null;
		// 'startDate' parameter
		if (null != startDateStr) {
			try {
				// A text that parseDay rejects with IllegalArgumentException is logged at debug
				// level and reported to the client as CODIF2017E for startDate.
				startDate = DBUtility.parseDay(startDateStr);
			} catch (IllegalArgumentException e) {
				LT.debug(CLASSNAME, "getAndValidateStartDate",
						"Incorrect format of the parameters for the API call: startDate: " + startDateStr);
				throw new BadRequestException(
						"CODIF2017E", new Object[] {REQUEST_PARAM_START_DATE, startDateStr});
			}
		} else {
			// no startDate given, defaulting to the first day that is still to be aggregated
			startDate = SlmSystem.getInstance().getFirstToAggregateDay(computerGroupId);
			LT.info(CLASSNAME, "getAndValidateStartDate", "No startDate given. Setting to " + startDate +
					". This is the first date not covered by the signed audit reports or, if "
					+ "there are no signed audit reports, the server installation date.");
		}
		return startDate;
	}

	/**
	 * Mirrors getAndValidateStartDate, but the default does not depend on any group: it is the
	 * current date from TimeManager.
	 */
	public static Date getAndValidateEndDate(String endDateStr) throws SlmException {
		Date endDate = null;
		// 'endDate' parameter
		if (null != endDateStr) {
			try {
				endDate = DBUtility.parseDay(endDateStr);
			} catch (IllegalArgumentException e) {
				LT.debug(CLASSNAME, "getAndValidateEndDate",
						"Incorrect format of the parameters for the API call: endDate: " + endDateStr);
				throw new BadRequestException("CODIF2017E",
						new Object[] {SwInvRestUtil.REQUEST_PARAM_END_DATE, endDateStr});
			}
		} else {
			// no endDate given, default to 'today'
			endDate = TimeManager.getDate();
			// The return value is not used; endDate itself is handed over to have its time of day
			// removed in UTC, so the default compares like a day parsed by parseDay.
			DBUtility.removeTimeOfDayInUtcTimezone(endDate);
			LT.info(CLASSNAME, "getAndValidateEndDate", "No endDate given. Setting to " + endDate
					+ ". This is today's date.");
		}
		return endDate;
	}

	/**
	 * Reads an optional non-negative int: null or blank gives defaultVal, and zero is allowed. For
	 * example ("25", 10, "count") gives 25, (null, 10, "count") gives 10 and ("-3", 10, "count")
	 * throws.
	 */
	public static int getValidateIsInt(String anyIntStr, int defaultVal, String parameterName)	throws SlmException {
		int intVal;
		if (null != anyIntStr && anyIntStr.trim().length() != 0) {
			try {
				// Integer.valueOf does not trim, so a padded value such as " 5" passes the blank
				// check but throws NumberFormatException here and becomes a bad request.
				intVal = Integer.valueOf(anyIntStr);
			} catch (NumberFormatException ne) {
				LT.error(CLASSNAME, "getValidateIsInt", "Incorrect parameter for the API call: value is not a positive integer: "
						+ anyIntStr);
				throw new BadRequestException(
						"CODIF2017E", new Object[] {parameterName, anyIntStr});
			}
		} else {
			intVal = defaultVal;
			LT.debug(CLASSNAME, "getValidateIsInt", "Defaulting value to : " + defaultVal);
		}
		// The sign check also covers the default, so a negative defaultVal is rejected too, with
		// anyIntStr (possibly null) in the error.
		if (intVal < 0) {
			LT.error(CLASSNAME, "getValidateIsInt", "Incorrect parameter for the API call: value is not a positive integer: "
					+ anyIntStr);
			throw new BadRequestException(
					"CODIF2017E", new Object[] {parameterName, anyIntStr});			
		}
		return intVal;
	}

	/**
	 * Checks that given id is a non-negative long. If this is not the case, a CODIF2017E BadRequestException is thrown.
	 */
	public static long validateIdIsLong(String anyId, String parameterName)	throws SlmException {
		long longId;
		try {
			// Long.valueOf throws NumberFormatException for null, blank, padded or out-of-range
			// text, so all of these end up as CODIF2017E.
			longId = Long.valueOf(anyId);
		} catch (NumberFormatException ne) {
			LT.error(CLASSNAME, "validateIdIsLong", "Incorrect parameter for the API call: id is invalid: " + anyId);
			throw new BadRequestException(
					"CODIF2017E", new Object[] {parameterName, anyId});
		}
		// Zero passes; only negative values are rejected here, unlike extractListOfIds, which also
		// refuses zero.
		if (longId < 0) {
			LT.error(CLASSNAME, "validateIdIsLong", "Incorrect parameter for the API call: id is invalid: " + anyId);
			throw new BadRequestException(
					"CODIF2017E", new Object[] {parameterName, anyId});
				
		}
		return longId;
	}

	/**
	 * StringTokenizer skips empty tokens, so "3, 7,,9," yields {3, 7, 9}, while "" or "," yields
	 * no tokens and fails the size check below. Each trimmed token goes through validateIdIsLong,
	 * so 0 is accepted and -1 is not.
	 */
	public static long[] extractIds(String prodIdsListString, String parameterName) throws SlmException {
		LT.enter(CLASSNAME, "extractIds");

		if (null == prodIdsListString) {
			LT.error(CLASSNAME, "extractIds", "Incorrect or not enough parameters for the API call: id is null: " +
					prodIdsListString);
			throw new BadRequestException("CODIF2017E", new Object[] {parameterName, "null"});
		}

		StringTokenizer tokenizer = new StringTokenizer(prodIdsListString, ",");
		List<Long> list = new ArrayList<Long>();
		while (tokenizer.hasMoreTokens()) {
			String prodInvIdString = tokenizer.nextToken().trim();
			long prodInvId = validateIdIsLong(prodInvIdString, parameterName);
			list.add(new Long(prodInvId));
		}
		if (list.size() < 1) {
			LT.error(CLASSNAME, "extractIds", "Incorrect or not enough parameters for the API call: id is invalid: "
					+ prodIdsListString);
			throw new BadRequestException(
					"CODIF2017E", new Object[] {parameterName, prodIdsListString});				
		}
		// Copies the boxed list into a primitive array in the same order, logging each id at debug
		// level.
		long[] array = new long[list.size()];
		for (int j = 0; j < array.length; j++) {
			array[j] = list.get(j).longValue();
			LT.debug(CLASSNAME, "extractIds", "prodInvId: " + array[j]);
		}
		LT.exit(CLASSNAME, "extractIds");
		return array;
	}

	/**
	 * Extracts list of Longs from string containing them, separated by comma.
	 */
	public static List<Long> extractListOfIds(String idsListString, String parameterName) throws SlmException {
		// The log label is "extractIdsList", which differs from the method's own name.
		final String METHOD = "extractIdsList";
		LT.enter(CLASSNAME, METHOD);

		if (null == idsListString) {
			LT.error(CLASSNAME, METHOD, "Incorrect or not enough parameters for the API call: "
					+ parameterName + " is invalid: " + idsListString);
			throw new BadRequestException(
					"CODIF2017E", new Object[] {parameterName, "null"});			
		}

		List<Long> list = null;
		try {
			// Only plain spaces are removed before splitting, so "1 2" becomes 12. String.split
			// drops trailing empty pieces, so "4,5," gives [4, 5], but "4,,5" or "" leaves an
			// empty piece that makes parseLong throw.
			list = Arrays.asList( idsListString.replace(" ", "").split(",") )
					.stream()
					.map(Long::parseLong)
					.collect(Collectors.toList());
		} catch (NumberFormatException ne) {
			LT.error(CLASSNAME, METHOD, "Incorrect or not enough parameters for the API call: "
					+ parameterName + " is invalid: " + idsListString);
			throw new BadRequestException(
					"CODIF2017E", new Object[] {parameterName, idsListString});			
		}
		
		// Every id must be strictly positive: "0,5" is rejected here, although validateIdIsLong
		// would accept 0.
		if (list == null || list.isEmpty() || list.stream().anyMatch(x -> x <= 0)) {
			LT.error(CLASSNAME, METHOD, "Incorrect or not enough parameters for the API call: "
					+ parameterName + " is invalid: " + idsListString);
			throw new BadRequestException("CODIF2017E", new Object[] {parameterName, idsListString});
		}
				
		LT.exit(CLASSNAME, METHOD);
		return list;
	}
	
	/**
	 * Splits on commas and trims each piece without validating it. Empty inner pieces are kept, so
	 * "a,,b" gives ["a", "", "b"], and "" gives [""], which is not empty and passes.
	 */
	public static List<String> extractListOfStrings(String stringsList, String parameterName) 
		throws SlmException {	
		
		final String METHOD = "extractIdsList";
	
		LT.enter(CLASSNAME, METHOD);

		if (null == stringsList) {
			LT.error(CLASSNAME, METHOD, "Incorrect or not enough parameters for the API call: "
					+ parameterName + " is invalid: " + stringsList);
			throw new BadRequestException(
					"CODIF2017E", new Object[] {parameterName, "null"});			
		}

		List<String> list = Arrays.asList( stringsList.split(",") )
								.stream()
								.map(String::trim)
								.collect(Collectors.toList());
		
		// The list can only be empty when split drops every piece, for example for "," or ",,",
		// because all the pieces are trailing empty strings.
		if (list == null || list.isEmpty()) {
			LT.error(CLASSNAME, METHOD, "Incorrect or not enough parameters for the API call: "
					+ parameterName + " is invalid: " + stringsList);
			throw new BadRequestException(
					"CODIF2017E", new Object[] {parameterName, stringsList});
		}
				
		LT.exit(CLASSNAME, METHOD);
		return list;
	}

	/**
	 * Unlike extractListOfStrings, StringTokenizer drops empty tokens, so "a,,b" gives {"a", "b"}.
	 * A token of only spaces is kept as "" after trimming, so "a, ,b" gives {"a", "", "b"}.
	 */
	public static String[] extractString(String stringList, String parameterName) throws SlmException {
		LT.enter(CLASSNAME, "extractString");

		if (null == stringList) {
			LT.error(CLASSNAME, "extractString", "Incorrect or not enough parameters for the API call: id is null: " +
					stringList);
			throw new BadRequestException("CODIF2017E", new Object[] {parameterName, "null"});
		}

		StringTokenizer tokenizer = new StringTokenizer(stringList, ",");
		List<String> list = new ArrayList<String>();
		while (tokenizer.hasMoreTokens()) {
			String prodInvIdString = tokenizer.nextToken().trim();
			String prodInvId = prodInvIdString;
			list.add(prodInvId);
		}
		if (list.size() < 1) {
			// The error for an empty result is logged under the label "extractIds", not this
			// method's name.
			LT.error(CLASSNAME, "extractIds", "Incorrect or not enough parameters for the API call: id is invalid: "
					+ stringList);
			throw new BadRequestException(
					"CODIF2017E", new Object[] {parameterName, stringList});				
		}
		String[] array = list.toArray(new String[0]);
		LT.exit(CLASSNAME, "extractString");
		return array;
	}

	/**
	 * Extracts the 'reportGroup' parameter and validates it. If empty, it is taken from the session
	 * attributes or, if not there either, the default group is used. Throws a
	 * {@link  com.ibm.license.mgmt.util.exceptions.BadRequestException BadRequestException} (error 2017)
	 * when the 'reportGroup' is invalid.
	 * 
	 * @param qParams
	 *            the query parameters from which 'reportGroup' should be extracted
	 * @param session
	 *            session from which 'reportGroup' should be extracted
	 * @return the long value of the valid 'reportGroup'
	 */
	public static long getReportGroupId(MultivaluedMap<String, String> qParams, HttpSession session) 
			throws SlmException 
	{
		// getFirst takes only the first reportGroup value; an absent parameter passes null and so
		// falls back to the session or the default group.
		return getReportGroupId((String)qParams.getFirst(REQUEST_PARAM_REPORT_GROUP), session);
	}
	
	/*
	 * The 'session' parameter is used in case no parameter is specified in the REST API.
	 */
	public static long getReportGroupId(String reportGroupString, HttpSession session) 
			throws SlmException 
	{
		long reportGroupLong;
		// The order of lookup is: a non-blank request value, then the session attribute, then the
		// default aggregation group. A request value given as " " counts as absent.
		if (reportGroupString != null && !reportGroupString.trim().equals("")) {
			reportGroupLong = validateIdIsLong(reportGroupString,	REQUEST_PARAM_REPORT_GROUP);
		} else {
			// The session is dereferenced only on this branch, so it must be non-null whenever the
			// request carries no usable reportGroup.
			if (session.getAttribute(REQUEST_PARAM_REPORT_GROUP) == null) {
				// if neither request nor session parameter is specified, use the
				// default computer group
				reportGroupLong = AggregationGroup.getDefaultGroup().getComputerGroupId();
			}
			else {
				// Any object stored under "reportGroup" in the session is converted with toString
				// and then validated, so a negative or non-numeric stored value is reported as a
				// bad request.
				reportGroupLong = validateIdIsLong(
					session.getAttribute(REQUEST_PARAM_REPORT_GROUP).toString(), REQUEST_PARAM_REPORT_GROUP);
			}

		}
		return reportGroupLong;
	}

	/**
	 * Parses a comma-separated list of numbers and returns the largest as a Timestamp in epoch
	 * milliseconds. For example "1500,2000,1700" gives Timestamp(2000). The pieces are not
	 * trimmed, so "1, 2" fails on " 2".
	 */
	public static Timestamp getMaxUpdatedTime(String parameter)
			throws BadRequestException {

		if (parameter == null || parameter.length() == 0) {
			// Replaced with the literal "null" so the error arguments show a readable value for
			// both a missing and an empty parameter.
			parameter = "null";
			LT.error(
					CLASSNAME,
					"parseUpdatedTimes",
					"Incorrect or not enough parameters for the API call: updateTime is missing or null");
			throw new BadRequestException(
					"CODIF2017E",
					new Object[] { SwInvRestUtil.REQUEST_PARAM_UPDATE_TIME,
							parameter });
		}
		
		String[] items = parameter.split(",");
		LinkedList<Long> list = new LinkedList<>();

		for (String s : items) {
			try {
				list.add(new Long(s));
			} catch (NumberFormatException ne) {
				LT.error(
								CLASSNAME,
								"parseUpdatedTimes",
								"Incorrect or not enough parameters for the API call: updateTime is invalid: "
										+ parameter);
				throw new BadRequestException(
						"CODIF2017E",
						new Object[] { SwInvRestUtil.REQUEST_PARAM_UPDATE_TIME,
								parameter });
			}
		}

		Long maxUpdateTime = Collections.max(list);

		return new Timestamp(maxUpdateTime.longValue());
	}


	/**
	 * Builds the filter criteria from the request and delegates to the private two-argument
	 * overload, together with the request's session.
	 */
	public static SoftwareInventoryDetailsFilters formSoftwareInventoryDetailsFilters(
			HttpServletRequest request, Locale locale) throws SlmException,	BadRequestException
	{
		return formSoftwareInventoryDetailsFilters(WebUiFilterHelper.extractFilterCriteria(request), request.getSession());
	}
	
	public static SoftwareInventoryDetailsFilters formSoftwareInventoryDetailsFilters(
			MultivaluedMap<String, String> qParams, HttpSession session, Locale locale) throws SlmException,	BadRequestException
	{
		return formSoftwareInventoryDetailsFilters(WebUiFilterHelper.extractFilterCriteria(qParams), session);
	}

	/**
	 * Multi-valued criteria are reduced to their first value each. For example {"sort": ["name",
	 * "size"]} becomes "sort" -> "name", and the other values are ignored.
	 */
	public static SoftwareInventoryDetailsFilters formSoftwareInventoryDetailsFilters(
			MultivaluedMap<String, String> filterCriteria)
					throws SlmException {
		LT.enter(CLASSNAME, "formSoftwareInventoryDetailsFilters");
		
		// only the first value of each filter criterion is used
		HashMap<String, String> hm = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> entry : filterCriteria.entrySet()) {
			hm.put(entry.getKey(), entry.getValue().get(0));
		}
		
		SoftwareInventoryDetailsFilters filters = new SoftwareInventoryDetailsFilters();
		// It uses the same flag and OrderColumn.CONFIDENCE as the private overload, so both paths
		// populate the filters identically.
		WebUiFilterHelper.populateFilters(filters, hm, true, SoftwareInventoryDetailsFilters.OrderColumn.CONFIDENCE);

		LT.exit(CLASSNAME, "formSoftwareInventoryDetailsFilters");
		return filters;
	}

	private static SoftwareInventoryDetailsFilters formSoftwareInventoryDetailsFilters(Map<String, String> filterCriteria,
										HttpSession session)
                			throws SlmException {
		LT.enter(CLASSNAME, "formSoftwareInventoryDetailsFilters");
		
		SoftwareInventoryDetailsFilters filters = new SoftwareInventoryDetailsFilters();
		WebUiFilterHelper.populateFilters(filters, filterCriteria, true, SoftwareInventoryDetailsFilters.OrderColumn.CONFIDENCE);

		LT.exit(CLASSNAME, "formSoftwareInventoryDetailsFilters");
		return filters;
	}

	/**
	 * A token parameter takes precedence: when it is present, the user id comes from RestSUAUtils
	 * and any userId parameter is ignored. Otherwise the optional userId parameter is used, and
	 * null is returned when it is absent.
	 */
	protected static Long getUserIdFromRequest(HttpServletRequest request) throws SlmException {
		Long userId = null;

		final String token = request.getParameter("token");
		if (token != null) {
			// token present: get userId from RestSUAUtils
			userId = RestSUAUtils.getUserId(token);
		} else {
			// token not present: get userId from parameter
			userId = SwInvRestUtil.getUserId(request.getParameter(REQUEST_PARAM_USER_ID));
		}

		return userId;
	}
	
	/**
	 * The same precedence as getUserIdFromRequest, but it reads the first value of each parameter
	 * from a MultivaluedMap.
	 */
	protected static Long getUserIdFromParams(MultivaluedMap<String, String> params) throws SlmException {
		Long userId = null;

		final String token = (String)params.getFirst("token");
		if (token != null) {
			// token present: get userId from RestSUAUtils
			userId = RestSUAUtils.getUserId(token);
		} else {
			// token not present: get userId from parameter
			userId = SwInvRestUtil.getUserId((String)params.getFirst(REQUEST_PARAM_USER_ID));
		}

		return userId;
	}
	
	/**
	 * An absent metricId gives null. Any value is passed straight to Short.parseShort, so text
	 * outside -32768..32767 or non-numeric text raises NumberFormatException instead of
	 * CODIF2017E, and negative values are accepted.
	 */
	protected static Short getMetricIdFromRequest(HttpServletRequest request) throws SlmException {
		String metricIdStr = request.getParameter(REQUEST_PARAM_METRIC_ID);	
		return metricIdStr == null ? null : Short.parseShort(metricIdStr);
	}

	protected static Short getMetricIdFromParams(MultivaluedMap<String, String> params) throws SlmException {
		final String metricIdStr = (String) params.getFirst(REQUEST_PARAM_METRIC_ID);
		return metricIdStr == null ? null : Short.parseShort(metricIdStr);
	}
}
