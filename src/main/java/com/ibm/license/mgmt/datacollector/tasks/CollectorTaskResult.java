package com.ibm.license.mgmt.datacollector.tasks;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * How the last run of a collector task ended: successfully, or with the error that ended it.
 */
public final class CollectorTaskResult {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * One shared instance for every success. A null error means success.
	 */
	public static final CollectorTaskResult SUCCESS = new CollectorTaskResult(null);

	private final Throwable error;

	private CollectorTaskResult(Throwable error) {
		this.error = error;
	}

	/**
	 * @return the result of a run that ended with the error
	 */
	public static CollectorTaskResult createByException(Throwable error) {
		return new CollectorTaskResult(error);
	}

	@Override
	public String toString() {
		// For example: "failure: java.io.IOException: refused".
		return error == null ? "success" : "failure: " + error; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
