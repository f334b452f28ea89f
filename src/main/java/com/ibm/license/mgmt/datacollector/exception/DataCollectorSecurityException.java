package com.ibm.license.mgmt.datacollector.exception;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * An error of the data collector's security module (key stores, the encryption key, password
 * encryption) with the message code the user is shown. Kept apart from DataCollectorException: the
 * two are caught together.
 */
public class DataCollectorSecurityException extends AbstractVMMANException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * Same message code rules as DataCollectorException, so both print through one catch block.
	 */
	public DataCollectorSecurityException(String errorCode, Object... parameters) {
		super(errorCode, parameters, null);
	}

	/**
	 * A Throwable right after the code is taken as the cause, never as a parameter.
	 */
	public DataCollectorSecurityException(String errorCode, Throwable cause, Object... parameters) {
		super(errorCode, parameters, cause);
	}
}
