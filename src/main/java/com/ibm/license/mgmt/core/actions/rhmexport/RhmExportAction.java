/*
 * Exports a list of report records to Red Hat Marketplace for one computer group and a range of
 * days, using a pool of worker tasks. execute first runs GetRhmConnectionAndTestAction for the
 * group and goes on only if the test succeeds. It then starts worker tasks that share one
 * pending-record queue, one connection and one statistics object, and waits until each task has
 * run. Finally it turns the collected statistics into either success or a specific RhmException.
 * Message codes tell apart a failed connection, duplicate events, timeouts, a server error and
 * unexpected errors.
 */
package com.ibm.license.mgmt.core.actions.rhmexport;

import com.ibm.license.mgmt.beans.report.ReportBean;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.PendingReportBeans;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.RhmConnectionInfoAndStatistics;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.RhmConnectionStatus;
import com.ibm.license.mgmt.core.actions.rhmexport.tasks.RhmExportTask;
import com.ibm.license.mgmt.scheduler.SchedulerService;
import com.ibm.license.mgmt.scheduler.impl.SchedulerServiceImpl;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.exceptions.RhmException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.List;

public class RhmExportAction {

	private PendingReportBeans recordsToExport;

	private Long computerGroupId;
	
	/**
	 * Range bounds as millisecond values from DateUtil.trimHoursGMTCalendar; both ends count as
	 * export days.
	 */
	private long startDay;
	private long endDay;
	
	/**
	 * Shared by all instances and incremented once per export that passes the connection test,
	 * giving each scheduler a distinct name suffix.
	 */
	private static long exportRunCounter = 0;
	
	public RhmExportAction(Long computerGroupId, List<ReportBean> beans, Date startDay, Date endDay) {
		this.recordsToExport = new PendingReportBeans(beans);
		this.computerGroupId = computerGroupId;
		this.startDay = DateUtil.trimHoursGMTCalendar(startDay);
		this.endDay = DateUtil.trimHoursGMTCalendar(endDay);
	}

    public void execute() throws SlmException {
		GetRhmConnectionAndTestAction infoAction = new GetRhmConnectionAndTestAction();
		infoAction.setComputerGroupId(computerGroupId);
    	infoAction.execute();
    	
    	if (infoAction.getStatus() == RhmConnectionStatus.SUCCESSFUL) {
	    	try {
		    	RhmConnectionInfoAndStatistics info = infoAction.getConnectionInfo();
		    	
		    	// Inclusive day count from the millisecond difference: start and end on the same
		    	// day give 0 / 86400000 + 1 = 1, and two days apart give 3.
		    	int numberOfDays = (int)((endDay - startDay) / (1000 * 60 * 60 * 24) + 1);
		    	
		    	int numberOfThreads = info.getNumberOfThreads();
		    	// No more workers than records are started; for example, 10 configured threads and
		    	// 4 records start 4 tasks.
		    	if (numberOfThreads > recordsToExport.size()) {
		    		numberOfThreads = recordsToExport.size();
		    	}
		    	
		    	//Create worker threads and kick them off here
		    	SchedulerService sc = new SchedulerServiceImpl(numberOfThreads, "RhmExportTask_" + exportRunCounter++);
		    	sc.onlyRunOnceActions(true);
		    	
		    	LT.info("Starting RedHat Marketplace Export action, product-metrics pairs to process remaining: " + recordsToExport.size() + ". Pool size: " + numberOfThreads + ". Days number: " + numberOfDays);
		    	
		    	for (int i = 0; i < numberOfThreads; i++) {
		    		// Every task gets the same info, connection and recordsToExport, so all tasks
		    		// draw from one queue and add to one set of counters.
		    		sc.submitTask(new RhmExportTask(i, info, infoAction.getConnection(), recordsToExport, startDay, endDay));
		    	}
		    	
		    	int i = 0;
		    	// Polls once a second and logs the remaining work on every 30th poll, about every
		    	// 30 seconds. An interrupt is logged and the wait continues.
		    	while(!sc.allTasksRunAtLeastOnce()) {
		    		i++;
		    		try {
		    			Thread.sleep(1000);
		            	if (i % 30 == 0) {
		            		LT.info("Running RedHat Marketplace Export action, product-metrics pairs to process remaining: " + recordsToExport.size() + ", requests waiting for confirmation: " + recordsToExport.sizeInProgressRequests());
		            	}
		    		} catch (InterruptedException e) {
		    			LT.error("execute", e);
		    		}
		    	}
		    	
		    	sc.shutdown();
		    	
		    	// Duplicated events are checked first and take precedence over any other failure
		    	// in the same run.
		    	if (info.isAnyDuplicatedEventFound()) {
		    		LT.error("Not all RHM export requests ended successfully because you was trying to export data for the already exported period and data overwrite on RedHat Marketplace side is not yet supported.");
	            	LT.info("Number of sucessfully processed RHM requests " + info.getNumberOfProcessedRequests() + " ("+(info.getNumberOfProcessedEvents())+" events). "
	            			+ "Number of failed requests " + info .getNumberOfFailedRequests() + " ("+(info.getNumberOfFailedEvents())+" events).");
	            	
		    		throw new RhmException("CODIF8802E", new Object[] {info.getPercentageOfCorrectlyProcessedData()});
		    	} else if (!sc.allTasksCompletedSucessfully() || info.getNumberOfFailedRequests() > 0) {
	            	LT.error("Not all RHM export requests ended successfully, review the previous logs to find out the root cause of the issue.");
	            	
	            	LT.info("Number of sucessfully processed RHM requests " + info.getNumberOfProcessedRequests() + " ("+(info.getNumberOfProcessedEvents())+" events). "
	            			+ "Number of failed requests " + info .getNumberOfFailedRequests() + " ("+(info.getNumberOfFailedEvents())+" events).");
	            	
	            	// Among the other failures, a timeout is reported ahead of a stored server
	            	// error code and message; when neither applies, a generic code is used.
	            	if (info.isTimeoutOccured()) {
	            		throw new RhmException("CODIF8805E", new Object[] {info.getPercentageOfCorrectlyProcessedData()});
	            	} else if (info.getLastErrorCode() != null && info.getLastErrorMessage() != null) {
	            		throw new RhmException("CODIF8801E", new Object[] {info.getPercentageOfCorrectlyProcessedData(), info.getLastErrorCode(), info.getLastErrorMessage()});
	            	} else {
	            		throw new RhmException("CODIF8803E", new Object[] {info.getPercentageOfCorrectlyProcessedData()});
	            	}
		    	} else {
	            	LT.info("Number of sucessfully processed RHM requests " + info.getNumberOfProcessedRequests() + " ("+(info.getNumberOfProcessedEvents())+" events).");
	            	LT.info("RedHat Marketplace Export finished successfully");
		    	}
	    	} catch (Exception e) {
        		// RhmExceptions raised above pass through unchanged; anything else is logged and
        		// replaced by CODIF8804E.
        		if (e instanceof RhmException) {
        			throw(e);
        		} else {
		        	LT.error("Some unexpended error occured while exporting data to RHM", e);
		    		throw new RhmException("CODIF8804E", new Object[] {});
        		}
        	}
    	} else {
        	LT.error("Cannot connect to RHM to export the data, review the previous logs to find out the root cause of the issue.");
    		throw new RhmException("CODIF8800E", null);
    	}
	}
	
}
