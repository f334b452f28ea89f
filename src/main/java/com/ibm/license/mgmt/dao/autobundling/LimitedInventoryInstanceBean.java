/*
 * Holds one product inventory instance on a computer as final fields. These cover its inventory,
 * component and computer ids, the previous release, branch, metric, confidence and bundle, and the
 * computer groups it belongs to. The short constructors fill zeros for the previous values and
 * hand off to one of two full constructors. Those differ in taking a single group id or an array
 * of them.
 */
package com.ibm.license.mgmt.dao.autobundling;

import com.ibm.license.mgmt.util.aggregation.MetricType;

public class LimitedInventoryInstanceBean {
	
	private final long productInventoryId;
	private final long componentId;
	private final long computerId;

	private final long oldReleaseId;
	private final long oldBranchId;
	private final short oldMetricId;
	private final short oldConfidence;
	/**
	 * The single-group constructors wrap the one id in a one-element array, while the array
	 * constructor stores the given reference as it is.
	 */
	private final long[] computerGroupsIds;
	private final long oldBundleId;
	
	/**
	 * This is the array form of the short constructor. oldProductId goes to the old release id,
	 * the branch, confidence and bundle are 0, and the metric is the automatic-bundling reserved
	 * id.
	 */
	public LimitedInventoryInstanceBean(long productInventoryId, long componentId,
			boolean validRemoteUsage, long computerId, long oldProductId,long[] computerGroupsId) {

		this(productInventoryId, componentId, computerId, 
				oldProductId, 0l, (short)0,
				MetricType.AUTOMATIC_BUNDLING_RESERVED_ID.getId(), computerGroupsId, 0l);
	}
	
	/**
	 * This is the single-group short form. computerGroupsId is unboxed when passed on, so null
	 * throws NullPointerException; the delegate wraps the value in a one-element array.
	 */
	public LimitedInventoryInstanceBean(long productInventoryId, long componentId,
			boolean validRemoteUsage, long computerId, long oldProductId, Long computerGroupsId) {
		this(productInventoryId, componentId, computerId, 
				oldProductId, 0l, (short)0, computerGroupsId, 0l);
	}

	public LimitedInventoryInstanceBean(long productInventoryId, long componentId,
			long computerId, long oldReleaseId,	long oldBranchId, short oldConfidence, 
			long computerGroupsId, long oldBundleId) {
		
		this.productInventoryId = productInventoryId;
		this.componentId = componentId;
		this.computerId = computerId;
		this.oldReleaseId = oldReleaseId;
		this.oldBranchId = oldBranchId;
		this.oldConfidence = oldConfidence;
		this.computerGroupsIds = new long[1];
		// This constructor has no metric parameter, so the old metric is always the
		// automatic-bundling reserved id.
		this.oldMetricId = MetricType.AUTOMATIC_BUNDLING_RESERVED_ID.getId();
		this.oldBundleId = oldBundleId;
		computerGroupsIds[0] = computerGroupsId;
		
	}
	
	public LimitedInventoryInstanceBean(long productInventoryId, long componentId,
			long computerId, long oldReleaseId,	long oldBranchId, short oldConfidence, 
			short oldMetricId, long[] computerGroupsIds, long oldBundleId) {	
		this.productInventoryId = productInventoryId;
		this.componentId = componentId;
		this.computerId = computerId;
		this.oldReleaseId = oldReleaseId;
		this.oldMetricId = oldMetricId;
		this.oldBranchId = oldBranchId;
		this.oldConfidence = oldConfidence;
		// The array is kept by reference, so later changes to it by the caller show through
		// getComputerGroupsIds.
		this.computerGroupsIds = computerGroupsIds;
		this.oldBundleId = oldBundleId;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("InventoryInstanceBean");

		sb.append(" productInventoryId=");
		sb.append(productInventoryId);
		sb.append(" componentId=");
		sb.append(componentId);
		sb.append(" computerId=");
		sb.append(computerId);
		sb.append(" oldReleaseId=");
		sb.append(oldReleaseId);
		sb.append(" oldMetricId=");
		sb.append(oldMetricId);
		sb.append(" oldBranchId=");
		sb.append(oldBranchId);
		sb.append(" oldConfidence=");
		sb.append(oldConfidence);
		sb.append(" oldBundleId=");
		sb.append(oldBundleId);


		return sb.toString();
	}
	
	public long[] getComputerGroupsIds() {
		return computerGroupsIds;
	}

	public long getProductInventoryId() {
		return productInventoryId;
	}

	public long getComponentId() {
		return componentId;
	}

	public long getComputerId() {
		return computerId;
	}

	
	public long getOldReleaseId() {
		return oldReleaseId;
	}

	public long getOldBranchId() {
		return oldBranchId;
	}

	public short getOldMetricId() {
		return oldMetricId;
	}

	public short getOldConfidence() {
		return oldConfidence;
	}
	
}
