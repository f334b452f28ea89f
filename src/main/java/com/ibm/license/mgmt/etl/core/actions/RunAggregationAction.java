/*
 * Runs the license usage calculations through IBMAggregationHandler and then reads the statistics
 * the handler collected. When at least one day was aggregated, those statistics are logged at info
 * level with a "STATISTICS: " prefix. In all cases, including failure, the license utilization
 * cache is cleared at the end.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.aggregation.IBMAggregationHandler;
import com.ibm.ilmt.core.aggregation.utils.IBMAggregationStatistics;
import com.ibm.license.mgmt.bl.dashboard.LicenseUtilizationBO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * RunAggregationAction is an action which is responsible for performing license usage calculations. 
 */
public class RunAggregationAction extends AbstractNoTransactionEtlAction {
    /**
     * The copyright string.
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;
	/**
     * Serial version UID 
     */
    private static final long serialVersionUID = -1691215527104926993L;

	/**
     * Class name constant to mark log entries.
     */
    public static final String CLASSNAME = RunAggregationAction.class.getName();
    
    /** {@inheritDoc} */
    @Override
    public void execute() throws SlmException {
        final String METHOD = "execute";
        LT.enter(CLASSNAME, METHOD);
        
        try {
            // Errors from the calculations arrive here already turned into SlmException.
            IBMAggregationStatistics ibmStats = runIBMAggregation();

	        // A zero day count means nothing was aggregated, so no statistics line is logged.
	        if (ibmStats.getDaysToAggregate() > 0) {
	            StringBuilder message = new StringBuilder("STATISTICS: ");
	            if (ibmStats.getDaysToAggregate() > 0) {
	                try {
	                    // The statistics text is built with printStats(false), and a failure while
	                    // printing it is rethrown as SlmException.
	                    message.append(ibmStats.printStats(false));
	                } catch (IBMSlmException e) {
	                    LT.error("Some error occured when printing statistics from IBM aggregation part", e);
	                    throw new SlmException(e.getMessage());
	                }
	            }
	            
	            LT.info(CLASSNAME, METHOD, message.toString());
	        }
        
	        LT.exit(CLASSNAME, METHOD);
        } finally {
        	// The cache is cleared even when the calculation or the printing threw.
        	LicenseUtilizationBO.clearCache();
        }
    }

    private IBMAggregationStatistics runIBMAggregation() throws SlmException {
        IBMAggregationHandler ibmHandler = new IBMAggregationHandler();
        
        try {
            ibmHandler.runCalculations();
        } catch (IBMSlmException e) {
            LT.error("Some error occured when executing IBM aggregation part", e);
            throw new SlmException(e.getMessage());
        }
        
        // Called only after runCalculations returned normally, so the statistics come from this
        // run.
        return ibmHandler.getAggregationStats();
    }
}
