package com.ibm.license.mgmt.rest.softwareinventory;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.zip.ZipUtility;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Software inventory data sent gzip compressed, for clients that accept it (Accept-Encoding: gzip):
 * the body is the JSON of {@link SwInvDataReturn} compressed, with the Content-Encoding header
 * saying so.
 */
public class SwInvCompressedDataReturn extends SwInvDataReturn {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String GZIP = "gzip";

	public SwInvCompressedDataReturn(HttpServletRequest request, MultivaluedMap<String, String> params) {
		super(request, params);
	}

	@Override
	protected void setAdditionalHeaders(final Response.ResponseBuilder builder) {
		// Must match the body from modifyJsonResponse. Without it a client would read the gzip
		// bytes as JSON.
		builder.header(HttpHeaders.CONTENT_ENCODING, GZIP);
	}

	@Override
	protected Object modifyJsonResponse(final String jsonResponse) {
		// Replaces the JSON string with its gzip form. The headers say gzip only because
		// setAdditionalHeaders adds them.
		return new ZipUtility().gzip(jsonResponse);
	}
}
