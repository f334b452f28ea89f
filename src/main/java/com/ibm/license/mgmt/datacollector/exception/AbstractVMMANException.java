package com.ibm.license.mgmt.datacollector.exception;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Arrays;

/**
 * Base of the data collector's checked exceptions: a message code of the <code>commands</code>
 * message bundle (such as CODSV0009E) with the parameters of its text, so that the command line can
 * print the message the user reads (CLILogger.printAndLogMessage(getErrorCode(), getParameters(), ...)).
 */
public abstract class AbstractVMMANException extends Exception {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	private final Object[] parameters;

	protected AbstractVMMANException(String errorCode, Object[] parameters, Throwable cause) {
		// The message is the code alone when there are no parameters, else the code and the
		// parameter list, e.g. "CODSV0009E [a, b]".
		super(parameters == null || parameters.length == 0 ? errorCode : errorCode + " " + Arrays.toString(parameters), cause);
		this.errorCode = errorCode;
		// Null becomes an empty array so that callers can hand getParameters() on without a check;
		// a given array is kept as it is.
		this.parameters = parameters == null ? new Object[0] : parameters;
	}

	/** The message code, as given. */
	public String getErrorCode() {
		return errorCode;
	}

	/** The parameters of the message text, never null. */
	public Object[] getParameters() {
		return parameters;
	}
}
