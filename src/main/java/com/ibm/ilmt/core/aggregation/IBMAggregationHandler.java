package com.ibm.ilmt.core.aggregation;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.aggregation.utils.IBMAggregationRunner;
import com.ibm.ilmt.core.aggregation.utils.IBMAggregationStatistics;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregationGroup;
import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The aggregation: calculates the license use of every computer group whose use is aggregated,
 * for each aggregation type, from the day it was last aggregated up to (that day may have been
 * partial, so it is calculated again) until today; a group or type not aggregated yet starts from
 * the group's first day to aggregate. The processor related types come first, the FlexPoint
 * bundles, which sum up the others, last.
 * <p>
 * Aggregations and reaggregations of the application run one at a time; the scheduled
 * reaggregation also waits for the reaggregations users started to end.
 */
public class IBMAggregationHandler {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = IBMAggregationHandler.class.getName();

	/** held by the aggregation or reaggregation running */
	private static final ReentrantLock CALCULATION_LOCK = new ReentrantLock();

	/** the number of reaggregations started by users that have not ended */
	private static int reaggregationsOnDemand = 0;

	private static final Object ON_DEMAND_MONITOR = new Object();

	private final IBMAggregationStatistics stats = new IBMAggregationStatistics();

	/**
	 * Aggregates the days not aggregated yet. Runs in the current transaction, or in one of its own
	 * when none is started; commits each day.
	 */
	public void runCalculations() throws IBMSlmException {
		final String METHOD = "runCalculations";
		LT.enter(CLASS_NAME, METHOD);
		// Taken before the transaction begins and released in finally after it ends, so another
		// calculation holding the lock cannot start meanwhile.
		lockCalculations();
		ITransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
		ITransaction tr = txMgr.getTransaction();
		boolean success = false;
		try {
			if (tr == null) {
				txMgr.begin();
			}
			IBMAggregationRunner runner = new IBMAggregationRunner(stats);
			// Read once, so every group and type ends on the same day even if the run crosses
			// midnight.
			Date today = IBMAggregationRunner.getToday();
			for (IBMAggregationGroup group : IBMAggregationRunner.findGroupsToAggregate().values()) {
				Date firstDay = IBMAggregationRunner.getFirstDay(group.getComputerGroupId());
				for (AggregationType type : AggregationType.allTypes) {
					Date lastDate = IBMAggregationRunner.findLastDate(group.getComputerGroupId(), type);
					// E.g. with a first day of 1 March, a last date of 10 March gives 10 March, so
					// that possibly partial day is calculated again. A last date of 20 February,
					// or none, gives 1 March.
					Date from = lastDate == null || lastDate.before(firstDay) ? firstDay : lastDate;
					if (!from.after(today)) {
						runner.run(group, type, from, today, null, null);
					}
				}
			}
			if (tr == null) {
				txMgr.commit();
			}
			// Set after the commit, so a failed commit is rolled back. Only TransactionException
			// is converted; other exceptions pass through after the rollback.
			success = true;
		} catch (TransactionException e) {
			LT.error(CLASS_NAME, METHOD, e);
			throw new IBMSlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} finally {
			if (tr == null) {
				if (!success) {
					txMgr.rollback();
				}
				txMgr.end();
			}
			unlockCalculations();
		}
		LT.exit(CLASS_NAME, METHOD);
	}

	public IBMAggregationStatistics getAggregationStats() {
		return stats;
	}

	/**
	 * Waits until the reaggregations users started have ended.
	 */
	public static void waitForTheReAggrOnDemandToFinish() {
		synchronized (ON_DEMAND_MONITOR) {
			while (reaggregationsOnDemand > 0) {
				LT.info(CLASS_NAME, "waitForTheReAggrOnDemandToFinish", "Waiting for " + reaggregationsOnDemand
						+ " recalculation(s) started by users to end");
				try {
					// wait releases the monitor so that reaggregationOnDemandEnded can decrement
					// the count; the loop checks the count again after each wake.
					ON_DEMAND_MONITOR.wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag and returns before the count reaches zero.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Counts a reaggregation started by a user until {@link #reaggregationOnDemandEnded()}.
	 */
	public static void reaggregationOnDemandStarted() {
		synchronized (ON_DEMAND_MONITOR) {
			reaggregationsOnDemand++;
		}
	}

	public static void reaggregationOnDemandEnded() {
		synchronized (ON_DEMAND_MONITOR) {
			reaggregationsOnDemand--;
			ON_DEMAND_MONITOR.notifyAll();
		}
	}

	/**
	 * Waits until no other aggregation or reaggregation runs and keeps the others waiting until
	 * {@link #unlockCalculations()}.
	 */
	public static void lockCalculations() {
		// Reentrant: the holding thread may lock again and must unlock as many times. Unlocking
		// from a thread that does not hold it throws IllegalMonitorStateException.
		CALCULATION_LOCK.lock();
	}

	public static void unlockCalculations() {
		CALCULATION_LOCK.unlock();
	}
}
