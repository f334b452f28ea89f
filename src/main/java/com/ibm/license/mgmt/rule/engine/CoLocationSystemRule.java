/*
 * Marks an inventory instance for a release when another component of that release has a confirmed
 * instance on a different computer anywhere in the inventory. initializeColocation loads the
 * confirmed instances for every component in the batch and groups them into
 * confirmedInstancesPerProduct, which maps release id to colocation component to computer ids. run
 * reads only that map, so it must follow initialization. skipInContext reports true while the map
 * is empty, and cleanUp swaps in an empty map, so the loaded state lasts from one initialization
 * to the next cleanup.
 */
package com.ibm.license.mgmt.rule.engine;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.dao.autobundling.RuleColocationDAO;
import com.ibm.license.mgmt.dao.autobundling.RuleColocationExcludeDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CoLocationSystemRule extends AbstractColocationRule {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Maps release id to colocation component to the ids of computers holding a confirmed instance
     * of that component; it is filled only through addConfirmedInstanceToMap.
     */
    private Map<Long, Map<ColocationComponent, Set<Long>>> confirmedInstancesPerProduct = new HashMap<Long, Map<ColocationComponent, Set<Long>>>();

    private static final int INITIAL_COLLECTION_SIZE = 500;

    CoLocationSystemRule() {
        super("COLOC_SYS_RULE", RuleColocationExcludeDAO.ColocationExcludeRuleType.COLOCATION_SYSTEM);
    }

    @Override
    protected void initializeColocation(List<LimitedInventoryInstanceBean> inventoryBeanList) throws SlmException {
        // A set, so a component shared by many beans is sent to the DAO once; the capacity only
        // sizes the initial table.
        Set<Long> componentIds = new HashSet<Long>(INITIAL_COLLECTION_SIZE);
        for (LimitedInventoryInstanceBean ib : inventoryBeanList) {
            componentIds.add(ib.getComponentId());
        }
        RuleColocationDAO colocDAO = (RuleColocationDAO) DAOFactory
                .getOrCreate(RuleColocationDAO.class);
        Map<Long, Set<RuleColocationDAO.RuleColocationVO>> confirmedInstancesMap = colocDAO
                .getConfirmedInstancesInWholeInventoryForComponents(componentIds);
        /* 
         * release this potentially big object so the garbage collector can reclaim it early
         */
        componentIds = null;
        // Keeps one ColocationComponent object per component id for this load, so the same key
        // object is used for a component in every release it appears under.
        Map<Long, ColocationComponent> componentCache = new HashMap<Long, ColocationComponent>();
        // Only the values are read; each VO carries its own release, component and computer, so
        // the outer key is not needed.
        for (Set<RuleColocationDAO.RuleColocationVO> set : confirmedInstancesMap
                .values()) {
            for (RuleColocationDAO.RuleColocationVO rcvo : set) {
                addConfirmedInstanceToMap(rcvo.getReleaseId(),
                        rcvo.getComponentId(), rcvo.getComponentName(),
                        rcvo.getComputerId(), componentCache);
            }
        }
    }

    @Override
    protected void run(LimitedInventoryInstanceBean inventoryBean,
            CatalogResult catalogResult) throws SlmException {

        Set<Long> branches = catalogResult.getBranchesForComponent(inventoryBean.getComponentId());
        if (branches != null && branches.size() > 0) {
            for (Long branch : branches) {
                Map<ColocationComponent, Set<Long>> ccMap = confirmedInstancesPerProduct
                        .get(branch);
                // There is no confirmed colocation data for this release, so the instance cannot
                // be marked for it here.
                if (ccMap == null || ccMap.size() == 0)
                    continue;
                // The bean's own component is skipped. For example, take bean component 10 on
                // computer 5, and branch 100 holding component 20 on computers {5, 7}: component
                // 20 is checked, computer 5 is skipped as the bean's own, and computer 7 triggers
                // the insert attempt.
                for (ColocationComponent cc : ccMap.keySet()) {
                    boolean found = false;
                    /* 
                     * for each CC defined for this branch
                     */
                    if (inventoryBean.getComponentId() == cc.getId())
                        continue;
                    Set<Long> computerIds = ccMap.get(cc);
                    if (computerIds != null) {
                        for (Long computerId : computerIds) {
                            /*
                             * for each computer that uses provided CC for this branch
                             * we try insert result into catalogResult.
                             * If it succeeds, it means that the instance with different computerId
                             * of the same component was bundled successfully.
                             */
                            if (inventoryBean.getComputerId() == computerId.longValue())
                                continue;
                            // The result is recorded against the branch with the colocating
                            // component's name; the first true return ends the search for this
                            // branch.
                            if (insertResult(catalogResult,
                                    inventoryBean.getComponentId(),
                                    inventoryBean.getProductInventoryId(),
                                    branch.longValue(), cc.getName())) {
                                found = true;
                                break;
                            }
                        }
                    }
                    /*
                     * If we marked instance in this branch by the system rule
                     * we do not need to check other colocation component names.
                     */
                    if (found)
                        // do not continue if we have found matching colocation component
                        break;
                }
            }
        }
    }

    @Override
    protected boolean skipInContext() throws SlmException {
        // Empty before initialization, after cleanUp, or when the DAO found no confirmed
        // instances; in each case run could mark nothing.
        return (confirmedInstancesPerProduct.values().isEmpty());
    }

    @Override
    protected void cleanUp() {
        confirmedInstancesPerProduct = new HashMap<Long, Map<ColocationComponent, Set<Long>>>();
    }

    /**
     * Adds one confirmed instance, creating the inner map and computer set on first use; a
     * repeated computer id for the same release and component is absorbed by the set.
     */
    private void addConfirmedInstanceToMap(Long productId, Long componentId,
            String componentName, Long agentId,
            Map<Long, ColocationComponent> componentCache) {
        Map<ColocationComponent, Set<Long>> map = confirmedInstancesPerProduct
                .get(productId);
        if (map == null) {
            map = new HashMap<ColocationComponent, Set<Long>>();
            confirmedInstancesPerProduct.put(productId, map);
        }
        ColocationComponent cc = componentCache.get(componentId);
        if (cc == null) {
            cc = new ColocationComponent(componentId, componentName);
            componentCache.put(componentId, cc);
        }
        Set<Long> agentIds = map.get(cc);
        if (agentIds == null) {
            agentIds = new HashSet<Long>();
            map.put(cc, agentIds);
        }
        agentIds.add(agentId);
    }
}
