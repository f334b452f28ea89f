package com.ibm.license.mgmt.util.rest;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.CmnException;
import com.ibm.license.mgmt.util.exceptions.EntityNotFoundException;
import com.ibm.license.mgmt.util.exceptions.PermissionAuthenticationException;
import com.ibm.license.mgmt.util.exceptions.RequestedRangeTooLargeException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TokenAuthenticationException;
import com.ibm.license.mgmt.util.exceptions.UnprocessableEntityException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.message.SlmMessage;
import com.ibm.license.mgmt.util.message.nls.SlmFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Helpers of the REST resources: error responses with translated messages, validation of single
 * request parameters, and the request headers the resources read (Accept, Accept-Charset,
 * Accept-Language, User-Agent, Range and the USER_ID / COMPUTER_GROUP_ID / OVERWRITE headers of
 * the API clients).
 */
public final class RestUtils {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = RestUtils.class.getName();

	/** the message texts of the error codes */
	static final String MESSAGES_BUNDLE = "com.ibm.license.mgmt.util.message.nls.SlmMessages";

	/** missing message parameters are shown as empty text */
	private static final int MESSAGE_PARAMETERS = 10;

	/**
	 * Kept as plain numbers and passed to Response.status(int).
	 */
	private static final int STATUS_REQUESTED_RANGE_NOT_SATISFIABLE = 416;

	private static final int STATUS_UNPROCESSABLE_ENTITY = 422;

	private static final String HEADER_CONTENT_RANGE = "Content-Range";

	private static final String HEADER_OVERWRITE = "OVERWRITE";

	/** Range: items=first-last (the last may be left out) */
	private static final Pattern RANGE = Pattern.compile("\\s*items\\s*=\\s*(\\d{1,9})\\s*-\\s*(\\d{1,9})?\\s*");

	private RestUtils() {
	}

	/**
	 * Builds the answer to a failed request: the status follows the type of the exception
	 * (bad request 400, invalid token 401, missing permission 403, not found 404, requested range
	 * 416, unprocessable entity 422, anything else 500), the JSON body holds the error code and its
	 * message in the locale.
	 */
	public static Response buildErrorResponse(SlmException se, Locale locale) {
		int status;
		// The types are tested in this order. If one of these exceptions extends another, the
		// first match decides the status.
		if (se instanceof BadRequestException) {
			status = Response.Status.BAD_REQUEST.getStatusCode();
		} else if (se instanceof TokenAuthenticationException) {
			status = Response.Status.UNAUTHORIZED.getStatusCode();
		} else if (se instanceof PermissionAuthenticationException) {
			status = Response.Status.FORBIDDEN.getStatusCode();
		} else if (se instanceof EntityNotFoundException) {
			status = Response.Status.NOT_FOUND.getStatusCode();
		} else if (se instanceof RequestedRangeTooLargeException) {
			status = STATUS_REQUESTED_RANGE_NOT_SATISFIABLE;
		} else if (se instanceof UnprocessableEntityException) {
			status = STATUS_UNPROCESSABLE_ENTITY;
		} else {
			status = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
		}
		// A code with no text in the bundle still yields a message (see translate), so the body is
		// always filled.
		String message = translate(locale, se.getErrorCode(), se.getTextParameters());
		LT.debug(CLASSNAME, "buildErrorResponse", status + " " + message);

		OrderedJSONObject body = new OrderedJSONObject();
		// The body always has exactly these two keys, in this order.
		body.put("errorCode", se.getErrorCode());
		body.put("message", message);
		return Response.status(status).entity(body.toString()).type(MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Builds the answer to a request that fails with the error code (status 500).
	 */
	public static Response buildErrorResponse(String errorCode, Locale locale, Object[] textParameters) {
		// A plain SlmException matches none of the typed cases, so the answer is always 500.
		return buildErrorResponse(new SlmException(errorCode, textParameters), locale);
	}

	/**
	 * Returns the text of the message in the locale.
	 */
	public static String prepareResponseText(Locale locale, SlmMessage message) {
		return translate(locale, message.getErrorCode(), message.getTextParameters());
	}

	/**
	 * Returns the id given as the parameter: a number that is not negative, or null when the
	 * parameter is not given and not required.
	 * @throws BadRequestException CODIF2017E if the value is no such number or is required and missing
	 */
	public static Long getAndValidateIdValue(String value, boolean required, String name) throws BadRequestException {
		// Blanks are trimmed before parsing: " 12 " gives 12, and "+5" gives 5.
		String given = getAndValidateStringValue(value, required, name);
		if (given == null) {
			return null;
		}
		try {
			// A value beyond the long range throws NumberFormatException and is reported like any
			// other bad value.
			long id = Long.parseLong(given);
			if (id >= 0) {
				return Long.valueOf(id);
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		// The raw, untrimmed value is logged and put into the message.
		LT.error(CLASSNAME, "getAndValidateIdValue", name + " must be a number that is not negative: " + value);
		throw new BadRequestException("CODIF2017E", new Object[] { name, value });
	}

	/**
	 * Returns the parameter without surrounding blanks, or null when it is not given (or blank) and
	 * not required.
	 * @throws BadRequestException CODIF2017E if the parameter is required and missing
	 */
	public static String getAndValidateStringValue(String value, boolean required, String name) throws BadRequestException {
		if (value == null || value.trim().length() == 0) {
			if (required) {
				LT.error(CLASSNAME, "getAndValidateStringValue", name + " is a required parameter.");
				// A blank stands in for the missing value, so the message still has both
				// parameters.
				throw new BadRequestException("CODIF2017E", new Object[] { name, " " });
			}
			return null;
		}
		return value.trim();
	}

	/**
	 * Returns the parameter given as true or false (in any case), or null when it is not given and
	 * not required.
	 * @throws BadRequestException CODIF2017E if the value is something else or is required and missing
	 */
	public static Boolean getAndValidateBooleanValue(String value, boolean required, String name) throws BadRequestException {
		String given = getAndValidateStringValue(value, required, name);
		if (given == null) {
			return null;
		}
		if (given.equalsIgnoreCase("true") || given.equalsIgnoreCase("false")) {
			// Boolean.valueOf ignores case, so "TRUE" gives true.
			return Boolean.valueOf(given);
		}
		LT.error(CLASSNAME, "getAndValidateBooleanValue", name + " must be true or false: " + value);
		throw new BadRequestException("CODIF2017E", new Object[] { name, value });
	}

	/**
	 * Escapes the characters with a meaning in a LIKE pattern (\, % and _) with a backslash.
	 */
	public static String getLikeEscapedString(String value) {
		if (value == null) {
			return null;
		}
		// The backslash must be escaped first; otherwise the backslashes added for % and _ would
		// be doubled. Example: "a_b%" becomes "a\_b\%". The LIKE clause must use backslash as its
		// escape character.
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	/**
	 * Tells whether the client accepts JSON at least as much as XML (the Accept header); XML is
	 * the answer otherwise.
	 */
	public static boolean ifGenerateJsonResponse(HttpHeaders headers) {
		double json = 0;
		double xml = 0;
		for (String value : headerValues(headers, HttpHeaders.ACCEPT)) {
			for (String mediaRange : value.split(",")) {
				String[] parts = mediaRange.split(";");
				// Parameters follow the ';'. The media type is compared in lower case.
				String type = parts[0].trim().toLowerCase(Locale.US);
				if (type.equals(MediaType.APPLICATION_JSON) || type.endsWith("+json")) {
					// The highest q value wins within the JSON family and within the XML family.
					json = Math.max(json, quality(parts));
				} else if (type.equals(MediaType.APPLICATION_XML) || type.equals(MediaType.TEXT_XML) || type.endsWith("+xml")) {
					xml = Math.max(xml, quality(parts));
				}
			}
		}
		return json > 0 && json >= xml;
	}

	/**
	 * Returns the number in the request header, or null when the header is missing or is no number.
	 */
	public static Long extractLongValue(HttpHeaders headers, String name) {
		// Only the first value of the header is read.
		String value = header(headers, name);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		try {
			// "12abc", or a number beyond the long range, gives null plus a warning.
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			LT.warning(CLASSNAME, "extractLongValue", "The header " + name + " is not a number: " + value);
			return null;
		}
	}

	/**
	 * Tells whether the OVERWRITE header asks to overwrite the earlier changes (T or true).
	 */
	public static boolean extractOverwrite(HttpHeaders headers) {
		String value = header(headers, HEADER_OVERWRITE);
		// Anything else, including "1" or "yes", means no overwrite.
		return value != null && (value.trim().equalsIgnoreCase("T") || value.trim().equalsIgnoreCase("true"));
	}

	/**
	 * Returns the items asked for by the Range header (items=first-last; without the last, all
	 * items from the first), or null when there is no Range header.
	 * @throws BadRequestException CODIF2017E if the header has another form
	 */
	public static Range extractRange(HttpHeaders headers) throws BadRequestException {
		String value = header(headers, "Range");
		if (value == null) {
			return null;
		}
		Matcher matcher = RANGE.matcher(value);
		if (!matcher.matches()) {
			LT.error(CLASSNAME, "extractRange", "The Range header is not of the form items=first-last: " + value);
			throw new BadRequestException("CODIF2017E", new Object[] { "Range", value });
		}
		// \d{1,9} keeps both numbers below 10^9, so parseInt cannot overflow. The order of first
		// and last is not checked, so "5-2" is returned as it is.
		int end = matcher.group(2) == null ? Integer.MAX_VALUE : Integer.parseInt(matcher.group(2));
		return new Range(Integer.parseInt(matcher.group(1)), end);
	}

	/**
	 * Adds the Content-Range header (items first-last/total) to the answer.
	 */
	public static void addContentRangeHeader(Response.ResponseBuilder builder, Range range, int total) {
		// Example: start 0, end 24, total 100 gives "items 0-24/100".
		builder.header(HEADER_CONTENT_RANGE, "items " + range.getStart() + "-" + range.getEnd() + "/" + total);
	}

	/**
	 * Returns the locale the client prefers (Accept-Language), US English when it names none.
	 */
	public static Locale getLocale(HttpHeaders headers) {
		String value = header(headers, HttpHeaders.ACCEPT_LANGUAGE);
		if (value != null) {
			try {
				// LanguageRange.parse returns the ranges by descending weight, so the first usable
				// one is the client's favourite.
				for (Locale.LanguageRange range : Locale.LanguageRange.parse(value)) {
					// A weight of 0 means "not acceptable", and "*" names no language, so both are
					// skipped.
					if (range.getWeight() > 0 && !range.getRange().startsWith("*")) {
						return Locale.forLanguageTag(range.getRange());
					}
				}
			} catch (IllegalArgumentException e) {
				LT.warning(CLASSNAME, "getLocale", "Accept-Language cannot be read: " + value);
			}
		}
		return Locale.US;
	}

	/**
	 * Returns the name of the charset the client prefers among those Java has (Accept-Charset), or
	 * null when it names none of them.
	 */
	public static String getCharset(HttpHeaders headers) {
		String best = null;
		double bestQuality = 0;
		for (String value : headerValues(headers, HttpHeaders.ACCEPT_CHARSET)) {
			for (String item : value.split(",")) {
				String[] parts = item.split(";");
				String name = parts[0].trim();
				double quality = quality(parts);
				// The comparison is strict, so with equal q values the first one listed wins, and
				// q=0 is never chosen.
				if (quality > bestQuality && isSupportedCharset(name)) {
					// The canonical name is returned, so "utf-8" gives "UTF-8".
					best = Charset.forName(name).name();
					bestQuality = quality;
				}
			}
		}
		return best;
	}

	/**
	 * Tells whether the client runs on Windows (User-Agent).
	 */
	public static boolean isWindows(HttpHeaders headers) {
		String userAgent = header(headers, HttpHeaders.USER_AGENT);
		// A case-sensitive substring test.
		return userAgent != null && userAgent.contains("Windows");
	}

	/**
	 * Reads the whole stream.
	 */
	public static byte[] getBytesFromInputStream(InputStream is) throws IOException {
		// The stream is read to its end but not closed; the caller still owns it.
		return is.readAllBytes();
	}

	private static String translate(Locale locale, String code, Object[] parameters) {
		Object[] given = parameters == null ? new Object[0] : parameters;
		// At least ten arguments are passed; the missing ones are filled with "" so unfilled
		// placeholders show as empty text. Example: 2 parameters given means 8 empty strings are
		// appended. If more than ten are given, all are kept.
		Object[] arguments = Arrays.copyOf(given, Math.max(given.length, MESSAGE_PARAMETERS));
		Arrays.fill(arguments, given.length, arguments.length, "");
		try {
			return new SlmFormatter(locale == null ? Locale.US : locale, MESSAGES_BUNDLE).format(code, arguments);
		} catch (CmnException e) {
			// no text for the code, as for an exception made from a plain message
			return given.length == 0 ? String.valueOf(code) : code + " " + Arrays.toString(given);
		}
	}

	/** the q parameter of an Accept-style header item; 1 when it has none */
	private static double quality(String[] parts) {
		for (int i = 1; i < parts.length; i++) {
			String parameter = parts[i].trim();
			if (parameter.startsWith("q=")) {
				try {
					// Only the first q parameter counts. "q=0.8" gives 0.8; an unreadable value
					// gives 0, meaning not acceptable. "q =0.8" does not start with "q=", so the
					// item keeps q 1.
					return Double.parseDouble(parameter.substring(2).trim());
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return 1;
	}

	private static boolean isSupportedCharset(String name) {
		try {
			// "*" is the wildcard, not a charset name. An empty or illegal name makes isSupported
			// throw, and that is reported as unsupported.
			return !name.equals("*") && Charset.isSupported(name);
		} catch (IllegalCharsetNameException e) {
			return false;
		}
	}

	private static String header(HttpHeaders headers, String name) {
		List<String> values = headerValues(headers, name);
		// Repeated values after the first are ignored.
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * The values of the header, its name in any case: the resources answering the Rails UI pass
	 * the request parameters as headers in a plain map.
	 */
	private static List<String> headerValues(HttpHeaders headers, String name) {
		List<String> values = new ArrayList<String>();
		// Null headers give an empty list, so every reader treats the header as not given.
		if (headers == null || headers.getRequestHeaders() == null) {
			return values;
		}
		for (Map.Entry<String, List<String>> header : headers.getRequestHeaders().entrySet()) {
			// Header names are matched without regard to case, and the values of every matching
			// key are collected.
			if (name.equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
				for (String value : header.getValue()) {
					if (value != null) {
						values.add(value);
					}
				}
			}
		}
		return values;
	}
}
