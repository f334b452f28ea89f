package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Comparison of numbers for compareTo() implementations.
 */
public final class CompareUtil {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private CompareUtil() {
	}

	/**
	 * @return negative, zero or positive as the first is lower than, equal to or greater than the second
	 */
	public static int compare(long first, long second) {
		// Long.compare cannot overflow the way first - second would, for example with
		// Long.MIN_VALUE and 1.
		return Long.compare(first, second);
	}
}
