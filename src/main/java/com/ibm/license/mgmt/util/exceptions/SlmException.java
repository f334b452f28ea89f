package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Exception of the server's business and data layers. It carries a message code (such as
 * CODDB2002E) and the parameters of that message. The code is kept as given, so that callers may
 * compare it with the code literals. An import step fails with it as an LmtException.
 */
public class SlmException extends LmtException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	private final Object[] textParameters;

	public SlmException(String errorCode) {
		this(errorCode, null, null);
	}

	public SlmException(String errorCode, Object[] textParameters) {
		this(errorCode, textParameters, null);
	}

	public SlmException(String errorCode, Throwable cause) {
		this(errorCode, null, cause);
	}

	public SlmException(String errorCode, Object[] textParameters, Throwable cause) {
		super(errorCode);
		// A null cause is accepted. Since a cause can be set only once, nothing else may call
		// initCause on this exception.
		initCause(cause);
		this.errorCode = errorCode;
		// Never null, so callers can pass the parameters to message formatting without checking.
		this.textParameters = textParameters == null ? new Object[0] : textParameters;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Object[] getTextParameters() {
		// The stored array itself, not a copy, so a change made through it shows in the exception.
		return textParameters;
	}
}
