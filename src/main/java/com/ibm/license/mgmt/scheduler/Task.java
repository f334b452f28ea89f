package com.ibm.license.mgmt.scheduler;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;

/**
 * A unit of work run by a {@link SchedulerService}, once or at a fixed rate.
 */
public abstract class Task {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = Task.class.getName();

	/**
	 * Set when the last run of the task failed.
	 */
	protected volatile boolean failed = false;

	/**
	 * When set, the tasks sharing this instance never run at the same time.
	 */
	protected Object mutex = null;

	/**
	 * @return the time of the first run; <code>null</code> to run as soon as a thread is free
	 */
	public abstract Date getFirstExecutionTime();

	/**
	 * @return the time between two runs in milliseconds; zero or less for a task that runs once
	 */
	public abstract long getDelay();

	/**
	 * @return the start time of the last run, <code>null</code> when the task has not started yet
	 */
	public abstract Date getStartTime();

	/**
	 * @return the end time of the last run, <code>null</code> while the task runs or before it started
	 */
	public abstract Date getEndTime();

	/**
	 * Does the work of the task.
	 * 
	 * @throws TaskExecutionException
	 *             when the work failed
	 */
	public abstract void process() throws TaskExecutionException;

	/**
	 * @return the description of the task, used in the logs
	 */
	public abstract String getName();

	/**
	 * Runs {@link #process()} once, holding the mutex when one is set. An error of the run is logged and
	 * marks the task as failed, it is not passed on.
	 * 
	 * @return <code>true</code> when the run succeeded
	 */
	public final boolean runTask() {
		// Cleared first so that failed reflects only this run, including a flag a subclass set
		// during an earlier one.
		failed = false;
		try {
			if (mutex != null) {
				// Tasks sharing one mutex run one after another, even on different threads.
				synchronized (mutex) {
					process();
				}
			} else {
				process();
			}
		} catch (Throwable exc) {
			LT.error(CLASSNAME, "runTask()", "Task '" + getName() + "' failed: " + exc);
			failed = true;
		}
		return !failed;
	}
}
