package com.ibm.license.mgmt.util.aggregation;

import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.DateValue;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Progress of the recalculations (reaggregations) that users start, per computer group.
 * A recalculation is first scheduled here by the application (non-IBM part) so that it shows as running at once;
 * when the import core has prepared its part, the core's progress statuses replace the scheduled one and the core
 * advances them while it works.
 */
public final class ReaggregationProgress {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = ReaggregationProgress.class.getName();

	/** scheduled recalculations, by computer group id */
	private static final Map<Long, RaggrProgressStatus> nonIBMProgress = new HashMap<Long, RaggrProgressStatus>();

	/** recalculations run by the import core, by computer group id */
	private static final Map<Long, RaggrProgressStatus> ibmProgress = new HashMap<Long, RaggrProgressStatus>();

	/**
	 * Both maps are plain HashMaps shared by all threads. Every access goes through a static
	 * synchronized method, that is, under the class lock.
	 */
	private ReaggregationProgress() {
	}

	/**
	 * Marks a recalculation of the group as scheduled, from startDate to endDate.
	 * 
	 * @param typesToAggregate the aggregation types to recalculate, null for all
	 */
	public static synchronized void scheduleNonIBMReaggregation(long computerGroupId, Date startDate, Date endDate,
			Set<AggregationType> typesToAggregate) {
		LT.debug(CLASSNAME, "scheduleNonIBMReaggregation", "computer group " + computerGroupId + ": " + startDate + " - " + endDate);
		// This replaces any recalculation scheduled earlier for the group. Start and end dates
		// must not be null.
		nonIBMProgress.put(computerGroupId, new RaggrProgressStatus(new DateValue(startDate.getTime()),
				new DateValue(endDate.getTime()), typesToAggregate));
	}

	/**
	 * Drops the scheduled recalculation of the group (the import core's progress has taken over).
	 */
	public static synchronized void removeNonIBMProgress(long computerGroupId) {
		nonIBMProgress.remove(computerGroupId);
	}

	/**
	 * Registers the progress of the import core's recalculation of the group.
	 */
	public static synchronized void addIBMReaggregation(Long computerGroupId, RaggrProgressStatus status) {
		// This likewise replaces an earlier status of the group.
		ibmProgress.put(computerGroupId, status);
	}

	/**
	 * @return whether a recalculation of the group is scheduled or still running
	 */
	public static synchronized boolean isRunning(long computerGroupId) {
		RaggrProgressStatus scheduled = nonIBMProgress.get(computerGroupId);
		if (scheduled != null && scheduled.isRunning()) {
			return true;
		}
		RaggrProgressStatus running = ibmProgress.get(computerGroupId);
		if (running != null && running.isRunning()) {
			return true;
		}
		// finished: forget it
		nonIBMProgress.remove(computerGroupId);
		ibmProgress.remove(computerGroupId);
		return false;
	}

	/**
	 * @return the percentage of the group's recalculation done so far: the aggregation type days done against
	 *         all to do; 100 when no recalculation runs
	 */
	public static synchronized int getProgress(long computerGroupId) {
		// The class lock is reentrant, so calling isRunning here works. It may remove finished
		// entries before the sums below.
		if (!isRunning(computerGroupId)) {
			return 100;
		}
		long total = 0;
		long remaining = 0;
		RaggrProgressStatus scheduled = nonIBMProgress.get(computerGroupId);
		if (scheduled != null) {
			total += scheduled.getTotalNumberOfAggrTypeDaysToAggregate();
			remaining += scheduled.getRemainingAggrTypeDaysToAggregate();
		}
		RaggrProgressStatus running = ibmProgress.get(computerGroupId);
		if (running != null) {
			total += running.getTotalNumberOfAggrTypeDaysToAggregate();
			remaining += running.getRemainingAggrTypeDaysToAggregate();
		}
		// With no days to do, this returns 0 rather than dividing by zero.
		if (total <= 0) {
			return 0;
		}
		// Capping remaining at total keeps the result from going negative. 40 days in total with
		// 10 remaining gives 30 * 100 / 40 = 75.
		int progress = (int) ((total - Math.min(remaining, total)) * 100 / total);
		// still running, so never report completion
		return Math.min(progress, 99);
	}
}
