package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when an import cannot be run or one of its steps failed.
 */
public class ETLException extends Exception {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	public ETLException(String message) {
		super(message);
	}

	/**
	 * The failure is kept as the cause, so its stack trace is reported with this one.
	 */
	public ETLException(String message, Throwable cause) {
		super(message, cause);
	}
}
