/*
 * Checks the thread-pool scheduler through three tests. Test tasks record how often they ran and
 * the peak number running at once, in counters shared with the test. Each test submits tasks,
 * waits for them to finish, and shuts the scheduler down. The tests then check run counts, that
 * `freeMemory` was reached, the scheduler's success flags, and how far the tasks overlapped. The
 * fixed-rate test also checks that one-shot mode stops repeats and that shutdown stops them.
 */
package com.ibm.license.mgmt.scheduler.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.license.mgmt.scheduler.SchedulerService;
import com.ibm.license.mgmt.scheduler.Task;
import com.ibm.license.mgmt.scheduler.TaskExecutionException;
import com.ibm.license.mgmt.scheduler.parallel.tasks.AbstractNoTransactionTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SchedulerServiceImplTest {

	/** Counts its runs and the tasks running at once; fails when asked to. */
	private static class CountingTask extends AbstractNoTransactionTask {
		/**
		 * Shared by every task from one `submit` call: the number of tasks inside `processTask`
		 * right now.
		 */
		private final AtomicInteger running;
		/**
		 * Peak of `running`, also shared; the tests reset it to 0 before they measure again.
		 */
		private final AtomicInteger maxRunning;
		private final boolean fail;
		private final AtomicInteger runs = new AtomicInteger();
		private boolean memoryFreed;

		CountingTask(AtomicInteger running, AtomicInteger maxRunning, boolean fail, Object sharedMutex) {
			this.running = running;
			this.maxRunning = maxRunning;
			this.fail = fail;
			// Sets the inherited `mutex` field; the tests expect tasks that share one non-null
			// object never to overlap.
			this.mutex = sharedMutex;
		}

		@Override
		protected void processTask() throws Exception {
			// Increments first, so the task counts itself in the peak. If two tasks are already
			// running, `incrementAndGet` returns 3 and the peak becomes max(old, 3).
			maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				// The 30 ms pause gives the tasks time to overlap, so parallel runs show up in
				// `maxRunning`.
				Thread.sleep(30);
				// Counted before the throw, so a failing task still shows one run.
				runs.incrementAndGet();
				if (fail) {
					throw new IllegalStateException("broken scan file");
				}
			} finally {
				// In `finally`, so a failing task still lowers the count and later peaks stay
				// correct.
				running.decrementAndGet();
			}
		}

		@Override
		protected void freeMemory() {
			// The tests assert this flag after each run, including a failed one.
			memoryFreed = true;
		}

		@Override
		public String getName() {
			return "counting task";
		}
	}

	/** A task repeated every 20 ms. */
	private static class RepeatedTask extends Task {
		private final AtomicInteger runs = new AtomicInteger();

		@Override
		public Date getFirstExecutionTime() {
			return null;
		}

		@Override
		public long getDelay() {
			return 20;
		}

		@Override
		public Date getStartTime() {
			return null;
		}

		@Override
		public Date getEndTime() {
			return null;
		}

		@Override
		public void process() throws TaskExecutionException {
			runs.incrementAndGet();
		}

		@Override
		public String getName() {
			return "repeated task";
		}
	}

	private static List<CountingTask> submit(SchedulerService sc, int count, int failing, Object mutex,
			AtomicInteger running, AtomicInteger maxRunning) {
		List<CountingTask> tasks = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// `i == failing` makes at most one task fail; -1 matches no index, so no task fails.
			CountingTask task = new CountingTask(running, maxRunning, i == failing, mutex);
			tasks.add(task);
			sc.submitTask(task);
		}
		return tasks;
	}

	@Test
	void runsAllTasksInParallelExceptThoseSharingAMutex() {
		AtomicInteger running = new AtomicInteger();
		AtomicInteger maxRunning = new AtomicInteger();
		SchedulerService sc = new SchedulerServiceImpl(4, "Test");
		// One-shot mode is on, but these tasks are plain submissions anyway.
		sc.onlyRunOnceActions(true);
		List<CountingTask> tasks = submit(sc, 8, -1, null, running, maxRunning);
		sc.waitForAllTasksToFinish();

		assertTrue(tasks.stream().allMatch(t -> t.runs.get() == 1 && t.memoryFreed));
		assertTrue(sc.allTasksRunAtLeastOnce());
		assertTrue(sc.allTasksCompletedSucessfully());
		// More than one proves the tasks overlapped; at most 4 matches the pool size given to the
		// constructor.
		assertTrue(maxRunning.get() > 1 && maxRunning.get() <= 4, "ran " + maxRunning + " at once");

		// tasks sharing a mutex never overlap, whatever the number of threads
		maxRunning.set(0);
		// `running` is back to 0 here because all earlier tasks have finished.
		submit(sc, 4, -1, new Object(), running, maxRunning);
		sc.waitForAllTasksToFinish();
		sc.shutdown();
		assertEquals(1, maxRunning.get());
	}

	@Test
	void failingTaskIsReportedAndDoesNotStopTheOthers() {
		AtomicInteger running = new AtomicInteger();
		SchedulerService sc = new SchedulerServiceImpl(2, null);
		// Pool of 2; the task at index 2 of the 5 throws.
		List<CountingTask> tasks = submit(sc, 5, 2, null, running, new AtomicInteger());
		sc.waitForAllTasksToFinish();
		sc.shutdown();

		// Even the failing task has run once, reached `freeMemory` and has an end time.
		assertTrue(tasks.stream().allMatch(t -> t.runs.get() == 1 && t.memoryFreed && t.getEndTime() != null));
		assertTrue(sc.allTasksRunAtLeastOnce());
		// A single failure makes this false, while `allTasksRunAtLeastOnce` stays true.
		assertFalse(sc.allTasksCompletedSucessfully());
	}

	@Test
	void fixedRateTaskRepeatsUntilShutdownUnlessOnlyRunOnce() throws InterruptedException {
		SchedulerService once = new SchedulerServiceImpl(1, "Once");
		once.onlyRunOnceActions(true);
		RepeatedTask single = new RepeatedTask();
		once.submitTaskAtFixedRate(single);
		once.waitForAllTasksToFinish();
		// 100 ms covers five 20 ms delays, so any repeat would show up.
		Thread.sleep(100);
		assertEquals(1, single.runs.get());
		assertTrue(once.allTasksCompletedSucessfully());
		once.shutdown();

		SchedulerService repeating = new SchedulerServiceImpl(1, "Repeating");
		RepeatedTask repeated = new RepeatedTask();
		repeating.submitTaskAtFixedRate(repeated);
		// Polls with a 5 s limit instead of sleeping a fixed time, so slow machines still reach 3
		// runs.
		long deadline = System.currentTimeMillis() + 5000;
		while (repeated.runs.get() < 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertTrue(repeated.runs.get() >= 3, "ran " + repeated.runs + " times");
		assertTrue(repeating.allTasksRunAtLeastOnce());

		repeating.shutdown();
		repeating.waitForAllTasksToFinish();
		// The count is read after shutdown and the wait; a later rise would mean a run happened
		// after shutdown.
		int runsAtShutdown = repeated.runs.get();
		Thread.sleep(100);
		assertEquals(runsAtShutdown, repeated.runs.get());
	}
}
