package com.ibm.license.mgmt.dao.slmtag;

import java.util.Arrays;

/**
 * EUMatchType.
 */
public enum ExpandedUsageMatchType {

	/** Product found by component_id. */
	COMPONENT((short) 0),
	/** Product found by release_id. */
	RELEASE((short) 1),
	/** Product found by version_id. */
	VERSION((short) 2),
	/** Product from other source. */
	PRODUCT((short) 3);

	/**
	 * Stored code; PRODUCT's code is inlined into the populate SQL of ExpandedUsageIcpRelDAO.
	 */
	private final short num;

	private ExpandedUsageMatchType(short num) {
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
	public static ExpandedUsageMatchType getInstanceByNum(short value) {
		// A code with no matching constant throws IllegalStateException; it never returns null.
		return Arrays.stream(ExpandedUsageMatchType.values())
				.filter(e -> e.getNum() == value)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("There is no enum instance wrapping given code: " + value));
	}
}
