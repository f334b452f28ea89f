package com.ibm.license.mgmt.dao.slmtag;

import java.util.Arrays;

/**
 * The codes are stored in the database, and the SQL in ExpandedUsageIcpRelDAO inlines OK.getNum().
 * Changing a code changes which rows those queries match. Codes must stay unique for
 * getInstanceByNum.
 */
public enum ExpandedUsageMatchStatus {

	/** Default (at DB level). Indicates that this status wasn't match yet. */
	UNDEFINED((short) -1),
	/** Indicates that component instance was found in database and product has catalog relation. */
	OK((short) 0),
	/** Indicates that component instance was not found. */
	INSTANCE_NOT_FOUND((short) 1),
	/** Indicates that component instance was found, but product doesn't have catalog relation. */
	NO_CATALOG_RELATION((short) 2),
	/** Indicates that component instance was found, but products has no charge unit for given metric. */
	NO_CHARGE_UNIT((short) 3),
	/** Indicates that no bundle was assigned and products has valid bundles for given metric. */
	NO_VALID_BUNDLE((short) 4);

	private final short num;

	private ExpandedUsageMatchStatus(short num) {
		this.num = num;
	}

	public short getNum() {
		return num;
	}

	/**
	 * Gets an instance of this enum by given code.
	 *
	 * @param value the code
	 * @return enum with given code
	 */
	public static ExpandedUsageMatchStatus getInstanceByNum(short value) {
		// A code with no matching constant throws IllegalStateException; it never returns null.
		return Arrays.stream(ExpandedUsageMatchStatus.values())
				.filter(e -> e.getNum() == value)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("There is no enum instance wrapping given code: " + value));
	}
}
