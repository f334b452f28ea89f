/*
 * Holds two values set once through the static factory; equals and hashCode both use both values
 * and accept nulls, so pairs holding equal values match as map keys or set elements.
 */
package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Objects;

/**
 * Immutable pair of two values, usable as a map key or set element.
 */
public final class Pair<L, R> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final L left;

	private final R right;

	private Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public static <L, R> Pair<L, R> of(L left, R right) {
		return new Pair<>(left, right);
	}

	public L getLeft() {
		return left;
	}

	public R getRight() {
		return right;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Type arguments are erased at run time, so a Pair holding the same values is equal
		// whatever its declared types.
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(left, other.left) && Objects.equals(right, other.right);
	}

	@Override
	public int hashCode() {
		return Objects.hash(left, right);
	}
}
