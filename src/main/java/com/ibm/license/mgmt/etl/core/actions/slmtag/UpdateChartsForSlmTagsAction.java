/*
 * Asks SlmTagBO to update chart data for SLM tags and keeps the count it returns. getUpdatedCharts
 * reads 0 until doAction has run.
 */
package com.ibm.license.mgmt.etl.core.actions.slmtag;

import com.ibm.license.mgmt.bl.slmtag.SlmTagBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class UpdateChartsForSlmTagsAction extends AbstractAction {
	
	long updatedCharts = 0;

	@Override
	public void doAction() throws SlmException {
		
		SlmTagBO slmTagBO = new SlmTagBO();
		updatedCharts = slmTagBO.updateCharts();
	}	
	
	/**
	 * Returns number of updated charts
	 * 
	 * @return number of updated charts
	 */
	public long getUpdatedCharts() {
	
		return updatedCharts;
	}
}
