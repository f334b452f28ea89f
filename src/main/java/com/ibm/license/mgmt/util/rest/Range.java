package com.ibm.license.mgmt.util.rest;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A range of items of a paged REST answer, as in the Range / Content-Range headers: the positions
 * of the first and the last item.
 */
public class Range {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final int start;

	private final int end;

	/**
	 * Nothing is checked here. Start may exceed end, and extractRange passes Integer.MAX_VALUE as
	 * end for an open range.
	 */
	public Range(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
