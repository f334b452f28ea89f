/*
 * Refreshes the outputs of aggregation-enabled computer groups and rebuilds software instance
 * membership in those groups. It first commits, runs the core action that reports new and deleted
 * groups, and commits again. On runs that are not the first, it drops the views and pending
 * aggregation requests of deleted groups. It then creates views for new groups, rebuilds
 * membership through a session temp table and, except on the first run, queues aggregation
 * requests dated from firstImportDate. Commits separate each phase, and the computer group cache
 * in SlmSystem is refreshed last.
 */
package com.ibm.license.mgmt.etl.inventory.builder;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.aggregation.IBMAggregationEnabledGroupsOutputsManagerAction;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.aggregation.AggrPendingDAO;
import com.ibm.license.mgmt.dao.aggregation.AggregatedDAO;
import com.ibm.license.mgmt.dao.aggregation.AggregatedMetricDAO;
import com.ibm.license.mgmt.dao.swinventory.SoftwareInstanceMembershipDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

public class AggregationEnabledGroupsOutputsManager {
	

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String CLASS_NAME =  AggregationEnabledGroupsOutputsManager.class.getName();
	
	/**
	 * Package-level entry point. When isFirstInventoryBuilderRun is true, deleted-group cleanup
	 * and both kinds of pending-request creation are skipped; view creation and the membership
	 * rebuild still run.
	 */
	static void refreshAggregationSchemaAndInstanceMembership(boolean isFirstInventoryBuilderRun, Date firstImportDate) throws SlmException {
			
		Set<Long> newIBMGroups = null;
		Set<Long> deletedIBMGroups = null;
		
		try {
			// Commits pending work from earlier steps before the core action runs, so that action
			// starts from a committed state.
			commitData();
			IBMAggregationEnabledGroupsOutputsManagerAction ibmAction = new IBMAggregationEnabledGroupsOutputsManagerAction();
			ibmAction.setFirstInventoryBuilderRun(isFirstInventoryBuilderRun);
			ibmAction.execute();
			newIBMGroups = ibmAction.getNewGroups();
			deletedIBMGroups = ibmAction.getDeletedGroups();
			commitData();
		} catch (IBMSlmException e) {
			LT.error("Some error occured when executing IBM aggregation schema check part", e);
			// Only the message is carried into the new exception; the full exception is written to
			// the log on the line above.
			throw new SlmException(e.getMessage());
		}
		
		if (!isFirstInventoryBuilderRun) {
			LT.performanceInfo("AggregationEnabledGroupsOutputsManager: before processDeletedGroups()");
			processDeletedGroups(deletedIBMGroups);
			commitData();
		}

		LT.performanceInfo("AggregationEnabledGroupsOutputsManager: before processExistingGroups()");
		processExistingGroups(isFirstInventoryBuilderRun, firstImportDate, newIBMGroups);

		// The cache refresh below runs only after all membership and request changes are
		// committed.
		commitData();
			
		LT.performanceInfo("AggregationEnabledGroupsOutputsManager: before refreshComputerGroupsCache()");
		SlmSystem.getInstance().refreshComputerGroupsCache();

	}


	/**
	 * For each deleted group, its full view is dropped first. Pending aggregation requests for
	 * those groups are then removed, and finally membership rows are deleted through
	 * deleteForDeletedGroups, which selects the groups itself rather than taking this set.
	 */
	private static void processDeletedGroups(Set<Long> deletedIBMGroups) throws SlmException {
		LT.performanceInfo("AggregationEnabledGroupsOutputsManager: begining of processDeletedGroups");
		for (Long groupId : deletedIBMGroups) {
			AggregatedMetricDAO.dropFullView(groupId);
		}
		
		clearForGroupsAndMetrics(deletedIBMGroups);
		
		SoftwareInstanceMembershipDAO simDAO = 
				DAOFactory.getOrCreate(SoftwareInstanceMembershipDAO.class);
		simDAO.deleteForDeletedGroups();
		
	}


	private static void clearForGroupsAndMetrics(Set<Long> groupIds) throws SlmException  {
		
		// An empty set skips getting a connection and building a temp table. For example, the set
		// {5, 9} produces a two-row temp table, and its surrounding select is passed as the filter
		// to deleteForGroups.
		if (groupIds.size() > 0) {
			Connection con = DbAccess.getConnection();
			// Try-with-resources closes the session temp table even when the delete fails; an
			// SQLException is converted to SlmException by SqlUtility.
			try (SessionTmpTable table = new SessionTmpTable(con, groupIds)) {
				String select = table.returnSurroundedSelect();
				AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
				dao.deleteForGroups(select);
			} catch (SQLException e) {
				// Logged under the caller's name, processDeletedGroups.
				LT.error(CLASS_NAME, "processDeletedGroups", e);
				throw SqlUtility.sqlToSlmException(e);
			}
		}
	}


	private static void processExistingGroups(
			boolean isFirstInventoryBuilderRun, Date firstImportDate, Set<Long> newIBMGroups) throws SlmException {
			
		// Views for the new groups are created before any requests for them are queued.
		AggregatedDAO.checkAndCreateAggregationViews(newIBMGroups, false, true);
		DateUtil.trimHoursGMTCalendar(firstImportDate);
	
		if (!isFirstInventoryBuilderRun) {
			LT.performanceInfo("AggregationEnabledGroupsOutputsManager: before processExistingGroups -> createRequestsForNewGroups()");
			AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
			// Queues aggregation requests for the new groups starting from firstImportDate; on a
			// first run this step is skipped.
			dao.createRequestsForNewGroups(newIBMGroups, firstImportDate);
		}
		
		SoftwareInstanceMembershipDAO simDAO = 
				(SoftwareInstanceMembershipDAO) DAOFactory.getOrCreate(SoftwareInstanceMembershipDAO.class);
		
		// The temp table is dropped before it is created as well as after the merge, so each run
		// builds it from scratch.
		simDAO.dropTempTable();
		LT.performanceInfo("AggregationEnabledGroupsOutputsManager: before processExistingGroups -> simDAO.createAndFillTempTable()");
		simDAO.createAndFillTempTable();
		LT.performanceInfo("AggregationEnabledGroupsOutputsManager: before processExistingGroups -> simDAO.createIndexes()");
		simDAO.createIndexes();
		
		// This step sits between filling and indexing the temp table and mergeNewGroupMembers.
		// Moving it after the merge or after the later drop would change the data it works on.
		if (!isFirstInventoryBuilderRun) {
			LT.performanceInfo("AggregationEnabledGroupsOutputsManager: before processExistingGroups -> createRequestsForInstancesToGroupsMembershipChanges()");
			AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
			dao.createRequestsForInstancesToGroupsMembershipChanges(firstImportDate);
		}
		
		LT.performanceInfo("AggregationEnabledGroupsOutputsManager: before processExistingGroups -> simDAO.mergeNewGroupMembers()");
		simDAO.mergeNewGroupMembers();
		LT.performanceInfo("AggregationEnabledGroupsOutputsManager: before processExistingGroups -> simDAO.dropTempTable()");
		simDAO.dropTempTable();
		LT.performanceInfo("AggregationEnabledGroupsOutputsManager: before processExistingGroups -> simDAO.updateComputerMembershipTable()");
		// Computer membership is updated last, after the temp table has already been dropped.
		simDAO.updateComputerMembershipTable();
	}
	

	/**
	 * Commits through the shared transaction manager. A TransactionException becomes SlmException
	 * carrying its error code and text parameters, but not the exception itself.
	 */
	private static void commitData() throws SlmException {
		try {
			TransactionManagerFactory.getTransactionManager().commit();
		} catch (TransactionException exc) {
			throw new SlmException(exc.getErrorCode(), exc.getImplementation().getTextParameters());
		}
	}

}
