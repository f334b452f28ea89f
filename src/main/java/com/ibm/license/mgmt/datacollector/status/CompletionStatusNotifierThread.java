package com.ibm.license.mgmt.datacollector.status;

import com.ibm.license.mgmt.datacollector.util.CLILogger;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.scheduler.SchedulerService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Watches the first round of data collection of a scheduler: once every VM manager task has run (or one
 * polling interval has passed), it logs whether all of them ended well. It ends early when the collector
 * stops ({@link #stopAll()}).
 */
public class CompletionStatusNotifierThread implements Runnable {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Seconds between two looks at the scheduler. */
	private static final long CHECK_PERIOD_SECONDS = 5;

	/**
	 * Threads now watching a scheduler. It is a concurrent set because stopAll walks it while
	 * watchers add and remove themselves.
	 */
	private static final Set<Thread> RUNNING = ConcurrentHashMap.newKeySet();

	private final SchedulerService scheduler;

	private final int poolingTimeInterval;

	/**
	 * @param poolingTimeInterval
	 *            minutes between two collections, the longest the first round is waited for
	 */
	public CompletionStatusNotifierThread(SchedulerService scheduler, int poolingTimeInterval) {
		this.scheduler = scheduler;
		this.poolingTimeInterval = poolingTimeInterval;
	}

	@Override
	public void run() {
		// Registered before the first sleep, so that stopAll can interrupt this watcher at any
		// point of its wait.
		RUNNING.add(Thread.currentThread());
		try {
			// For example, an interval of 60 minutes gives a deadline 3,600,000 ms from now. An
			// interval of 0 gives the warning at the first look that finds tasks still to run.
			long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(poolingTimeInterval);
			while (!scheduler.allTasksRunAtLeastOnce()) {
				if (System.currentTimeMillis() >= deadline) {
					CLILogger.logMessage("CODSV0008W", new Object[] { poolingTimeInterval }, "run()"); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
				Thread.sleep(TimeUnit.SECONDS.toMillis(CHECK_PERIOD_SECONDS));
			}
			if (scheduler.allTasksCompletedSucessfully()) {
				CLILogger.logMessage("CODSV0006I", null, "run()"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				CLILogger.logMessage("CODSV0007W", null, "run()"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (InterruptedException e) {
			// the collector stops
		} finally {
			// Runs on every way out (result logged, deadline passed or interrupted), so the set
			// keeps no ended threads. An interrupted watcher logs nothing.
			RUNNING.remove(Thread.currentThread());
		}
	}

	/**
	 * Ends the watching of every scheduler (the collector stops or gets a new scheduler).
	 */
	public static void stopAll() {
		for (Thread thread : RUNNING) {
			thread.interrupt();
		}
	}
}
