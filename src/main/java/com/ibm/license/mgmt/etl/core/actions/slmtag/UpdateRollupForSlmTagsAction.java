/*
 * Runs SlmTagBO's rollup update for the stored import time and keeps the number of rollups it
 * reports. setImportTime must be called before doAction, otherwise updateRollups receives null.
 */
package com.ibm.license.mgmt.etl.core.actions.slmtag;

import com.ibm.license.mgmt.bl.slmtag.SlmTagBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.Date;

public class UpdateRollupForSlmTagsAction extends AbstractAction {
	
	Date importTime = null;
	
	/**
	 * Stays 0 until doAction completes, and is overwritten on each later call.
	 */
	long updatedRollups = 0;

	@Override
	public void doAction() throws SlmException {
		
		SlmTagBO slmTagBO = new SlmTagBO();
		updatedRollups = slmTagBO.updateRollups(importTime);
	}
	
	/**
	 * Sets action parameter
	 * 
	 * @param importTime
	 */
	public void setImportTime(Date importTime) {
	
		this.importTime = importTime;
	}

	/**
	 * Returns number of updated rollups
	 * 
	 * @return number of updated rollups
	 */
	public long getUpdatedRollups() {
	
		return updatedRollups;
	}
	
}
