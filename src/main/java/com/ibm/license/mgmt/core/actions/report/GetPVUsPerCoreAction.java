package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.bl.report.ReportBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractReportAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * This action returns the number of PVUs per core for a node
 */
public class GetPVUsPerCoreAction extends AbstractReportAction {

	private long nodeId = 0;

	// Return value of action
	private long pvusPerCore = 0;

	private boolean customPvuPerCore = false;

	/**
	 * Executes the action
	 * 
	 * @throws SlmException
	 *             – thrown when executing ReportBO.getPVUsPerCore
	 */
	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");

		// Both fields are read from ReportBO.getPVUsPerCore for nodeId, which is 0 unless
		// setNodeId was called.
		pvusPerCore = ReportBO.getPVUsPerCore(nodeId).getPvu();
		customPvuPerCore = ReportBO.getPVUsPerCore(nodeId).isCustomPvu();
		
		LT.exit(CLASSNAME, "doAction");
	}

	/**
	 * @param nodeId
	 *            the nodeId to set
	 */
	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * @return the pvusPerCore
	 */
	public long getPVUsPerCore() {
		return pvusPerCore;
	}

	/**
	 * @return if the pvu per core is custom
	 */
	public boolean isCustom() {
		return customPvuPerCore;
	}
	
}
