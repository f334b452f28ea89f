package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when the REST API token of a request is not valid.
 */
public class TokenAuthenticationException extends SlmException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * Code only; the text parameters are an empty array.
	 */
	public TokenAuthenticationException(String errorCode) {
		super(errorCode);
	}
}
