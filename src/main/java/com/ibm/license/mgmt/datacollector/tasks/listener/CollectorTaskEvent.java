package com.ibm.license.mgmt.datacollector.tasks.listener;

import com.ibm.license.mgmt.datacollector.tasks.CollectorTask;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.EventObject;

/**
 * The end of a run of a collector task; the source is the task.
 */
public abstract class CollectorTaskEvent extends EventObject {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * The task becomes the source returned by getSource(). EventObject rejects a null source with
	 * IllegalArgumentException.
	 */
	protected CollectorTaskEvent(CollectorTask task) {
		super(task);
	}
}
