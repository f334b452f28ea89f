package com.ibm.ilmt.core.etl.core.actions.vmman.merger;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.bl.vmman.ClusterBO;
import com.ibm.ilmt.core.etl.core.actions.vmman.algorithm.MergeHostStrategy;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Set;

/**
 * What follows the merge of the scans of one VM manager tool, once all merging threads are done:
 * the cores of the clusters whose hosts were merged are summed up again from their current hosts.
 */
public class PostprocessMergeStep {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = PostprocessMergeStep.class.getSimpleName();

	/**
	 * Runs in the current transaction or, when there is none, in one of its own.
	 * 
	 * @throws IBMSlmException CODDB2005E when the transaction fails
	 */
	public void process() throws IBMSlmException {
		// Takes and empties the set, so a second call with nothing merged since does nothing.
		Set<Long> clusters = MergeHostStrategy.takeMergedClusters();
		if (clusters.isEmpty()) {
			return;
		}
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		// Joins the caller's transaction when there is one; only its own transaction is begun,
		// committed, rolled back and ended here.
		boolean ownTransaction = tx_mgr.getTransaction() == null;
		boolean success = false;
		try {
			if (ownTransaction) {
				tx_mgr.begin();
			}
			ClusterBO.updateCoresCounts(clusters);
			if (ownTransaction) {
				tx_mgr.commit();
			}
			success = true;
			LT.debug(CLASSNAME, "process", "Cores of " + clusters.size() + " clusters updated");
		} catch (TransactionException e) {
			LT.error(CLASSNAME, "process", e);
			throw new IBMSlmException("CODDB2005E");
		} finally {
			if (ownTransaction) {
				// success stays false on any exception, unchecked ones included, so its own
				// transaction is rolled back then.
				if (!success) {
					tx_mgr.rollback();
				}
				tx_mgr.end();
			}
		}
	}
}
