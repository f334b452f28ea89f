package com.ibm.ilmt.core.aggregation;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregationGroup;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregationOutputDAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Brings the IBM aggregation output in line with the computer groups whose license use is
 * aggregated: creates the output of the groups that have none yet (new groups), which continue
 * from the days All Computers is aggregated up to, and drops the output of the groups that are
 * no longer aggregated or no longer exist (deleted groups). On the first run of the inventory
 * builder nothing is aggregated yet and no group has been dropped, so only the output of the new
 * groups is created.
 * <p>
 * Runs in the current transaction, or in one of its own when none is started; the caller commits.
 */
public class IBMAggregationEnabledGroupsOutputsManagerAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = IBMAggregationEnabledGroupsOutputsManagerAction.class.getName();

	private boolean firstInventoryBuilderRun = false;

	/**
	 * Sorted sets, so the log line lists the ids in ascending order. Both are cleared at the start
	 * of execute, so the getters show only the last execution.
	 */
	private final Set<Long> newGroups = new TreeSet<Long>();

	private final Set<Long> deletedGroups = new TreeSet<Long>();

	public void setFirstInventoryBuilderRun(boolean firstInventoryBuilderRun) {
		this.firstInventoryBuilderRun = firstInventoryBuilderRun;
	}

	public void execute() throws IBMSlmException {
		final String METHOD = "execute";
		LT.enter(CLASS_NAME, METHOD);
		newGroups.clear();
		deletedGroups.clear();

		ITransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
		// An open transaction is joined and left to its owner to commit or roll back. Only when
		// none is open does this begin, commit, roll back and end its own.
		ITransaction tr = txMgr.getTransaction();
		boolean success = false;
		try {
			if (tr == null) {
				txMgr.begin();
			}
			IBMAggregationOutputDAO outputDao = DAOFactory.getOrCreate(IBMAggregationOutputDAO.class);

			Set<Long> enabledGroups = new HashSet<Long>();
			for (AggregationGroup group : DAOFactory.getOrCreate(ComputerGroupDAO.class).getAggregationEnabledGroups()) {
				enabledGroups.add(group.getComputerGroupId());
				if (!group.isOutputCreated()) {
					outputDao.createOutput(new IBMAggregationGroup(group.getComputerGroupId(), false));
					newGroups.add(group.getComputerGroupId());
				}
			}

			if (!firstInventoryBuilderRun) {
				// The new groups continue from the last dates of All Computers. This is skipped on
				// the first run, when nothing is aggregated yet.
				outputDao.copyLastDatesOfAllComputers(newGroups);

				// Runs after the new outputs are created. Those groups are enabled, so they are
				// never dropped here.
				for (Long groupId : outputDao.findGroupsWithOutput()) {
					if (!enabledGroups.contains(groupId)) {
						outputDao.dropOutput(groupId);
						deletedGroups.add(groupId);
					}
				}
				outputDao.deleteLastDates(deletedGroups);
			}

			if (tr == null) {
				txMgr.commit();
			}
			// Set only after the commit, so a failing commit is still rolled back in finally.
			success = true;
			LT.info(CLASS_NAME, METHOD, "Aggregation output created for computer groups " + newGroups
					+ ", dropped for computer groups " + deletedGroups);
		} catch (SlmException e) {
			LT.error(CLASS_NAME, METHOD, e);
			// Only the error code and the text parameters are passed on, which is why the cause is
			// logged first.
			throw new IBMSlmException(e.getErrorCode(), e.getTextParameters());
		} catch (TransactionException e) {
			LT.error(CLASS_NAME, METHOD, e);
			throw new IBMSlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} finally {
			if (tr == null) {
				if (!success) {
					txMgr.rollback();
				}
				txMgr.end();
			}
		}
		LT.exit(CLASS_NAME, METHOD);
	}

	/**
	 * @return the groups whose output the last execution created
	 */
	public Set<Long> getNewGroups() {
		return newGroups;
	}

	/**
	 * @return the groups whose output the last execution dropped
	 */
	public Set<Long> getDeletedGroups() {
		return deletedGroups;
	}
}
