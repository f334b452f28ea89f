package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Conversions between collections and arrays of ids, and splitting of lists into batches.
 */
public final class CollectionUtils {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private CollectionUtils() {
	}

	/**
	 * @return a new modifiable set of the elements
	 */
	public static <T> Set<T> toSet(Collection<T> elements) {
		// Duplicates collapse into one element, and the order of the collection is not kept.
		return new HashSet<>(elements);
	}

	/**
	 * @return a new modifiable set of the values
	 */
	public static Set<Long> toSet(long[] values) {
		Set<Long> result = new HashSet<>();
		for (long value : values) {
			result.add(value);
		}
		return result;
	}

	/**
	 * @return a new modifiable list of the elements
	 */
	public static <T> List<T> toList(Set<T> elements) {
		return new ArrayList<>(elements);
	}

	/**
	 * @return the values as a primitive array, in list order (null elements are not allowed)
	 */
	public static long[] toPrimitiveLongArray(List<Long> values) {
		long[] result = new long[values.size()];
		int i = 0;
		for (Long value : values) {
			// Unboxing a null element throws NullPointerException.
			result[i++] = value;
		}
		return result;
	}

	/**
	 * Same as {@link #toPrimitiveLongArray(List)}.
	 */
	public static long[] toPrimitives(List<Long> values) {
		return toPrimitiveLongArray(values);
	}

	/**
	 * Splits the list into consecutive sublists of at most batchSize elements (the last may be shorter). The sublists
	 * are independent copies.
	 * 
	 * @return list of batches; empty for an empty list
	 */
	public static <T> List<List<T>> split(List<T> elements, int batchSize) {
		// A batch size of 0 would never advance the loop below.
		if (batchSize <= 0) {
			throw new IllegalArgumentException("Batch size must be positive: " + batchSize); //$NON-NLS-1$
		}
		List<List<T>> result = new ArrayList<>();
		// 5 elements in batches of 2 give sublists of 2, 2 and 1 element.
		for (int from = 0; from < elements.size(); from += batchSize) {
			// The sublist is copied because a subList view follows the source list and breaks on
			// its structural changes.
			result.add(new ArrayList<>(elements.subList(from, Math.min(from + batchSize, elements.size()))));
		}
		return result;
	}
}
