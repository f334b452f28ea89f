/*
 * Lifts discovery suppression from the software instances registered under a session key. doAction
 * first fails with CODDB2002E if any of the session's product inventory IDs is missing.
 * suppressInstances then resets the temporary bundle IDs and loops over the pending IDs under
 * SwClassificationSynchronizer, writing the audit trail, setting branch IDs, unsuppressing,
 * changing the confirm status, creating aggregation requests and marking the rows processed. It
 * commits each pass until one processes nothing, and clears the bundling status cache at the end.
 */
package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.swclassification.AuditTrailSCDAO;
import com.ibm.license.mgmt.dao.swclassification.ConfirmAssignmentsDAO;
import com.ibm.license.mgmt.dao.swclassification.SoftwareClassificationsDAO;
import com.ibm.license.mgmt.dao.swclassification.SuppressInstancesDiscoveryDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.synchronization.SwClassificationSynchronizer;

import java.util.Arrays;
import java.util.Set;

public class ClearInstancesSuppressionAction extends AbstractAction
{
  /** Constant for the IBM® copyright */
  final static String COPYRIGHT  = Copyright.COPYRIGHT;

  private static final String CLASSNAME = ClearInstancesSuppressionAction.class.getName();
  
  /**
   * Defaults to 0; setSessionKey must be called before doAction, since every DAO call below is
   * keyed by it.
   */
  private long sessionKey;
  /**
   * When null, both audit trail updates are skipped, while the rest of each pass still runs.
   */
  private Long userId = null;

  @Override
  protected void doAction() throws SlmException
  {
    LT.enter(CLASSNAME, "doAction");

    validateProdInvsCorrectness();
    suppressInstances();
      
    LT.exit(CLASSNAME, "doAction");
  }

  private void suppressInstances() throws SlmException
  {
    SoftwareClassificationsDAO scDAO = DAOFactory.getOrCreate(SoftwareClassificationsDAO.class);
    SuppressInstancesDiscoveryDAO sidDAO = DAOFactory.getOrCreate(SuppressInstancesDiscoveryDAO.class);
    ConfirmAssignmentsDAO cDAO = DAOFactory.getOrCreate(ConfirmAssignmentsDAO.class);
    AuditTrailSCDAO atscDAO = DAOFactory.getOrCreate(AuditTrailSCDAO.class);
    
    int currentlyProcessed = 0;
    LT.debug("Clear instances suppression - begin.");

    // Clears temporary list of bundle IDs for unsuppress
    sidDAO.clearTempBundleIdsForUnsuppress(sessionKey);
    
    int processed = 0;
    // Loops until a pass's block returns 0 processed instances; with passes of 300 and then 0,
    // processed ends at 300 after two passes.
    do {
        // Process the instances of the session under a lock until none are left
        Set<Long> processingIds = scDAO.getProcessingProdInvs(sessionKey);
        currentlyProcessed = SwClassificationSynchronizer.getInstance().synchronize(processingIds, sessionKey, () -> {
                if (userId != null) {
                     // Audit trail unsuppress
                     atscDAO.updateAuditTrailForUnsuppress(sessionKey, userId);
                     // Audit trail confirm
                     atscDAO.updateAuditTrailForConfirmOfSuppressed(sessionKey, userId, false, true);
                  }
                   
                // Set branch ID for unsuppressed instances
                sidDAO.setBranchIdForUnsuppressed(sessionKey);
                
                // Unsuppress instances
                sidDAO.unsuppressInstances(sessionKey);
                  
                // Confirm instances
                cDAO.changeConfirmStatusOfInstances(sessionKey, true);
                
                // Add requests for changed bundle IDs into "to be recalculated" list
                AggrPendingBO.createRequestsForProdInvsInTemp(scDAO.getQueryWithIdsFromTempBundlesIds(sessionKey));

                int processedInstances = scDAO.updateProcessedProdInvIds(sessionKey);
                // Commit after each iteration
                try {
                    // Each pass commits on its own, so earlier passes stay committed if a later
                    // one fails; a failed commit is rolled back and raised as CODDB2005E.
                    tm.commit();
                    return processedInstances;
                } catch (TransactionException e) {
                    tm.rollback();
                    throw new SlmException("CODDB2005E");
                }
            });

        processed += currentlyProcessed;
        LT.debug("" + processed + " instances have been processed so far.");
    } while (currentlyProcessed > 0);
    
    // Refresh cached bundling status
    BundlingStatusDAO.clearCache();
    LT.debug("Clear instances suppression - end.");
  }
  
  private void validateProdInvsCorrectness() throws SlmException
  {
    SoftwareClassificationsDAO scDAO = DAOFactory.getOrCreate(SoftwareClassificationsDAO.class);
    // Called directly rather than under SwClassificationSynchronizer, and only missing IDs are
    // checked, so instances without a valid branch do not stop the action here.
    SoftwareClassificationsDAO.InvalidProdInvs invalidProdInvs = scDAO.validateProdInvs(sessionKey);

    // If there is IDs missing in DB, we break execution through exception
    if (!invalidProdInvs.getNotExisting().isEmpty())
    {
      LT.error("At least one of given ADM.PROD_INV.IDs were not found in DB.");
      throw new SlmException("CODDB2002E", 
        new Object[] { "prodInv", Arrays.toString(invalidProdInvs.getNotExisting().toArray())});
    }
  }

  
  public void setSessionKey(long sessionKey)
  {
      this.sessionKey = sessionKey;
  }
  
  public void setUserId(Long userId)
  {
     this.userId = userId;
  }
}
