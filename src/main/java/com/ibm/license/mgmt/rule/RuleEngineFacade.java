package com.ibm.license.mgmt.rule;

import com.ibm.license.mgmt.bl.swinventory.BranchBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.autobundling.InventoryInstanceBean;
import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.dao.autobundling.RuleTypeDAO;
import com.ibm.license.mgmt.dao.swinventory.BundleDAO;
import com.ibm.license.mgmt.rule.engine.AbstractRule;
import com.ibm.license.mgmt.rule.engine.CatalogResult;
import com.ibm.license.mgmt.rule.engine.RuleFactory;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Main interface to Auto Bundling module. The main methods of this class are:<br><ul>
 * <li>{@link #computeTargetProductsForInstances(List)} - invoke the rule engine to process new added or updated product instances</li>
 * <li>{@link #computeTargetInstancesForRelease(long, long)} - get list of product instances that can be bundled with given product release</li>
 * <li>{@link #decodeCombinedRulesIntoIds(String)} - decode combined rules string into list of actual rule IDs that can be displayed to user</li>
 * <br></ul>
 * All other methods of this class are either helpers for the above ones, or expose rule type information loaded from DB.
 */
public class RuleEngineFacade {

    static final String COPYRIGHT = Copyright.COPYRIGHT; //$NON-NLS-1$

    public static final String PART_NUMBER_RULE_ID = "PN_RULE"; //$NON-NLS-1$
    public static final String COLOCATION_AGENT_RULE_ID = "COLOC_AGT_RULE"; //$NON-NLS-1$
    public static final String COLOCATION_SYSTEM_RULE_ID = "COLOC_SYS_RULE"; //$NON-NLS-1$
    public static final String MIN_PATH_RULE_ID = "MIN_PATH_RULE"; //$NON-NLS-1$
    public static final String CATALOG_RULE_ID = "CATALOG_RULE"; //$NON-NLS-1$
    public static final String CUSTOM_BRANCH_RULE_ID = "CB_RULE"; //$NON-NLS-1$
    public static final String CUSTOM_BRANCH_RULE_NUMBER = "7"; //Custom rule number //$NON-NLS-1$

    /**
     * Puts results that have more bundling options first. After computeTargetInstancesForRelease
     * each result has zero or one option, so results that can target the release sort ahead of
     * those that cannot.
     */
    private static final Comparator<RuleEngineResult> RELEASE_INSTANCES_COMPARATOR = new Comparator<RuleEngineResult>() {

        @Override
        public int compare(RuleEngineResult rer1, RuleEngineResult rer2) {
            // compare by number of available bundling options
            int result = Integer.valueOf(rer2.getBundligOptionsWithConfidence().size()).compareTo(
                    Integer.valueOf(rer1.getBundligOptionsWithConfidence().size()));
            // compare by confidence of the highest bundling option
            if(0 == result && rer2.getBundligOptionsWithConfidence().size() > 0) {
                // get(0) is the highest option, because getBundligOptionsWithConfidence has just
                // sorted the list in descending order.
                result = Short.valueOf(rer2.getBundligOptionsWithConfidence().get(0).getConfidenceLevel()).compareTo(
                        Short.valueOf(rer1.getBundligOptionsWithConfidence().get(0).getConfidenceLevel()));
            }
            // compare by component name & version
            if(0 == result && rer1.getBundligOptionsWithConfidence().size() > 0) {
                // Name and version are compared only when both results have options. Results
                // without options stay tied and keep their relative order.
                result = rer1.getComponentNameVersion().compareTo(rer2.getComponentNameVersion());
            }
            return result;
        }

    };

    /**
     * Keyed by string rule ID, such as PN_RULE. When the database holds duplicates, only the first
     * row for each rule ID is kept.
     */
    private Map<String, RuleTypeBean> ruleMapping;

    /**
     * Instances are created through {@link #newInstance()}.
     */
    private RuleEngineFacade() {
        ruleMapping = new HashMap<String, RuleTypeBean>();
    }

    // --------------------------- C A L C U L A T E    E N G I N E   C O M P U T A T I O N -----------------------------------------//

    /**
     * The main interface to Rule Engine. Takes list of added or modified product inventories (presumably based on the same component)
     * and invokes the Rule Engine to compute the best possible target products (bundling options)
     * for the input product inventories.
     * @param inventoryInstances list of instances (product inventory records) for which best target product will be computed.
     * Presumably all inventory entries in the list should be based on the same component, although the engine will work with a
     * list of instances based on different components. If the list is empty, the method will return immediately an empty list.
     * @return list of {@link RuleEngineResult} objects - each holding list of Confidence Levels for one product inventory object
     * (external product instance) provided in the inventoryInstances argument.
     * @throws SlmException
     */
    public List<RuleEngineResult> computeTargetProductsForInstances(List<LimitedInventoryInstanceBean> inventoryInstances) throws SlmException {
        // Both flags default to false, so every bundling option is kept.
        return computeTargetProductsForInstances(inventoryInstances, false);
    }

    /**
     * See {@link #computeTargetProductsForInstances(List)}.
     */
    public List<RuleEngineResult> computeTargetProductsForInstances(List<LimitedInventoryInstanceBean> inventoryInstances, boolean turnOffAddInstanceFilter)
                                                                                                                                                                               throws SlmException {
        // Passing false keeps all bundling options rather than only the highest.
        return computeTargetProductsForInstances(inventoryInstances, turnOffAddInstanceFilter, false);
    }

    /**
     * See {@link #computeTargetProductsForInstances(List)}.
     * The list 'inventoryInstancesOrdered' has to be ordered so that consecutive product inventories
     * belong to the same component; cached catalog data of a component is released when the next component starts.<br>
     * If returnOnlyHighestConfidence is true, each result keeps only its bundling option with the highest confidence.
     */
    public List<RuleEngineResult> computeTargetProductsForInstances(List<LimitedInventoryInstanceBean> inventoryInstancesOrdered, boolean turnOffAddInstanceFilter,
                                                                    boolean returnOnlyHighestConfidence)
                                                                                                        throws SlmException {

        LT.enter(this.getClass().getName(), "computeTargetProductsForInstances"); //$NON-NLS-1$
        long st = System.currentTimeMillis();
        // For null or empty input this returns a new mutable list without loading the catalog or
        // running any rule.
        if(inventoryInstancesOrdered == null || inventoryInstancesOrdered.size() == 0) {
            LT.trace(this.getClass().getName(), "computeTargetProductsForInstances", "RE: Input list is empty. Nothing to do."); //$NON-NLS-1$ //$NON-NLS-2$
            return new ArrayList<RuleEngineResult>();
        }

        // inventorySorted=true lets processResults free catalog data whenever the component
        // changes. This depends on the caller grouping instances by component.
        List<RuleEngineResult> engineResult = calculateBundlingOptions(inventoryInstancesOrdered, true, turnOffAddInstanceFilter, returnOnlyHighestConfidence);
        LT.debug(this.getClass().getName(), "computeTargetProductsForInstances", "RE: Finished rule engine computations in: " + (System.currentTimeMillis() - st) + " ms."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        LT.exit(this.getClass().getName(), "computeTargetProductsForInstances");
        return engineResult;
    }

    /**
     * Finds all product instances which can be bundled with given product-release.
     * @param releaseId
     * @param computerGroupId
     * @return
     * @throws SlmException
     */
    public List<RuleEngineResult> computeTargetInstancesForRelease(long releaseId, long computerGroupId) throws SlmException {
        LT.enter(this.getClass().getName(), "computeTargetInstancesForRelease"); //$NON-NLS-1$
        long st = System.currentTimeMillis();

        Map<Long, BundleDAO.BundleVO> bundlingInfoMap = new HashMap<Long, BundleDAO.BundleVO>();
        List<LimitedInventoryInstanceBean> inventoryInstances = getInventoryInstancesForRelease(releaseId, bundlingInfoMap, computerGroupId);
        // inventorySorted=false, because instances loaded for a release are not assumed to be
        // grouped by component. Catalog data is therefore never freed during this pass.
        List<RuleEngineResult> engineResult = calculateBundlingOptions(inventoryInstances, false, false, false);

        for(RuleEngineResult rer: engineResult) {
            // The map is keyed by product inventory ID and was filled while the instances were
            // loaded.
            BundleDAO.BundleVO oldBundlingInfo = bundlingInfoMap.get(rer.getProductInventoryId());
            if(oldBundlingInfo != null) {
                rer.setOldCombinedRules(oldBundlingInfo.getCombinedRules());
                rer.setOldConfidenceLevel(oldBundlingInfo.getConfidenceLevel());
                rer.setOldProductNameVersion(oldBundlingInfo.getProductName() + " " + oldBundlingInfo.getProductVersion()); //$NON-NLS-1$
                rer.setComponentNameVersion(oldBundlingInfo.getComponentName() + " " + oldBundlingInfo.getComponentVersion()); //$NON-NLS-1$
            }
            // remove all confidences but a one for this given release
            Collection<RuleConfidenceBean> coll = rer.getConfidenceSet();
            // Only the first option that targets the requested release is kept.
            RuleConfidenceBean foundRcb = null;
            for(RuleConfidenceBean rcb: coll) {
                if(rcb.getNewReleaseId() == releaseId) {
                    foundRcb = rcb;
                    break;
                }
            }
            // The set is cleared even when no option matched. Such a result then has no bundling
            // options and sorts last.
            rer.clearConfidenceSet();
            if(foundRcb != null) {
                rer.addConfidenceLevel(foundRcb);
            }
        }
        // now we currently have at most one bundling option in each result
        // sort the result according to the new confidence levels
        Collections.sort(engineResult, RELEASE_INSTANCES_COMPARATOR);
        LT.trace(this.getClass().getName(), "computeTargetInstancesForRelease", "RE: Finished rule engine computations for release: " + releaseId + " in: " + (System.currentTimeMillis() - st) + " ms."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        LT.exit(this.getClass().getName(), "computeTargetInstancesForRelease");

        return engineResult;
    }

    // -------------------------------------- H E L P E R   M E T H O D S --------------------------------------------------------------//

    public Set<RuleTypeBean> decodeCombinedRules(String combinedRules) {
        Set<RuleTypeBean> result = new HashSet<RuleTypeBean>();
        if(combinedRules == null || combinedRules.length() <= 0) {
            return result;
        }
        // Default StringTokenizer delimiters are whitespace, so "1  3\t7" yields the tokens 1, 3
        // and 7.
        StringTokenizer st = new StringTokenizer(combinedRules);
        Set<Long> ids = new HashSet<Long>();
        while(st.hasMoreTokens()) {
            String sid = st.nextToken();
            Long id = null;
            try {
                id = Long.valueOf(sid);
            } catch(NumberFormatException e) {
                LT.trace(this.getClass().getName(), "decodeCombinedRuleNumber", "RE: WARNING! Combined rules string has wrong format. Tried to parse to long integer following string:" + sid); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            // Tokens that do not parse are logged and skipped, so "1 x 3" decodes as {1, 3}.
            if(id != null) {
                ids.add(id);
            }
        }

        // Matches on the numeric database ID (getId), not the string rule ID. Numbers with no
        // loaded rule are dropped silently.
        for(RuleTypeBean rule: ruleMapping.values()) {
            Long ruleId = rule.getId();
            if(ids.contains(ruleId)) {
                result.add(rule);
            }
        }
        return result;
    }

    /**
     * Takes a combined rules string (a space separated list of numbers) and returns map of rule IDs and rule descriptions.
     * @param combinedRules
     * @return
     */
    public Map<String, String> decodeCombinedRulesIntoIds(String combinedRules) {
        // The key is the string rule ID and the value is the display name. An empty or unparseable
        // input gives an empty map.
        Map<String, String> result = new HashMap<String, String>();
        Set<RuleTypeBean> rtbSet = decodeCombinedRules(combinedRules);
        for(RuleTypeBean rtb: rtbSet) {
            result.put(rtb.getRuleId(), rtb.getDisplayName());
        }
        return result;
    }

    public RuleTypeBean getRuleTypeBean(String ruleId) {
        // A null ID is rejected explicitly, because HashMap.get would otherwise just return null.
        if(ruleId == null) {
            throw new NullPointerException();
        }
        RuleTypeBean rule = ruleMapping.get(ruleId);
        // null for an unknown rule ID - callers treat it as a missing rule
        return rule;
    }

    /**
     * Creates an instance of RuleEngineFacade with rule types loaded from the database.
     * @return instance of RuleEngineFacade
     * @throws SlmException
     */
    public static RuleEngineFacade newInstance() throws SlmException {
        RuleEngineFacade engineFacade = new RuleEngineFacade();
        // Rule types must be loaded before use. With an empty mapping, every rule would be treated
        // as missing and add nothing to confidence.
        engineFacade.loadRuleTypes();
        return engineFacade;
    }

    // -------------------------------------------- F O R   P O S T   P R O C E S S I N G    only ---------------------------------------//

    private List<LimitedInventoryInstanceBean> getInventoryInstancesForRelease(long releaseId, Map<Long, BundleDAO.BundleVO> bundlingInfoMap, long computerGroupId)
                                                                                                                                                                   throws SlmException {
        List<BundleDAO.BundleVO> bundles = DAOFactory.getOrCreate(BundleDAO.class).getInstancesForRelease(releaseId, computerGroupId);
        List<LimitedInventoryInstanceBean> inventoryInstances = new ArrayList<LimitedInventoryInstanceBean>(bundles.size());
        for(BundleDAO.BundleVO bvo: bundles) {
            // Each bundle row becomes a full InventoryInstanceBean. This is what makes the path,
            // hostname and last-modified getters of RuleEngineResult non-null for these results.
            inventoryInstances.add(new InventoryInstanceBean(bvo.getProdInvId(), bvo.getComponentId(), bvo.getComputerId(), bvo.getReleaseId(), bvo.getBranchId(),
                    bvo.getLastModified(), bvo.getConfidenceLevel(), bvo.getPath(), bvo.getHostname(), Long.valueOf(computerGroupId), bvo.getBundleId()));
            // When two rows share a product inventory ID, the later row's bundling info overwrites
            // the earlier one.
            bundlingInfoMap.put(bvo.getProdInvId(), bvo);
        }
        return inventoryInstances;
    }

    // ------------------------------- I N T E R N A L      C O M P U T A T I O N     of      C O N F I D E N C E      F A C T O R S ----//

    private List<RuleEngineResult> calculateBundlingOptions(List<LimitedInventoryInstanceBean> inventory, boolean inventorySorted,
                                                            boolean turnOffAddInstanceFilter, boolean returnOnlyHighestConfidence)
                                                                                                                                           throws SlmException {
        CatalogResult catalogResult = new CatalogResult();

        try {
            // The catalog must be loaded before any rule runs, because every rule adds its
            // branches into this shared CatalogResult. A load failure is logged and rethrown, and
            // no rule runs.
            catalogResult.loadCatalog(inventory);
        } catch(SlmException e) {
            LT.error(this.getClass().getName(), "calculateBundlingOptions", e); //$NON-NLS-1$
            throw e;
        }

        // All rules run over the full inventory before any confidence is computed, so branch
        // counts include every rule's contribution.
        List<AbstractRule> rules = RuleFactory.getRules();
        for(AbstractRule rule: rules) {
            rule.execute(inventory, catalogResult);
        }
        List<RuleEngineResult> engineResults = processResults(inventory, inventorySorted, catalogResult, turnOffAddInstanceFilter, returnOnlyHighestConfidence);
        return engineResults;
    }

    private List<RuleEngineResult> processResults(List<LimitedInventoryInstanceBean> inventoryInstances, boolean inventorySorted,
                                                  CatalogResult catalogResult, boolean turnOffAddInstanceFilter, boolean returnOnlyHighestConfidence)
                                                                                                                                                               throws SlmException {
        List<RuleEngineResult> bundlingResults = new ArrayList<RuleEngineResult>(inventoryInstances.size());
        Set<String> missingRuleIds = new HashSet<String>();
        // -1 is a sentinel that never equals a real component. The first instance therefore always
        // triggers cleanComponentData(-1).
        Long lastComponent = Long.valueOf(-1L);

        // Custom releases are read once per call. A component with no custom releases yields null,
        // which calculateConfidenceLevel accepts.
        Map<Long, Set<Long>> customReleasesPerComponent = BranchBO.findAllCustomReleasesPerComponent();

        for(LimitedInventoryInstanceBean iib: inventoryInstances) {
            RuleEngineResult br = calculateConfidenceLevel(iib, catalogResult, missingRuleIds, customReleasesPerComponent.get(iib.getComponentId()));
            bundlingResults.add(br);
            if(returnOnlyHighestConfidence) {
                // The full option set is computed before being trimmed to the single best option.
                br.storeHighestConfidenceAndCleanConfidenceSet();
            }
            // Cleanup runs after the instance has been computed, and only when the component
            // changes. If instances of one component are not consecutive, a later instance of an
            // already freed component finds no catalog data and gets no options.
            if(inventorySorted) {
                // was switch from one component to another
                if(!lastComponent.equals(iib.getComponentId())) {
                    catalogResult.cleanComponentData(lastComponent);
                    lastComponent = iib.getComponentId();
                }
            }
        }
        // Rule IDs missing from the database are gathered across all instances and logged once.
        if(missingRuleIds.size() > 0) {
            LT.trace(this.getClass().getName(), "calculateConfidenceLevel", "RE: WARNING - following rule IDs not found in database (confidence computation skipped for them):" +
                                                                            missingRuleIds.toString());
        }
        return bundlingResults;
    }

    /**
     * Gets all confidence levels for one product instance.
     * @param iib
     * @param catalogResult
     * @param missingRuleIds
     * @param customReleases
     * @return RuleEngineResult object holding list of confidence levels for one product inventory entry (product instance) on input list.
     */
    private RuleEngineResult calculateConfidenceLevel(LimitedInventoryInstanceBean iib, CatalogResult catalogResult,
                                                      Set<String> missingRuleIds, Set<Long> customReleases) {

        RuleEngineResult bundlingResult = new RuleEngineResult(iib);

        // Null means no catalog branches for the component, and the result is returned without any
        // bundling option.
        Map<Long, CatalogResult.ResultBranch> resultBranches = catalogResult.getResultBranchesForComponent(iib.getComponentId());
        if(resultBranches != null) {
            // rule ID -> number of branches produced by that rule
            Map<String, Integer> branchesCountMap = new HashMap<String, Integer>();
            // First pass counts, per rule ID, how many target releases that rule produced for this
            // instance, so the rule's score can later be divided among them. CATALOG_RULE_ID is
            // counted once for every branch.
            for(Long newProductId: resultBranches.keySet()) {
                CatalogResult.ResultBranch rb = resultBranches.get(newProductId);
                List<String> ruleIds = rb == null ? null : rb.getRuleIds(Long.valueOf(iib.getProductInventoryId()));
                if(ruleIds != null) {
                    for(String ruleId: ruleIds) {
                        Integer count = branchesCountMap.get(ruleId);
                        if(count == null) {
                            count = 0;
                        }
                        branchesCountMap.put(ruleId, count + 1);
                    }
                }
                Integer count = branchesCountMap.get(CATALOG_RULE_ID);
                branchesCountMap.put(CATALOG_RULE_ID, count == null ? Integer.valueOf(1) : Integer.valueOf(count + 1));
            }
            // part number rule score is not split among branches
            Integer pnBc = branchesCountMap.get(PART_NUMBER_RULE_ID);
            // The part number rule keeps its full score even when it points to several releases.
            if(pnBc != null && pnBc > 1) {
                branchesCountMap.put(PART_NUMBER_RULE_ID, 1);
            }

            for(Long newReleaseId: resultBranches.keySet()) {
                CatalogResult.ResultBranch rb = resultBranches.get(newReleaseId);
                List<String> ruleIds = rb == null ? null : rb.getRuleIds(Long.valueOf(iib.getProductInventoryId()));
                // first compute pure confidence
                double cl = 0.0;
                ArrayList<Long> combinedRules = new ArrayList<Long>();
                if(ruleIds != null) {
                    for(String ruleId: ruleIds) {
                        // An unknown rule returns -1.0 and leaves cl unchanged.
                        double res = calcualteConfidenceForRule(ruleId, cl, branchesCountMap, missingRuleIds, combinedRules);
                        if(res != -1.0) { // not missing
                            cl = res;
                        }
                    }
                }
                // add catalog rule at end
                double res = calcualteConfidenceForRule(CATALOG_RULE_ID, cl, branchesCountMap, missingRuleIds, combinedRules);
                if(res != -1.0) {
                    cl = res;
                }
                // Example: 0.2875 becomes Math.round(28.75) = 29.
                short confidenceLevel = (short) Math.round(cl * 100);
                StringBuilder sb = new StringBuilder(combinedRules.size() * 3);
                // IDs are sorted numerically, so the same set of rules always yields the same
                // string. For example, [5, 1, 3] becomes "1 3 5".
                Collections.sort(combinedRules);
                for(Long id: combinedRules) {
                    sb.append(id);
                    sb.append(" "); //$NON-NLS-1$
                }
                // A release that is custom for this component gets the custom rule number appended
                // and a fixed confidence of 99, regardless of the computed value. For example, "1
                // 3 5" becomes "1 3 5 7".
                if(customReleases != null && customReleases.contains(newReleaseId)) {
                    sb.append(CUSTOM_BRANCH_RULE_NUMBER);
                    confidenceLevel = 99;
                }
                // Trimming removes the trailing space. An empty string is stored as null.
                String rules = sb.toString().trim();
                rules = rules.length() == 0 ? null : rules;
                // A missing branch object gets the reserved automatic-bundling metric ID.
                // Otherwise the metric ID is chosen from the instance's computer groups.
                RuleConfidenceBean bcb = new RuleConfidenceBean(newReleaseId, confidenceLevel, rules, rb == null ? MetricType.AUTOMATIC_BUNDLING_RESERVED_ID.getId() : rb
                                                                                                                                                                       .getMetricIdForComputerGroups(iib
                                                                                                                                                                                                                    .getComputerGroupsIds()));
                bundlingResult.addConfidenceLevel(bcb);
            }
        }

        return bundlingResult;
    }

    /**
     * Calculates confidence increment (if it exists) for a branch - for a branch based on a rule with ruleId
     * @param ruleId
     * @param cl
     * @param branchesCountMap
     * @param missingRuleIds
     * @param combinedRules
     * @return the new confidence, or -1.0 if the rule is not known
     */
    private double calcualteConfidenceForRule(String ruleId, double cl, Map<String, Integer> branchesCountMap, Set<String> missingRuleIds, List<Long> combinedRules) {
        // Each rule closes part of the remaining gap to 1.0. Example: cl=0, score 50 split over 2
        // branches gives 25, so cl=0.25. Then catalog score 20 over 4 branches gives 5, so cl =
        // 0.25 + 0.75 * 0.05 = 0.2875. With scores up to 100, cl never exceeds 1.0 and never drops
        // below 0, so -1.0 cannot be mistaken for a real value.
        RuleTypeBean rule = getRuleTypeBean(ruleId);
        if(rule != null) {
            double ruleScore = rule.getScore();
            Integer bc = branchesCountMap.get(ruleId);
            if(bc != null && bc > 1) {
                // apply inverse to number of branches coming from this rule - if more branches are available -
                // less confidence
                ruleScore /= bc.intValue();
            }
            // minimal ruleScore is always one
            if(ruleScore < 1) {
                // The flooring happens after the division, so a rule that contributes at all adds
                // at least 1% of the remaining gap.
                ruleScore = 1d;
            }
            // The numeric database ID is recorded, not the string rule ID.
            combinedRules.add(rule.getId());
            cl += (1 - cl) * ruleScore / 100;
        } else {
            missingRuleIds.add(ruleId);
            return -1.0D;
        }
        return cl;
    }

    // ------------------------------- M E T A D A T A --------------------------------------------------------------------------//

    private void loadRuleTypes() throws SlmException {
        RuleTypeDAO dao = DAOFactory.getOrCreate(RuleTypeDAO.class);
        List<RuleTypeDAO.RuleTypeVO> allRuleTypes = dao.getAllRuleTypes();
        for(RuleTypeDAO.RuleTypeVO vo: allRuleTypes) {
            RuleTypeBean rtb = new RuleTypeBean(vo.getId(), vo.getRuleId(), vo.getScore(), vo.getDisplayName());
            // The first row per string rule ID wins. Later duplicates are logged and skipped.
            if(ruleMapping.get(vo.getRuleId()) != null) {
                LT.trace(this.getClass().getName(), "loadRuleTypes", "RE: WARNING - not unique ruleId. Ommiting rule:" + rtb); //$NON-NLS-1$ //$NON-NLS-2$
                continue;
            }
            ruleMapping.put(vo.getRuleId(), rtb);
        }
    }

}
