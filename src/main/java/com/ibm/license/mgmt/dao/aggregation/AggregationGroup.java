package com.ibm.license.mgmt.dao.aggregation;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A computer group for which license usage is aggregated, and whether its aggregation output
 * (tables and views) has been created.
 */
public class AggregationGroup {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** id of the computer group holding all computers (dbo.computer_groups) */
	public static final long ALL_COMPUTERS_GROUP_ID = 0L;

	/** the All Computers group, whose aggregation output always exists */
	private static final AggregationGroup DEFAULT_GROUP = new AggregationGroup(ALL_COMPUTERS_GROUP_ID, true);

	private final long computerGroupId;

	private final boolean outputCreated;

	public AggregationGroup(long computerGroupId, boolean outputCreated) {
		this.computerGroupId = computerGroupId;
		this.outputCreated = outputCreated;
	}

	/**
	 * @return the group reports use when none is chosen: All Computers
	 */
	public static AggregationGroup getDefaultGroup() {
		// Always the same shared instance; its fields are final, so callers cannot change it.
		return DEFAULT_GROUP;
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
		// Only the computer group id counts, so two instances of one group with different
		// outputCreated values are equal, and a set or map keeps whichever was added first.
		return obj instanceof AggregationGroup && ((AggregationGroup) obj).computerGroupId == computerGroupId;
	}

	@Override
	public int hashCode() {
		// Hashes the id alone to stay consistent with equals.
		return Long.hashCode(computerGroupId);
	}

	@Override
	public String toString() {
		return "AggregationGroup(computerGroupId=" + computerGroupId + ", outputCreated=" + outputCreated + ")";
	}
}
