/*
 * A servlet filter that checks each request's HTTP method against a fixed list of six verbs.
 * Matching requests go on down the chain, and the rest get a 405 response with a plain
 * explanation.
 */
package com.ibm.license.mgmt.rest.security;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wink.common.http.HttpStatus;

/**
 * Rejects requests whose HTTP method is not in the allowed list.
 */
public class MethodFilter implements Filter {

	/**
	 * This array is both the match list and the text echoed to the client, so any change shows up
	 * in both places.
	 */
	private static final String[] allowedMethods = new String[] { "GET", "POST", "PUT",
			"DELETE", "HEAD", "OPTIONS" };

	/**
	 * No resources are held, so there is nothing to release.
	 */
	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = ((HttpServletRequest) req);
		// String.equals makes the match exact and case-sensitive, so "GET" passes while "get",
		// "PATCH" or "TRACE" are rejected.
		boolean isMethodAllowed = Arrays.asList(allowedMethods).stream()
				.anyMatch(ms -> request.getMethod().equals(ms));

		// a disallowed method gets an error message instead of being processed
		if (!isMethodAllowed) {			
			HttpServletResponse response = (HttpServletResponse) res;
			response.setStatus(HttpStatus.METHOD_NOT_ALLOWED.getCode());
			// resetBuffer discards any body bytes already buffered before the error text is
			// written.
			response.resetBuffer();
			response.getOutputStream().write("Not supported HTTP method\n".getBytes());
			response.getOutputStream().write(
					("Supported methods are: " + Arrays.toString(allowedMethods)).getBytes());
			response.setContentType("text/html");
			// Returning without calling the chain means no downstream filter or servlet ever sees
			// a rejected request.
			return;
		}

		chain.doFilter(req, res);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}


}
