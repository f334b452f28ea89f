/*
 * Builds the rebundling proposals for one release: one bean per product inventory instance that
 * the rule engine would move, each carrying the default license metric of the instance's current
 * product. Callers set releaseId (and, optionally, reportGroupId), run the action, then read
 * getBundlingOptionsForRelease. doAction first checks that the release exists and then asks the
 * rule engine for per-instance results. It keeps only the first option of each result whose
 * confidence set is unmodified, and marks every kept bean shared if any result had a modified set.
 * It then drops later beans that repeat a product inventory ID and fills license types from one
 * batched metric lookup keyed by old product ID.
 */
package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.beans.BundlingOptionForReleaseBean;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitleReleasesDAO;
import com.ibm.license.mgmt.dao.sam.ProductMetricDAO;
import com.ibm.license.mgmt.dao.swinv.SoftwareInventoryAbstractDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.rule.RuleConfidenceBean;
import com.ibm.license.mgmt.rule.RuleEngineFacade;
import com.ibm.license.mgmt.rule.RuleEngineResult;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetBundlingOptionsForReleaseAction extends AbstractAction {
    /** Name + Copyright */
    static final String                       COPYRIGHT             = Copyright.COPYRIGHT;
    private static final String               CLASSNAME             = GetBundlingOptionsForReleaseAction.class.getName();

    /**
     * Release to analyse; must be set before running, since a release that cannot be loaded fails
     * validation before any rule engine work.
     */
    private long                              releaseId;
    /**
     * Optional; null is passed to the rule engine unchanged.
     */
    private Long                              reportGroupId         = null;

    /**
     * Result array; stays null until doAction completes.
     */
    private BundlingOptionForReleaseBean[]    bundlingOptions       = null;

    protected void doAction() throws SlmException {
        LT.enter(CLASSNAME, "doAction");
        // Fails fast with an SlmException naming "releaseId" when the release cannot be loaded.
        validateReleaseExistence();

        RuleEngineFacade ruleEngineFacade = RuleEngineFacade.newInstance();
        // One RuleEngineResult per candidate instance; the list may be null, which simply yields
        // an empty result.
        List<RuleEngineResult> confidenceLevels = ruleEngineFacade.computeTargetInstancesForRelease(releaseId, reportGroupId);

        // get default metric dao
        ProductMetricDAO apdDAO = DAOFactory.getOrCreate(ProductMetricDAO.class);

        // Old product IDs of the kept beans, gathered so that default metrics can be fetched in
        // one call after the loop.
        Set<Long> resultOptionsReleasesIds = new HashSet<Long>();
        // Becomes true if any result had a modified confidence set, even though such a result
        // contributes no bean itself.
        boolean isShared = false;
        List<BundlingOptionForReleaseBean> result = new ArrayList<BundlingOptionForReleaseBean>();
        if (confidenceLevels != null) {
            for (RuleEngineResult ruleResult : confidenceLevels) {
                long productInventoryId = ruleResult.getProductInventoryId();
                List<RuleConfidenceBean> options = ruleResult.getBundligOptionsWithConfidence();
                // Only the first option of a result is used, so options [A, B] produce a single
                // bean for A; results with a modified confidence set never become beans.
                if (options != null && options.size() > 0 && !ruleResult.isConfidenceSetModified()) {
                    RuleConfidenceBean rcb = options.get(0);
                    Map<String, String> rules = ruleEngineFacade.decodeCombinedRulesIntoIds(rcb.getCombinedRules());
                    BundlingOptionForReleaseBean boBean = new BundlingOptionForReleaseBean();
                    boBean.setProductInventoryId(productInventoryId);
                    boBean.setProductId(rcb.getNewReleaseId());
                    boBean.setConfidenceLevel(rcb.getConfidenceLevel());
                    boBean.setAppliedRules(rules);
                    boBean.setOldProductNameVersion(ruleResult.getOldProductNameVersion());
                    boBean.setComponentNameVersion(ruleResult.getComponentNameVersion());
                    boBean.setHostname(ruleResult.getHostname());
                    boBean.setPath(ruleResult.getPath());
                    boBean.setLastModified(ruleResult.getLastModified());
                    boBean.setOldProductId(ruleResult.getOldProductId());

                    // Added before duplicate removal, so the metric query may include IDs of beans
                    // dropped later; that only widens the lookup.
                    resultOptionsReleasesIds.add(ruleResult.getOldProductId());

                    result.add(boBean);
                }
                if (ruleResult.isConfidenceSetModified()) {
                    isShared = true;
                }
            }

        }

        /*
         * If confidence set is modified, this parameter is common for all options and we put it to true.
         */
        if (isShared) {
            // The flag is applied to every kept bean, whichever result set it.
            for (BundlingOptionForReleaseBean bundlingOptionForReleaseBean : result) {
                bundlingOptionForReleaseBean.setShared(isShared);
            }
        }

        // during this phase we eliminate all duplicated prod invs on the server side
        result = removeDuplicatedProdInvs(result);

        // fill prod invs as array of list received
        bundlingOptions = result.toArray(new BundlingOptionForReleaseBean[0]);

        // iterate through algorithm results and provide information about product metric

        Map<Long, Short> releaseIdWithDefaultMetricId = apdDAO.getDefaultMetricsForReleases(resultOptionsReleasesIds);
        // Each bean's license type is the string form of the metric type ID derived from the
        // default metric mapped to the bean's old product ID.
        for (BundlingOptionForReleaseBean optionBean : bundlingOptions) {
            optionBean.setLicenseType("" + SoftwareInventoryAbstractDAO.getMetricTypeIdForMSI(releaseIdWithDefaultMetricId.get(optionBean
                    .getOldProductId())));
        }

        LT.exit(CLASSNAME, "doAction");
    }

    /**
     * Checks if the release with the given ID exists in DB.
     * 
     * @throws SlmException
     */
    private void validateReleaseExistence() throws SlmException {
        SoftwareTitleReleasesDAO strDAO = DAOFactory.getOrCreate(SoftwareTitleReleasesDAO.class);
        try {
            // The loaded record is discarded; load is called only so that a missing release raises
            // an exception.
            strDAO.load(releaseId);
        } catch (SlmException slm) {
            // Keeps the original error code but replaces the parameters with "releaseId" and the
            // requested ID, so the message refers to the input value.
            throw new SlmException(slm.getErrorCode(), new Object[] { "releaseId", releaseId });
        }
    }

    /**
     * Keeps the first bean for each product inventory ID and preserves order, e.g. IDs [5, 7, 5]
     * become [5, 7]; the linear contains check makes this quadratic in the list size.
     */
    private List<BundlingOptionForReleaseBean> removeDuplicatedProdInvs(List<BundlingOptionForReleaseBean> result) {
        List<BundlingOptionForReleaseBean> toReturn = new ArrayList<BundlingOptionForReleaseBean>();
        for (BundlingOptionForReleaseBean bean : result) {
            if (!contains(toReturn, bean)) {
                toReturn.add(bean);
            }
        }
        return toReturn;
    }

    private boolean contains(List<BundlingOptionForReleaseBean> result, BundlingOptionForReleaseBean bean) {
        for (BundlingOptionForReleaseBean item : result) {
            // Beans count as duplicates by product inventory ID alone; the other fields are not
            // compared.
            if (item.getProductInventoryId() == bean.getProductInventoryId()) {
                return true;
            }
        }
        return false;
    }

    public BundlingOptionForReleaseBean[] getBundlingOptionsForRelease() {
        return bundlingOptions;
    }

    public void setReleaseId(long releaseId) {
        this.releaseId = releaseId;
    }

    public void setReportGroupId(Long reportGroupId) {
        this.reportGroupId = reportGroupId;
    }
}
