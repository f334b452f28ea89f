package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when a database transaction cannot be started, committed or rolled back. The
 * implementation is the SlmException that says why, with its message code and parameters.
 */
public class TransactionException extends Exception {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	private final SlmException implementation;

	public TransactionException(String errorCode) {
		// Wraps a new SlmException with no parameters and no cause.
		this(new SlmException(errorCode));
	}

	protected TransactionException(SlmException implementation) {
		// The message is the code, and the cause is taken from the implementation, so both show
		// without unwrapping.
		super(implementation.getErrorCode(), implementation.getCause());
		this.implementation = implementation;
	}

	public String getErrorCode() {
		return implementation.getErrorCode();
	}

	public SlmException getImplementation() {
		return implementation;
	}
}
