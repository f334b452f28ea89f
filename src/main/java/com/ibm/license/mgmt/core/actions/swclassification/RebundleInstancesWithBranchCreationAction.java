package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.bl.sam.AuditTrailsBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.swclassification.AssignComponentsDAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.SQLException;
import java.util.List;

public class RebundleInstancesWithBranchCreationAction extends RebundleInstancesForAllAction {
	
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String CLASSNAME = RebundleInstancesWithBranchCreationAction.class.getName();

	/**
	 * @inheritDoc
	 */
	public RebundleInstancesWithBranchCreationAction(long sessionKey, long releaseId, Short metricId, boolean charged, boolean share, boolean confirm) throws SlmException {
		super(sessionKey, releaseId, metricId, charged, share, confirm);
	}
	
	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");
		
		validate(false);
		
		AssignComponentsDAO acDAO = (AssignComponentsDAO) DAOFactory.getOrCreate(AssignComponentsDAO.class);
		// The class-level lock keeps concurrent runs of this action in this JVM from interleaving
		// the read, create and reread steps. That way every run sees the branches the others
		// created.
		synchronized(RebundleInstancesWithBranchCreationAction.class) {
			/* Get instances that are assigned custom branches so we could change AUDIT TRAIL asserding to that info after running rebundle */
			List<Long> customBranches = acDAO.getCustomBranchIdsForProdInvs(getReleaseId(), getMetricId(), isCharged(), getSessionKey());
			
			/* Create missing branches */
			acDAO.createMissingBranches(getReleaseId(), getMetricId(), isCharged(), getSessionKey());
			
			/* Update custom instances info with created branches */
			acDAO.updateComponentInfoTable(getSessionKey());
			
			/* Get instances that has newly created branches assigned. Those instances will be marked as customer bundle in case of rebundle */
			List<Long> newBranches = acDAO.getCustomBranchIdsForProdInvs(getReleaseId(), getMetricId(), isCharged(), getSessionKey());
			// Only branch ids that first appear after createMissingBranches remain. The list is
			// empty when no branch was created.
			newBranches.removeAll(customBranches);
			
			if (!newBranches.isEmpty()) {
				try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), newBranches)) {
					acDAO.updateBundleType(tmpTable.getTableName());
				} catch (SQLException e) {
					throw SqlUtility.sqlToSlmException(e);
				}
				if (getUserId() != null) {
					// The audit trail is written only when a user id is known. The bundle type is
					// updated either way.
					AuditTrailsBO.updateAuditTrailForCustomBundling(getUserId(), 33, newBranches);
				}
			}
		}
		
		// The rebundle runs outside the lock, after the new branches are already marked in the
		// bundle type and audit trail.
		runAction();
		
		LT.exit(CLASSNAME, "doAction");
	}
}
