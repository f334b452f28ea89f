package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when the requested range of rows is not satisfiable (HTTP 416).
 */
public class RequestedRangeTooLargeException extends SlmException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * Null parameters become an empty array in SlmException.
	 */
	public RequestedRangeTooLargeException(String errorCode, Object[] textParameters) {
		super(errorCode, textParameters);
	}
}
