/*
 * Full-capacity PVU report node that adds a PVU count to the node data kept by
 * ReportNodeBeanAbstract.
 */
package com.ibm.license.mgmt.beans.report;

public class PVUFullReportNodeBean extends ReportNodeBeanAbstract {

	private final int pvus;

	public PVUFullReportNodeBean(long nodeId, short nodeTypeId, String serverName, String processor, int cores, int pvus, long reportGroupId) {
		super(nodeId, nodeTypeId, serverName, processor, cores, reportGroupId);
		this.pvus = pvus;
	}

	public int getPvus() {
		return pvus;
	}

	/**
	 * A zero PVU count marks the node as fully excluded.
	 */
	@Override
	public boolean allInstancesExcluded() {
		return this.pvus == 0;
	}
}
