package com.ibm.license.mgmt.scheduler.parallel.tasks;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.scheduler.Task;
import com.ibm.license.mgmt.scheduler.TaskExecutionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;

/**
 * The {@link AbstractNoTransactionTask} is the base class for the tasks that run once and open no transaction
 * around their work (the work manages its own transactions, if any).
 */
public abstract class AbstractNoTransactionTask extends Task {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The start time of the task.
	 */
	private Date startTime;

	/**
	 * The end time of the task.
	 */
	private Date endTime;

	@Override
	public Date getFirstExecutionTime() {
		// Null makes the scheduler start the task as soon as a thread is free.
		return null;
	}

	@Override
	public long getDelay() {
		// A delay of zero or less makes submitTaskAtFixedRate run the task only once.
		return -1;
	}

	/**
	 * Synchronized so that another thread polling the times sees the latest values.
	 */
	private synchronized void setStartTime(final Date startTime) {
		this.startTime = startTime;
	}

	@Override
	public synchronized Date getStartTime() {
		return startTime;
	}

	private synchronized void setEndTime(final Date endTime) {
		this.endTime = endTime;
	}

	@Override
	public synchronized Date getEndTime() {
		return endTime;
	}

	/**
	 * Primary method doing the work of the task.
	 * 
	 * @throws Exception
	 *             is thrown when any error occurred
	 */
	protected abstract void processTask() throws Exception;

	/**
	 * Frees the local unused references to objects which will not be needed in subsequent runs.
	 */
	protected abstract void freeMemory();

	@Override
	public void process() throws TaskExecutionException {
		try {
			setStartTime(new Date());
			// Cleared so getEndTime is null while the run is in progress.
			setEndTime(null);
			processTask();
		} catch (final Throwable exc) {
			LT.error(AbstractNoTransactionTask.class.getSimpleName(), "process()", exc);
			// runTask also sets failed when the exception reaches it.
			this.failed = true;
			throw new TaskExecutionException(exc);
		} finally {
			// the end time is always set, whether the task succeeded or failed
			setEndTime(new Date());
			// Runs after every run, failed ones too. An exception from freeMemory escapes in place
			// of the TaskExecutionException.
			freeMemory();
		}
	}
}
