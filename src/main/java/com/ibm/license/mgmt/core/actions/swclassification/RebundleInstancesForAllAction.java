/*
 * Rebundles or shares the software instances queued under one session key onto a target release,
 * metric and charged flag. doAction first validates the release and the queued instance IDs, then
 * runAction drops skipped IDs, fetches the releases the session's components map to, and settles
 * instances that are already assigned. Next, for each of those releases, it either shares or
 * rebundles the rest in batches. Each batch of instance IDs is handled inside
 * SwClassificationSynchronizer, keyed by the session, and commits before the next query. userId
 * and skipInvalidProdInvs are read while the action runs, so their setters have to be called
 * before doAction.
 */
package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.bl.sam.AuditTrailsBO;
import com.ibm.license.mgmt.bl.swinventory.AutomaticBundleBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitleReleasesDAO;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.swclassification.AssignComponentsDAO;
import com.ibm.license.mgmt.dao.swclassification.AuditTrailSCDAO;
import com.ibm.license.mgmt.dao.swclassification.ConfirmAssignmentsDAO;
import com.ibm.license.mgmt.dao.swclassification.SoftwareClassificationsDAO;
import com.ibm.license.mgmt.dao.swinventory.SoftwareInstanceMembershipDAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.Pair;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.synchronization.SwClassificationSynchronizer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class make rebundling for all the software instances linked to the
 * releaseId.
 */
public class RebundleInstancesForAllAction extends AbstractAction {
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private static final String CLASSNAME = RebundleInstancesForAllAction.class
			.getName();

	/**
	 * Keys the session's queued rows in every DAO call and, as a string, names the per-session
	 * rebundle temp table.
	 */
	private final long sessionKey;
	private final long releaseId;
	private final Short metricId;
	private final boolean charged;
	/**
	 * Selects the share path over the rebundle path in runAction, and switches
	 * handleAlreadyAssignedInstances between skipping and collapsing shared instances.
	 */
	private final boolean share;
	/**
	 * The confirm and share DAO calls receive the negated value, while AutomaticBundleBO receives
	 * it unchanged.
	 */
	private final boolean confirm;

	/**
	 * IDs that failed validation, gathered by addNotProcessedRecords and read only by
	 * skipInvalidRecords.
	 */
	private Set<Long> notProcessedRecords = new HashSet<Long>();
	/**
	 * When null, every audit-trail update in this class is skipped.
	 */
	private Long userId = null;

	/**
	 * False by default, so the first category of invalid IDs found during validation throws an
	 * SlmException.
	 */
	private boolean skipInvalidProdInvs = false;

	private SoftwareClassificationsDAO scDAO = null;
	private AssignComponentsDAO acDAO = null;
	private AuditTrailSCDAO atscDAO = null;

	public RebundleInstancesForAllAction(long sessionKey, long releaseId,
										 Short metricId, boolean charged, boolean share, boolean confirm)
		throws SlmException {
		this.sessionKey = sessionKey;
		this.releaseId = releaseId;
		this.metricId = metricId;
		this.charged = charged;
		this.share = share;
		this.confirm = confirm;
		// The three DAOs are fetched once here and reused by every step of the action.
		scDAO = DAOFactory.getOrCreate(SoftwareClassificationsDAO.class);
		acDAO = DAOFactory.getOrCreate(AssignComponentsDAO.class);
		atscDAO = DAOFactory.getOrCreate(AuditTrailSCDAO.class);
	}

	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");
		// Passing true makes validation also run both branch checks against the target release.
		validate(true);
		runAction();
		LT.exit(CLASSNAME, "doAction");
	}

	/**
	 * Validate the input for the action
	 *
	 * @throws SlmException
	 */
	protected void validate(boolean validBranchNeeded) throws SlmException {
		LT.debug("Validation of release existence");
		validateReleaseExistence();
		LT.debug("Validation of existence ADM.PROD_INV.IDs");
		validateProdInvsCorrectness(validBranchNeeded);
	}

	protected void runAction() throws SlmException {
		LT.debug("runAction begin.");

		// Must follow validate, because it consumes the IDs that validation collected.
		skipInvalidRecords();

		// Maps each release ID to the component IDs the session's instances resolve to for it.
		Map<Long, Set<Long>> releases = scDAO.getComponentsPerReleases(sessionKey,
			releaseId, metricId, charged);
		// With several releases, each pass halts the instances of the other releases' components
		// and resumes them afterwards, so a pass only touches its own release's instances.
		boolean hasAmbiguousReleases = releases.size() > 1;
		// The count is only used for debug logging. It is passed by value, so if this returns 3,
		// each release's pass starts logging from 3, and its own increments are not carried back
		// here.
		int processed = handleAlreadyAssignedInstances(releases.keySet());

		for (long currentReleaseId : releases.keySet()) {
			if (hasAmbiguousReleases) {
				haltInstancesForNotCurrentlyProcessedComponents(releases
					.get(currentReleaseId));
			}
			if (share) {
				shareAction(currentReleaseId, processed);				
			} else {
				rebundleAction(currentReleaseId, processed, false);
			}
			if (hasAmbiguousReleases) {
				resumeHaltedInstances();
			}
		}
		// Cleared once all releases are processed, so bundling status is read fresh afterwards.
		BundlingStatusDAO.clearCache();
		LT.debug("runAction end.");
	}

	private void resumeHaltedInstances() throws SlmException {
		scDAO.resumeHaltedInstances(sessionKey);
	}
	
	/**
	 * The component IDs go into a session temp table that try-with-resources closes; the halt is
	 * committed before processing starts.
	 */
	private void haltInstancesForNotCurrentlyProcessedComponents(Set<Long> components) throws SlmException {
		try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), components)){
			scDAO.haltInstancesForOtherComponents(tmpTable.getTableName(), sessionKey);
			commit();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/**
	 * Finds instances already assigned for the given releases, confirms the groups that hold an
	 * assigned record, then collapses them (rebundle mode) or marks them finished (share mode).
	 * Returns the number of instances handled.
	 */
	private int handleAlreadyAssignedInstances(Set<Long> releases) throws SlmException{
		List<AssignComponentsDAO.AssignedInstanceVO> assignedInstances;
		try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), releases)) {
			assignedInstances = acDAO.findAlreadyAssignedInstances(share, metricId, charged, sessionKey, releases,
					tmpTable.getTableName());
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
		if (assignedInstances.isEmpty()) {
			return 0;
		}
		int processed = confirmAlreadyAssigned(assignedInstances);
		if (!share) {
			processed += collapseSharedInstances(assignedInstances);
		} else {
			processed += skipSharedInstances(assignedInstances);
		}
		LT.debug("" + processed + " instances have been processed so far.");
		return processed;
	}

	private int skipSharedInstances(List<AssignComponentsDAO.AssignedInstanceVO> assignedInstances) throws SlmException {
		Set<Long> allAssigned = assignedInstances.stream()
				.map(AssignComponentsDAO.AssignedInstanceVO::getProdInvId)
				.collect(Collectors.toSet());
		// In share mode, every already-assigned instance is given the FINISHED phase.
		return updateProcessedInstances(allAssigned, SoftwareClassificationsDAO.ProcessingPhase.FINISHED);
	}

	private int confirmAlreadyAssigned(List<AssignComponentsDAO.AssignedInstanceVO> assignedInstances) throws SlmException {
		// Records are grouped by instance hash and branch; if any record of a group is assigned,
		// every prodInv ID of that group is confirmed. Example: A(hash 7, branch 1, assigned),
		// B(hash 7, branch 1, unassigned) and C(hash 8, branch 1, unassigned) give {A, B}.
		Set<Pair<Long, Long>> reinstallsToUpdate = assignedInstances.stream()
				.filter(AssignComponentsDAO.AssignedInstanceVO::isAssigned)
				.map(x -> Pair.of(x.getInstanceHash(), x.getBranchId()))
				.collect(Collectors.toSet());
		Set<Long> toUpdate = assignedInstances.stream()
				.filter(x -> reinstallsToUpdate.contains(Pair.of(x.getInstanceHash(), x.getBranchId())))
				.map(AssignComponentsDAO.AssignedInstanceVO::getProdInvId)
				.collect(Collectors.toSet());
		if (toUpdate.isEmpty()) {
			return 0;
		}
		// The synchronizer runs the lambda for these IDs within the session and returns the
		// lambda's result, here the size of the set.
		return SwClassificationSynchronizer.getInstance().synchronize(toUpdate, sessionKey, () -> {
			try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), toUpdate)) {
				if (userId != null) {
					// The audit trail is updated before the confirm status changes, and only when
					// a user is set.
					atscDAO.updateAuditTrailForConfirm(tmpTable.getTableName(), userId, !confirm);
				}
				ConfirmAssignmentsDAO confirmDAO = DAOFactory.getOrCreate(ConfirmAssignmentsDAO.class);
				confirmDAO.changeConfirmStatusOfInstances(tmpTable.getTableName(), !confirm);
				// Marks these IDs processed for the session in the same transaction as the confirm
				// change.
				scDAO.updateProcessedProdInvIds(tmpTable.getTableName(), sessionKey);
				commit();
				return toUpdate.size();
			} catch (SQLException e) {
				throw SqlUtility.sqlToSlmException(e);
			}
		});
	}

	private int collapseSharedInstances(List<AssignComponentsDAO.AssignedInstanceVO> assignedInstances)
			throws SlmException {
		// Groups with a selected but unassigned record are removed as a whole. Every prodInv ID
		// sharing that hash and branch is included, even one whose own record is assigned.
		Set<Pair<Long, Long>> reinstallsToRemove = assignedInstances.stream()
				.filter(x -> x.isSelected() && !x.isAssigned())
				.map(x -> Pair.of(x.getInstanceHash(), x.getBranchId()))
				.collect(Collectors.toSet());
		Set<Long> toRemove = assignedInstances.stream()
				.filter(x -> reinstallsToRemove.contains(Pair.of(x.getInstanceHash(), x.getBranchId())))
				.map(AssignComponentsDAO.AssignedInstanceVO::getProdInvId)
				.collect(Collectors.toSet());
		if (toRemove.isEmpty()) {
			return 0;
		}
		return SwClassificationSynchronizer.getInstance().synchronize(toRemove, sessionKey, () -> {
			removeSharedInstances(toRemove);
			return toRemove.size();
		});
	}

	/**
	 * Aggregation requests and audit entries are created while the temp table still lists the IDs,
	 * and before the shared flag is updated and the assignments are removed. Memberships are
	 * deleted after the commit.
	 */
	private void removeSharedInstances(Set<Long> toRemove) throws SlmException {
		try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), toRemove)) {
			AggrPendingBO.createRequestsForIdsInTemp(tmpTable.getTableName());
			AggrPendingBO.createRequestsForChangedFlexpointBundle(tmpTable.getTableName());
			if (userId != null) {
				AuditTrailsBO.updateAuditTrailForMSIConfirmAndShare(userId, 6, toRemove);
				AuditTrailsBO.updateAuditTrailForDeletedProdInvs(tmpTable.getTableName());
			}
			acDAO.updateIsSharedFlag(tmpTable.getTableName());
			acDAO.removeNotLongerAssignedInstances(tmpTable.getTableName());
			scDAO.updateProcessedProdInvIds(tmpTable.getTableName(), sessionKey);
			commit();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
		SoftwareInstanceMembershipDAO msiDAO =
				DAOFactory.getOrCreate(SoftwareInstanceMembershipDAO.class);
		msiDAO.deleteForProdInvs(toRemove);
	}

	private int updateProcessedInstances(Set<Long> ids, SoftwareClassificationsDAO.ProcessingPhase phase)
			throws SlmException {
		// Returns the row count reported by the DAO for the given phase.
		try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), ids)) {
			int processedInstances =
					scDAO.updateProcessedProdInvIds(tmpTable.getTableName(), sessionKey, phase);
			commit();
			return processedInstances;
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/**
	 * Removes the pending shares first, then creates the session's rebundle temp table and
	 * processes batches until no instance is left in the processing state. isoOnly is passed
	 * through to the DAO queries that pick the batch.
	 */
	private void rebundleAction(long currentReleaseId, int processed, boolean isoOnly) throws SlmException {
		removeSharedInstances(acDAO.getSharesToRemove(sessionKey));
		AutomaticBundleBO.createTempUIRebundleInfoTable(String.valueOf(sessionKey));

		int currentlyProcessed = 0;
		boolean indexCreated = false;

		// Only the emptiness of this set is tested; the IDs that are locked come from
		// getProcessingProdInvsForRebundling. The loop ends only when the DAO stops returning
		// rows, which relies on each batch marking its rows as processed.
		for (Set<Long> instances = scDAO.getProcessingProdInvs(sessionKey, isoOnly);
			 !instances.isEmpty();
			 instances = scDAO.getProcessingProdInvs(sessionKey, isoOnly)) {

			acDAO.populateTempRebundleInfo(currentReleaseId, metricId,
					charged, sessionKey, isoOnly);

			// Copied into a final local because the lambda cannot capture indexCreated, which
			// changes. It is false only for the first batch.
			final boolean finalIndexCreated = indexCreated;
			Set<Long> processingInstances = acDAO.getProcessingProdInvsForRebundling(sessionKey);

			currentlyProcessed = SwClassificationSynchronizer.getInstance().synchronize(processingInstances, sessionKey, () -> {
				AutomaticBundleBO.reassignInstancesWithoutConfidenceForSoftwareClassification(
						userId, confirm, finalIndexCreated, String.valueOf(sessionKey));
				int processedInstances = acDAO.updateProcessedProdInvIdsForRebundling(sessionKey);
				// The temp rebundle info is cleared before the commit, so the next batch
				// repopulates it from scratch.
				acDAO.clearTempRebundleInfo(sessionKey);
				commit();
				return processedInstances;
			});

			processed += currentlyProcessed;
			indexCreated = true;
			LT.debug("" + processed + " instances have been processed so far.");
		}

		AutomaticBundleBO.dropTempUIRebundleInfoTable(String.valueOf(sessionKey));
		LT.debug("Reassign instances - end."); 
	}

	/**
	 * Queued instances found by the isoOnly query are rebundled first. Duplicated shares are then
	 * marked processed, and the remaining instances are shared in batches until none is left.
	 */
	private void shareAction(long currentReleaseId, int processed) throws SlmException {
		int currentlyProcessed = 0;
		Set<Long> instances = scDAO.getProcessingProdInvs(sessionKey, true);
		if (!instances.isEmpty()) {
			rebundleAction(currentReleaseId, processed, true);
			// Counts the size of the initial set rather than the number rebundleAction processed;
			// the value is only used for logging.
			processed += instances.size();
		}
		scDAO.updateProcessedProdInvIdsForDuplicatedShares(sessionKey);
		for (instances = scDAO.getProcessingProdInvs(sessionKey);
			 !instances.isEmpty();
			 instances = scDAO.getProcessingProdInvs(sessionKey)) {

			currentlyProcessed = SwClassificationSynchronizer.getInstance().synchronize(instances,
					sessionKey, () -> {
						acDAO.shareInstances(sessionKey, currentReleaseId, metricId, charged, !confirm);
						acDAO.updateBundleTypeAndIsSharedFlag(sessionKey);
						if (userId != null) {
							atscDAO.updateAuditTrailForShare(sessionKey, userId, currentReleaseId, metricId, charged);
							atscDAO.updateAuditTrailForConfirmOfShared(sessionKey, userId, !confirm, currentReleaseId, metricId, charged);
						}
						acDAO.addSoftwareInstanceMemberships(sessionKey, currentReleaseId, metricId, charged);

						String sharedInstances =
								AssignComponentsDAO.SQL_SELECT_SHARED_INSTANCES_FOR_REAGGREGATION;
						// Substitutes the release, metric and session into the SQL template as
						// literal text, so the same subquery drives both aggregation requests.
						sharedInstances = sharedInstances
								.replaceAll("%RELEASE%", String.valueOf(currentReleaseId))
								.replaceAll("%METRIC%", String.valueOf(metricId))
								.replaceAll("%SESSION_KEY%", String.valueOf(sessionKey));
						AggrPendingBO.createRequestsForAddedInvenories(sharedInstances);
						AggrPendingBO.createRequestsForChangedFlexpointBundleWithSubquery(sharedInstances);
						// Marking the batch processed lets the next getProcessingProdInvs call
						// return fewer rows and end the loop.
						int processedInstances = scDAO.updateProcessedProdInvIds(sessionKey);
						commit();
						return processedInstances;
					});
			processed += currentlyProcessed;
			LT.debug("" + processed + " instances have been processed so far.");
		}
		LT.debug("Share instances - end.");
	}

	private void skipInvalidRecords() throws SlmException {
		// When skipping is off, any invalid ID has already made validation throw, so this only
		// acts when skipping is on and something was collected.
		if (skipInvalidProdInvs && !notProcessedRecords.isEmpty()) {
			try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), notProcessedRecords)) {
				LT.info("Some of IDs will not be processed due to validation errors.");
				acDAO.clearRecordsForSkipping(sessionKey, tmpTable.getTableName());
			} catch (SQLException e) {
				throw SqlUtility.sqlToSlmException(e);
			}
		}
	}

	private void validateProdInvsCorrectness(boolean validBranchNeeded) throws SlmException {
		// A one-element holder, because the lambda cannot assign a local variable; the DAO result
		// is read back from index 0.
		List<SoftwareClassificationsDAO.InvalidProdInvs> invalidProdInvsList = new ArrayList<>(1);
		Set<Long> allProcessing = scDAO.getAllProcessingProdInvs(sessionKey);
		// Validation runs under the synchronizer for all of the session's processing IDs; the
		// returned 0 is ignored.
		SwClassificationSynchronizer.getInstance().synchronize(allProcessing, sessionKey, () -> {
			invalidProdInvsList.add(scDAO.validateProdInvs(sessionKey));
			return 0;
		});
		SoftwareClassificationsDAO.InvalidProdInvs invalidProdInvs = invalidProdInvsList.get(0);
		// Each category in turn logs its IDs, records them for skipping and, unless skipping is
		// on, throws with its own error code. The order is: missing, suppressed, Kubernetes, then
		// the branch checks.
		if (!invalidProdInvs.getNotExisting().isEmpty()) {
			LT.warning("The instances with the following IDs were not found in DB ("
					+ Arrays.toString(invalidProdInvs.getNotExisting().toArray())
					+ ").");
			addNotProcessedRecords(invalidProdInvs.getNotExisting());

			if (!skipInvalidProdInvs) {
				throw new SlmException("CODDB2002E", new Object[] { "prodInv",
						Arrays.toString(invalidProdInvs.getNotExisting().toArray()) });
			}
		}
		if (!invalidProdInvs.getSuppressedInstances().isEmpty()) {
			LT.warning("The instances with the following IDs cannot be rebundled "
					+ "because they are SUPPRESSED ("
					+ Arrays.toString(invalidProdInvs.getSuppressedInstances().toArray())
					+ ").");
			addNotProcessedRecords(invalidProdInvs.getSuppressedInstances());

			if (!skipInvalidProdInvs) {
				throw new SlmException("CODUI4036E", new Object[] { "prodInv",
						Arrays.toString(invalidProdInvs.getSuppressedInstances().toArray()) });
			}
		}
		if (!invalidProdInvs.getKubernetesComputers().isEmpty()) {
			LT.warning("The instances with the following IDs cannot be rebundled "
					+ "because they are discovered on computers representing KUBERNETES clusters ("
					+ Arrays.toString(invalidProdInvs.getKubernetesComputers().toArray())
					+ ").");
			addNotProcessedRecords(invalidProdInvs.getKubernetesComputers());

			if (!skipInvalidProdInvs) {
				throw new SlmException("CODUI4037E", new Object[] { "prodInv",
						Arrays.toString(invalidProdInvs.getKubernetesComputers().toArray()) });
			}
		}
		// The first check uses the branch result already returned by validateProdInvs; the second
		// asks the DAO again, against the target release, metric and charged flag.
		if (validBranchNeeded) {
			if (!invalidProdInvs.getNoValidBranch().isEmpty()) {
				addNotProcessedRecords(invalidProdInvs.getNoValidBranch());
				LT.warning("The instances with the following IDs has no valid branch for given release ("
						+ Arrays.toString(invalidProdInvs.getNoValidBranch().toArray())
						+ ").");
				if (!skipInvalidProdInvs) {
					throw new SlmException("CODDB2102E", new Object[] { "prodInv",
							Arrays.toString(invalidProdInvs.getNoValidBranch().toArray()) });
				}
			}

			List<Long> noValidBranch = scDAO.validateBranchExistence(sessionKey,
					releaseId, metricId, charged);
			if (!noValidBranch.isEmpty()) {
				addNotProcessedRecords(noValidBranch);
				LT.warning("The instances with the following IDs has no valid branch for given release ("
						+ Arrays.toString(noValidBranch.toArray())
						+ ").");

				if (!skipInvalidProdInvs) {
					throw new SlmException("CODDB2102E", new Object[] { "prodInv",
							Arrays.toString(noValidBranch.toArray()) });
				}
			}
		}
	}

	/**
	 * Validate the existence of the releaseId
	 *
	 * @throws SlmException
	 */
	private void validateReleaseExistence() throws SlmException {
		// load throws when the release is missing. The error is rethrown with the same code but
		// with "release" and the ID as parameters.
		SoftwareTitleReleasesDAO strDAO = DAOFactory
				.getOrCreate(SoftwareTitleReleasesDAO.class);
		try {
			strDAO.load(releaseId);
		} catch (SlmException e) {
			throw new SlmException(e.getErrorCode(), new Object[] { "release",
					releaseId });
		}
	}

	/**
	 * Adding to a set ignores IDs that appear in more than one category.
	 */
	private void addNotProcessedRecords(List<Long> notProcessedProdInvs) {
		notProcessedRecords.addAll(notProcessedProdInvs);
	}

	public long getReleaseId() {
		return releaseId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public long getSessionKey() {
		return sessionKey;
	}

	public boolean isConfirm() {
		return confirm;
	}

	public Short getMetricId() {
		return metricId;
	}

	public boolean isCharged() {
		return charged;
	}

	/**
	 * When true, invalid IDs are logged and cleared from the session instead of aborting the
	 * action.
	 */
	public void setSkipInvalidProdInvs(boolean skipInvalidProdInvs) {
		this.skipInvalidProdInvs = skipInvalidProdInvs;
	}
}
