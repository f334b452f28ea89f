package com.ibm.license.mgmt.scheduler.impl;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.scheduler.SchedulerService;
import com.ibm.license.mgmt.scheduler.Task;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link SchedulerService} on a {@link ScheduledThreadPoolExecutor}. Idle threads end after a while unless a task
 * repeats at a fixed rate, so a scheduler that is never shut down holds no threads once its tasks are done.
 */
public class SchedulerServiceImpl implements SchedulerService {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = SchedulerServiceImpl.class.getName();

	/** Seconds an idle thread of a scheduler without fixed-rate tasks is kept. */
	private static final long IDLE_THREAD_KEEP_ALIVE = 60;

	private final ScheduledThreadPoolExecutor executor;

	private final String name;

	/**
	 * Copy-on-write, so the status and wait methods can iterate while tasks are being submitted.
	 * Each loop sees a snapshot.
	 */
	private final List<ScheduledTask> tasks = new CopyOnWriteArrayList<>();

	private volatile boolean onlyRunOnce = false;

	/**
	 * @param threads
	 *            the number of threads running the tasks (at least one is used)
	 * @param name
	 *            the prefix of the thread names, may be <code>null</code>
	 */
	public SchedulerServiceImpl(int threads, String name) {
		this.name = name == null ? "Scheduler" : name;
		final AtomicInteger threadNumber = new AtomicInteger();
		// At least one core thread, so a zero or negative count still runs tasks. Threads are
		// named "Scheduler-1", "Scheduler-2" and so on when no name is given.
		executor = new ScheduledThreadPoolExecutor(Math.max(1, threads),
				runnable -> new Thread(runnable, this.name + "-" + threadNumber.incrementAndGet()));
		executor.setKeepAliveTime(IDLE_THREAD_KEEP_ALIVE, TimeUnit.SECONDS);
		// Needs a keep-alive above zero, so setKeepAliveTime must come first.
		executor.allowCoreThreadTimeOut(true);
	}

	@Override
	public void submitTask(Task task) {
		ScheduledTask scheduled = new ScheduledTask(task);
		// The future is set before the task is listed, so waitForAllTasksToFinish never meets a
		// null future.
		scheduled.future = executor.schedule(scheduled, initialDelay(task), TimeUnit.MILLISECONDS);
		tasks.add(scheduled);
	}

	@Override
	public void submitTaskAtFixedRate(Task task) {
		long period = task.getDelay();
		// onlyRunOnce is read only here, at submission. Tasks submitted before it was set keep
		// repeating.
		if (onlyRunOnce || period <= 0) {
			submitTask(task);
			return;
		}
		// threads are needed for good from now on
		executor.allowCoreThreadTimeOut(false);
		ScheduledTask scheduled = new ScheduledTask(task);
		scheduled.future = executor.scheduleAtFixedRate(scheduled, initialDelay(task), period, TimeUnit.MILLISECONDS);
		tasks.add(scheduled);
	}

	private static long initialDelay(Task task) {
		Date first = task.getFirstExecutionTime();
		// A time already past gives 0, which runs at once. A time 90 s ahead gives 90000.
		return first == null ? 0 : Math.max(0, first.getTime() - System.currentTimeMillis());
	}

	@Override
	public void onlyRunOnceActions(boolean onlyRunOnce) {
		this.onlyRunOnce = onlyRunOnce;
	}

	@Override
	public boolean allTasksRunAtLeastOnce() {
		// With no tasks submitted this returns true, and so does allTasksCompletedSucessfully.
		for (ScheduledTask scheduled : tasks) {
			if (!scheduled.ranOnce) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean allTasksCompletedSucessfully() {
		for (ScheduledTask scheduled : tasks) {
			// A task that has not ended a run yet counts as unsuccessful.
			if (!scheduled.ranOnce || !scheduled.lastRunSucceeded) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void waitForAllTasksToFinish() {
		boolean waited = true;
		// tasks may be submitted while waiting, so look again until none was running
		while (waited) {
			waited = false;
			for (ScheduledTask scheduled : tasks) {
				if (scheduled.future.isDone()) {
					continue;
				}
				waited = true;
				try {
					// For a fixed-rate task this returns only when shutdown cancels its future,
					// which throws CancellationException.
					scheduled.future.get();
				} catch (CancellationException | ExecutionException e) {
					// the task ends here either way; its outcome is kept by the ScheduledTask
				} catch (InterruptedException e) {
					LT.warning(CLASSNAME, "waitForAllTasksToFinish()", "Interrupted while waiting for the tasks of " + name);
					// The flag is restored so the caller still sees the interrupt. The tasks keep
					// running.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	@Override
	public void shutdown() {
		// Does not wait. Tasks submitted once still run, but fixed-rate tasks stop repeating.
		executor.shutdown();
	}

	/**
	 * A submitted task with the outcome of its runs.
	 */
	private static final class ScheduledTask implements Runnable {

		private final Task task;

		/**
		 * Set by the submitting thread after scheduling, possibly after a run has begun. run never
		 * reads it.
		 */
		private volatile Future<?> future;

		private volatile boolean lastRunSucceeded = false;

		private volatile boolean ranOnce = false;

		private ScheduledTask(Task task) {
			this.task = task;
		}

		@Override
		public void run() {
			// written before ranOnce so that a caller seeing ranOnce sees the outcome too
			lastRunSucceeded = task.runTask();
			ranOnce = true;
		}
	}
}
