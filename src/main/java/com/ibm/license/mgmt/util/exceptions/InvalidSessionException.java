package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when the Rails session of a request cannot be read or has no user.
 */
public class InvalidSessionException extends Exception {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * Not an SlmException, so it carries no message code, only text.
	 */
	public InvalidSessionException(String message) {
		super(message);
	}
}
