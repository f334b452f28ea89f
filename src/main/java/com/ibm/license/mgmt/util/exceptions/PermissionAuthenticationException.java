package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown when the user of a request lacks the permission the call needs.
 */
public class PermissionAuthenticationException extends SlmException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * Code only; the text parameters are an empty array.
	 */
	public PermissionAuthenticationException(String errorCode) {
		super(errorCode);
	}
}
