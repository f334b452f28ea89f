package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Builds hashCode() values field by field: start from a seed (e.g. 23) and feed each field, in the order of equals().
 */
public final class HashCodeUtil {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final int ODD_PRIME_NUMBER = 37;

	private HashCodeUtil() {
	}

	public static int hash(int seed, boolean value) {
		return firstTerm(seed) + (value ? 1 : 0);
	}

	public static int hash(int seed, long value) {
		return firstTerm(seed) + Long.hashCode(value);
	}

	/**
	 * @param value any object; null counts as 0
	 */
	public static int hash(int seed, Object value) {
		return firstTerm(seed) + (value == null ? 0 : value.hashCode());
	}

	private static int firstTerm(int seed) {
		// Multiplying before adding makes the order of fields count, and overflow wraps. Seed 23
		// and true give 37 * 23 + 1 = 852.
		return ODD_PRIME_NUMBER * seed;
	}
}
