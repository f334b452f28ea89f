package com.ibm.ilmt.common.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Exception of the import core; it carries a message code (such as CODIF1501E) and the
 * parameters of that message.
 */
public class IBMSlmException extends Exception {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	private final Object[] textParameters;

	public IBMSlmException(String errorCode) {
		// An empty array rather than null, so this constructor always leaves parameters present.
		this(errorCode, new Object[0]);
	}

	public IBMSlmException(String errorCode, Object[] textParameters) {
		// The code doubles as the exception's message.
		super(errorCode);
		this.errorCode = errorCode;
		this.textParameters = textParameters;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
