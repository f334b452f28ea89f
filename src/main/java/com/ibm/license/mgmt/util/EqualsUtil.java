package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Date;

/**
 * Null-safe field comparison for equals() implementations.
 */
public final class EqualsUtil {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private EqualsUtil() {
	}

	/**
	 * @return true if both are null or equal; two dates (also a Date and a Timestamp) are equal when they hold the
	 *         same millisecond
	 */
	public static boolean areEqual(Object first, Object second) {
		if (first == null || second == null) {
			return first == second;
		}
		// Date.equals and Timestamp.equals disagree for a Date and a Timestamp of one instant.
		// Comparing milliseconds keeps the result symmetric.
		if (first instanceof Date && second instanceof Date) {
			return ((Date) first).getTime() == ((Date) second).getTime();
		}
		return first.equals(second);
	}
}
