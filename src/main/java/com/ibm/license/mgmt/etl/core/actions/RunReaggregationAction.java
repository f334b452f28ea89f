/*
 * Runs a re-aggregation pass synchronously and logs its statistics. execute first removes invalid
 * records from the pending-aggregation table. It then calls runIBMReaggregation, which waits for
 * any on-demand re-aggregation to end, prepares and runs a new handler, and returns that handler's
 * statistics. A statistics line is logged only when at least one day was aggregated. The
 * utilization cache is cleared in a finally block, whether the pass succeeds or fails.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.aggregation.IBMAggregationHandler;
import com.ibm.ilmt.core.aggregation.reaggregation.IBMReaggregationHandler;
import com.ibm.ilmt.core.aggregation.utils.IBMAggregationStatistics;
import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.bl.dashboard.LicenseUtilizationBO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

public class RunReaggregationAction extends AbstractNoTransactionEtlAction{

	private static final long serialVersionUID = -1873192805856898536L;
	public static final String CLASSNAME = RunReaggregationAction.class.getName(); 
	static final String COPYRIGHT = Copyright.COPYRIGHT; 

	@Override
	public void execute() throws SlmException {
		final String METHOD = "execute()";
    	LT.enter (CLASSNAME, METHOD);
    	try {
	    	
	        // remove invalid records from aggr_pending table
	        AggrPendingBO.removeInvalidRecordsEnsureTransaction();
	        
	    	// Handler failures reach this point already wrapped as SlmException, so the finally
	    	// block below still clears the cache for them.
	    	IBMAggregationStatistics ibmStats = runIBMReaggregation();
		
			// With zero days to aggregate nothing was re-aggregated, and no statistics line is
			// written.
			if (ibmStats.getDaysToAggregate() > 0) {
				final StringBuilder message = new StringBuilder("STATISTICS: ");
				if (ibmStats.getDaysToAggregate() > 0){
					try {
						message.append(ibmStats.printStats(false)); 
					} catch (IBMSlmException e) {
						LT.error("Some error occured when printing statistics from IBM re-aggregation part",e);
						// Only the message of the handler exception is carried forward; the full
						// cause is logged on the line above.
						throw new SlmException(e.getMessage());
					}
				}
		    	LT.info(CLASSNAME, METHOD, message.toString());
			}
    	} catch (SlmException ex) {
    		 throw ex;
		} finally{
			// clear the caches
			LicenseUtilizationBO.clearCache();
		}
    	
    	LT.exit(CLASSNAME, METHOD);
	}
	
	private IBMAggregationStatistics runIBMReaggregation () throws SlmException{
		// Called before the handler is built, so this pass starts only once any on-demand
		// re-aggregation has finished.
		IBMAggregationHandler.waitForTheReAggrOnDemandToFinish();
		final IBMReaggregationHandler ibmHandler = new IBMReaggregationHandler(null, null, false);
		
		try {
			// prepareReaggregation must run before runReaggregation, and the statistics are then
			// read from this same handler instance.
			ibmHandler.prepareReaggregation();
			ibmHandler.runReaggregation();
		} catch (IBMSlmException e) {
			LT.error("Some error occured when executing IBM re-aggregation part",e);
			throw new SlmException(e.getMessage());
		}
		
		return ibmHandler.getReaggregationStats();
	}
	
}
