/*
 * Includes again the program instances tied to a session key, first checking them and then
 * including them in repeated batches. doAction calls validateProdInvsCorrectness, which throws on
 * IDs that are not in the database and only logs IDs with no valid branch, and then
 * includeProducts. The include temp bundle IDs of the session are cleared and the already excluded
 * instances are copied into a session temporary table before the loop. Each batch runs through
 * SwClassificationSynchronizer and writes audit entries when a user is given. It includes the
 * instances, sets their confirm status to true, queues aggregation requests and commits, until a
 * batch reports zero processed instances.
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
 * Action that includes program instances.
 * 
 *
 */
public class IncludeProductsAction extends AbstractAction {

    /**
     * Copyright statement.
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASSNAME = IncludeProductsAction.class.getName();
    
    /**
     * Key that selects the instances to work on in every DAO call of this action.
     */
    private final long sessionKey;
    /**
     * When null, audit trail updates are skipped and the include itself still runs.
     */
    private final Long userId;

    /**
     * Construct action.
     */
    public IncludeProductsAction(long sessionKey, Long userId) {
        this.sessionKey = sessionKey;
        this.userId = userId;
    }

    @Override
    protected void doAction() throws SlmException {
        LT.enter(CLASSNAME, "doAction");
        // Validation runs first so that unknown IDs raise an exception before any instance is
        // included.
        validateProdInvsCorrectness();
        includeProducts();     
        LT.exit(CLASSNAME, "doAction");
    }

    private void includeProducts() throws SlmException {
        LT.debug("Include products - begin.");
        
        final ExcludeProductsDAO epDAO = DAOFactory.getOrCreate(ExcludeProductsDAO.class);
        // Cleared before the excluded set is read and before any batch runs.
        epDAO.clearTempBundleIdsForInclude(sessionKey);
        
        int processed = 0;
        int currentlyProcessed = 0;
        // Read once before the loop, so the set holds instances excluded before this action
        // started.
        final Set<Long> prodInvIdsForAggrPendingsGeneration = epDAO.getExcludedInstances(sessionKey);
        // The temp table is closed on both normal exit and failure, and an SQLException from
        // creating or closing it is turned into an SlmException below.
        try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), prodInvIdsForAggrPendingsGeneration)) {
            final String tableWithAlreadyExcludedInstances = tmpTable.getTableName();
            do {
                SoftwareClassificationsDAO scDAO = DAOFactory.getOrCreate(SoftwareClassificationsDAO.class);
                Set<Long> processingIds = scDAO.getProcessingProdInvs(sessionKey);
                currentlyProcessed = SwClassificationSynchronizer.getInstance().synchronize(processingIds, sessionKey, () -> {
                    // Uses IncludingJoin.YES, unlike the exclude action. It is built before the
                    // include runs and reused for the audit trail and aggregation requests.
                    final String alreadyExcludedInstancesQuery = scDAO.getQueryWithIdsFromTempBundlesIds(sessionKey, tableWithAlreadyExcludedInstances, SoftwareClassificationsDAO.IncludingJoin.YES);
                    
                    if ( userId != null ) {
                        final AuditTrailSCDAO atscDAO = DAOFactory.getOrCreate(AuditTrailSCDAO.class);
                        atscDAO.updateAuditTrailForInclude(userId, alreadyExcludedInstancesQuery);
                        // The last argument is true, matching the confirm status set on the
                        // included instances below.
                        atscDAO.updateAuditTrailForConfirmOfExcluded(sessionKey, userId, false, true);
                    }
                            
                    epDAO.includeProducts(sessionKey);
                    // Unlike exclusion, the confirm status is always true here.
                    DAOFactory.getOrCreate(ConfirmAssignmentsDAO.class).changeConfirmStatusOfExcludedInstances(sessionKey, true);
                    AggrPendingBO.createRequestsForExcludedOrIncludedInvenories(alreadyExcludedInstancesQuery, false);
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
        LT.debug("Include products instances - end.");
    }
      
    /**
     * Covers all processing IDs of the session at once. The result leaves the lambda through a
     * one-element list because a lambda can only capture effectively final locals.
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
