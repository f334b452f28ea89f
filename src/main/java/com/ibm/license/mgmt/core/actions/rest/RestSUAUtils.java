package com.ibm.license.mgmt.core.actions.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.UsersDAO;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.RelativeDateFilter;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.etl.core.actions.GetSystemGlobalAction;
import com.ibm.license.mgmt.suaservice.SUASecurityService;
import com.ibm.license.mgmt.suaservice.impl.SUASecurityServiceImpl;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.StringUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.InvalidSessionException;
import com.ibm.license.mgmt.util.exceptions.PermissionAuthenticationException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TokenAuthenticationException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.filters.ArrayFilter;
import com.ibm.license.mgmt.util.filters.DateTimeNoSecondsFilter;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.filters.ProcessorFilter;
import com.ibm.license.mgmt.util.filters.ReportFilter;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RubySessionUnmarshaller;

import java.io.IOException;
import java.security.Principal;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 *
 *  This is a utility class, adapted to be used by the SUA services. 
 *
 */
public abstract class RestSUAUtils {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = RestSUAUtils.class.getName();

	public static final String PARAMETER_COMPUTER_ID = "computer_id";
	public static final String PARAMETER_COMPUTER_GROUP_ID = "computer_group_id";
	public static final String PARAMETER_TOKEN = "token";
	public static final String PARAMETER_LOCALE = "locale";
	public static final String PARAMETER_LANGUAGE = "language";

	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	private static final String[] DEFAULT_DATE_TIME_FORMATS = {
			//    ISO 8601 UTC time format
			"yyyy-MM-dd'T'HH:mm:ss'Z'",
			//    URL encoded ISO 8601 UTC time format ( '+' - instead of special character for space)
			"yyyy-MM-dd+HH:mm:ss+Z"
	};
	public static final String DEFAULT_TIMEZONE = "UTC";

	private static final String RAILS_SESSION_COOKIE_NAME = "_DSS_session";
	private static final String RAILS_SESSION_PARAMETER_USER_ID = "user_id";
	private static final String RAILS_SESSION_PARAMETER_LAST_VISIT = "last_visit_java";

	/**
	 * The defaults apply until validateCommonQParams replaces them with validated request values.
	 */
	protected int iLimit = Integer.MAX_VALUE;
	protected int iOffset = 0;
	protected String sortedColumn = null;
	protected Boolean ifAscendingOrder = true;
	protected Long computerGroupId = -1L;

	// Filter columns should be filled in the extended classes
	protected Set<String> stringFilters;
	protected Set<String> numericFilters;
	protected Set<String> dateFilters;
	protected Set<String> dateTimeFilters; // ISO 8601 or simlar formats
	protected Set<String> supportedFilteringCriteria;

	private static SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat dateTimeFormater = new SimpleDateFormat(DEFAULT_DATE_TIME_FORMATS[1]);
	static {
		dateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateTimeFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * This leaves every filter set null; a subclass must fill them before parseCriteria or
	 * operator validation runs.
	 */
	public RestSUAUtils() {
	}

	/**
	 * Constructor for filter using date.
	 * 
	 * @param stringFilters Set of string filters.
	 * @param numericFilters Set of numeric filters.
	 * @param dateFilters Set of date filters.
	 * 
	 */
	public RestSUAUtils(Set<String> supportedFilteringCriteria, 
			Set<String> stringFilters, Set<String> numericFilters, Set<String> dateFilters) {
		this.supportedFilteringCriteria = supportedFilteringCriteria;
		this.stringFilters = stringFilters;
		this.numericFilters = numericFilters;
		this.dateFilters = dateFilters;
		// Starts empty so the contains checks in parseCriteria work when no date-time columns are
		// given.
		this.dateTimeFilters = new HashSet<String>();
	}

	/**
	 * Constructor for filter using date time.
	 * 
	 * @param stringFilters Set of string filters.
	 * @param numericFilters Set of numeric filters.
	 * @param dateFilters Set of date filters.
	 * @param dateTimeFilters Set of date (and time) filters.
	 */
	public RestSUAUtils(Set<String> supportedFilteringCriteria, 
			Set<String> stringFilters, Set<String> numericFilters, Set<String> dateFilters, Set<String> dateTimeFilters) {
		this(supportedFilteringCriteria, stringFilters, numericFilters, dateFilters);
		this.dateTimeFilters = dateTimeFilters;
	}

	/**
	 * Takes a query params object, and checks for the "token" parameter
	 * It then executes the authentication Action for Rest with the provided token, and our required permissions
	 * If the token is invalid,  or does not have the right permissions an exception is thrown
	 * @param qParams - the query params specified in the request
	 * @return The authentication info for the given request
	 * @throws SlmException
	 */
	public static AuthenticationAction.AuthenticationInfo authenticate(MultivaluedMap<String, String> qParams, 
			Principal userPrincipal, Long userId, Date lastActive) throws SlmException {
		String token = qParams.getFirst(PARAMETER_TOKEN);
		// The request is rejected only when all three identity sources are missing; any one of
		// them is enough to attempt authentication.
		if ((token == null || token.length() == 0) && userPrincipal == null && userId == null) {
			throw new BadRequestException("CODIF2017E", new Object[] {RestSUAUtils.PARAMETER_TOKEN, qParams.getFirst(PARAMETER_TOKEN)});
		}
		// Both permissions are requested, but only view_license_usage is required to pass.
		AuthenticationAction auth = new AuthenticationAction(token, new String[] {"view_license_usage", "view_sam_audit_trail"}, 
				userPrincipal == null ? null : userPrincipal.getName(), userId, lastActive);
		auth.executeWithChosenIsolationLevel(1);
		AuthenticationAction.AuthenticationInfo info = auth.getAuthenticationInfo();
		// Token validity is checked before permission, so a bad token always reports the token
		// error.
		if (!info.isValidToken()) {
			throw new TokenAuthenticationException("CODIF8163E");
		} else if (!info.isValidPermission("view_license_usage")) {
			throw new PermissionAuthenticationException("CODIF8162E");
		}
		return info;
	}

	/**
	 * Generates js code to refresh page, 
	 * or parent page of the iframe (if it is called inside iframe).
	 * 
	 * @param isInIframe true if the page to refresh is the parent of the iframe
	 * @return String html code with refresh js function 
	 */
	public static String getCodeForRefreshParentPage(boolean isInIframe) {
		// With isInIframe true this emits window.parent.parent.location.reload(); with false,
		// window.parent.location.reload().
		return "<html><head></head><body><script type='text/javascript'>window"+ 
				(isInIframe? ".parent": "")+".parent.location.reload();</script></body></html>";
	}

	/**
	 * Gets the user id for the corresponding token.
	 * 
	 * @param token String representing the user's token.  This token will be encrypted to 
	 *     retrieve the corresponding user ID.
	 * @return user id 
	 * @throws SlmException 
	 * 		- SQLException - If an error occurred accessing the database.
	 * 		- Exception - If the user ID can't be retrieved.
	 */
	public static Long getUserId(String token) throws SlmException {
		final String METHOD = "getUserId";
		String encryptedToken = null;
		Long userId = null;
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		try {
			SUASecurityService security = SUASecurityServiceImpl.getInstance();
			// The token is encrypted before lookup because users are matched on the stored
			// encrypted form. Initialization failures happen here, before the transaction begins.
			encryptedToken = security.encryptDatabasePassword(token);
			tx_mgr.begin();
			UsersDAO.UsersVO user = DAOFactory.getOrCreate(UsersDAO.class)
					.getUserIdForEncryptedToken(encryptedToken);
			if (user == null) {
				final String msg = "Failed to match user with encrypted token.";
				LT.error(CLASSNAME, METHOD, msg);
				// This SlmException is caught by the handler below and replaced by the generic
				// message.
				throw new SlmException(msg);
			}
			userId = user.getUserId();
			tx_mgr.commit();

		} catch (SlmException e) {
			final String msg = "SQL exception while executing getUserId";
			LT.error(CLASSNAME, METHOD, msg);
			LT.error(CLASSNAME, METHOD, e);
			throw new SlmException(msg);
		} catch (TransactionException e) {
			tx_mgr.rollback();
			LT.error("updateRollup", e);
			throw new SlmException("CODDB2005E");
		} catch (InitializationException e) {
			final String msg = "InitializationException executing getUserId";
			LT.error(CLASSNAME, METHOD, msg);
			LT.error(CLASSNAME, METHOD, e);
			throw new SlmException(msg);
		} finally {
			// end() runs on every path, after commit, after rollback and after the other failures.
			tx_mgr.end();
		}
		return userId;
	}

	/**
	 * Decrypt rail session cookie with secret key from Account DB.
	 * 
	 * @param cookies Array of cookies form HTTP request.
	 * @return byte[] of decrypted session.
	 * 
	 */
	public static byte[] decryptSession(Cookie[] cookies) {
		final String METHOD = "decryptSession";
		String encryptedSession;
		String secretKeyBase;
		byte[] decryptedSession = null;

		if (cookies == null) {
			LT.error("Cannot get list of cookies.");
			return null;
		}

		try {
			LT.debug(METHOD, "Getting secret_key_base from DBO.SYSTEM_GLOBALS table.");
			GetSystemGlobalAction systemGlobalAction = new GetSystemGlobalAction();
			systemGlobalAction.setName("secret_key_base");
			systemGlobalAction.execute();
			secretKeyBase = systemGlobalAction.getValue();

			LT.debug(METHOD, "Getting rails session cookie.");
			encryptedSession = null;
			// No break: when several cookies share the name, the last one wins. When none matches,
			// null is passed to the decryption.
			for (Cookie cookie: cookies) {
				if (cookie.getName().equals(RAILS_SESSION_COOKIE_NAME)) {
					encryptedSession = cookie.getValue();
				}
			}

			LT.debug(METHOD, "Decrypting rails session cookie.");
			SUASecurityService security = SUASecurityServiceImpl.getInstance();
			decryptedSession = security.decryptRailsSession(encryptedSession, secretKeyBase);
		} catch (SlmException e) {
			LT.error("Cannot get secret_key_base from database: "+e.getMessage());
		} catch (InitializationException e) {
			LT.error("Unexpected error occurred while initializing SUASecurityService: "+e.getMessage());;
		}

		return decryptedSession;
	}

	/** Get user ID parameter from user's session.
	 * @param session Rails decrypted session cookie.
	 * 
	 * @throws IOException Thrown if an error occurred while unmarshalling the session data.
	 * @throws InvalidSessionException Thrown if the session cookie value is null or the cookie doesn't contain the user_id key.
	 * @return Value of user ID parameter from session.
	 */
	public static Long getUserIdFromSession(byte[] session) throws IOException, InvalidSessionException {
		final String METHOD = "getUserIdFromSession";

		LT.enter(CLASSNAME, METHOD);

		Long userId = null;

		// A session that could not be decrypted yields null. A session that is readable but lacks
		// the key throws InvalidSessionException.
		if (session == null) {
			LT.error("Rails session cookie can not be decrypted. " +
					"The user ID will not be get from rails session.");
			return null;
		}

		try {
			LT.debug(METHOD, "Getting user ID from decrypted rails session cookie.");

			userId = RubySessionUnmarshaller.unmarshalIntNumber(session, RAILS_SESSION_PARAMETER_USER_ID);
		} catch (Exception e) {
			LT.error("Value of parameter: '"+RAILS_SESSION_PARAMETER_USER_ID+"' was not found in the session.");
			throw new InvalidSessionException("Value of parameter: '"+RAILS_SESSION_PARAMETER_USER_ID+"' was not found in the session.");
		}

		if (userId == null) {
			LT.error("Value of parameter: '"+RAILS_SESSION_PARAMETER_USER_ID+"' was not found in the session.");
			throw new InvalidSessionException("Value of parameter: '"+RAILS_SESSION_PARAMETER_USER_ID+"' was not found in the session.");
		}

		LT.info("User ID was successfully retrieved from session cookie.");

		LT.enter(CLASSNAME, METHOD);

		return userId;
	}

	/** Get last visit date form session.
	 * @param session Rails decrypted session cookie.
	 * @return Last visit date.
	 * @throws IOException Thrown if an error occurred while unmarshalling the session data.
	 * @throws InvalidSessionException 
	 * 
	 */
	public static Date getLastVisitFromSession(byte[] session) throws IOException, InvalidSessionException {
		final String METHOD = "getUserIdFromSession";

		LT.enter(CLASSNAME, METHOD);

		Long lastVisit = null;

		if (session == null) {
			LT.error("Rails session cookie can not be decrypted. " +
					"The last visit date will not be get from rails session.");
			return null;
		}

		try {
			LT.debug(METHOD, "Getting lat visit date from decrypted rails session cookie.");
			lastVisit = RubySessionUnmarshaller.unmarshalLongNumber(session, RAILS_SESSION_PARAMETER_LAST_VISIT);
		} catch (Exception e) {
			LT.error("Value of parameter: '"+RAILS_SESSION_PARAMETER_LAST_VISIT+"' was not found in the session.");
			throw new InvalidSessionException("Value of parameter: '"+RAILS_SESSION_PARAMETER_LAST_VISIT+"' was not found in the session.");
		}

		if (lastVisit == null) {
			LT.error("Value of parameter: '"+RAILS_SESSION_PARAMETER_LAST_VISIT+"' was not found in the session.");
			throw new InvalidSessionException("Value of parameter: '"+RAILS_SESSION_PARAMETER_LAST_VISIT+"' was not found in the session.");
		}

		LT.info("Last visit date was successfully retrieved from session cookie.");
		// The session value is scaled by 1000 before it is handed to the calendar, e.g. 1500
		// becomes 1500000.
		lastVisit = lastVisit * 1000;

		LT.enter(CLASSNAME, METHOD);

		return DateUtil.defaultCalendar(lastVisit).getTime();
	}

	/**
	 * Checks if the input parameters are valid and if not throws a bad request exception
	 * @param qParams - The query params specified in the request
	 * @param validateDates - currently unused
	 * @throws SlmException
	 */
	public void validateCommonQParams(MultivaluedMap<String, String> qParams, boolean validateDates) throws SlmException {
		LT.enter(CLASSNAME, "validateCommonQParams");

		// The result is discarded; the call only rejects the request. A missing format is rejected
		// too, because null matches neither "json" nor "csv".
		validateInputParameters(qParams, "format");

		// If pagination is enabled, we need this method to validate them
		iLimit = (Integer) validateInputParameters(qParams, "limit");
		iOffset = (Integer) validateInputParameters(qParams, "offset");

		// validateInputParameters returns a Long for this key, either parsed or the current
		// default.
		this.computerGroupId = (Long) this.validateInputParameters(qParams, "computerGroupId");

		// If sorting is enabled, we need this method, or equivalent, to validate correctly the parameter
		sortedColumn = (String) this.validateInputParameters(qParams, "order[]");
		if (sortedColumn != null) {
			String[] split = sortedColumn.split(" ");
			// "name desc" sorts name descending. A column with no direction, or with more than one
			// space (e.g. "a b c"), sorts ascending on the first word.
			if (split.length != 2) {
				ifAscendingOrder = true;
			} else {
				if (!(split[1].equalsIgnoreCase("asc") || split[1].equalsIgnoreCase("desc"))) {
					LT.error(CLASSNAME, "fillCommonActionParams", "order[] was not specified correctly.  dir must be 'asc' or 'desc.  " + split[1] + " was specified");
					throw new BadRequestException("CODIF2017E", new Object[] {"order[]", split[1]});
				}
				ifAscendingOrder = split[1].equalsIgnoreCase("asc");
			}
			sortedColumn = split[0];
		}

		LT.exit(CLASSNAME, "validateCommonQParams");
	}

	/**
	 * Validates the parameter is within the expected range.
	 * @param qParams - the query params specified in the request
	 * @param inputParam - the parameter name to validate
	 */
	public Object validateInputParameters(MultivaluedMap<String, String> qParams, String inputParam) throws SlmException {
		LT.enter(CLASSNAME, "validateInputParameters");

		String value = qParams.getFirst(inputParam);

		if (inputParam.equals("format")) {
			if (LT.isDebugLoggingMode()) {
				LT.debug(CLASSNAME, "validateInputParameters", "format = " + value);
			}

			if ("json".equalsIgnoreCase(value) || "csv".equalsIgnoreCase(value)) {
				// Valid format
			} else {
				LT.error(CLASSNAME, "validateInputParameters", "Format specified is invalid.  Valid formats is 'json' or 'csv'.");
				throw new BadRequestException("CODIF2017E", new Object[] {"format", value});
			}
		} else if (inputParam.equals("limit")) {
			// An absent limit falls back to the current field. That field starts at
			// Integer.MAX_VALUE, meaning no limit, and is overwritten by validateCommonQParams, so
			// a later call defaults to the previous request's value.
			value = (value == null) ? String.valueOf(this.iLimit) : value;
			return validateIntegerValue(value, 1, null, "limit");
		} else if (inputParam.equals("offset")) {
			value = (value == null) ? String.valueOf(this.iOffset) : value;
			return validateIntegerValue(value, 0, null, "offset");
		} else if (inputParam.equals("computerGroupId")) {
			// An absent id returns the field as is, which starts at -1. This bypasses the min 0
			// check below, so -1 can only arrive as the default.
			if (value == null) {
				return this.computerGroupId;
			}
			return validateLongValue(value, 0L, null, "computerGroupId");
		}

		return value;
	}

	/**
	 * Validates that the value is a date and if not throws a bad request exception
	 * @param value  The date value to validate
	 * @param name  The name of the parameter
	 * @return Date
	 * @throws BadRequestException 
	 */
	public static Date validateDateValue(String value, String name) throws BadRequestException {
		final String METHOD = "validateDateValue";
		Date result = null;
		if (value == null) {
			LT.error(CLASSNAME, METHOD, name + " is a required parameter.");
			throw new BadRequestException("CODIF2017E", new Object[] {name, " "});
		}

		// A "/" selects MM/dd/yyyy; anything else is parsed as yyyy-MM-dd, both in UTC.
		SimpleDateFormat sdf = createDateFormat(value);
		try {
			result = sdf.parse(value);
		} catch (ParseException pe) {
			//Because of relative time feature we should verify filter on firstSeen and lastSeen
			if(isFilterLastSeenWithRelativeDate(value, name))
				return new Date();

			LT.error(CLASSNAME, METHOD, name + " is not valid.  The expected format is " + sdf.toPattern());
			LT.error(CLASSNAME, METHOD, pe);
			throw new BadRequestException("CODIF2017E", new Object[] {name, value});
		}
		if (LT.isDebugLoggingMode()) {
			LT.debug(CLASSNAME, METHOD, name + "=" + value);
		}
		return result;
	}

	private static boolean isFilterLastSeenWithRelativeDate(String value, String name) {
		return ("lastseen".equals(name) || "firstseen".equals(name)) 
				&& RelativeDateFilter.isValidDate(value);
	}

	protected static SimpleDateFormat createDateFormat(String value) {
		SimpleDateFormat sdf;
		if (value.contains("/")) {
			// US style dates
			sdf = new SimpleDateFormat("MM/dd/yyyy");
		} else {
			sdf = new SimpleDateFormat("yyyy-MM-dd");
		}
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Strict parsing rejects month 13 or a day beyond the month rather than rolling over. Text
		// after a complete date is still ignored by parse.
		sdf.setLenient(false);
		return sdf;
	}

	/**
	 * Validates that the value is a date and time in one of the supported formats and if not throws a bad request exception
	 * @param value  The date value to validate
	 * @param name  The name of the parameter
	 * @return Date
	 * @throws BadRequestException 
	 */
	public static Date validateDateTimeValue(String value, String name) throws BadRequestException {
		if (value == null) {
			LT.error(CLASSNAME, "validateDateTimeValue", name + " is a required parameter.");
			throw new BadRequestException("CODIF2017E", new Object[] {name, " "});
		}
		Date result = null;
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf.setLenient(false);

		ParseException parseException = null;
		;
		// Patterns are tried in order and the first success wins. Only the last failure is kept
		// for the log.
		for (String timeFormat : DEFAULT_DATE_TIME_FORMATS) {
			sdf.applyPattern(timeFormat);
			try {
				result = sdf.parse(value);
			} catch (ParseException pe) {
				parseException = pe;
				continue;
			}
			break;
		}

		if (result == null) {
			LT.error(CLASSNAME, "validateDateTimeValue", name + " is not valid.  The expected formats are " + Arrays.toString(DEFAULT_DATE_TIME_FORMATS));
			LT.error(CLASSNAME, "validateDateTimeValue", parseException);
			throw new BadRequestException("CODIF2017E", new Object[] {name, value});
		} else {
			LT.debug(CLASSNAME, "validateDateTimeValue", name + "=" + value);
		}
		return result;
	}

	/**
	 * Validates that the numeric is an integer value and if not throws a bad request exception
	 * @param value  The numeric value to validate
	 * @param min  The minimum value in the range for the numeric value.  Set to null if you do not want to specify this
	 * @param max  The maximum value in the range for the numeric value.  Set to null if you do not want to specify this
	 * @param name  The name of the parameter
	 * @throws BadRequestException 
	 */
	public static Integer validateIntegerValue(String value, Integer min, Integer max, String name) throws BadRequestException {
		Integer result = null;

		if (value != null) {
			try {
				// An empty value counts as 0, so an empty limit (min 1) is rejected and an empty
				// offset becomes 0.
				if (value.length() == 0) {
					value = "0";
				}
				result = Integer.valueOf(value);
				// && binds tighter than ||, so each bound is checked only when it is given.
				// Overflow such as "2147483648" fails as NumberFormatException.
				if (min != null && result < min || max != null && result > max) {
					LT.error(CLASSNAME, "validateIntegerValue", "The value of Numeric parameter " + name + " is not in expected range min:max -> " + min + ":" + max);
					throw new BadRequestException("CODIF2017E", new Object[] {name, value});
				}
			} catch (NumberFormatException nfe) {
				LT.error(CLASSNAME, "validateIntegerValue", name + " must be a integer");
				throw new BadRequestException("CODIF2017E", new Object[] {name, value});
			}
			LT.debug(CLASSNAME, "validateIntegerValue", name + "=" + value);
		} else {
			LT.error(CLASSNAME, "validateIntegerValue", name + " is a required parameter.");
			throw new BadRequestException("CODIF2017E", new Object[] {name, " "});
		}
		return result;
	}

	/**
	 * Validates that the value is a long value and if not throws a bad request exception
	 * @param value  The long value to validate
	 * @param min  The minimum value in the range for the long value.  Set to null if you do not want to specify this
	 * @param max  The maximum value in the range for the long value.  Set to null if you do not want to specify this
	 * @param name  The name of the parameter
	 * @throws BadRequestException 
	 */
	public static Long validateLongValue(String value, Long min, Long max, String name) throws BadRequestException {
		Long result = null;

		if (value != null) {
			try {
				if (value.length() == 0) {
					value = "0";
				}
				result = Long.valueOf(value);
				if (min != null && result < min || max != null && result > max) {
					LT.error(CLASSNAME, "validateLongValue", "The value of Numeric parameter " + name + " is not in expected range min:max -> " + min + ":" + max);
					throw new BadRequestException("CODIF2017E", new Object[] {name, value});
				}
			} catch (NumberFormatException nfe) {
				LT.error(CLASSNAME, "validateLongValue", name + " must be a long");
				throw new BadRequestException("CODIF2017E", new Object[] {name, value});
			}
			LT.debug(CLASSNAME, "validateLongValue", name + "=" + value);
		} else {
			LT.error(CLASSNAME, "validateLongValue", name + " is a required parameter.");
			throw new BadRequestException("CODIF2017E", new Object[] {name, " "});
		}
		return result;
	}

	/**
	 * Validate that the value is a long value, and return it as a long
	 * @param value the value to validate
	 * @return the value as a long value
	 * @throws BadRequestException 
	 */
	public static long validateLongValue(String value) throws BadRequestException {
		try {
			// A null or non-numeric value throws NumberFormatException and becomes a bad request.
			return Long.parseLong(value);
		} catch (NumberFormatException nfe) {
			throw new BadRequestException("CODIF2017E", new Object[] {value});
		}
	}
    
	/**
	 * Validate that the value is a short, and return it as a short
	 * @param value  The short value to validate
	 * @return  short
	 * @throws BadRequestException 
	 */
	public static short validateShortValue(String value) throws BadRequestException {
		try {
			// Values outside -32768..32767 also fail as NumberFormatException.
			return Short.parseShort(value);
		} catch (NumberFormatException nfe) {
			throw new BadRequestException("CODIF2017E", new Object[] {value});
		}
	}

	/**
	 * Builds filters to search with based on the criteria passed in from the UI
	 * @param criteria  The criteria specified by the user
	 * @return An array of AbstractFilter objects, or null if there are no conditions
	 * @exception BadRequestException
	 */
	public AbstractFilter[] parseCriteria(String criteria) throws BadRequestException {
		final String METHOD = "parseCriteria";
		LT.enter(CLASSNAME, METHOD);

		ArrayList<AbstractFilter> filters = new ArrayList<AbstractFilter>();
		AbstractFilter filter = null;

		try {
			// Retrieve main operator: 'and', 'or' or invalid from criteria.
			JSONObject o = JSONObject.parse(criteria);
			Set<Object> keySet = o.keySet();
			if (keySet.size() != 1) {
				LT.error(CLASSNAME, METHOD, "Invalid criteria format");
				throw new BadRequestException("CODIF2017E", new Object[] {"criteria", criteria});
			}
			Object operatorObject = keySet.iterator().next();
			if (!(operatorObject instanceof String)) {
				LT.error(CLASSNAME, METHOD, "Invalid criteria format");
				throw new BadRequestException("CODIF2017E", new Object[] {"criteria", criteria});
			}
			String mainOperator = (String) operatorObject;
			// The connector match is case-sensitive, so "AND" is rejected.
			if (!mainOperator.equals("and".toLowerCase(Locale.US)) && !mainOperator.equals("or".toLowerCase(Locale.US))) {
				LT.error(CLASSNAME, "splitCriteria", "Valid connectors are 'and' and 'or', but not found in: " + criteria);
				throw new BadRequestException("CODIF2017E", new Object[] {"criteria", criteria});
			}
			// A connector whose value is not a list fails the cast and is reported by the catch
			// below.
			JSONArray conditions = (JSONArray) o.get(mainOperator);

			// Parse conditions 1..n
			for (Object condition: conditions) {
				if (!(condition instanceof JSONArray)) {
					LT.error(CLASSNAME, METHOD, "Invalid criteria format");
					throw new BadRequestException("CODIF2017E", new Object[] {"criteria", criteria});
				}
				// Fewer than two elements is rejected. A condition whose operator needs a value
				// must also have a third element.
				if (((JSONArray) condition).size() < 2) {
					LT.error(CLASSNAME, METHOD, "Invalid criteria format");
					throw new BadRequestException("CODIF2017E", new Object[] {"criteria", criteria});
				}

				String column = (String) ((JSONArray) condition).get(0);
				String operator = (String) ((JSONArray) condition).get(1);
				String value = "";
				List<String> arrValues = new ArrayList<String>();

				// is_empty and is_not_empty need no value, so value stays "".
				if (!operator.equals("is_empty") && !operator.equals("is_not_empty")) {
					// Value
					if (((JSONArray) condition).get(2) == null) {
						LT.error(CLASSNAME, METHOD, "Invalid criteria format");
						throw new BadRequestException("CODIF2017E", new Object[] {"criteria", criteria});
					}

					if (((JSONArray) condition).get(2) instanceof String) {
						value = (String) ((JSONArray) condition).get(2);
					} else if (((JSONArray) condition).get(2) instanceof JSONArray) {
						for (Object arr: (JSONArray) ((JSONArray) condition).get(2)) {
							if (arr instanceof String) {
								arrValues.add((String) arr);
							} else {
								LT.error(CLASSNAME, METHOD, "Invalid criteria format");
								throw new BadRequestException("CODIF2017E", new Object[] {"criteria", criteria});
							}
						}
					} else {
						LT.error(CLASSNAME, METHOD, "Invalid criteria format");
						throw new BadRequestException("CODIF2017E", new Object[] {"criteria", criteria});
					}
				}

				if (LT.isDebugLoggingMode()) {
					LT.debug(CLASSNAME, METHOD, "Column: '" + column + "', operator: '" + operator + "', value: '" + value + "', (valueArray: " + arrValues + ")");
				}

				// The operator checks below look up the column in the type sets, so the column
				// must be translated first and the operator validated against the translated name.
				column = this.translateColumnWithValidation(column, operator, value);
				operator = this.translateOperatorWithValidation(column, operator, value);

				// Create corresponding filter object
				if (Filter.relativeDateOperators.contains(operator)) {
					filter = new RelativeDateFilter(column, operator, value, mainOperator);
				} else if (dateFilters.contains(column) || ReportFilter.dateFilters.contains(column)) {
					if (!ArrayFilter.isArrayOperator(operator)) {
						value = translateDateValue(value);
						filter = new Filter(column, operator, value, mainOperator);
					} else {
						List<String> translated = new ArrayList<String>();
						for (String s: arrValues) {
							translated.add(translateDateValue(s));
						}
						filter = new ArrayFilter(column, operator, translated.toArray(new String[translated.size()]), mainOperator);
					}
				} else if (dateTimeFilters.contains(column)) {
					if (!ArrayFilter.isArrayOperator(operator)) {
						Timestamp dateTime = translateDateTimeValue(value, column);
						filter = new DateTimeNoSecondsFilter(column, operator, dateTime, mainOperator);
					} else {
						List<Timestamp> translated = new ArrayList<Timestamp>();
						for (String s: arrValues) {
							translated.add(translateDateTimeValue(s, column));
						}
						filter = new ArrayFilter(column, operator, translated.toArray(new Timestamp[translated.size()]), mainOperator);
					}
				} else if (numericFilters.contains(column) || ReportFilter.numericFilters.contains(column) || ProcessorFilter.numericFilters.contains(column)) {
					if (!ArrayFilter.isArrayOperator(operator)) {
						Long numValue = translateNumericValue(column, value);
						filter = new Filter(column, operator, numValue, mainOperator);
					} else {
						List<Long> translated = new ArrayList<Long>();
						for (String s: arrValues) {
							translated.add(translateNumericValue(column, s));
						}
						filter = new ArrayFilter(column, operator, translated.toArray(new Long[translated.size()]), mainOperator);
					}
				} else {
					if (!ArrayFilter.isArrayOperator(operator)) {
						filter = new Filter(column, operator, value, mainOperator);
					} else {
						List<String> translated = new ArrayList<String>();
						for (String s: arrValues) {
							translated.add(s);
						}
						filter = new ArrayFilter(column, operator, translated.toArray(new String[translated.size()]), mainOperator);
					}
				}
				if (LT.isDebugLoggingMode()) {
					LT.debug(CLASSNAME, METHOD, "filter = " + filter.toString());
				}
				filters.add(filter);
			}
		} catch (Exception e) {
			LT.error(CLASSNAME, METHOD, "Filtering criteria specified is invalid.  Valid format is '<connector>:[[<column name>,<operator>,<value>]...]'");
			LT.error(CLASSNAME, METHOD, e);
			throw new BadRequestException("CODIF2017E", new Object[] {"criteria", criteria});
		}

		LT.exit(CLASSNAME, METHOD);

		// No conditions yields null rather than an empty array.
		if (filters.size() == 0) {
			return null;
		}
		return filters.toArray(new AbstractFilter[filters.size()]);
	}

	protected Long translateNumericValue(String column, String value) throws ParseException {
		// An empty value is treated as 0.
		if (value.length() == 0) {
			return 0L;
		}
		Long numValue;

		if (ProcessorFilter.doubleFilters.contains(column)) {
			NumberFormat format = NumberFormat.getInstance(Locale.US);
			// Columns in ProcessorFilter.doubleFilters are stored as hundredths and truncated,
			// e.g. "12.345" gives 1234 and "1,234.5" gives 123450, since Locale.US treats the
			// comma as a grouping separator.
			numValue = (long) (100. * format.parse(value).doubleValue());
		} else {

			try {
				numValue = Long.valueOf(value);
			} catch (NumberFormatException e) {
				// If a plain long cannot be read, the value is parsed as a US-formatted number and
				// the fraction is dropped, e.g. "1,234.9" gives 1234. NumberFormat.parse reads
				// only a leading number, so "12abc" gives 12.
				NumberFormat format = NumberFormat.getInstance(Locale.US);
				numValue = (long) format.parse(value).doubleValue();
			}

		}
		return numValue;
	}

	//column is not always supported
	public abstract String translateColumnWithValidation(String column, String operator, String value) throws BadRequestException;

	private String translateOperatorWithValidation(String column, String operator, String value) throws BadRequestException {
		final String METHOD = "translateOperatorWithValidation";
		LT.enter(CLASSNAME, METHOD);

		// Convert from operator in JSON (to be displayed in the UI) to operator used by the filters
		try {
			// If escaping fails, the operator is kept as received and still has to match one of
			// the names below.
			operator = StringUtil.escapePotentialUnicodeCharacters(operator);
		} catch (Exception e) {
			;
		}
		String translatedOperator = operator;
		if (operator.equals("contains")) {
			translatedOperator = "strContains";
		} else if (operator.equals("not_contains")) {
			translatedOperator = "strNotContains";
		} else if (operator.equals("begins_with")) {
			translatedOperator = "strStartsWith";
		} else if (operator.equals("ends_with")) {
			translatedOperator = "strEndsWith";
		} else if (operator.equals("not_ends_with")) {
			translatedOperator = "strNotEndWith";
		} else if (operator.equals("not_begins_with")) {
			translatedOperator = "srtNotStartsWith";
		} else if (operator.equals(">") || operator.equals(">=") || operator.equals("<") || operator.equals("<=") || operator.equals("=") || operator.equals("!=") || operator.equals("==") || operator.equals("last") || operator.equals("next") || operator.equals("starting") || operator.equals("ending")) {
			if ("=".equals(operator) && stringFilters.contains(column)) {
				translatedOperator = "strEquals";
			} else if ("!=".equals(operator) && stringFilters.contains(column)) {
				translatedOperator = "strNotEquals";
			} else if ("==".equals(operator) && stringFilters.contains(column)) {
				translatedOperator = "strExactMatch";
			}
		} else if (operator.equals("in")) {
			translatedOperator = "in";
		} else if (operator.equals("not_in")) {
			translatedOperator = "not in";
		} else if (operator.equals("is_empty")) {
			translatedOperator = "is null";
			value = null;
		} else if (operator.equals("is_not_empty")) {
			translatedOperator = "is not null";
			value = null;
		} else {
			LT.error(CLASSNAME, METHOD, "The operator " + operator + " was specified in the criteria parameter and is not a valid operator");
			throw new BadRequestException("CODIF2017E", new Object[] {operator, value});
		}

		// For string filtering without value, replace "equal" with "is null"
		if (value == null || value.length() == 0) {
			if (operator.equals("=")) {
				translatedOperator = "is null";
			} else if (operator.equals("!=")) {
				translatedOperator = "is not null";
			}
		}

		// Check if operator is correct regarding it's type
		// string, date, numeric
		if (stringFilters.contains(column)) {
			if (!Filter.stringOperators.contains(translatedOperator)) {
				LT.error(CLASSNAME, METHOD, "Operator " + operator + " is not valid for column " + column + " of string type");
				throw new BadRequestException("CODIF2017E", new Object[] {column, operator});
			}
		} else if (dateFilters.contains(column)) {
			if (!Filter.dateOperators.contains(translatedOperator)) {
				LT.error(CLASSNAME, METHOD, "Operator " + operator + " is not valid for column " + column + " of date type");
				throw new BadRequestException("CODIF2017E", new Object[] {column, operator});
			}
		} else if (numericFilters.contains(column)) {
			if (!Filter.numericOperators.contains(translatedOperator)) {
				LT.error(CLASSNAME, METHOD, "Operator " + operator + " is not valid for column " + column + " of numeric type");
				throw new BadRequestException("CODIF2017E", new Object[] {column, operator});
			}
		}

		LT.exit(CLASSNAME, METHOD);

		return translatedOperator;
	}

	private String translateDateValue(String value) {
		LT.enter(CLASSNAME, "translateDateValue");

		SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
		Date date = new Date();

		if (value.length() == 0) {
			// An empty date value becomes today's date. This formatter has no time zone set, so
			// the JVM default zone applies, unlike the UTC parsing used elsewhere.
			value = sdf.format(date);
		}
		if (value.contains("/")) {
			//mm/dd/yyyy reformated in yyyy-MM-dd
			String dateParts[] = value.split("/");
			// a/b/c is reordered to c-a-b with no padding or range check. Fewer than three parts
			// throws, which parseCriteria reports as a bad request.
			value = dateParts[2] + "-" + dateParts[0] + "-" + dateParts[1];
		}

		if (LT.isDebugLoggingMode()) {
			LT.debug(CLASSNAME, "translateDateValue", "new value =" + value);
		}
		LT.exit(CLASSNAME, "translateDateValue");
		return value;
	}

	private Timestamp translateDateTimeValue(String value, String column) throws BadRequestException {
		final String METHOD = "translateDateTimeValue";
		LT.enter(CLASSNAME, METHOD);

		Timestamp result = null;
		try {

			// The 'Z' is a literal here, so only values ending in Z match. A value with an
			// explicit offset falls through to the second format.
			SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_TIME_FORMATS[0]);
			sdf.setTimeZone(DateUtil.gmtTimeZone());
			Date parsed = sdf.parse(value);
			if (parsed != null) {
				result = new Timestamp(parsed.getTime());
			}
		} catch (Exception e) {
			;
		}

		if (result == null) {
			try {

				// Both formats here use the default lenient parsing, so an out-of-range field
				// rolls into the next unit instead of failing.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				sdf.setTimeZone(DateUtil.gmtTimeZone());
				Date parsed = sdf.parse(value);
				if (parsed != null) {
					result = new Timestamp(parsed.getTime());
				}
			} catch (Exception e) {
				;
			}

		}

		if (result == null) {
			LT.error(CLASSNAME, METHOD, "Can not parse timestamp: " + value + ", provided with column: " + column);
			throw new BadRequestException("CODIF2017E", new Object[] {column, value});
		}

		LT.exit(CLASSNAME, METHOD);
		return result;
	}

	/**
	 * Fills the set of common action parameters for the UI requests.
	 * @param action  The action to set the parameters on
	 * @param qParams  The query params specified in the request
	 * @throws SlmException
	 */
	public abstract void fillCommonActionParams(AbstractAction action, MultivaluedMap<String, String> qParams) throws SlmException;

	/**
	 * @return the limit
	 */
	public int getLimit() {
		return iLimit;
	}
	/**
	 * @return the iOffset
	 */
	public int getOffset() {
		return this.iOffset;
	}

	/**
	 * @return the Computer Group ID
	 */
	public long getComputerGroupId() {
		return this.computerGroupId;
	}

	/**
	 * @return the Sort column
	 */
	public String getSortedColumn() {
		return this.sortedColumn;
	}

	/**
	 * @return the if ascending or not
	 */
	public Boolean ifAscendingOrder() {
		return this.ifAscendingOrder;
	}

	/**
	 * Add the total count of rows in the response header.
	 * @param builder ResponseBuilder to alter.
	 * @param count total count of rows.
	 */
	public void addTotalHeader(Response.ResponseBuilder builder, long count) {
		// The count is sent as a plain decimal string in the "total" header.
		builder.header("total", String.valueOf(count));
	}

}
