/*
 * A checked exception holding a message and, optionally, the error that caused it.
 */
package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when an XML document cannot be parsed.
 */
public class LMTParseException extends Exception {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	public LMTParseException(String message) {
		super(message);
	}

	/**
	 * The cause stays reachable through getCause().
	 */
	public LMTParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
