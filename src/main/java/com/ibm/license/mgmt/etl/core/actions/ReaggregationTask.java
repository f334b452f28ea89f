/*
 * Runs a scheduled re-aggregation of one aggregation group from a given start date through
 * IBMReaggregationHandler. The task wraps its group as a single IBM group and asks the handler to
 * prepare. It registers each returned progress status with ReaggregationProgress, drops the
 * group's non-IBM progress entry, and only then runs the re-aggregation. Whether the work succeeds
 * or fails, it sets the static just_reaggregated flag and clears the license utilization cache.
 * The constructor fixes the start date and the group, and getName reports the start date.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.aggregation.reaggregation.IBMReaggregationHandler;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregationGroup;
import com.ibm.license.mgmt.bl.dashboard.LicenseUtilizationBO;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.scheduler.parallel.tasks.AbstractNoTransactionTask;
import com.ibm.license.mgmt.util.aggregation.RaggrProgressStatus;
import com.ibm.license.mgmt.util.aggregation.ReaggregationProgress;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Action performed by scheduler to launch the re-aggregation process.
 */
public class ReaggregationTask extends AbstractNoTransactionTask {
    
    /**
     * Class name constant to mark log entries.
     */
    public static final String CLASSNAME = ReaggregationTask.class.getName();
    
    /**
     * Re-aggregation already done flag
     */
    public static boolean just_reaggregated = false;
    
    /**
     * The copyright string.
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    /**
     * start time
     */
    private final Date startTime;
    
    /**
     * group of re-aggregation
     */
    private final AggregationGroup group;
    
    
    /**
     * Constructor
     * @param originalDate Start date
     * @param group Scope of re-aggregation
     */
    public ReaggregationTask(Date originalDate, AggregationGroup group) {
        super();
        startTime = originalDate;
        this.group = group;
    }
    
    /** {@inheritDoc} */
    protected void processTask() throws Exception {
        final String METHOD = "execute()";
        LT.enter(CLASSNAME, METHOD);
            
        try {
            Set<IBMAggregationGroup> ibmGroups = new HashSet<IBMAggregationGroup>();
            // The handler takes a set of groups; here the set holds just this task's group,
            // passing its computer group id and its output-created flag.
            ibmGroups.add(new IBMAggregationGroup(group.getComputerGroupId(), group.isOutputCreated()));
            
            IBMReaggregationHandler ibmHandler = new IBMReaggregationHandler(startTime, ibmGroups, true);
            Map<Long, RaggrProgressStatus> ibmReaggrStatus = null;
            try {
                // Preparation returns progress statuses keyed by Long ids, and an IBMSlmException
                // from it is rethrown as an SlmException with the same message.
                ibmReaggrStatus = ibmHandler.prepareReaggregation();
            } catch (IBMSlmException e) {
                LT.error("Some error occured when executing IBM re-aggregation part", e);
                // The group's non-IBM progress entry is removed on this failure path as well as on
                // the success path below.
                ReaggregationProgress.removeNonIBMProgress(group.getComputerGroupId());
                throw new SlmException(e.getMessage());
            }
            
            
            Set<AggregationGroup> groups = new HashSet<AggregationGroup>();
            groups.add(group);
            
            // A null map registers nothing; otherwise every status is added under its key before
            // the re-aggregation starts.
            if (ibmReaggrStatus != null) {
                for (Map.Entry<Long, RaggrProgressStatus> e : ibmReaggrStatus.entrySet()) {
                    ReaggregationProgress.addIBMReaggregation(e.getKey(), e.getValue());
                }
            }
            
            ReaggregationProgress.removeNonIBMProgress(group.getComputerGroupId());
            
            ibmHandler.runReaggregation();
        } catch (SlmException e) {
            LT.error("ReaggregationTask -> processTask", e);
            throw e;
        } finally {
            // The finally block runs after both success and failure, so the static flag, which
            // every task shares, becomes true even when this task threw.
            just_reaggregated = true;
            LicenseUtilizationBO.clearCache();
        }
        
        LT.exit(CLASSNAME, METHOD);
    }
    
    /** {@inheritDoc} */
    protected void freeMemory() {
    	//nothing to do here
    }
    
    /** {@inheritDoc} */
    public String getName() {
        // Gives the start date but not the group.
        return new StringBuilder("ReaggregationTask is running for start date: ").append(startTime).toString();
    }
    
}
