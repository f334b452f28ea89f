package com.ibm.license.mgmt.encryption.exception;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when a security service cannot be set up (its keystore, keys or ciphers cannot be loaded).
 */
public class InitializationException extends Exception {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Exception is Serializable. Keep this value unless the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
