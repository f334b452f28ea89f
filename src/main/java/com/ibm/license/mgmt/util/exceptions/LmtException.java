/*
 * A checked exception carrying only a message; SlmException extends it, passing its message code
 * as that message.
 */
package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when an import step fails.
 */
public class LmtException extends Exception {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	public LmtException(String message) {
		super(message);
	}
}
