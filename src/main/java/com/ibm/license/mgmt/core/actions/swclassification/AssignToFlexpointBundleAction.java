/*
 * Assigns software instances, identified by product inventory IDs in a working table, to a
 * flexpoint bundle, or unassigns them when the bundle ID is 0. doSwClassificationAction first
 * validates the bundle, the instances and their bundle relations, then optionally drops invalid
 * IDs. It removes instances already in the target bundle and processes the rest in buckets: it
 * writes the audit trail, creates aggregation requests, changes the assignment and creates
 * requests again. setBundleId and setUserId must be called before the action runs; an unset bundle
 * ID means unassign.
 */
package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.bl.swclassification.FlexpointBundlesDetailBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.flexpoint.FlexpointBundleDAO;
import com.ibm.license.mgmt.dao.swclassification.AuditTrailSCDAO;
import com.ibm.license.mgmt.dao.swclassification.FlexpointBundlingOptionsDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;

public class AssignToFlexpointBundleAction extends SwClassificationAction
{
  /** Constant for the IBM® copyright */
  final static String COPYRIGHT = Copyright.COPYRIGHT;

  private static final String CLASSNAME = AssignToFlexpointBundleAction.class.getName();

  /**
   * Zero is the unassign case: it selects the unassign audit trail entry and skips both the bundle
   * existence check and the bundle relation check.
   */
  private long      bundleId;
  private Long      userId      = null;

  private FlexpointBundlingOptionsDAO fboDAO = null;
  private AuditTrailSCDAO             atscDAO = null;

  public AssignToFlexpointBundleAction(List<Long> prodInvIds)
      throws SlmException
  {
    super(prodInvIds);
    fboDAO = DAOFactory.getOrCreate(FlexpointBundlingOptionsDAO.class);
    atscDAO = DAOFactory.getOrCreate(AuditTrailSCDAO.class);
  }

  @Override
  protected void doSwClassificationAction(String tableName)
      throws SlmException
  {
    LT.enter(CLASSNAME, "doSwClassificationAction");

    validate(tableName, skipInvalid);
    if (skipInvalid) {
      removeInvalidIdsFromProcessing(tableName);
    }
    // Rows already in the target bundle are removed first, so the audit trail and aggregation
    // requests below are written only for rows whose assignment actually changes.
    process(tableName, tableWithIds -> tmpDAO.removeIfAlreadyAssignedToBundle(tableWithIds, bundleId));
    processInBuckets(tableName, tableWithIds -> {
      if (bundleId == 0) {
        atscDAO.updateAuditTrailForUnssignFromFlexpoint(tableWithIds, userId);
      } else {
        atscDAO.updateAuditTrailForAssignToFlexpoint(tableWithIds, userId, bundleId);
      }
          
      // The same request call runs before and after assignToFlexpointBundle, so it sees each row's
      // bundle on both sides of the change.
      AggrPendingBO.createRequestsForChangedFlexpointBundle(tableWithIds);
      fboDAO.assignToFlexpointBundle(tableWithIds, bundleId);
      AggrPendingBO.createRequestsForChangedFlexpointBundle(tableWithIds);
      AggrPendingBO.createRequestsForIdsInTemp(tableWithIds);  
    });
    
    LT.exit(CLASSNAME, "doSwClassificationAction");
  }

  private void validate(String tableName, boolean skipInvalid) throws SlmException {
      LT.debug("Validation of bundle existence");
      validateBundleExistence();
      LT.debug("Validation of existence ADM.PROD_INV.IDs");
      validateProdInvsCorrectness(tableName, skipInvalid);
      LT.debug("Validation if all PROD_INVs can be assigned to given bundle");
      validateBundleRelationExistence(tableName, skipInvalid);
  }

  private void validateProdInvsCorrectness(String tableName, boolean skipInvalid) throws SlmException {
      process(tableName, tableWithIds -> {
          validateProdInvExistence(tableWithIds, skipInvalid);
          validateSuppression(tableWithIds, skipInvalid);
          validateBranchExistence(tableWithIds, skipInvalid);
      });
  }

  /**
   * Runs over the whole table; when some instance has no relation to the bundle it logs a warning
   * and throws CODDB2102E, unless skipInvalid is set, in which case processing goes on.
   */
  private void validateBundleRelationExistence(String tableName, boolean skipInvalid) throws SlmException {
      if (bundleId == 0) {
          return;
      }
      process(tableName, tableWithIds -> {
          if (!FlexpointBundlesDetailBO.isBundleRelationExistsForAll(tableWithIds, bundleId)) {
              LT.warning("Some of instances have no bundle relation with flexpoint offering");
              if (!skipInvalid) {
                  throw new SlmException("CODDB2102E");
              }
          }
      });
  }

  private void validateBundleExistence() throws SlmException {
      if (bundleId == 0) {
          return;
      }
      FlexpointBundleDAO fbDAO = DAOFactory.getOrCreate(FlexpointBundleDAO.class);
      try {
          fbDAO.load(bundleId);
      } catch (SlmException e) {
          // Keeps the original error code but replaces the arguments with the bundle ID, for
          // example "bundleId" and 42; the caught exception itself is not passed on.
          throw new SlmException(e.getErrorCode(), new Object[]{"bundleId", Long.valueOf(bundleId)});
      }
  }

  public void setBundleId(long bundleId)
  {
    this.bundleId = bundleId;
  }

  public long getBundleId()
  {
    return bundleId;
  }

  public Long getUserId() 
  {
     return userId;
  }
  
  public void setUserId(Long userId)
  {
     this.userId = userId;
  }
}
