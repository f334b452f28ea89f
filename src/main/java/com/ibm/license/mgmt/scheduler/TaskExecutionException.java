package com.ibm.license.mgmt.scheduler;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Thrown by {@link Task#process()} when the work of a task failed; the cause is the original error.
 */
public class TaskExecutionException extends Exception {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 6412970837652147302L;

	/**
	 * The message becomes cause.toString(), or null for a null cause.
	 */
	public TaskExecutionException(Throwable cause) {
		super(cause);
	}
}
