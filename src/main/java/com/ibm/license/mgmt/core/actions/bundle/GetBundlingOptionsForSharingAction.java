/*
 * Lists, for one product inventory instance, the releases the rule engine suggests it could be
 * shared with, and marks those already in use. It loads the instance, rethrowing load failures
 * with "prodInv" parameters, and passes it as the sole input to the rule engine. It also fetches
 * the sibling records on the same computer, component, file path and time window, together with
 * their branches. Each suggested release whose loaded record passes the vendor flag becomes a
 * bean, selected when it is the instance's own release or one that a sibling already shares. Beans
 * are sorted selected-first, then by descending confidence, and license values are filled through
 * the inherited fillLicenseValue. Results are read through getBundlingOptions.
 */
package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.beans.BundlingOptionBean;
import com.ibm.license.mgmt.bl.swinventory.BranchBO;
import com.ibm.license.mgmt.bl.swinventory.ProductInventoryBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.autobundling.InventoryInstanceBean;
import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitleReleasesDAO;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.ExtendedProductInventoryVO;
import com.ibm.license.mgmt.rule.RuleConfidenceBean;
import com.ibm.license.mgmt.rule.RuleEngineFacade;
import com.ibm.license.mgmt.rule.RuleEngineResult;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetBundlingOptionsForSharingAction extends GetAbstractBundlingOptionsAction {
    /** Name + Copyright */
    static final String                       COPYRIGHT = Copyright.COPYRIGHT;
    private static final String               CLASSNAME = GetBundlingOptionsForSharingAction.class.getName();

    /**
     * Instance to analyse; must be set before running.
     */
    private long                              prodInvId;
    /**
     * Copied into the inventory bean handed to the rule engine.
     */
    private long                              reportGroupId;

    protected void doAction() throws SlmException {
        LT.enter(CLASSNAME, "doAction");

        // validate parameters & get data from DB
        SoftwareTitleReleasesDAO strDAO = DAOFactory.getOrCreate(SoftwareTitleReleasesDAO.class);
        ExtendedProductInventoryDAO prodInvDAO = DAOFactory.getOrCreate(ExtendedProductInventoryDAO.class);

        ExtendedProductInventoryVO prodInvVO = null;
        try {
            prodInvVO = (ExtendedProductInventoryVO) prodInvDAO.load(prodInvId);
        } catch (SlmException se) {
            throw new SlmException(se.getErrorCode(), new Object[] { "prodInv", prodInvId });
        }
        // Wraps the loaded instance's fields plus the report group; it is the only element of the
        // inventory list given to the engine.
        InventoryInstanceBean bean = new InventoryInstanceBean(prodInvId, prodInvVO.getComponentId(), prodInvVO.getComputerId(), prodInvVO
                .getReleaseId(), prodInvVO.getBranchId(), prodInvVO.getLastModified(), prodInvVO.getConfidenceLevel(), prodInvVO.getPath(),
                prodInvVO.getHostname(), reportGroupId, prodInvVO.getFlexpointBundleId());
        List<LimitedInventoryInstanceBean> inventory = new ArrayList<LimitedInventoryInstanceBean>();
        inventory.add(bean);

        // compute target products
        RuleEngineFacade ruleEngineFacade = RuleEngineFacade.newInstance();
        List<RuleEngineResult> confidenceLevels = ruleEngineFacade.computeTargetProductsForInstances(inventory, true);
        // Siblings of the instance matching its computer, component, file path, start time and end
        // time; they are used only to decide the selected flag.
        List<ProductInventoryBO> prodInvBOList = ProductInventoryBO.findByComputerComponentPathAndTime(prodInvVO.getComputerId(), prodInvVO
                .getComponentId(), prodInvVO.getFilePathId(), prodInvVO.getStartTime(), prodInvVO.getEndTime());
        Map<Long, BranchBO> branchMap = getAllBranches(prodInvBOList);
        Set<Long> resultOptionsReleaseIds = new HashSet<Long>();
        // Options are built only when the engine returns exactly one result; otherwise
        // bundlingOptions is left as it was before this call.
        if (confidenceLevels != null && confidenceLevels.size() == 1) {
            List<RuleConfidenceBean> options = confidenceLevels.get(0).getBundligOptionsWithConfidence();
            if (options != null && options.size() > 0) {
                bundlingOptions = new BundlingOptionBean[options.size()];
                List<BundlingOptionBean> list = new ArrayList<BundlingOptionBean>();
                for (RuleConfidenceBean rcb : options) {
                    // Each suggested release is loaded; a failing load propagates as SlmException
                    // and aborts the whole action.
                    SoftwareTitleReleasesVO strVO = (SoftwareTitleReleasesVO) strDAO.load(rcb.getNewReleaseId());
                    // Releases failing the vendor flag are skipped, so the final array can be
                    // shorter than the option list.
                    if (strVO.isIBM()) {
                        Map<String, String> rules = ruleEngineFacade.decodeCombinedRulesIntoIds(rcb.getCombinedRules());
                        BundlingOptionBean boBean = new BundlingOptionBean();
                        boBean.setReleaseId(rcb.getNewReleaseId());
                        boBean.setConfidenceLevel(rcb.getConfidenceLevel());
                        boBean.setAppliedRules(rules);
                        boBean.setProductInventoryId(prodInvId);
                        boBean.setReleaseVersion(strVO.getRelease());
                        boBean.setReleaseName(strVO.getName());
                        // A release is selected if it is the instance's current release; otherwise
                        // it is selected if a sibling already shares it.
                        if (rcb.getNewReleaseId() == prodInvVO.getReleaseId()) {
                            boBean.setSelected(true);
                        } else if (isProductAlreadyShared(prodInvBOList, rcb.getNewReleaseId(), branchMap)) {
                            boBean.setSelected(true);
                        } else {
                            boBean.setSelected(false);
                        }
                        // Only the releases that were kept contribute to the license lookup.
                        resultOptionsReleaseIds.add(rcb.getNewReleaseId());
                        list.add(boBean);
                    }
                }
                // Selected beans come before unselected ones; within a group, higher confidence
                // comes first. For example, for unselected beans with confidence 60 and 80,
                // compare(60, 80) returns 80 - 60 = 20, which places the 80 bean first.
                Collections.sort(list, new Comparator<BundlingOptionBean>() {
                    public int compare(BundlingOptionBean object1, BundlingOptionBean object2) {
                        if (object1.isSelected() && !object2.isSelected()) {
                            return -1;
                        }
                        if (!object1.isSelected() && object2.isSelected()) {
                            return 1;
                        }
                        return (object2.getConfidenceLevel() - object1.getConfidenceLevel());
                    }

                });
                // The sorted list becomes the result, replacing the array allocated above.
                bundlingOptions = list.toArray(new BundlingOptionBean[0]);
                // Receives only the IDs of the releases that were kept.
                fillLicenseValue(resultOptionsReleaseIds);
            }
        }

        LT.exit(CLASSNAME, "doAction");
    }

    /*
     * Fill branchMap containing branches related to all given prod inventories.
     * Method is used for filling the "selected" parameter for each data container that is sent to the GUI
     */
    private Map<Long, BranchBO> getAllBranches(List<ProductInventoryBO> prodInvBOList) throws SlmException {
        // Collects the distinct branch IDs of the siblings, so each branch is fetched once.
        Set<Long> prodInvIds = new HashSet<Long>(prodInvBOList.size());
        for (ProductInventoryBO bo : prodInvBOList) {
            prodInvIds.add(bo.getBranchId());
        }
        // Loads all branches in one call and keys them by oid for the per-release checks.
        List<BranchBO> branches = BranchBO.findByIds(new ArrayList<Long>(prodInvIds));
        Map<Long, BranchBO> branchMap = new HashMap<Long, BranchBO>();
        for (BranchBO bo : branches) {
            branchMap.put(bo.getOid(), bo);
        }
        return branchMap;
    }

    /*
     * The "selected" parameter should be set to true if particular release is already a shared for particular component
     */
    private boolean isProductAlreadyShared(List<ProductInventoryBO> prodInvBOList, long productId, Map<Long, BranchBO> branchMap)
            throws SlmException {
        for (ProductInventoryBO productInventoryBO : prodInvBOList) {
            // A sibling counts when its shared flag is set and its branch's release equals the
            // candidate release; branchMap is built from the same sibling list by getAllBranches.
            if (((productInventoryBO.getIsShared()) && ((branchMap.get(productInventoryBO.getBranchId())).getReleaseId() == productId))) {
                return true;
            }
        }
        return false;
    }

    public BundlingOptionBean[] getBundlingOptions() {
        return bundlingOptions;
    }

    public void setProdInvId(long prodInvId) {
        this.prodInvId = prodInvId;
    }

    public void setReportGroupId(long reportGroupId) {
        this.reportGroupId = reportGroupId;
    }
}
