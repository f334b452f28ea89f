package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when the request has a wrong parameter (HTTP 400).
 */
public class BadRequestException extends SlmException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * The code and parameters go to SlmException, which turns null parameters into an empty array.
	 */
	public BadRequestException(String errorCode, Object[] textParameters) {
		super(errorCode, textParameters);
	}
}
