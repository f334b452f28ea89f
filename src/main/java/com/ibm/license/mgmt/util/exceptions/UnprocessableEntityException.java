package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when the request cannot be carried out on the objects it names (HTTP 422).
 */
public class UnprocessableEntityException extends SlmException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * Null parameters become an empty array in SlmException.
	 */
	public UnprocessableEntityException(String errorCode, Object[] textParameters) {
		super(errorCode, textParameters);
	}
}
