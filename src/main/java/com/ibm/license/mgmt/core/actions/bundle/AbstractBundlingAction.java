package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.date.TimeManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the actions that change the bundling of software instances. The update time is the
 * moment of the data the user saw: instances changed after it are left as they are. Without one
 * given, it is the moment the action first asks for it.
 */
public abstract class AbstractBundlingAction extends AbstractSoftwareInventoryAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private Timestamp updateTime;

	/**
	 * The ids of the instances (ADM.PROD_INV.ID) the action changed.
	 */
	private List<Long> processedRecords = new ArrayList<Long>();

	public Timestamp getUpdateTime() {
		// Set on the first call and then kept. Every later check in the action compares against
		// the same moment, not a clock that moves on.
		if (updateTime == null) {
			updateTime = new Timestamp(TimeManager.getDate().getTime());
		}
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public List<Long> getProcessedRecords() {
		return processedRecords;
	}

	protected void setProcessedRecords(List<Long> processedRecords) {
		// A null list is replaced by an empty one, so getProcessedRecords never returns null.
		this.processedRecords = processedRecords == null ? new ArrayList<Long>() : processedRecords;
	}
}
