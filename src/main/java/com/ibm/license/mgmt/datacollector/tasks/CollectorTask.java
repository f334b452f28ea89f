/*
 * Base class for scheduled collection tasks. A subclass supplies processTask, and process wraps it
 * with timing, result tracking and listener notification. The interval is given in minutes and
 * reported to the scheduler as a delay in milliseconds. Times and the result are read and written
 * through synchronized accessors, so other threads can read them while a run is in progress. A run
 * that throws records a result built from the throwable, notifies the listener and rethrows the
 * throwable wrapped in TaskExecutionException.
 */
package com.ibm.license.mgmt.datacollector.tasks;

import com.ibm.license.mgmt.datacollector.configuration.VMConfiguration;
import com.ibm.license.mgmt.datacollector.tasks.listener.CollectorTaskEvent;
import com.ibm.license.mgmt.datacollector.tasks.listener.CollectorTaskListener;
import com.ibm.license.mgmt.datacollector.tasks.listener.ExceptionDuringProcessingEvent;
import com.ibm.license.mgmt.datacollector.tasks.listener.SuccessfullProcessingEvent;
import com.ibm.license.mgmt.scheduler.Task;
import com.ibm.license.mgmt.scheduler.TaskExecutionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;

/**
 * Generic scheduler task.
 */
public abstract class CollectorTask extends Task
{

	/**
	 * Delay between tasks execution in milliseconds.
	 */
	private long delay;

	/**
	 * Time when process of collecting data was started.
	 */
	private Date startTime;

	/**
	 * Time when process of collecting data finished.
	 */
	private Date endTime;

	/**
	 * Listener for results of task execution.
	 */
	private CollectorTaskListener listener;

	/**
	 * Set from the start time of the first run and never changed afterwards.
	 */
	private Date firstExecutionTime;

	/**
	 * Holds the start time, not the end time, of the latest run that finished without throwing.
	 */
	private Date lastSuccessfullExecutionTime;

	/**
	 * Holds SUCCESS or a result built from the last throwable, and stays null until the first run
	 * ends.
	 */
	private CollectorTaskResult result;

	/**
	 * May be null, in which case the thread name is left as it is.
	 */
	private VMConfiguration configuration;

	/**
	 * Creates new scheduler task.
	 * 
	 * @param configuration Manager configuration
	 * @param intervalInMinutes
	 *                Task executions interval.
	 */

	public CollectorTask(VMConfiguration configuration, int intervalInMinutes)
	{
		this.configuration = configuration;
		// The 60L makes the product a long, so large minute counts do not overflow int; for
		// example, 15 minutes gives 900000 ms.
		delay = intervalInMinutes * 60L * 1000;
	}

	@Override
	public long getDelay()
	{
		return delay;
	}

	protected synchronized void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	public synchronized Date getStartTime()
	{
		return startTime;
	}

	protected synchronized void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}

	public synchronized Date getEndTime()
	{
		return endTime;
	}

	private synchronized void setFirstExecutionTime(Date firstExecutionTime)
	{
		this.firstExecutionTime = firstExecutionTime;
	}

	public synchronized Date getFirstExecutionTime()
	{
		return firstExecutionTime;
	}

	public synchronized CollectorTaskResult getResult()
	{
		return result;
	}

	public synchronized void setResult(CollectorTaskResult result)
	{
		this.result = result;
	}

	public synchronized Date getLastSuccessfullExecutionTime()
	{
		return lastSuccessfullExecutionTime;
	}

	public synchronized void setLastSuccessfullExecutionTime(Date lastSuccessfullExecutionTime)
	{
		this.lastSuccessfullExecutionTime = lastSuccessfullExecutionTime;
	}

	protected String getIntervalPropertyAsString()
	{
		// Integer division turns the delay back into minutes, so 900000 ms gives
		// intervalInMinutes=15.
		return "intervalInMinutes=" + delay / 60000L;
	}

	protected abstract void processTask() throws Exception;

	/**
	 * Tries to execute particular task. Processes errors thrown by the task. Informs listeners about
	 * results of execution.
	 */
	@Override
	public void process() throws TaskExecutionException
	{
		try
		{
			if (configuration != null) 
			{
				// Names the current thread after the configuration id, and the name is not
				// restored after the run.
				Thread.currentThread().setName(String.valueOf(configuration.getId()));
			}
			setStartTime(new Date());
			if (getFirstExecutionTime() == null)
				setFirstExecutionTime(getStartTime());
			// Clearing the end time means readers see null until this run finishes or fails.
			setEndTime(null);
			processTask();
			setEndTime(new Date());
			// Stores the start time of the run rather than its end time.
			setLastSuccessfullExecutionTime(getStartTime());
			setResult(CollectorTaskResult.SUCCESS);
			notifyListener(new SuccessfullProcessingEvent(this));
		}
		catch (Throwable exc)
		{
			LT.info(CollectorTask.class.getSimpleName(), "process()",
					"Unexpected exception occured during collector task execution.");
			LT.error(CollectorTask.class.getSimpleName(), "process()", exc);
			setEndTime(new Date());
			setResult(CollectorTaskResult.createByException(exc));
			notifyListener(new ExceptionDuringProcessingEvent(this, exc));
			// The listener is notified before the wrapped exception reaches the scheduler.
			throw new TaskExecutionException(exc);
		}
	}

	/**
	 * Sets listener for task processing events.
	 * 
	 * @see CollectorTaskListener
	 */
	public void setMetricsTaskListener(CollectorTaskListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Calls listener of task execution results.
	 */
	private void notifyListener(CollectorTaskEvent event)
	{
		// Events are dropped when no listener has been set.
		if (listener != null)
			listener.notify(event);
	}

}
