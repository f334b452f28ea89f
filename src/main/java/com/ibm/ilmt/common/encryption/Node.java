package com.ibm.ilmt.common.encryption;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Seed of {@link EncryptionUtils#getRandom()}: a named node whose hash code is the SHA-256 hash
 * (Base64) of its name, so the same name always gives the same seed.
 */
class Node {
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final String name;

	/**
	 * The name is kept as given; the hash is computed on each call, not cached.
	 */
	Node(String name) {
		this.name = name;
	}

	/**
	 * @return the Base64 SHA-256 hash of the node's name
	 */
	String getNodesHashCode() {
		return EncryptionUtils.generateHash(name);
	}
}
