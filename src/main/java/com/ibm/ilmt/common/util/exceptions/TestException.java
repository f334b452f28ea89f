package com.ibm.ilmt.common.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when a consistency check of uploaded hardware scan data fails.
 */
public class TestException extends IBMSlmException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	public TestException(String errorCode) {
		// Carries the code only, with no message parameters.
		super(errorCode);
	}
}
