package com.ibm.license.mgmt.etl.inventory.builder;

import com.ibm.license.mgmt.bl.catalog.ComponentInfoBO;
import com.ibm.license.mgmt.bl.swinventory.AutomaticBundleBO;
import com.ibm.license.mgmt.bl.swinventory.CustomBundlingBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.swinventory.BundleDAO;
import com.ibm.license.mgmt.dao.swinventory.BundlingTagsDAO;
import com.ibm.license.mgmt.dao.swinventory.BundlingTagsDAO.BundlingTagsInfo;
import com.ibm.license.mgmt.dao.swinventory.TempRebundleInfoDAO.TempRebundleInfoVO;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.rule.RuleConfidenceBean;
import com.ibm.license.mgmt.rule.RuleEngineFacade;
import com.ibm.license.mgmt.rule.RuleEngineResult;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to call business logic for automatic bundling and bundling tags.
 * 
 */
public class BundleManager {

    static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    private static final int REASSIGN_INSTANCES_LIMIT = 200000;

    /**
     * Method used for running automatic bundling.
     */
    public static void runAutomaticBundling(boolean autoBundlingProcessOnlyNewInstances) throws SlmException {
        LT.performanceInfo("BundleManager: runAutomaticBundling starting");
        
        RuleEngineFacade ruleEngineFacade = RuleEngineFacade.newInstance();

        long rgst = System.currentTimeMillis();
        
        // Compute bundling options 
        long abst = System.currentTimeMillis() ; 
        List<RuleEngineResult> bundlingOptions = ruleEngineFacade.computeTargetProductsForInstances(
                getDefaultBundlingBeansOrdered(autoBundlingProcessOnlyNewInstances), false, true);
        LT.performanceInfo("BundleManager: runAutomaticBundling -> Computing bundling options in time: " + (System.currentTimeMillis() - abst) + " ms.");
        
        // Only results that would change the stored bundling are kept, so this list can be much
        // shorter than bundlingOptions.
        List<TempRebundleInfoVO> tempRebundleInfo = convertToTempRebundleInfoList(bundlingOptions);
        // release the bundling results to free memory
        bundlingOptions = null;
        
        LT.performanceInfo("BundleManager: runAutomaticBundling -> There are " + tempRebundleInfo.size() + " instances to reassign.");

        long rst = System.currentTimeMillis();

        int start = 0;
        // Each batch holds at most REASSIGN_INSTANCES_LIMIT entries, and end never passes the list
        // size. For example, 450000 entries give batches [0, 200000), [200000, 400000) and
        // [400000, 450000). An empty list skips the loop, so no temp table is created and nothing
        // is committed.
        int end = (REASSIGN_INSTANCES_LIMIT > tempRebundleInfo.size()) ? tempRebundleInfo.size() : REASSIGN_INSTANCES_LIMIT;

        while(start < tempRebundleInfo.size()) {
            //use variables for proper logging at the end of loop
            long bst = System.currentTimeMillis() ;

            // subList is a view backed by tempRebundleInfo, so the list must not be structurally
            // changed while the batch is in use.
            List<TempRebundleInfoVO> subList = tempRebundleInfo.subList(start, end);

            LT.performanceInfo("BundleManager: before runAutomaticBundling -> AutomaticBundleBO.createTempRebundleInfoTable()");
            // The temp table is created and dropped again for every batch, before that batch is
            // committed.
            AutomaticBundleBO.createTempRebundleInfoTable();                 // create temporary rebundle info table

            LT.performanceInfo("BundleManager: before runAutomaticBundling -> AutomaticBundleBO.reassignInstances()");
            AutomaticBundleBO.reassignInstances(subList);

            LT.performanceInfo("BundleManager: before runAutomaticBundling -> AutomaticBundleBO.dropTempRebundleInfoTable()");
            AutomaticBundleBO.dropTempRebundleInfoTable();                   // drop temporary rebundle info table
            
            start = end;
            
            // Each batch is committed on its own, so batches finished before a failure stay
            // stored. If reassignInstances throws, the drop and the commit for that batch are
            // skipped.
            commitData();
            
            // This advances by one limit, capped at the list size, which ends the loop after the
            // last partial batch.
            end = (end + REASSIGN_INSTANCES_LIMIT > tempRebundleInfo.size()) ? tempRebundleInfo.size() : (end + REASSIGN_INSTANCES_LIMIT);
            
            LT.performanceInfo("BundleManager: runAutomaticBundling -> Reassigned " + subList.size() + " instances in time: " + (System.currentTimeMillis() - bst) + " ms.");
        }

        LT.performanceInfo("BundleManager: runAutomaticBundling -> Reassign instances total time: " + (System.currentTimeMillis() - rst) + " ms.");

        LT.performanceInfo("BundleManager: runAutomaticBundling -> Autobundling for all report groups total time: " + (System.currentTimeMillis() - rgst) + " ms.");
        
        LT.performanceInfo("BundleManager: runAutomaticBundling completed");
    }

    /**
     * Method which processes bundling tags. Finds the instances to reassign, creates custom
     * branches where needed, reassigns the instances and stores the processed tags.
     * 
     * @throws SlmException
     */
    public static void processBundleTags() throws SlmException {
        BundlingTagsDAO dao = (BundlingTagsDAO) DAOFactory.getOrCreate(BundlingTagsDAO.class);

        // The order matters. The temp table must exist before it is filled and read, and it is
        // dropped only at the end. An exception on the way leaves it in place.
        dao.createBundlingTagTempTable();

        dao.fillTempTableWithReleases();

        List<BundlingTagsInfo> toReassign = dao.getInstancesToReassign();

        // This must run before reassignBundlingTags. It replaces the -1 release ids with the
        // mapped custom release.
        createCustomBranches(dao, toReassign);
        
        reassignBundlingTags(toReassign);

        dao.fillBundlingTagsTableWithProcessedTags(toReassign);

        dao.setBundlingTagsFactsFlag();

        dao.dropTmpTable();
    }
        
    private static void reassignBundlingTags(List<BundlingTagsInfo> toReassign) throws SlmException {
        // All tag instances go through one reassignInstances call, with no batching or commit,
        // unlike automatic bundling.
        AutomaticBundleBO.createTempRebundleInfoTable();

        List<TempRebundleInfoVO> vos = new LinkedList<TempRebundleInfoVO>();

        for (BundlingTagsInfo bti : toReassign) {
            vos.add(bti.getVo());
        }

        AutomaticBundleBO.reassignInstances(vos);
        vos = null;

        AutomaticBundleBO.dropTempRebundleInfoTable();
    }

    private static void createCustomBranches(BundlingTagsDAO dao, List<BundlingTagsInfo> toReassign) throws SlmException {
        List<BundlingTagsInfo> custom = new LinkedList<BundlingTagsInfo>();
        Set<Long> productIds = new HashSet<Long>();
        for (BundlingTagsInfo bti : toReassign) {
            // A release id of -1 marks entries that get a custom bundling here. Only their
            // products are looked up in the map.
            if (bti.getVo().getReleaseId() == -1) {
                custom.add(bti);
                productIds.add(bti.getProductId());
            }
        }
        Map<Long, Long> productReleaseMap = dao.getProductReleaseMapForProducts(productIds);
        
        Set<Long> toRefreshIds = new HashSet<Long>();

        for (BundlingTagsInfo bti : custom) {
            CustomBundlingBO.addCustomBundling(bti.getVo().getComponentId(), productReleaseMap.get(bti.getProductId()), bti.getProductId(), true, null, 
                    bti.getBundleType(), true, (short) 2, bti.getVo().getMetricId());
            if (bti.getBundleType() == BundleType.SIMPLE.getDbValue()) {
                toRefreshIds.add(bti.getVo().getProdInvId());
            }
            // The mapped release is written back into the VO, so the later reassignment uses it
            // instead of -1.
            bti.getVo().setReleaseId(productReleaseMap.get(bti.getProductId()));
        }
        
        // The component info table is refreshed only if at least one custom bundling was added.
        if (!custom.isEmpty()) {
            ComponentInfoBO.updateComponentInfoTable();
        }
    }

    /**
     * Converts <code>RuleEngineResult</code>s to <code>TempRebundleInfoVO</code> objects removing the ones that do not indicate need to change 
     * result of an already made bundling operation.
     * 
     * @param bundlingOptions list of {@link RuleEngineResult} objects.
     * @return list of {@link TempRebundleInfoVO} objects.
     */
    private static List<TempRebundleInfoVO> convertToTempRebundleInfoList(List<RuleEngineResult> bundlingOptions) {
        // Capacity is sized to the input. The result holds at most this many entries.
        List<TempRebundleInfoVO> tempRebundleInfoList = new ArrayList<TempRebundleInfoVO>(bundlingOptions.size());

        for (RuleEngineResult engineResult : bundlingOptions) {
            RuleConfidenceBean confidenceBean = engineResult.getBeanWithHighestConfidence();

            // check for state: go to the next record, if there is no result  
            // of rules engine execution
            if (confidenceBean == null) {
                continue;
            }

            // go to the next record, if computed confidence level
            // is less than 0
            if (confidenceBean.getConfidenceLevel() < 0) {
                continue;
            }

            // go to the next record, if calculated release, confidence level
            // and metric id are the same as we have in database
            if (confidenceBean.getNewReleaseId() == engineResult.getOldProductId() &&
                    confidenceBean.getConfidenceLevel() == engineResult.getOrigConfidence() && 
                    (confidenceBean.getNewMetricId() == MetricType.AUTOMATIC_BUNDLING_RESERVED_ID.getId() || 
                    confidenceBean.getNewMetricId() == engineResult.getOldMetricId())) {
                // A new metric id equal to the automatic bundling reserved id counts as unchanged,
                // whatever metric is stored.
                continue;
            }

            // go to the next record, if confidence level is zero
            if (confidenceBean.getConfidenceLevel() == 0) {
                continue;
            }

            // go to the next record, if computed rules ids are null
            if (confidenceBean.getCombinedRules() == null) {
                continue;
            }

            // The old release and branch are kept next to the new values for the reassignment.
            TempRebundleInfoVO triVO = new TempRebundleInfoVO();
            triVO.setProdInvId(engineResult.getProductInventoryId());
            triVO.setReleaseId(confidenceBean.getNewReleaseId());
            triVO.setMetricId(confidenceBean.getNewMetricId());
            triVO.setConfidenceLevel(confidenceBean.getConfidenceLevel());
            triVO.setBundleRules(confidenceBean.getCombinedRules());
            triVO.setComponentId(engineResult.getComponentId());
            triVO.setOldReleaseId(engineResult.getOldProductId());
            triVO.setOldBranchId(engineResult.getOldBranchId());
            triVO.setComputerId(engineResult.getComputerId());

            tempRebundleInfoList.add(triVO);
        }

        return tempRebundleInfoList;
    }

    /**
     * Retrieves the ordered list of {@link LimitedInventoryInstanceBean} objects for automatic bundling.
     * 
     * @return the list of {@link LimitedInventoryInstanceBean} objects.
     * @throws SlmException
     */
    private static List<LimitedInventoryInstanceBean> getDefaultBundlingBeansOrdered(boolean autoBundlingProcessOnlyNewInstances) throws SlmException {

        BundleDAO instanceDAO = (BundleDAO) DAOFactory.getOrCreate(BundleDAO.class);
        return instanceDAO.getInstancesForAutobundlingOrdered(autoBundlingProcessOnlyNewInstances);
    }
    
    /**
     * Commits the current transaction.
     *  
     * @throws SlmException
     */
    private static void commitData() throws SlmException {
        try {
            TransactionManagerFactory.getTransactionManager().commit();
        } catch (TransactionException exc) {
            // The transaction failure is rethrown as SlmException with the same error code and
            // text parameters.
            throw new SlmException(exc.getErrorCode(), exc.getImplementation().getTextParameters());
        }
    }

}
