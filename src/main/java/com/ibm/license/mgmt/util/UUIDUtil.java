package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * GUIDs derived from names.
 */
public final class UUIDUtil {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private UUIDUtil() {
	}

	/**
	 * Name-based (type 3) UUID of the seed, 36 characters: the same seed always gives the same GUID, so GUIDs generated
	 * for catalog items are stable between runs, and a GUID can seed the next one.
	 */
	public static String nextGuid(String seed) {
		// UTF-8 is fixed so the GUID does not depend on the platform charset. A null seed throws.
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
