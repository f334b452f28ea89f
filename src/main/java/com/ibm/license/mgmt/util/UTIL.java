package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Small general helpers.
 */
public final class UTIL {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private UTIL() {
	}

	/**
	 * @return true if the string is neither null nor empty
	 */
	public static boolean notNull(String s) {
		return s != null && !s.isEmpty();
	}

	/**
	 * Id derived from a name (used for metric type ids that are not fixed): the low 16 bits of the string's hash code,
	 * so the same name always gives the same id, in every JVM.
	 */
	public static short hashCodeImpl(String s) {
		// Different names can share an id, since only 65,536 values exist. s must not be null.
		return (short) s.hashCode();
	}

	/**
	 * Reads a big-endian binary number (e.g. an 8-byte BINARY/rowversion column) as a long.
	 * 
	 * @return the number, or null for null
	 */
	public static Long bytesToLong(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		if (bytes.length > Long.BYTES) {
			throw new IllegalArgumentException("Binary value longer than " + Long.BYTES + " bytes: " + bytes.length); //$NON-NLS-1$ //$NON-NLS-2$
		}
		long value = 0L;
		for (byte b : bytes) {
			// The mask stops sign extension: bytes 0x01, 0xFF give 511, not -1. Eight bytes with
			// the top bit set give a negative long, and an empty array gives 0.
			value = (value << 8) | (b & 0xFFL);
		}
		return value;
	}
}
