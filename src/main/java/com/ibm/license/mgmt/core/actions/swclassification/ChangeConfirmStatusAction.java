/*
 * Confirms or unconfirms the software instances registered under a software classification session
 * key. doAction first validates the session's product inventory IDs: it fails when any ID is
 * missing and records those without a valid branch. changeConfirmAction then repeatedly takes the
 * session's pending IDs and, under SwClassificationSynchronizer, flags them, writes the audit
 * trail, marks them processed and commits, until a pass processes nothing. The session key,
 * unconfirm flag and user ID are set through setters before running, and notProcessedRecords
 * reports rejected IDs afterwards.
 */
package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.swclassification.AuditTrailSCDAO;
import com.ibm.license.mgmt.dao.swclassification.ConfirmAssignmentsDAO;
import com.ibm.license.mgmt.dao.swclassification.SoftwareClassificationsDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.synchronization.SwClassificationSynchronizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ChangeConfirmStatusAction extends AbstractAction
{
  /** Constant for the IBM® copyright */
  final static String COPYRIGHT  = Copyright.COPYRIGHT;

  private static final String CLASSNAME = ChangeConfirmStatusAction.class.getName();
  
  private long sessionKey;

  /**
   * Null when every ID passed validation; otherwise it holds either the missing IDs, set just
   * before the exception, or the IDs without a valid branch.
   */
  private long[] notProcessedRecords = null;
  /**
   * False confirms and true unconfirms; the flag is passed unchanged to the bundle ID clearing,
   * the status change and the audit trail.
   */
  private boolean unconfirm          = false;
  private Long userId           = null;

  @Override
  protected void doAction() throws SlmException
  {
    LT.enter(CLASSNAME, "doAction");

    validate();
    changeConfirmAction();

    LT.exit(CLASSNAME, "doAction");
  }

  protected void validate() throws SlmException {
      LT.debug("Validation of existence ADM.PROD_INV.IDs");
      validateProdInvsCorrectness();
  }
  
  protected void changeConfirmAction() throws SlmException
  {
    SoftwareClassificationsDAO scDAO = DAOFactory.getOrCreate(SoftwareClassificationsDAO.class);
    ConfirmAssignmentsDAO caDAO = DAOFactory.getOrCreate(ConfirmAssignmentsDAO.class);
    AuditTrailSCDAO atscDAO = DAOFactory.getOrCreate(AuditTrailSCDAO.class);
    
    int currentlyProcessed = 0;
    LT.debug("Change confirm instances - begin.");
    
    // Clears temporary list of bundle IDs
    scDAO.clearTempBundleIds(sessionKey, unconfirm);
    
    int processed = 0;
    // The loop ends on the first pass whose block returns 0; if passes process 500, 500 and 200
    // instances, a fourth pass returns 0 and processed ends at 1200.
    do {
        // Process the instances of the session under a lock until none are left
        Set<Long> processingIds = scDAO.getProcessingProdInvs(sessionKey);
        currentlyProcessed = SwClassificationSynchronizer.getInstance().synchronize(processingIds, sessionKey, () -> {
                    // Flag instances as (un)confirmed
                    caDAO.changeConfirmStatusOfInstances(sessionKey, unconfirm);

                    // Update audit trail
                    atscDAO.updateAuditTrailForConfirm(sessionKey, userId, unconfirm);

                    // Update the list of processed IDs in SC session
                    int processedInstances = scDAO.updateProcessedProdInvIds(sessionKey);
                    // Each pass commits on its own, so passes finished before a failure stay
                    // committed; a failed commit is rolled back and raised as CODDB2005E.
                    try {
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
    
    LT.debug("Change confirm instances - end.");
  }

  private void validateProdInvsCorrectness() throws SlmException
  {
    SoftwareClassificationsDAO scDAO = DAOFactory.getOrCreate(SoftwareClassificationsDAO.class);
    // A one-element list carries the result out of the lambda, because a local variable assigned
    // inside it would have to be effectively final.
    List<SoftwareClassificationsDAO.InvalidProdInvs> invalidProdInvsList = new ArrayList<>(1);
    
    Set<Long> processingIds = scDAO.getAllProcessingProdInvs(sessionKey);
    // Runs once over all of the session's IDs, not only the pending ones, and the block's return
    // value of 0 is ignored.
    SwClassificationSynchronizer.getInstance().synchronize(processingIds, sessionKey, () -> {
        invalidProdInvsList.add(scDAO.validateProdInvs(sessionKey));
        return 0;
    });
    
    SoftwareClassificationsDAO.InvalidProdInvs invalidProdInvs = invalidProdInvsList.get(0);

    // If there is IDs missing in DB, we break execution through exception
    if (!invalidProdInvs.getNotExisting().isEmpty())
    {
      LT.error("At least one of given ADM.PROD_INV.IDs were not found in DB.");
      setNotProcessedRecordsArray(invalidProdInvs.getNotExisting());
      throw new SlmException("CODDB2002E",
        new Object[] { "prodInv", Arrays.toString(invalidProdInvs.getNotExisting().toArray())});
    }

    // Only reached when no ID is missing, so notProcessedRecords never mixes the two kinds of
    // rejected IDs.
    if (!invalidProdInvs.getNoValidBranch().isEmpty())
    {
      // We only notify about that situation and allow action of confirming instances to continue
      LT.error("The instances with the following IDs cannot be (un)confirmed because they have no valid branch ("
        + Arrays.toString(invalidProdInvs.getNoValidBranch().toArray()) + ").");
      setNotProcessedRecordsArray(invalidProdInvs.getNoValidBranch());
    }
  }

  private void setNotProcessedRecordsArray(List<Long> notProcessedProdInvs)
  {
    notProcessedRecords = new long[notProcessedProdInvs.size()];
    // Each Long is unboxed into the primitive array, so a null element would throw a
    // NullPointerException.
    for (int i = 0; i < notProcessedProdInvs.size(); i++)
      notProcessedRecords[i] = notProcessedProdInvs.get(i);
  }

  public long[] getNotProcessedRecords()
  {
    return notProcessedRecords;
  }

  public Long getUserId() 
  {
     return userId;
  }
  
  public void setUserId(Long userId)
  {
     this.userId = userId;
  }

  public void setSessionKey(long sessionKey)
  {
      this.sessionKey = sessionKey;
  }

  public long getSessionKey()
  {
      return sessionKey;
  }

  public void setUnconfirm(boolean unconfirm)
  {
     this.unconfirm = unconfirm;
  }
}
