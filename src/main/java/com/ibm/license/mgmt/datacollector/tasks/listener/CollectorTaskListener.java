package com.ibm.license.mgmt.datacollector.tasks.listener;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Told how each run of a collector task ended.
 */
public interface CollectorTaskListener {

	String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The subclass of the event tells success from error. Its source is the task.
	 */
	void notify(CollectorTaskEvent event);
}
