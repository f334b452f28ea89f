/*
 * Merges the VM manager data reported for one computer. preprocess checks the two IDs and loads or
 * creates the tool record. execute then submits one MergeDataTask per key of managersMap to a
 * parallel scheduler and polls until every task has run. It fails if any task did not complete
 * successfully, and otherwise runs PostprocessMergeStep. The setters must be called before
 * execute, because preprocess rejects null computer IDs and execute iterates managersMap. The
 * static cache lives only for the length of one execute call, and the static counter accumulates
 * across calls.
 */
package com.ibm.ilmt.core.etl.core.actions.vmman;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.util.DatabaseTransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.dao.vmman.VMManagerToolDAO;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.CapacityScanCache;
import com.ibm.ilmt.core.etl.core.actions.vmman.algorithm.MergeClusterStrategy;
import com.ibm.ilmt.core.etl.core.actions.vmman.algorithm.MergeGuestStrategy;
import com.ibm.ilmt.core.etl.core.actions.vmman.algorithm.MergeHostStrategy;
import com.ibm.ilmt.core.etl.core.actions.vmman.merger.MergeDataTask;
import com.ibm.ilmt.core.etl.core.actions.vmman.merger.PostprocessMergeStep;
import com.ibm.ilmt.core.etl.core.actions.vmman.utils.MergeUtilsInterface;
import com.ibm.ilmt.core.etl.core.actions.vmman.utils.MergerUtils;
import com.ibm.license.mgmt.scheduler.SchedulerService;
import com.ibm.license.mgmt.scheduler.impl.SchedulerServiceImpl;
import com.ibm.license.mgmt.scheduler.parallel.ParallelUtils;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class MergeVmManagerDataAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Each key is a manager ID that gets its own MergeDataTask, and the mapped list is passed to
	 * that task unchanged.
	 */
	protected Map<Long, List<Long>> managersMap;
	private Long computerID;
	private Long remoteComputerID;
	private boolean disconnected = false;
	
	protected VMManagerToolDAO.VMManagerToolVO vmManagerTool;
	
	/**
	 * Being static, this is shared by every instance and every task. execute replaces it at the
	 * start of a run and sets it back to null in finally, so outside a run it is null.
	 */
	public static CapacityScanCache cache;
	
	/**
	 * Counts how many keys of managersMap have been merged so far. execute never resets it; it
	 * only grows when a whole run succeeds, or is changed through the static setter.
	 */
	protected static long numberOfProcessedVMManagers = 0;
	
	public void setManagersMap(Map<Long, List<Long>> managersMap) {
		this.managersMap = managersMap;
	}
	
	public void setComputerID(Long computerID) {
		this.computerID = computerID;
	}
	
	public void setRemoteComputerID(Long remoteComputerID) {
		this.remoteComputerID = remoteComputerID;
	}
	
	public void setDisconnected(boolean disconnected) {
		this.disconnected = disconnected;
	}

	public void execute() throws IBMSlmException {
		LT.entry(MergeVmManagerDataAction.class.getSimpleName(), "execute()");
		
		try {
			cache = new CapacityScanCache();
			
			VmManagerJavaRubySynchronizator.setNewCentralVMManagersCreated(false);
			
			// This must run before any task is created, because each MergeDataTask receives the
			// vmManagerTool that preprocess loads or inserts.
			preprocess();
			
			SchedulerService sc = new SchedulerServiceImpl(ParallelUtils
					.getNumberOrMergerThreads(32), "ImportMergeTask");
			sc.onlyRunOnceActions(true);	
			
			MergeUtilsInterface utils = new MergerUtils();
			
			for (Long managerId : managersMap.keySet()) {
				sc.submitTask(new MergeDataTask(managerId, managersMap.get(managerId),vmManagerTool, utils, computerID, disconnected));
			}

			int i = 0;
			// Polls every 2 seconds. When performance logs are enabled, progress counters are
			// logged on every 30th iteration, roughly once a minute. An interrupt is only logged
			// and the loop keeps waiting.
			while (!sc.allTasksRunAtLeastOnce()) {
				i++;
				try {
					Thread.sleep(2000);
					
					if (LT.isPerformanceLogsEnabled() && i % 30 == 0) {
						
						LT.performanceInfo("MergeVmManagerDataAction", "execute", "Middle execution STATS: " 
								+ MergeDataTask.getNumberOfProcessedFiles() + " were processed. "
								+ "Processed clusters: " + MergeClusterStrategy.getNumberOfProcessedClusters()
								+ ", skipped clusters: " + MergeClusterStrategy.getNumberOfSkippedClusters()
								+ ", processed hosts: " + MergeHostStrategy.getNumberOfProcessedHosts()
								+ ", skipped hosts: " + MergeHostStrategy.getNumberOfSkippedHosts()
								+ ", processed guests: " + (MergeGuestStrategy.getNumberOfProcessedGuests() 
									+ MergeGuestStrategy.getNumberOfProcessedGuestsWithoutVMHierarchyChanges() 
									+ MergeGuestStrategy.getNumberOfProcessedGuestsWithoutAnyChanges())
								+ " (includes " + MergeGuestStrategy.getNumberOfProcessedGuestsWithoutVMHierarchyChanges()
								+ " guests without VM hierarchy changes and "
								+ MergeGuestStrategy.getNumberOfProcessedGuestsWithoutAnyChanges()
								+ " without any changes)"
								+ ", skipped guests: " + MergeGuestStrategy.getNumberOfSkippedGuests()
								+ ", duplicated guests: " + MergeGuestStrategy.getNumberOfDuplicatedGuests());
					}
					
				} catch (InterruptedException e) {
					LT.error("execute", e);
				}
			}
			
			// Tasks can finish running without succeeding, so a run where all tasks ran is still
			// checked for success and turned into CODDB3013E on failure.
			if (!sc.allTasksCompletedSucessfully()) {
				LT.error("VM Manager Import step failed due to unexpected internal error.");
				throw new IBMSlmException("CODDB3013E");
			}
			sc.shutdown();
	
			PostprocessMergeStep postprocessingFacade = new PostprocessMergeStep();
			postprocessingFacade.process();

			// This line is reached only after all tasks and postprocessing have succeeded; for
			// example, a map with 3 managers adds 3.
			numberOfProcessedVMManagers += managersMap.size();
		} catch (Exception e) {
			LT.error("Unexpected exeption occured during merging data from vm managers from computer "
					+ this.computerID, e);
			throw e;
		} finally {
			cache = null;
		}
		
		LT.exit(MergeVmManagerDataAction.class.getSimpleName(), "execute()");
	}
	
	private void preprocess() throws IBMSlmException {
		if (computerID == null || remoteComputerID == null) {
			LT.error("Computer ID and Remote Computer ID cannot be NULL "
					+ "for MergeVmManagerDataAction Action!");
			throw new IBMSlmException("CODDB2001E");
		}
		
		ITransactionManager tx_mgr = TransactionManagerFactory
				.getTransactionManager();
		
		try {
			tx_mgr.begin();
			
			VMManagerToolDAO controlHandlerDAO = DAOFactory
					.getOrCreate(VMManagerToolDAO.class);
			
			// A computerID of 0 selects the local VM tool record instead of a lookup by computer
			// ID.
			if (computerID == 0) {
				vmManagerTool = controlHandlerDAO.findLocalVMToolId();
			} else {
				vmManagerTool = controlHandlerDAO.findByComputerId(computerID);
			}
			
			// When no record exists, one is created with both IDs and the current time as its
			// install date, and it is inserted in this transaction.
			if (vmManagerTool == null) {
				vmManagerTool = new VMManagerToolDAO.VMManagerToolVO();
						
				vmManagerTool.setComputerId(computerID);
				vmManagerTool.setRemoteComputerId(remoteComputerID);
				vmManagerTool.setInstallDate(new Timestamp(System.currentTimeMillis()));
						
				controlHandlerDAO.insert(vmManagerTool);
			}
			
			// The tool record is committed first, so the lock-escalation change on adm.agt_vm_rel
			// below goes through the same connection and is committed separately.
			tx_mgr.commit();
			
			//We want to keep the data flowing without being blocked by lock operations on large tables.
			DatabaseTransaction tr = (DatabaseTransaction) tx_mgr.getTransaction();
			Connection con = tr.getConnection();
			DBUtility.disableLockEscalationOnTable(con, "adm.agt_vm_rel");
			
			tx_mgr.commit();
			
		} catch (Exception e) {
			// Any failure, whether from the lookup, the insert or the lock change, is rolled back
			// and reported as CODDB2005E, and end() runs in every case.
			tx_mgr.rollback();
			LT.error("cleanAll", e);
			throw new IBMSlmException("CODDB2005E");
		} finally {
			tx_mgr.end();
		}
	}

	public static long getNumberOfProcessedVMManagers() {
		return numberOfProcessedVMManagers;
	}
	
	/**
	 * Lets callers reset or seed the cumulative counter, since execute never does.
	 */
	public static void setNumberOfProcessedVMManagers(
			long numberOfProcessedVMManagers) {
		MergeVmManagerDataAction.numberOfProcessedVMManagers = numberOfProcessedVMManagers;
	}
}
