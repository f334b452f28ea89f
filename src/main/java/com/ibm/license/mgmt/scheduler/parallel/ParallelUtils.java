package com.ibm.license.mgmt.scheduler.parallel;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Sizes the thread pools of the parallel import steps.
 */
public final class ParallelUtils {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private ParallelUtils() {
	}

	/**
	 * @param max
	 *            the highest number of threads the step accepts
	 * @return one thread per available processor, at least one and at most <code>max</code>
	 */
	public static int getNumberOrMergerThreads(int max) {
		int processors = Runtime.getRuntime().availableProcessors();
		// With 8 processors and max 4 this gives 4, with 2 processors it gives 2, and max 0 still
		// gives 1.
		return Math.max(1, Math.min(max, processors));
	}
}
