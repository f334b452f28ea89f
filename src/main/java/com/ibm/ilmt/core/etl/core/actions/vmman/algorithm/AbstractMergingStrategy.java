package com.ibm.ilmt.core.etl.core.actions.vmman.algorithm;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.ILMTCoreSettings;
import com.ibm.ilmt.core.datacollector.dto.model.CapacityReport;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.vmman.VMManagerDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.TransactionException;

/**
 * Base of the strategies that merge a capacity report of a VM manager, level by level (the report,
 * clusters, hosts, guests), into the hardware inventory. All work in the transaction of the merging
 * thread.
 */
public abstract class AbstractMergingStrategy {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** setting: whether hosts are stored even when no agent runs on any of their guests */
	private static final String STORE_HW_DATA_FOR_ALL_VM_MANAGER_NODES = "storeHwDataForAllVMManagerNodes";

	/** the capacity report being merged */
	protected CapacityReport root;

	/** the VM manager that the report is of */
	protected VMManagerDAO.VMManagerVO manager;

	/** the computer of the VM manager tool that sent the report */
	protected Long computerId;

	public void setRoot(CapacityReport root) {
		this.root = root;
	}

	public void setVMManager(VMManagerDAO.VMManagerVO manager) {
		this.manager = manager;
	}

	public void setComputerId(Long computerId) {
		this.computerId = computerId;
	}

	/**
	 * @return whether hosts (and their clusters) are stored even when no agent runs on their guests
	 *         (setting storeHwDataForAllVMManagerNodes, off by default)
	 */
	protected boolean isStoreHwDataForAllVMManagerNodesEnabled() {
		// Read on every call, so a changed setting applies from the next host on.
		return ILMTCoreSettings.getInstance().getProperty(STORE_HW_DATA_FOR_ALL_VM_MANAGER_NODES, false);
	}

	/**
	 * Commits what was merged so far.
	 * 
	 * @throws IBMSlmException with the code of the failed commit
	 */
	protected void commitData() throws IBMSlmException {
		try {
			// Commits everything the current thread has in its transaction, including what other
			// levels merged before.
			TransactionManagerFactory.getTransactionManager().commit();
		} catch (TransactionException e) {
			// Keeps the error code and text parameters of the failed commit, so the reported
			// message stays the same.
			throw new IBMSlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		}
	}

	/**
	 * Rolls back what was merged since the last commit.
	 */
	protected void rollbackData() {
		// Reaches back only to the last commit; hosts committed earlier stay stored.
		TransactionManagerFactory.getTransactionManager().rollback();
	}
}
