package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.bl.sam.AuditTrailsBO;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggrPendingDAO;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitleReleasesDAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.dao.swinventory.BranchDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.ProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.SoftwareInstanceMembershipDAO;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 *  This action is dedicated for adding an software instance to more products.
 *  This means that among given bundle ids there is new bundle/product
 *  that an instance will be added to.
 *
 *</p>
 */
public class AddInstanceToMultipleProductsAction extends AbstractAction {

    /** Copyright */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /** Tracer Classname */
    private static final String CLASSNAME = AddInstanceToMultipleProductsAction.class.getName();

    /** The bundles ids we want to add an instance to */
    private Set<Long> releaseIds;

    /** The instance id that will define the data to be inserted into instances */
    private long prodInvId;

    /** We compare new and current (when we started) timestamp
     * to check if an instance was changed
     */
    private Timestamp updateTime = DBUtility.GMT_MAX_END_TIMESTAMP;

    /**
     * The list of records we tried to process, but we failed.
     * The list is used to prepare the error message.
     */
    private long[] notProcessedReleases = null;

    /** List of aggr_pending records to be inserted at the end of the action. */
    private List<AggrPendingDAO.AggrPendingVO> aggrVoList;

    /** List of all branches (of a component in question). */
    private Map<Long, BranchDAO.BranchVO> allBranches;

    /** Current user. */
    private Long userId = null;

    /**
     * List of modified instances ids for the update audit trail process.
     */
    private Set<Long> addedProdInvs = new HashSet<Long>();

    /**
     * List of instances that were confirmed or shared during adding instances
     * and will be added to audit trail log.
     */
    private Set<Long> confirmedProdInvs = new HashSet<Long>();

    /**
     * Performs the action.
     *
     * @throws SlmException when an error occurs
     *         during the action performing.
     */
    protected void doAction() throws SlmException {
        LT.enter(CLASSNAME, "doAction");

        aggrVoList = new ArrayList<AggrPendingDAO.AggrPendingVO>();


        //retrieve VO for prodInv from DB, using prodInvId
        ExtendedProductInventoryDAO epiDAO =
            (ExtendedProductInventoryDAO) DAOFactory.getOrCreate(ExtendedProductInventoryDAO.class);

        ExtendedProductInventoryDAO.ExtendedProductInventoryVO prodInv =
            (ExtendedProductInventoryDAO.ExtendedProductInventoryVO) epiDAO.load(prodInvId);

        BranchDAO branchDAO = (BranchDAO) DAOFactory.getOrCreate(BranchDAO.class);
        // The map is read by release id throughout this class (get, remove and put all take a
        // release id), so each release maps to one branch of the instance's component.
        allBranches = branchDAO.loadAllByComponent(prodInv.getComponentId());

        /*
         * The branch we will bundle the instance to will be added anyway,
         * so it's better to remove it now, and in case it appeared in DB
         * it will be added again to the map
         */
        allBranches.remove(prodInv.getReleaseId());

        // If the instance's own branch is found, it becomes the entry for the instance's release,
        // replacing whatever the component lookup returned. If not found, that release stays out
        // of the map and is later treated like any release without a branch.
        BranchDAO.BranchVO originalBranch = (BranchDAO.BranchVO) branchDAO.findById(prodInv.getBranchId());
        if(originalBranch != null) {
            allBranches.put(prodInv.getReleaseId(), (BranchDAO.BranchVO) branchDAO.findById(prodInv.getBranchId()));
        }

        //validate prodInv from DB and fill the notProcessedReleases if necessary
        validate(prodInv);

        // find instances with the same path
        List<ProductInventoryDAO.ProductInventoryVO> prodInvList =((ProductInventoryDAO)
                DAOFactory.getOrCreate(ProductInventoryDAO.class))
                .findByComputerBranchPath(prodInv.getComputerId(),
                        prodInv.getBranchId(), prodInv.getFilePathId());

        for (ProductInventoryDAO.ProductInventoryVO vo : prodInvList) {
            // add instance to multiple products
            addInstanceToMultipleProducts(releaseIds, vo);
        }

        // Runs after the adding loop, so new rows whose releases are in releaseIds survive. Every
        // other instance at the same computer, component and path whose release is not in
        // releaseIds is deleted.
        removeOrCloseNoLongerAssigned(prodInv);

        //check and modify shared flag for instances located at the same computer and path
        checkAndModifySharedFlag(prodInv);

        //add all AggrPendingVO objects to DB
        if (aggrVoList.size() != 0) {
            // Inserted once, after all adds and removals, so requests from both phases go in
            // together.
            AggrPendingBO.insertAll(aggrVoList);
        }

        //Audit trail
        if (userId != null && addedProdInvs.size() > 0) {
            AuditTrailsBO.updateAuditTrailForMSIConfirmAndShare(userId,
                    5, addedProdInvs);
            // Confirmations are logged only when at least one instance was added, since this call
            // sits inside the addedProdInvs check.
            AuditTrailsBO.updateAuditTrailForMSIConfirmAndShare(userId,
                    4, confirmedProdInvs);
        }

        // clear applicable bundles status cache in order to force status recalculation
        BundlingStatusDAO.clearCache();

        LT.exit(CLASSNAME, "doAction");
    }

    /**
     * Check if prodInv matches the conditions to execute the the action.
     *
     * @param prodInvVO - product inventory object
     * @throws SlmException when the passed product inventory is not valid
     */
    private void validate(ExtendedProductInventoryDAO.ExtendedProductInventoryVO prodInvVO) throws SlmException {

        //Checking if there are more then 1 release found
        if (allBranches == null || allBranches.size()<2) {
            // Counts branches after the adjustment above, so the instance's own release counts as
            // one of the two needed.
            LT.debug("There is no product to share the instance");
            throw new SlmException(
                    "CODDB2102E", new Object[] {"prodInv",
                                            Long.valueOf(prodInvVO.getOid())
                    });
        }
        //Checking if the instance was changed concurrently
        if (prodInvVO.getLastModified().getTime() > updateTime.getTime()) {
            LT.error("The instance with ID=" + prodInvVO.getOid()
                    + " was updated concurrently.");
            throw new SlmException(
                "CODDB3020E", new Object[] {"prodInv",
                                        Long.valueOf(prodInvVO.getOid())
                });
        }

        // checking if releases exist
        validateReleasesExistence();

        /*
         * Every given release must have a branch of the instance's component.
         */
        Set<Long> foundReleases = new HashSet<Long>();
        for (BranchDAO.BranchVO vo : allBranches.values()) {
            foundReleases.add(vo.getReleaseId());
        }
        // Copied so removeAll leaves releaseIds untouched; what remains are the given releases
        // that have no branch of this component.
        Set<Long> cloneBundleIds = new HashSet<Long>(releaseIds);
        cloneBundleIds.removeAll(foundReleases);

        if(cloneBundleIds != null && cloneBundleIds.size() > 0) {
            List<Long> notProcessedReleases =  new ArrayList<Long>();
            for (Long id : cloneBundleIds) {
                LT.error("Relase with ID=" + id + " has no common branch with component="
                        + prodInvVO.getComponentId());
                notProcessedReleases.add(id);
            }

            if (notProcessedReleases.size() > 0) {
                setNotProcessedRecordsArray(notProcessedReleases);
                LT.error("Product inventory record has no valid branch with at least one " +
                        "given release.");
                throw new SlmException(
                    "CODDB2102E");
            }
        }
    }

    /**
     * Checks releases' existence in DB.
     *
     * @throws SlmException if at least one of releases ids in table #RELEASE_IDS doesn't exists
     * or bundles table is empty.
     */
    private void validateReleasesExistence() throws SlmException {
        // A null or empty release set is rejected here, so later loops over releaseIds can run
        // without a null check.
        if (null != releaseIds && 0 != releaseIds.size()) {
            SoftwareTitleReleasesDAO strDAO =
                (SoftwareTitleReleasesDAO) DAOFactory.getOrCreate(SoftwareTitleReleasesDAO.class);

            List<SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO> voList = strDAO.findByIds(releaseIds);

            Set<Long> foundIds = new HashSet<Long>(releaseIds.size());
            for (SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO vo : voList) {
                foundIds.add(vo.getOid());
            }
            List<Long> notProcessedReleases =  new ArrayList<Long>();
            // Every missing id is collected before throwing, so the error lists all of them, not
            // only the first.
            for (long id : releaseIds) {
                if (!foundIds.contains(id)) {
                    LT.error("Release with ID=" + id
                            + " was not found in DB.");
                    notProcessedReleases.add(id);
                }
            }

            if (notProcessedReleases.size() > 0) {
                setNotProcessedRecordsArray(notProcessedReleases);
                LT.error("At least one of given RELEASE_ID was not found in DB.");
                throw new SlmException(
                    "CODDB2002E", new Object[] {"software release",
                    Arrays.toString(notProcessedReleases.toArray())
                });
            }
        } else {
            LT.error("Empty releases table.");
            throw new SlmException(
                "CODDB2002E", new Object[] {"software bundle",
                "null"
            });
        }
    }

    /**
     * Stores the given ids as the not processed releases.
     *
     * @param notProcessedProdInvs ids of the releases that could not be processed
     */
    private void setNotProcessedRecordsArray(List<Long> notProcessedProdInvs) {
        // Keeps the list order; stays null unless a validation fails.
        this.notProcessedReleases = new long[notProcessedProdInvs.size()];
        for (int i = 0; i < notProcessedProdInvs.size(); i++) {
            notProcessedReleases[i] = notProcessedProdInvs.get(i);
        }
    }

    /**
     * Removes instances with the same computer, component and path
     * which are not associated with any of the given releases,
     * together with their computer group memberships.
     *
     * @param vo - product inventory to associate additional instances with the releases from
     * releaseIds set.
     * @throws SlmException
     */
    private void removeOrCloseNoLongerAssigned(ExtendedProductInventoryDAO.ExtendedProductInventoryVO vo)
            throws SlmException {
        //list of deleted and closed instances for audit trial logging
        Set<Long> deletedProdInvs = new HashSet<Long>();
        ExtendedProductInventoryDAO epiDAO =
            (ExtendedProductInventoryDAO) DAOFactory.getOrCreate(ExtendedProductInventoryDAO.class);

        ProductInventoryDAO piDAO = (ProductInventoryDAO) DAOFactory.getOrCreate(ProductInventoryDAO.class);

        //here we get all instances with the same computer, component and path
        List<ExtendedProductInventoryDAO.ExtendedProductInventoryVO> prodInvVOList =
                epiDAO.findByComputerComponentPathUnsigned(vo.getComputerId(), vo.getComponentId(),
                        vo.getPath());

        for (ExtendedProductInventoryDAO.ExtendedProductInventoryVO prodInv : prodInvVOList) {
            /*
             * if prodInv is not related with any of the given releases we remove it.
             */
            if (!releaseIds.contains(prodInv.getReleaseId())) {
                /*
                 * Here we need to check if the prodInv has related bundle which is charged
                 */
                BranchDAO.BranchVO b = allBranches.get(prodInv.getReleaseId());
                // Re-aggregation requests read the instance's group memberships, so they must be
                // built here, before removeInstanceMemberships deletes those memberships below.
                if (b != null && b.getIsCharged()) {
                    //create re-aggregation requests for prodInvs
                    generateReaggregationRequests(prodInv.getOid(), prodInv.getProductId(),
                            prodInv.getMetricId(), prodInv.getStartTime(), prodInv.getEndTime(),
                            aggrVoList);
                }
                deletedProdInvs.add(prodInv.getOid());
            }
        }

        // Audit trail
        if (userId != null && deletedProdInvs.size() > 0) {
            // adding current instances to the log
            AuditTrailsBO.updateAuditTrailForMSIConfirmAndShare(userId,
                    6, deletedProdInvs);
            // looking for last valid instance (with endtime = max ) id
            long lastNotDeletedId = -1;
            // Picks the last kept instance in list order whose end time is the max timestamp. If
            // none has it, the first kept instance is used. Example: kept [A(t1), B(max), C(max)]
            // gives C; kept [A(t1), B(t2)] gives A.
            for (ExtendedProductInventoryDAO.ExtendedProductInventoryVO epivo : prodInvVOList) {
                if (!deletedProdInvs.contains(epivo.getOid())) {
                    if ((epivo.getEndTime().getTime() == DBUtility.GMT_MAX_END_TIMESTAMP.getTime()) ||
                            (lastNotDeletedId == -1)) {
                        lastNotDeletedId = epivo.getOid();
                    }
                }
            }
            // the removed instances are logged only if an instance remains
            if (lastNotDeletedId != -1) {
                // adding removed instances to the audit trail log
                AuditTrailsDAO atDAO = (AuditTrailsDAO) DAOFactory.getOrCreate(AuditTrailsDAO.class);
                // Must run before deleteAllByIds, while the removed rows can still be linked to
                // the remaining instance.
                atDAO.updateAuditTrailForDeletedProdInvs(lastNotDeletedId, deletedProdInvs);
            }
        }

        // delete instances
        piDAO.deleteAllByIds(deletedProdInvs);

        // delete memberships for deletedProdInv
        removeInstanceMemberships(deletedProdInvs);
    }

    /**
     * Checks if all existing instances have the same branch, and if yes sets
     * shared flag to false for all of them.
     *
     * @param vo - any instance vo that belongs to checked instances list.
     *
     * @throws SlmException when an error occurs
     *         during the action performing.
     */
    private void checkAndModifySharedFlag(ExtendedProductInventoryDAO.ExtendedProductInventoryVO vo)
            throws SlmException {
        List<ExtendedProductInventoryDAO.ExtendedProductInventoryVO> list =
            ((ExtendedProductInventoryDAO) DAOFactory.getOrCreate(
                        ExtendedProductInventoryDAO.class)).findByComputerComponentPathUnsigned(
                            vo.getComputerId(), vo.getComponentId(), vo.getPath());

        Set<Long> distinctBranches = new HashSet<Long>();

        for (ExtendedProductInventoryDAO.ExtendedProductInventoryVO voo : list) {
            distinctBranches.add(voo.getBranchId());
        }
        // Runs after the deletions, so only the remaining instances are counted. A single branch
        // means no sharing is left. An empty list gives zero branches and nothing is changed.
        if (distinctBranches.size() == 1) {
            //set all of them to shared = false
            ProductInventoryDAO dao =
                (ProductInventoryDAO) DAOFactory.getOrCreate(ProductInventoryDAO.class);

            for (ExtendedProductInventoryDAO.ExtendedProductInventoryVO epivo : list) {
                // The list holds extended VOs, so each instance is loaded as a plain
                // ProductInventoryVO before it is updated.
                ProductInventoryDAO.ProductInventoryVO loadedInstance =
                    (ProductInventoryDAO.ProductInventoryVO) dao.load(epivo.getOid());
                loadedInstance.setIsShared(false);
                dao.update(loadedInstance);
            }
        }
    }

    /**
     * <p>
     *  This method creates records for the adding instance with the same data
     *  for all releases the instance isn't assigned.
     *
     *  The method doesn't check if the releases are connected with the same product,
     *  it's just not issue in these cases. Only ProdInvID is different in data.
     *
     *  Corresponding aggr_pending requests are also generated where needed.
     *
     * <p>
     * @param newReleasesIds - list of bundle ids we want to add the instance to
     * @param vo - the instance we want to add to multiple products
     * @return id if the processed instance
     * @throws SlmException
     */
    private long addInstanceToMultipleProducts(Set<Long> newReleasesIds, ProductInventoryDAO.ProductInventoryVO vo)
    throws SlmException {

        ProductInventoryDAO piDAO =  (ProductInventoryDAO) DAOFactory.getOrCreate(ProductInventoryDAO.class);

        long prodInvId = vo.getOid();

        // set 'confirmation' state. Necessary for audit trail log
        if (!vo.getIsConfirmed()){
            // Recorded from the state before any update in this action, so an instance is logged
            // as confirmed only if it was unconfirmed on entry.
            confirmedProdInvs.add(prodInvId);
        }

        for (Long newReleaseId : newReleasesIds) {

            BranchDAO.BranchVO newBranch = allBranches.get(newReleaseId);

            if(newBranch != null) {
                // The vo is changed in place on each pass, and copyInstance takes its branch from
                // it, so each inserted copy carries the target release's branch. After the loop
                // the vo holds the branch of the last release handled.
                vo.setBranchId(newBranch.getOid());

                // An existing instance with the same computer, component, release, path, start and
                // end time is reused instead of inserting a duplicate. The branch is not part of
                // this match.
                ProductInventoryDAO.ProductInventoryVO founded = piDAO.findEqualAsThePassedOne(vo.getComputerId(), vo.getComponentId(),
                        newReleaseId, vo.getPathId(), vo.getStartTime(), vo.getEndTime());

                if (founded != null) {
                    if (!founded.getIsConfirmed()){
                        confirmedProdInvs.add(founded.getOid());
                    }
                    // An already shared match is left as it is. Its confirmation was still
                    // recorded above if it was unconfirmed.
                    if (!founded.getIsShared()) {
                        /*
                         *  Here we share the software instance and confirm it,
                         *  if the instance is already exists
                         */
                        founded.setBundleType(BundleType.COMPLEX_USER_DEFINED.getDbValue());
                        founded.setIsShared(true);
                        founded.setConfidenceLevel((short) 100);
                        founded.setIsConfirmed(true);
                        piDAO.save(founded);
                    }
                } else {
                    // insert the new software instance
                    vo.setIsShared(true);
                    ProductInventoryDAO.ProductInventoryVO newProdInvVO = copyInstance(vo);
                    // copyInstance leaves the start time unset, so it is copied here.
                    newProdInvVO.setStartTime(vo.getStartTime());
                    piDAO.insert(newProdInvVO);

                    //Add computer groups membership
                    insertInstanceMemberships(vo.getOid(), newProdInvVO.getOid());

                    // update audit trail log
                    addedProdInvs.add(newProdInvVO.getOid());
                    //confirmed too, because it will appear in topology
                    confirmedProdInvs.add(newProdInvVO.getOid());

                    //create ReaggrRequest for prodInv, if it's necessary too
                    if (newBranch.getIsCharged()) {
                        // The source instance's id is used to find groups; the new copy has the
                        // same groups. Product and metric come from the target release's branch.
                        generateReaggregationRequests(
                                vo.getOid(), allBranches.get(newReleaseId).getProductId(),
                                allBranches.get(newReleaseId).getMetricId(),
                                vo.getStartTime(), vo.getEndTime(), aggrVoList);
                    }
                }
            }
        }

        // This is always the source instance's id, never the id of an inserted copy.
        return prodInvId;
    }

    /**
     * Generates and add to result list re-aggregation request VOs
     * for specified launch period for each group the instance is assigned to.
     *
     * @param prodInvId id of the instance processed
     * @param productId the id of charged bundle that instance is assign to
     * @param metricId the id of metric for the charged bundle
     * @param startTime the period's start time
     * @param endTime the period's end time
     * @param resultList the list to add aggr request VOs to
     * @throws SlmException if an error occurs
     */
    private void generateReaggregationRequests(long prodInvId, long productId, short metricId,
            Timestamp startTime, Timestamp endTime, List<AggrPendingDAO.AggrPendingVO> resultList)
            throws SlmException {
        SoftwareInstanceMembershipDAO dao = (SoftwareInstanceMembershipDAO)
                DAOFactory.getOrCreate(SoftwareInstanceMembershipDAO.class);
        Set<Long> groups = dao.getComputerGroupsForInstance(prodInvId);

        // One request per group the instance belongs to; an instance with no groups adds nothing.
        for (Long groupId : groups) {
            AggrPendingDAO.AggrPendingVO aggrVo = new AggrPendingDAO.AggrPendingVO();

            aggrVo.setProductId(productId);
            aggrVo.setMetricId(metricId);
            aggrVo.setGroupId(groupId);
            aggrVo.setStartDate(startTime);
            aggrVo.setEndDate(endTime);

            resultList.add(aggrVo);
        }
    }

    /**
     * This method adds rows in software instance membership table
     * for new instance id where oldProdInvId attribute is the same
     * as old instance's prodInvId.
     *
     * @param oldProdInvId Old ProdInvId
     * @param newProdInvId New ProdInvId
     *
     * @throws SlmException SlmException
     */
    private void insertInstanceMemberships(long oldProdInvId, long newProdInvId)
    throws SlmException {
        SoftwareInstanceMembershipDAO simDAO =
            (SoftwareInstanceMembershipDAO) DAOFactory.getOrCreate(SoftwareInstanceMembershipDAO.class);

        //Retrieve group IDs for old instance id
        Set<Long> groups = simDAO.getComputerGroupsForInstance(oldProdInvId);
        //Create VO and add to list
        List<DAO.PersistentVO> toAdd = new LinkedList<DAO.PersistentVO>();
        for (Long groupId : groups) {
            toAdd.add(new SoftwareInstanceMembershipDAO.SoftwareInstanceMembershipVO(newProdInvId,
                    groupId.longValue()));
        }
        //Save list to DB using insertAll
        simDAO.insertAll(toAdd);
    }

    /**
     * remove computerGroups membership for deleted instances.
     *
     * @param deletedProdInvs - deleted instances ids
     * @throws SlmException if any of operations fails
     */
    private void removeInstanceMemberships(Set<Long> deletedProdInvs) throws SlmException {
        SoftwareInstanceMembershipDAO simDAO =
            (SoftwareInstanceMembershipDAO) DAOFactory.getOrCreate(
                SoftwareInstanceMembershipDAO.class);
        simDAO.deleteForProdInvs(deletedProdInvs);
    }

    /**
     * Copies the vo without prodInvId and startTime, marking the copy
     * as a shared, confirmed, user defined bundle instance.
     *
     * @param oldVO - product inventory vo we copy the attributes
     * data from
     *
     * @return the new, not yet persisted instance vo
     */
    private static ProductInventoryDAO.ProductInventoryVO copyInstance(ProductInventoryDAO.ProductInventoryVO oldVO) {

        // Start time and oid are left unset; the caller sets the start time and the insert
        // provides the oid.
        ProductInventoryDAO.ProductInventoryVO newVO = new ProductInventoryDAO.ProductInventoryVO();

        newVO.setBranchId(oldVO.getBranchId());
        newVO.setComponentId(oldVO.getComponentId());
        newVO.setComputerId(oldVO.getComputerId());
        newVO.setScanTemplateId(oldVO.getScanTemplateId());
        newVO.setPathId(oldVO.getPathId());
        newVO.setBundleType(BundleType.COMPLEX_USER_DEFINED.getDbValue());
        newVO.setEndTime(oldVO.getEndTime());
        newVO.setConfidenceLevel((short) 100);
        newVO.setIsShared(true);
        // the software instance added by the user should be confirmed.
        newVO.setIsConfirmed(true);
        newVO.setBundleRules(oldVO.getBundleRules());
        newVO.setInstanceHash(oldVO.getInstanceHash());
        newVO.setVersionId(oldVO.getVersionId());

        return newVO;
    }

    /**
     *
     * @param bundleIds value to set
     */
    public void setReleaseIds(long[] bundleIds) {
        this.releaseIds = CollectionUtils.toSet(bundleIds);
    }

    /**
     *
     * @param prodInvId value to set
     */
    public void setProdInvId(long prodInvId) {
        this.prodInvId = prodInvId;
    }

    /**
     *
     * @param updateTime value to set
     */
    public void setUpdateTime(Timestamp updateTime) {
        // Compared with the instance's last-modified time in validate; a later modification aborts
        // the action.
        this.updateTime = updateTime;
    }

    /**
     * Get the userId.
     *
     * @return userId value
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * Set the userId.
     *
     * @param userId value to set
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
