package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A computer group whose license usage the IBM aggregation computes, and whether its aggregation
 * output (the per group tables and views of the IBM aggregated DAOs) has been created.
 */
public class IBMAggregationGroup {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** id of the computer group holding all computers (dbo.computer_groups); its output tables are the adm.aggr_* tables */
	public static final long ALL_COMPUTERS_GROUP_ID = 0L;

	private final long computerGroupId;

	private final boolean outputCreated;

	/**
	 * outputCreated is fixed at construction, so a new object is needed once the output exists.
	 */
	public IBMAggregationGroup(long computerGroupId, boolean outputCreated) {
		this.computerGroupId = computerGroupId;
		this.outputCreated = outputCreated;
	}

	public long getComputerGroupId() {
		return computerGroupId;
	}

	public boolean isOutputCreated() {
		return outputCreated;
	}

	/** groups are the same when their computer group is the same */
	@Override
	public boolean equals(Object obj) {
		// Ignores outputCreated, so a set holds a group only once whatever its output state;
		// hashCode uses the same id to stay consistent.
		return obj instanceof IBMAggregationGroup && ((IBMAggregationGroup) obj).computerGroupId == computerGroupId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(computerGroupId);
	}

	@Override
	public String toString() {
		return "IBMAggregationGroup(computerGroupId=" + computerGroupId + ", outputCreated=" + outputCreated + ")";
	}
}
