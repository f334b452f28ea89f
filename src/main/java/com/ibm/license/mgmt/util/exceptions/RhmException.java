package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when the export to Red Hat Marketplace failed.
 */
public class RhmException extends SlmException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * Null parameters become an empty array in SlmException.
	 */
	public RhmException(String errorCode, Object[] textParameters) {
		super(errorCode, textParameters);
	}
}
