/*
 * Suppresses the product instances queued under one session key, after validating them. Validation
 * runs under the classification synchronizer and collects missing, shared and
 * Kubernetes-discovered instances. Each kind throws its own error unless skipInvalidProdInvs is
 * set; in that case the IDs go into notProcessedRecords and are cleared from the session's records
 * before processing starts. Suppression then runs in rounds, each under the synchronizer: audit
 * trails are written when a user ID is set, aggregation requests are queued, and the instances are
 * suppressed, reset and given a new confirm status. Each round then marks the IDs processed and
 * commits, and rounds repeat until one handles nothing. The session key and options come only from
 * the setters, so they must be set before the action runs.
 */
package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.swclassification.AssignComponentsDAO;
import com.ibm.license.mgmt.dao.swclassification.AuditTrailSCDAO;
import com.ibm.license.mgmt.dao.swclassification.ConfirmAssignmentsDAO;
import com.ibm.license.mgmt.dao.swclassification.SoftwareClassificationsDAO;
import com.ibm.license.mgmt.dao.swclassification.SuppressInstancesDiscoveryDAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.synchronization.SwClassificationSynchronizer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SuppressInstancesAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String CLASSNAME = SuppressInstancesAction.class.getName();
	
	/**
	 * Selects the session's queued instance records; every DAO call in this class is keyed by it.
	 */
	private long sessionKey;
	private boolean confirm;
	private String comment;
	/**
	 * When null, all three audit trail updates for suppression are skipped.
	 */
	private Long userId = null;
	private boolean skipInvalidProdInvs = false;
	/**
	 * IDs rejected by validation when skipping is on; a set, so an ID caught by more than one
	 * check is stored once.
	 */
	private Set<Long> notProcessedRecords = new HashSet<>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");
		// Must run first so notProcessedRecords is filled before skipInvalidRecords reads it.
		validateProdInvsCorrectness();
		suppressInstances();
		LT.exit(CLASSNAME, "doAction");
	}
	
	private void suppressInstances() throws SlmException {
		skipInvalidRecords();
		SoftwareClassificationsDAO scDAO = (SoftwareClassificationsDAO) DAOFactory.getOrCreate(SoftwareClassificationsDAO.class);
		SuppressInstancesDiscoveryDAO sidDAO = (SuppressInstancesDiscoveryDAO) DAOFactory.getOrCreate(SuppressInstancesDiscoveryDAO.class);
		ConfirmAssignmentsDAO cDAO = (ConfirmAssignmentsDAO) DAOFactory.getOrCreate(ConfirmAssignmentsDAO.class);
		AuditTrailSCDAO atscDAO = (AuditTrailSCDAO) DAOFactory.getOrCreate(AuditTrailSCDAO.class);
		LT.debug("Suppress product instances - begin.");
		int processed = 0;
		int currentlyProcessed = 0;
		// Each round takes the IDs the session still reports as processing, and the count from
		// updateProcessedProdInvIds becomes currentlyProcessed, so a round that handles 0
		// instances ends the loop.
		do {
			Set<Long> processingIds = scDAO.getProcessingProdInvs(sessionKey);
			currentlyProcessed = SwClassificationSynchronizer.getInstance().synchronize(processingIds, sessionKey, () -> {
				if (userId != null) {
					atscDAO.updateAuditTrailForSuppress(sessionKey, userId, comment);
					// The negated confirm flag is passed here, the same value
					// changeConfirmStatusOfInstances receives below.
					atscDAO.updateAuditTrailForConfirmOfSuppressed(sessionKey, userId, true, !confirm);
					atscDAO.updateAuditTrailForUnassignFromFlexpontOfSuppressed(sessionKey, userId);
				}

				// One subquery selecting this session's IDs is built and shared by both
				// aggregation request calls.
				String tmpTableSubquery = scDAO.getQueryWithIdsFromTempBundlesIds(sessionKey);
				AggrPendingBO.createRequestsForProdInvsInTemp(tmpTableSubquery);
				AggrPendingBO.createRequestsForChangedFlexpointWithProdInvIds(tmpTableSubquery);

				sidDAO.suppressInstances(sessionKey, comment);
				sidDAO.resetProductsForSuppressed(sessionKey);
				cDAO.changeConfirmStatusOfInstances(sessionKey, !confirm);

				// This count is what the synchronizer returns to the loop; 0 stops further rounds.
				int processedInstances = scDAO.updateProcessedProdInvIds(sessionKey);
				try {
					// Commits the round's changes inside the synchronized block; on failure they
					// are rolled back and reported as CODDB2005E.
					tm.commit();
				} catch (TransactionException e) {
					tm.rollback();
					throw new SlmException("CODDB2005E");
				}
	
				return processedInstances;
			});
			
			processed += currentlyProcessed;
			LT.debug(""+processed+" instances have been processed so far.");
			// A second commit after the synchronizer returns, with the same rollback and error on
			// failure.
			try {
				tm.commit();
			} catch (TransactionException e) {
				tm.rollback();
				throw new SlmException("CODDB2005E");
			}
		} while (currentlyProcessed > 0);
		
		// Cleared once after all rounds, not per round.
		BundlingStatusDAO.clearCache();
		
		LT.debug("Suppress product instances - end.");
	}
	
	private void skipInvalidRecords() throws SlmException {
		// Returns when skipping is off, since validation would already have thrown, or when every
		// ID passed.
		if (!skipInvalidProdInvs || notProcessedRecords.isEmpty()) {
			return;
		}
		
		AssignComponentsDAO acDAO = (AssignComponentsDAO) DAOFactory.getOrCreate(AssignComponentsDAO.class);
		// The rejected IDs are loaded into a session temporary table so clearRecordsForSkipping
		// can match them against the session's records; try-with-resources closes the table
		// afterwards.
		try (SessionTmpTable tmpSourceTable = new SessionTmpTable(DbAccess.getConnection(), notProcessedRecords)) {
			LT.info("Some of IDs will not be processed due to validation errors.");
			acDAO.clearRecordsForSkipping(sessionKey, tmpSourceTable.getTableName());
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/*
	 * For all of the given prodInvIds of the session (identified by the sessionKey)
	 * the following checks are performed:
	 * 1) given ADM.PROD_INV.IDs that do not exist in DB - CODDB2002E
	 * 2) given ADM.PROD_INV.IDs that are SHARED - CODUI4035E
	 * 3) given ADM.PROD_INV.IDs discovered on computers representing KUBERNETES clusters - CODUI4037E
	 * Invalid IDs are rejected with the error, unless skipping of invalid IDs is set,
	 * in which case they are left out of processing.
	 */
	private void validateProdInvsCorrectness() throws SlmException {
		SoftwareClassificationsDAO scDAO = (SoftwareClassificationsDAO) DAOFactory.getOrCreate(SoftwareClassificationsDAO.class);
		
		// A one-element list lets the lambda pass its result out, because a lambda can only
		// capture effectively final locals; get(0) below relies on the callback having run once.
		List<SoftwareClassificationsDAO.InvalidProdInvs> invalidProdInvsList = new ArrayList<>(1);
		Set<Long> processingIds = scDAO.getAllProcessingProdInvs(sessionKey);
		// Validation uses the same synchronizer as suppression, keyed by all of the session's
		// processing IDs; the returned 0 is ignored.
		SwClassificationSynchronizer.getInstance().synchronize(processingIds, sessionKey, () -> {
				invalidProdInvsList.add(scDAO.validateProdInvs(sessionKey));
				return 0;
		});
		SoftwareClassificationsDAO.InvalidProdInvs invalidProdInvs = invalidProdInvsList.get(0);
		
		// The checks run in this order, and without skipping the first non-empty kind throws, so
		// later kinds go unreported; for example, with ID 5 missing and ID 7 shared, only
		// CODDB2002E for [5] is raised.
		if (! invalidProdInvs.getNotExisting().isEmpty()) {
			LT.warning("At least one of given ADM.PROD_INV.IDs were not found in DB.");
			if (!skipInvalidProdInvs) {
				throw new SlmException("CODDB2002E", new Object[] {"prodInv", Arrays.toString(invalidProdInvs.getNotExisting().toArray())});
			}
			addNotProcessedRecords(invalidProdInvs.getNotExisting());
		}
		if (! invalidProdInvs.getSharedInstances().isEmpty()) {
			LT.warning("The instances with the following IDs cannot be suppressed because they are SHARED (" + Arrays.toString(invalidProdInvs.getSharedInstances().toArray()) + ").");
			if (!skipInvalidProdInvs) {
				throw new SlmException("CODUI4035E", new Object[] {"prodInv", Arrays.toString(invalidProdInvs.getSharedInstances().toArray())});
			}
			addNotProcessedRecords(invalidProdInvs.getSharedInstances());
		}
		if (! invalidProdInvs.getKubernetesComputers().isEmpty()) {
			LT.warning("The instances with the following IDs cannot be suppressed because they are discovered on computers representing KUBERNETES clusters ("
					+ Arrays.toString(invalidProdInvs.getKubernetesComputers().toArray()) + ").");
			if (!skipInvalidProdInvs) {
				throw new SlmException("CODUI4037E", new Object[] {"prodInv", Arrays.toString(invalidProdInvs.getKubernetesComputers().toArray())});
			}
			addNotProcessedRecords(invalidProdInvs.getKubernetesComputers());
		}
	}
	
	private void addNotProcessedRecords(List<Long> notProcessedProdInvs) {
		notProcessedRecords.addAll(notProcessedProdInvs);
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public void setSessionKey(long sessionKey) {
		this.sessionKey = sessionKey;
	}
	
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	
	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

	public void setSkipInvalidProdInvs(boolean skipInvalidProdInvs) {
		this.skipInvalidProdInvs = skipInvalidProdInvs;
	}
}
