package com.ibm.license.mgmt.scheduler;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Runs {@link Task}s on a pool of threads and reports how they ended.
 */
public interface SchedulerService {

	/**
	 * Public, static and final like every interface field; implementations see it as their own
	 * unless they declare one.
	 */
	String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Runs the task once, at its first execution time or as soon as a thread is free.
	 */
	void submitTask(Task task);

	/**
	 * Runs the task repeatedly, every {@link Task#getDelay()} milliseconds from its first execution time. A task
	 * without a delay, or any task once {@link #onlyRunOnceActions(boolean)} is set, runs once.
	 */
	void submitTaskAtFixedRate(Task task);

	/**
	 * @param onlyRunOnce
	 *            <code>true</code> to run each task submitted from now on once only, with no repetition
	 */
	void onlyRunOnceActions(boolean onlyRunOnce);

	/**
	 * @return <code>true</code> when every submitted task has ended at least one run
	 */
	boolean allTasksRunAtLeastOnce();

	/**
	 * @return <code>true</code> when every submitted task has ended a run and its last run succeeded
	 */
	boolean allTasksCompletedSucessfully();

	/**
	 * Blocks until every submitted task has finished. Tasks repeated at a fixed rate finish only when the
	 * scheduler is shut down.
	 */
	void waitForAllTasksToFinish();

	/**
	 * Accepts no more tasks and stops repeating the fixed-rate ones; the runs already started or submitted
	 * once still end.
	 */
	void shutdown();
}
