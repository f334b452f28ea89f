/*
 * Adds a path, a last-modified timestamp and a hostname to the limited inventory instance, all
 * fixed at construction and printed after the parent's fields by toString.
 */
package com.ibm.license.mgmt.dao.autobundling;

import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.Timestamp;

public class InventoryInstanceBean extends LimitedInventoryInstanceBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final String path;
	private final Timestamp lastModified;
	private final String hostname;

	
	/**
	 * In this short form, oldProductId fills the old release id position. The branch id, bundle id
	 * and confidence default to 0, and the timestamp, path and hostname default to null.
	 */
	public InventoryInstanceBean(long productInventoryId, long componentId,
			boolean validRemoteUsage, long computerId,  
			long oldProductId, Long computerGroupsId) {
		this (productInventoryId, componentId, computerId,  
				oldProductId, 0l, null, (short)0, null, null, computerGroupsId, 0l);
	}

	public InventoryInstanceBean(long productInventoryId, long componentId,
			long computerId, long oldReleaseId,
			long oldBranchId, Timestamp lastModified, short oldConfidence,
			String path, String hostname, Long computerGroupsId, long oldBundleId) {

		// computerGroupsId is unboxed to long for the parent constructor, so it must not be null.
		// The parent also fixes oldMetricId to the automatic-bundling reserved id.
		super(productInventoryId, componentId, computerId, oldReleaseId,
				oldBranchId, oldConfidence, computerGroupsId, oldBundleId);
		this.lastModified = lastModified;
		this.path = path;
		this.hostname = hostname;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("InventoryInstanceBean");

		sb.append(super.toString());
		sb.append(" path=");
		sb.append(path);
		sb.append(" lastModified=");
		sb.append(lastModified);
		sb.append(" hostname=");
		sb.append(hostname);
		return sb.toString();
	}


	
	public Timestamp getLastModified() {
		return lastModified;
	}

	public String getPath() {
		return path;
	}

	public String getHostname() {
		return hostname;
	}
}
