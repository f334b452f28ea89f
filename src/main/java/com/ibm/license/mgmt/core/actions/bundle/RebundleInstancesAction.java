package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.bl.swinventory.AutomaticBundleBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitleReleasesDAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.sam.ProductMetricDAO;
import com.ibm.license.mgmt.dao.swinventory.BranchDAO;
import com.ibm.license.mgmt.dao.swinventory.BranchDAO.BranchVO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.ExtendedProductInventoryVO;
import com.ibm.license.mgmt.dao.swinventory.TempUIRebundleInfoDAO.TempUIRebundleInfoVO;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains logic of action related to software instances bundling.
 *
 */
public class RebundleInstancesAction extends AbstractAction {
    /**
     * Every record that is rebundled, including reinstallations and ISOs, gets bundleId as its
     * target release and the same metricId.
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    private static final String CLASSNAME =
        RebundleInstancesAction.class.getName();
    
    /**
     * Target release ID: it is checked for existence, used for the branch check, and written as
     * the new release of every instance.
     */
    private long bundleId;
    private long[] prodInvIds;
    /**
     * Null until a check fails or SIMPLE instances are found; every call to
     * setNotProcessedRecordsArray replaces the whole array.
     */
    private long[] notProcessedRecords = null;
    private Long userId = null;
    /**
     * Null means rebundleAction reads the default metric of the target release.
     */
    private Short metricId;
    
    // Instances modified after this time are treated as concurrently updated
    private Timestamp updateTime = DBUtility.GMT_MAX_END_TIMESTAMP;


    @Override
    protected void doAction() throws SlmException {
        LT.enter(CLASSNAME, "doAction");
        // Validation must run first: on success it leaves the SIMPLE instances in
        // notProcessedRecords, and rebundleAction removes them from its work set.
        validate(true);
        rebundleAction();
        LT.exit(CLASSNAME, "doAction");
    }

    /**
     * Performs validation of given input params.
     * @param validBranchNeeded Tells if ProdInvs will be
     * validated against the release branch.
     * @throws SlmException If validation will fail.
     */
    protected void validate(boolean validBranchNeeded) throws SlmException {
        LT.debug("Validation of release existence");
        validateReleaseExistence();
        LT.debug("Validation of existence ADM.PROD_INV.IDs");
        validateProdInvsCorrectness(validBranchNeeded);
    }

    /**
     * Rebundles given ProdInvIds for given bundleId.
     * @throws SlmException
     */
    protected void rebundleAction() throws SlmException {
        // Read metric for this release.
        if (metricId == null) {
            Set<Long> releaseIds = new HashSet<Long>();
            releaseIds.add(bundleId);
            ProductMetricDAO productMetricDAO = 
                (ProductMetricDAO) DAOFactory.getOrCreate(ProductMetricDAO.class);
            Map<Long,?> defaultMetricsForReleases = 
                productMetricDAO.getDefaultMetricsForReleases(releaseIds);
            // If the release has no default metric, this is null, and unboxing it to short for
            // convertToTempRebundleInfoList throws a NullPointerException.
            metricId = (Short)defaultMetricsForReleases.get(bundleId);
        }
        
        // Create set of prodInvs for processing
        Set<Long> prodInvIdSet = CollectionUtils.toSet(prodInvIds);
        // After a successful validate, notProcessedRecords holds only SIMPLE instances, so they
        // are dropped here rather than rebundled.
        if (notProcessedRecords != null && notProcessedRecords.length > 0) {
            prodInvIdSet.removeAll(CollectionUtils.toSet(notProcessedRecords));
        }
        // Also reached when prodInvIds is empty; this returns without an error and without
        // clearing the cache.
        if (prodInvIdSet.isEmpty()) {
            LT.warning("All selected products are simple. Nothing will be rebundled.");
            return;
        }
        
        // DAOs
        ExtendedProductInventoryDAO prodInvDAO = 
            (ExtendedProductInventoryDAO)DAOFactory.
            getOrCreate(ExtendedProductInventoryDAO.class);
        
        // List to keep IDs of instances which cannot be processed
        List<Long> notProcessedProdInvs = new ArrayList<Long>();
        
        // Retrieve instances from DB including reinstallations and ISOs
        // if they exist
        List<ExtendedProductInventoryVO> prodInvs =
            prodInvDAO.findByIdsIncludingReinstallationsAndIso(prodInvIdSet);
        
        // Validate correctness of existing records (if they were changed
        // meanwhile by some other request or action)
        for (ExtendedProductInventoryVO prodInv : prodInvs) {
            // The loaded list also holds reinstallations and ISOs that were not requested; only
            // requested IDs are checked. With the default updateTime nothing is ever newer, so
            // this check only applies once the caller sets a time.
            if (prodInvIdSet.contains(prodInv.getOid()) && 
                    prodInv.getLastModified().getTime() > updateTime.getTime()) {
                LT.error("The instance with ID=" + prodInv.getOid() + " was updated concurrently.");
                notProcessedProdInvs.add(prodInv.getOid());
            }
        }
        // If any of processed prodInvs were updated meanwhile we will
        // not rebundle them
        if (notProcessedProdInvs.size() > 0) {
            // This replaces the SIMPLE IDs, so the report lists only the concurrently updated
            // instances.
            setNotProcessedRecordsArray(notProcessedProdInvs);
            throw new SlmException("CODDB3020E", new Object[] {"prodInv", 
                    Arrays.toString(notProcessedProdInvs.toArray())});
        }

        // Create list of TempUIRebundleInfo objects
        List <TempUIRebundleInfoVO> tempRebundleInfo = 
            this.convertToTempRebundleInfoList(bundleId, metricId, prodInvs);
        List<Long> releaseIds = new ArrayList<Long>(prodInvIdSet.size() + 1);
        releaseIds.add(bundleId);
        for (ExtendedProductInventoryVO vo: prodInvs) {
            releaseIds.add(vo.getReleaseId());
        }
        
        // Create the temp table once before rebundling.
        AutomaticBundleBO.createTempUIRebundleInfoTable();
        // Call the rebundler - entry point
        notProcessedProdInvs = AutomaticBundleBO.
            reassignInstancesWithoutConfidence(tempRebundleInfo, userId);
        // The rebundler returns the IDs it could not reassign; none of them are reported in the
        // exception parameters.
        if (notProcessedProdInvs.size() > 0) {
            setNotProcessedRecordsArray(notProcessedProdInvs);
            throw new SlmException("CODDB3020E");
        }
        
        // Reached only after a successful reassignment.
        BundlingStatusDAO.clearCache();
    }

    /**
     * Validates the correctness of given ProdInvIds.
     * @throws SlmException
     */
    private void validateProdInvsCorrectness(boolean validBranchNeeded) throws SlmException {
        // Duplicate IDs in prodInvIds collapse into one map key, so each missing ID is reported
        // once.
        ExtendedProductInventoryDAO prodInvDAO = 
            (ExtendedProductInventoryDAO)DAOFactory.
            getOrCreate(ExtendedProductInventoryDAO.class);
        BranchDAO branchDAO = 
            (BranchDAO)DAOFactory.getOrCreate(BranchDAO.class);
        
        // Put IDs of instances to map.
        Map<Long, Boolean> prodInvIdsMap = new HashMap<Long, Boolean>(prodInvIds.length);
        for (int i = 0; i < prodInvIds.length; i++) {
            prodInvIdsMap.put(prodInvIds[i], false);
        }
        List<ExtendedProductInventoryVO> extendedProdInvList = null;
        
        // Map for componentIds. The value tells if the component has a branch
        // with the given release.
        Map<Long, Boolean> componentIds = new HashMap<Long, Boolean>();
        // The branch check needs component and bundle type, so full records are loaded; otherwise
        // only the existence of the IDs is checked.
        if (validBranchNeeded) {
            // Retrieve instances for given IDs
            extendedProdInvList = prodInvDAO.loadAll(prodInvIdsMap.keySet());
            for (ExtendedProductInventoryVO vo : extendedProdInvList) {
                prodInvIdsMap.put(vo.getOid(), true);
                componentIds.put(vo.getComponentId(), false);
            }
        } else {
            // Retrieve only IDs of existing instances for given IDs.
            Set<Long> prodInvSet = prodInvDAO.checkIds(prodInvIdsMap.keySet());
            for (Long id: prodInvSet) {
                prodInvIdsMap.put(id, true);
            }
        }
            
        List<Long> notProcessedProdInvs = new ArrayList<Long>(); 
        List<Long> simpleProdInvs = new ArrayList<Long>();
        
        // Check if all given instances were found in DB.
        // If not - put the IDs to notProcessedRecords.
        for (Long prodInvId : prodInvIdsMap.keySet()) {
            if (!prodInvIdsMap.get(prodInvId)) {
                LT.error("The instance with ID=" + prodInvId + " was not found in DB.");
                notProcessedProdInvs.add(prodInvId);
            }
        }
        
        if (notProcessedProdInvs.size() > 0) {
            setNotProcessedRecordsArray(notProcessedProdInvs);
            LT.error("At least one of given ADM.PROD_INV.IDs were not found in DB.");
            // Thrown before any branch check, so notProcessedRecords lists only the missing IDs.
            throw new SlmException("CODDB2002E", new Object[] {
                "prodInv", Arrays.toString(notProcessedProdInvs.toArray())});
        }
        
        // Check if components have common branch set for given instances
        if (validBranchNeeded) {
            // Set componentId values in componentIds map with info if coming release
            // has branch relation for component.
            // If there will be at least one componentId value false then there would
            // be an instance in DB which has no valid branch for coming release. 
            List<BranchVO> branches =
                branchDAO.findByComponentsAndRelease(componentIds.keySet(), bundleId);
            for (BranchVO vo : branches) {
                componentIds.put(vo.getComponentId(), true);
            }
            
            // Check componentIds map regarding component ID of every PROD_INV
            for (ExtendedProductInventoryVO vo : extendedProdInvList) {
                // The component of a SIMPLE instance is still in componentIds but is never looked
                // at.
                if (vo.getBundleType() == BundleType.SIMPLE.getDbValue()) {
                    LT.warning("The instance with ID=" + vo.getOid() + 
                            " cannot be rebundled because is SIMPLE.");
                    simpleProdInvs.add(vo.getOid());
                    // SIMPLE instances are not checked for a common branch
                    continue;
                }
                if (!componentIds.get(vo.getComponentId())) {
                    LT.error("The instance with ID=" + vo.getOid() + 
                            " has component that has no common branch with release " + bundleId);
                    notProcessedProdInvs.add(vo.getOid());
                }
            }
            
            if (notProcessedProdInvs.size() > 0) {
                // Add all non-processable instances with bundleReason SIMPLE and 
                // non-processable instances with bundleReason different ot SIMPLE
                notProcessedProdInvs.addAll(simpleProdInvs);
                setNotProcessedRecordsArray(notProcessedProdInvs);
                LT.error("At least one of given ADM.PROD_INV.IDs has no valid branch for given release.");
                throw new SlmException("CODDB2102E", new Object[] {
                    "prodInv", Arrays.toString(notProcessedProdInvs.toArray())});
            }
            
            // On success notProcessedRecords is left unchanged when there are no SIMPLE instances,
            // which is null on a fresh action.
            if (simpleProdInvs.size() > 0) {
                // Set SIMPLE instances as not processed so they are
                // excluded from rebundling and reported.
                setNotProcessedRecordsArray(simpleProdInvs);
            }
        }
    }

    /**
     * Validates if release exists.
     */
    private void validateReleaseExistence() throws SlmException {
        SoftwareTitleReleasesDAO strDAO = (SoftwareTitleReleasesDAO) 
            DAOFactory.getOrCreate(SoftwareTitleReleasesDAO.class);
        try {
            // Called only so that a missing release throws; the error code is kept and the
            // parameters are replaced with the release ID.
            strDAO.load(bundleId);
        } catch (SlmException e) {
            throw new SlmException(e.getErrorCode(), new Object[] {"release", bundleId});
        }
    }
    
    /**
     * Replaces any earlier array rather than appending to it.
     */
    private void setNotProcessedRecordsArray(List<Long> notProcessedProdInvs) {
        notProcessedRecords = new long[notProcessedProdInvs.size()];
        for (int i = 0; i < notProcessedProdInvs.size(); i++) {
            notProcessedRecords[i] = notProcessedProdInvs.get(i);
        }
    }

    /**
     * Converts every instance from prodInvs list to the list of temp rebundle
     * info objects.
     */
    private List<TempUIRebundleInfoVO> convertToTempRebundleInfoList(long bundleId,
            short metricId, List<ExtendedProductInventoryVO> prodInvs) {
        List<TempUIRebundleInfoVO> tempRebundleInfoList = 
            new ArrayList<TempUIRebundleInfoVO>(prodInvs.size());
        
        for (ExtendedProductInventoryVO prodInv : prodInvs) {
            TempUIRebundleInfoVO triVO = new TempUIRebundleInfoVO();
            triVO.setProdInvId(prodInv.getOid());
            triVO.setReleaseId(bundleId);
            triVO.setMetricId(metricId);
            triVO.setComponentId(prodInv.getComponentId());
            triVO.setLastModified(prodInv.getLastModified());
            triVO.setOldReleaseId(prodInv.getReleaseId());
            triVO.setOldBranchId(prodInv.getBranchId());
            triVO.setComputerId(prodInv.getComputerId());
            // Pass - isConfirmed flag for instance
            triVO.setWasConfirmed(prodInv.getIsConfirmed());
            triVO.setOldBundleId(prodInv.getFlexpointBundleId());
            tempRebundleInfoList.add(triVO);
        }
        
        return tempRebundleInfoList;
    }
    
    /**
     * Returns the internal array itself, not a copy.
     */
    public long[] getNotProcessedRecords() {
        return this.notProcessedRecords;
    }

    public void setBundleId(long bundleId) {
        this.bundleId = bundleId;
    }

    public long getBundleId() {
        return bundleId;
    }

    public void setProdInvIds(long[] prodInvIds) {
        this.prodInvIds = prodInvIds;
    }

    public long[] getProdInvIds() {
        return prodInvIds;
    }
    
    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }
    
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setMetricId(Short metricId) {
        this.metricId = metricId;
    }
    
}
