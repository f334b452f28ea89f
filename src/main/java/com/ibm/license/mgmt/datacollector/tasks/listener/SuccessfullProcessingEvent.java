/*
 * Marks a successful run of a collector task, whose source is the task.
 */
package com.ibm.license.mgmt.datacollector.tasks.listener;

import com.ibm.license.mgmt.datacollector.tasks.CollectorTask;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A run of a collector task ended successfully.
 */
public class SuccessfullProcessingEvent extends CollectorTaskEvent {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * The task must not be null, since EventObject rejects a null source.
	 */
	public SuccessfullProcessingEvent(CollectorTask task) {
		super(task);
	}
}
