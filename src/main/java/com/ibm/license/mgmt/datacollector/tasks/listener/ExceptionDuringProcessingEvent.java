/*
 * Marks a run of a collector task that ended with an error, kept alongside the task as the event
 * source.
 */
package com.ibm.license.mgmt.datacollector.tasks.listener;

import com.ibm.license.mgmt.datacollector.tasks.CollectorTask;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A run of a collector task ended with an error.
 */
public class ExceptionDuringProcessingEvent extends CollectorTaskEvent {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	private final Throwable error;

	public ExceptionDuringProcessingEvent(CollectorTask task, Throwable error) {
		super(task);
		this.error = error;
	}

	@Override
	public String toString() {
		// Prints EventObject's class name and source, then the error that ended the run.
		return super.toString() + ": " + error; //$NON-NLS-1$
	}
}
