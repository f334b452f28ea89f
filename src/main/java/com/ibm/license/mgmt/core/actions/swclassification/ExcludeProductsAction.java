/*
 * Excludes the program instances tied to a session key, first checking them and then excluding
 * them in repeated batches. doAction calls validateProdInvsCorrectness, which throws on IDs that
 * are not in the database and only logs IDs with no valid branch, and then excludeProducts. Before
 * the batch loop, the instances already excluded for the session are copied into a session
 * temporary table, which each batch's query is built against. Each batch runs through
 * SwClassificationSynchronizer with the IDs being processed. It writes audit trail entries when a
 * user is given, excludes the instances, updates their confirm status, queues aggregation requests
 * and commits, and the loop ends when a batch reports zero processed instances.
 */
package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.swclassification.AuditTrailSCDAO;
import com.ibm.license.mgmt.dao.swclassification.ConfirmAssignmentsDAO;
import com.ibm.license.mgmt.dao.swclassification.ExcludeProductsDAO;
import com.ibm.license.mgmt.dao.swclassification.SoftwareClassificationsDAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.ExclusionReason;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.synchronization.SwClassificationSynchronizer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Action that excludes program instances.
 * 
 *
 */
public class ExcludeProductsAction extends AbstractAction {

    /**
     * Copyright statement.
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASSNAME = ExcludeProductsAction.class.getName();
    
    /**
     * Key that selects the instances to work on in every DAO call of this action.
     */
    private final long sessionKey;
    /**
     * Passed negated, so confirm true stores false as the confirm status of excluded instances and
     * in their audit trail.
     */
    private final boolean confirm;
    /**
     * Stored with the exclusion and, when a user is given, in the audit trail.
     */
    private final String comment;
    /**
     * When null, audit trail updates are skipped and the exclusion itself still runs.
     */
    private final Long userId;

    /**
     * Construct action.
     */
    public ExcludeProductsAction(long sessionKey, boolean confirm, String comment, Long userId) {
        this.sessionKey = sessionKey;
        this.confirm = confirm;
        this.comment = comment;
        this.userId = userId;
    }

    @Override
    protected void doAction() throws SlmException {
        LT.enter(CLASSNAME, "doAction");
        // Validation runs first so that unknown IDs raise an exception before any instance is
        // excluded.
        validateProdInvsCorrectness();
        excludeProducts();     
        LT.exit(CLASSNAME, "doAction");
    }

    private void excludeProducts() throws SlmException {
        LT.debug("Exclude products - begin.");
        int processed = 0;
        int currentlyProcessed = 0;
        // Read once before the loop, so the set holds exclusions made before this action started
        // and not those made by its own batches.
        final Set<Long> prodInvIdsToRemoveBeforeAggrPendingsGeneration = DAOFactory.getOrCreate(ExcludeProductsDAO.class).getExcludedInstances(sessionKey);
        // The temp table is closed on both normal exit and failure, and an SQLException from
        // creating or closing it is turned into an SlmException below.
        try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), prodInvIdsToRemoveBeforeAggrPendingsGeneration)) {
            final String tableWithAlreadyExcludedInstances = tmpTable.getTableName();
            do {

                SoftwareClassificationsDAO scDAO = DAOFactory.getOrCreate(SoftwareClassificationsDAO.class);
                Set<Long> processingIds = scDAO.getProcessingProdInvs(sessionKey);
                // The lambda's return value becomes currentlyProcessed, which drives the loop
                // condition.
                currentlyProcessed = SwClassificationSynchronizer.getInstance().synchronize(processingIds, sessionKey, () -> {
                    // Built before the exclusion runs, then reused for the audit trail and for the
                    // aggregation requests.
                    final String notExcludedInstancesQuery = scDAO.getQueryWithIdsFromTempBundlesIds(sessionKey, tableWithAlreadyExcludedInstances, SoftwareClassificationsDAO.IncludingJoin.NO);
                    
                    if ( userId != null ) {
                        final AuditTrailSCDAO atscDAO = DAOFactory.getOrCreate(AuditTrailSCDAO.class);
                        atscDAO.updateAuditTrailForExclude(userId, notExcludedInstancesQuery, comment);
                        // The last argument equals the confirm status written to the excluded
                        // instances below.
                        atscDAO.updateAuditTrailForConfirmOfExcluded(sessionKey, userId, true, !confirm);
                    }
                    
                    // The reason code is ExclusionReason.other narrowed to a short.
                    DAOFactory.getOrCreate(ExcludeProductsDAO.class).excludeProducts(sessionKey, (short) ExclusionReason.other.intValue(), comment);
                    DAOFactory.getOrCreate(ConfirmAssignmentsDAO.class).changeConfirmStatusOfExcludedInstances(sessionKey, !confirm);
                    AggrPendingBO.createRequestsForExcludedOrIncludedInvenories(notExcludedInstancesQuery, false);
                    // Count of instances finished in this batch, and a result of zero ends the
                    // loop.
                    int processedInstances = scDAO.updateProcessedProdInvIds(sessionKey);
                    // Committing per batch keeps the work of finished batches even if a later
                    // batch throws.
                    commit();
                    return processedInstances;
                });
                processed += currentlyProcessed;
                LT.debug("" + processed + " instances have been processed so far.");
            } while (currentlyProcessed > 0);
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        }
        // Reached only when every batch succeeds, so an exception leaves the bundling status cache
        // as it was.
        BundlingStatusDAO.clearCache();
        LT.debug("Exclude products instances - end.");
    }
      
    /**
     * Unlike a batch, validation covers all processing IDs of the session at once. The result
     * leaves the lambda through a one-element list because a lambda can only capture effectively
     * final locals.
     */
    private void validateProdInvsCorrectness() throws SlmException {
       
        SoftwareClassificationsDAO scDAO = DAOFactory.getOrCreate(SoftwareClassificationsDAO.class);
        final List<SoftwareClassificationsDAO.InvalidProdInvs> invalidProdInvsList = new ArrayList<>(1);
        final Set<Long> processingIds = scDAO.getAllProcessingProdInvs(sessionKey);
        SwClassificationSynchronizer.getInstance().synchronize(processingIds, sessionKey, () -> {
            invalidProdInvsList.add(scDAO.validateProdInvs(sessionKey));
            return 0;
        });
        // Relies on the synchronizer having run the lambda, which added exactly one entry.
        final SoftwareClassificationsDAO.InvalidProdInvs invalidProdInvs = invalidProdInvsList.get(0);
        if (!invalidProdInvs.getNotExisting().isEmpty()) {
            LT.error("At least one of given ADM.PROD_INV.IDs were not found in DB.");
            // The IDs are shown in list form, so not-found IDs 5 and 9 give "[5, 9]".
            throw new SlmException("CODDB2002E", new Object[] {"prodInv", Arrays.toString(invalidProdInvs.getNotExisting().toArray())});
        } 
        if (!invalidProdInvs.getNoValidBranch().isEmpty()) {
            // Only logged, so processing continues for IDs without a valid branch.
            LT.error("At least one of given ADM.PROD_INV.IDs has no valid branch for given release.");     
        }
    }
}
