/*
 * Full-capacity RVU report node that adds no state and only passes its arguments to
 * ReportNodeBeanAbstract.
 */
package com.ibm.license.mgmt.beans.report;

public class RVUFullReportNodeBean extends ReportNodeBeanAbstract {

	public RVUFullReportNodeBean(long nodeId, short nodeTypeId, String serverName, String processor, int cores, long reportGroupId) {
		super(nodeId, nodeTypeId, serverName, processor, cores, reportGroupId);
	}
}
