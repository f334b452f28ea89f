/*
 * Subcapacity PVU report node adding core and PVU limits and a PVU count to the base node data;
 * only cores reaches the superclass, and coresLimit comes just before cores in the constructor.
 */
package com.ibm.license.mgmt.beans.report;

public class PVUSubReportNodeBean extends ReportNodeBeanAbstract {

	private final int coresLimit;
	private final int pvusLimit;
	private final int pvus;

	public PVUSubReportNodeBean(long nodeId, short nodeTypeId, String serverName, String processor, int coresLimit, int cores, int pvusLimit, int pvus, long reportGroupId) {
		super(nodeId, nodeTypeId, serverName, processor, cores, reportGroupId);
		this.coresLimit = coresLimit;
		this.pvusLimit = pvusLimit;
		this.pvus = pvus;
	}

	public int getCoresLimit() {
		return coresLimit;
	}

	public int getPvusLimit() {
		return pvusLimit;
	}

	public int getPvus() {
		return pvus;
	}

	/**
	 * Only the PVU count decides exclusion; the limits play no part.
	 */
	@Override
	public boolean allInstancesExcluded() {
		return this.pvus == 0;
	}
}
