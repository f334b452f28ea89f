package com.ibm.ilmt.core.dao.common;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A computer that uploaded scan files to be imported: its id in the database, its id in its
 * datasource (BigFix computer id, or standalone computer id for a disconnected datasource), and
 * whether its datasource is a disconnected one.
 */
public class ScanningComputer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final Long internalId;
	/**
	 * The remote id only makes sense together with disconnected: the same number may be a BigFix
	 * id or a standalone computer id.
	 */
	private final Long remoteId;
	private final boolean disconnected;

	/**
	 * There are no checks, so either id may be null.
	 */
	public ScanningComputer(Long internalId, Long remoteId, boolean disconnected) {
		this.internalId = internalId;
		this.remoteId = remoteId;
		this.disconnected = disconnected;
	}

	/**
	 * @return the id of the computer in the database (dbo.computers_persistent.id)
	 */
	public Long getInternalId() {
		return internalId;
	}

	/**
	 * @return the id of the computer in its datasource
	 */
	public Long getRemoteId() {
		return remoteId;
	}

	public boolean isDisconnected() {
		return disconnected;
	}

	@Override
	public String toString() {
		return "ScanningComputer [internalId=" + internalId + ", remoteId=" + remoteId + ", disconnected="
				+ disconnected + "]";
	}
}
