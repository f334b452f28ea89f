package com.ibm.ilmt.core.util.vmmanager.exception;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Arrays;

/**
 * Failure of a connection to a VM manager or of the data retrieval from it. It carries a message
 * code (CODVM0002E: connection failed, CODVM0003E: invalid credentials, CODVM0006E: hard timeout,
 * CODVM0000E: other) and the parameters of that message. The code is kept as given, so that callers
 * may compare it with the code literals; the parameters are null when none were given.
 * The message holds the code, the parameters and the messages of the causes, so that the kind of
 * failure (such as "Connection refused" or "UnknownHostException") can be read from it.
 */
public class VmManagerException extends Exception {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	private final Object[] params;

	public VmManagerException(String errorCode) {
		this(errorCode, null, null);
	}

	public VmManagerException(String errorCode, Object[] params) {
		this(errorCode, params, null);
	}

	public VmManagerException(String errorCode, Throwable cause) {
		this(errorCode, null, cause);
	}

	private VmManagerException(String errorCode, Object[] params, Throwable cause) {
		// The message is built by a static method because it is needed by the super call, before
		// the fields are set.
		super(message(errorCode, params, cause), cause);
		this.errorCode = errorCode;
		this.params = params;
	}

	private static String message(String errorCode, Object[] params, Throwable cause) {
		// String.valueOf turns a null code into "null" instead of failing.
		StringBuilder sb = new StringBuilder(String.valueOf(errorCode));
		if (params != null) {
			sb.append(' ').append(Arrays.toString(params));
		}
		// Appends each cause of the chain as its class and message, for example ":
		// java.net.ConnectException: Connection refused". The walk also ends at a cause that names
		// itself as its cause.
		for (Throwable t = cause; t != null && t != t.getCause(); t = t.getCause()) {
			sb.append(": ").append(t);
		}
		return sb.toString();
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Object[] getParams() {
		return params;
	}
}
