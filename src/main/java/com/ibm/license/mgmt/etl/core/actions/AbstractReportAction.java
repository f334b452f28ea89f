/*
 * Base action that carries the computer group a report is computed for.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * <p>
 * Base class for report actions bound to a computer group.
 */
public abstract class AbstractReportAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = AbstractReportAction.class.getName();
	
	/**
	 * Taken from the default aggregation group when each action is created; setReportGroupId
	 * replaces it with the given id.
	 */
	public Long computerGroupId = AggregationGroup.getDefaultGroup().getComputerGroupId();

	public void setReportGroupId(final long reportGroupId) {
		final String METHOD = "setReportGroupId";

		LT.enter(CLASSNAME, METHOD);

		this.computerGroupId = reportGroupId;
		
		LT.exit(CLASSNAME, METHOD);
	}
}
