package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when an import cannot be set up from its configuration.
 */
public class EtlInitiateException extends Exception {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, with no code and no cause.
	 */
	public EtlInitiateException(String message) {
		super(message);
	}
}
