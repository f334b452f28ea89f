package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when a message cannot be formatted; it carries the message code and its parameters.
 */
public class CmnException extends SlmException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * With no parameters, getTextParameters returns an empty array, never null.
	 */
	public CmnException(String errorCode) {
		super(errorCode);
	}

	public CmnException(String errorCode, Object[] textParameters) {
		super(errorCode, textParameters);
	}
}
