/*
 * Subcapacity RVU report node adding a cores limit to the base node data; the constructor takes
 * coresLimit just before cores.
 */
package com.ibm.license.mgmt.beans.report;

public class RVUSubReportNodeBean extends ReportNodeBeanAbstract {

	private final int coresLimit;

	public RVUSubReportNodeBean(long nodeId, short nodeTypeId, String serverName,
			String processor, int coresLimit, int cores, long reportGroupId) {
		super(nodeId, nodeTypeId, serverName, processor, cores, reportGroupId);
		this.coresLimit = coresLimit;
	}

	public int getCoresLimit() {
		return coresLimit;
	}

}
