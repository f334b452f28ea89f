package com.ibm.license.mgmt.ui.web;

import com.ibm.license.mgmt.ui.util.CrossSiteScriptingFilter;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class ServletUtil {

	final static String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Request parameter containing language
	 */
	public static final String REQUEST_PARAM_LANGUAGE = "languageParameter";

	/**
	 * Request parameter containing computer group id.
	 */
	public static final String REQUEST_PARAM_COMPUTER_GROUP_ID = "computerGroupId";

	/**
	 * Request parameter to enforce cache clearing
	 */
	public static final String REQUEST_PARAM_CLEAR_CACHE = "clearCache";

	/**
	 * Returns the Locale to be used. Checks first the appropriate URL parameter and then the HTTP Accept header.
	 * First one to return valid Locale is used.
	 * 
	 * @param request
	 *            The HTTP Servlet Request
	 * @return the Locale to be used.
	 */
	public static Locale getLocale(HttpServletRequest request, MultivaluedMap<String, String> queryParams) {
		// The query map wins over the servlet parameter. Any exception from encoding is swallowed,
		// so lookup falls through to the next source.
		String loc = null;
		if (queryParams != null) {
			try {
				loc = CrossSiteScriptingFilter.encode((String) queryParams.getFirst(REQUEST_PARAM_LANGUAGE));
			} catch (Exception e) {
			}
		}
		if (loc == null || loc.length() == 0) {
			try {
				loc = CrossSiteScriptingFilter.encode(request.getParameter(REQUEST_PARAM_LANGUAGE));
			} catch (Exception e) {
			}
		}
		// A blank value falls back to the request locale. Otherwise the value is parsed as a BCP
		// 47 tag such as "pt-BR".
		if (loc == null || loc.trim().length() == 0) {
			return request.getLocale();
		} else {
			return Locale.forLanguageTag(loc);
		}
	}
	
	/**
	 * Returns the Locale to be used. Checks first the appropriate URL parameter and then the HTTP Accept header.
	 * First one to return valid Locale is used.
	 * 
	 * @param request
	 *            The HTTP Servlet Request
	 * @return the Locale to be used.
	 */
	public static Locale getLocale(HttpServletRequest request) {
		return getLocale(request, null);
	}

}
