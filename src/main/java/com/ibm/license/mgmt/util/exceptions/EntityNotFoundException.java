package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when the requested object does not exist (HTTP 404).
 */
public class EntityNotFoundException extends SlmException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * Null parameters become an empty array in SlmException.
	 */
	public EntityNotFoundException(String errorCode, Object[] textParameters) {
		super(errorCode, textParameters);
	}
}
