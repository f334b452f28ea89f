/*
 * Starts a re-aggregation for one computer group in the background. execute returns at once if
 * that group is already marked as running. Otherwise it enables performance logs, records the
 * group as scheduled with startTime, and removes invalid pending-aggregation records. It then
 * submits a ReaggregationTask to a one-thread scheduler and returns without waiting for the task.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.scheduler.SchedulerService;
import com.ibm.license.mgmt.scheduler.impl.SchedulerServiceImpl;
import com.ibm.license.mgmt.util.aggregation.ReaggregationProgress;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;

public class RunReaggregationAsynchAction extends AbstractNoTransactionEtlAction{

	private static final long serialVersionUID = 1096128992517383515L;
	public static final String CLASSNAME = RunReaggregationAsynchAction.class.getName(); 
	static final String COPYRIGHT = Copyright.COPYRIGHT; 
	
	/**
	 * Both values are passed unchanged to the progress record and to the submitted task.
	 */
	private final Date startTime;
	private final AggregationGroup group;
	
	public RunReaggregationAsynchAction(Date startTime, AggregationGroup group) {
		this.startTime = startTime;
		this.group = group;
	}
	
	@Override
	public void execute() throws SlmException {
		final String METHOD = "execute()";
    	LT.enter (CLASSNAME, METHOD);
    	
		// A second request for a group that is already running does no further work.
		if (ReaggregationProgress.isRunning(group.getComputerGroupId())) {
			return;
		}

		ControlBO.enablePerformanceLogs();

        // init reaggregation status as running and set it's start time 
        ReaggregationProgress.scheduleNonIBMReaggregation(group.getComputerGroupId(), startTime, startTime, null);
		
	    	
        // remove invalid records from aggr_pending table
        AggrPendingBO.removeInvalidRecordsEnsureTransaction();
        
        // Each call creates a new single-thread scheduler, and execute does not wait for the
        // submitted task.
        SchedulerService sc = new SchedulerServiceImpl(1, "Reaggregation");
        sc.submitTask(new ReaggregationTask(startTime, group));

    	LT.exit(CLASSNAME, METHOD);
	}
	
}
