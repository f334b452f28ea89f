package com.ibm.license.mgmt.datacollector.exception;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * An error of the data collector program (command line, configuration files, status file, service
 * installation, control socket) with the message code the user is shown.
 */
public class DataCollectorException extends AbstractVMMANException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	public DataCollectorException(String errorCode, Object... parameters) {
		super(errorCode, parameters, null);
	}

	/**
	 * A Throwable right after the code picks this constructor, so it becomes the cause and not a
	 * message parameter.
	 */
	public DataCollectorException(String errorCode, Throwable cause, Object... parameters) {
		super(errorCode, parameters, cause);
	}
}
