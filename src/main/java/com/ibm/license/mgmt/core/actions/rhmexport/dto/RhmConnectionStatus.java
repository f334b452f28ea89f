/*
 * Outcomes of an endpoint connection check, each carrying a fixed integer id from 0 to 6, read
 * through getId.
 */
package com.ibm.license.mgmt.core.actions.rhmexport.dto;

public enum RhmConnectionStatus {
	SUCCESSFUL(0),
	INVALID_PULL_SECRET(1),
	TIMEOUT(2),
	UNKNOWN_HOST(3),
	INVALID_URL(4),
	PERMISSION_DENIED(5),
	OTHER_PROBLEM(6);

	private final int id;

	RhmConnectionStatus(int id) {
		this.id = id;
	}

	public int getId() { return id; }
}
