/*
 * Marks each inventory instance for the releases that carry a current part number in any of its
 * computer groups, together with that part number's metric. initialize loads the releases per
 * computer group. Only when some exist does it also load the excluded releases per computer for
 * the batch and build a reverse map from release-with-metric to the groups that hold it. run reads
 * all three maps, so it must follow initialize. skipInContext reports true when no group has a
 * current part number, and cleanUp resets the per-group and exclusion maps.
 */
package com.ibm.license.mgmt.rule.engine;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.dao.catalog.PartNumberDAO;
import com.ibm.license.mgmt.dao.catalog.PartNumberDAO.ReleaseWithMetricVO;
import com.ibm.license.mgmt.dao.swinventory.ExcludedTargetsDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Generates mark for release and metric for part numbers current on this computer group.
 */
class PartNumberRule extends AbstractRule {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /* Map for part number per computer group */
    private Map<Long, List<ReleaseWithMetricVO>> releasesWithCurrentPartNumberPerComputerGroup = new HashMap<Long, List<ReleaseWithMetricVO>>();

    /* Reverse map of the computer groups for each release with metric. */
    private Map<ReleaseWithMetricVO, Set<Long>> computerGroupsForReleasesWithMetricForCurrentPartNumber;

    /* store all excluded products by computers for preInit data */
    private Map<Long, Set<Long>> excludedProductsByComputersMap = new HashMap<Long, Set<Long>>();
    
    /* *************************************************************** */
    /* Constructors                                                    */
    /* *************************************************************** */
    PartNumberRule() {
        super("PN_RULE");
        // The reverse map is created once here and filled by initialize.
        this.computerGroupsForReleasesWithMetricForCurrentPartNumber = new HashMap<ReleaseWithMetricVO, Set<Long>>();
    }

    @Override
    protected void initialize(List<LimitedInventoryInstanceBean> inventoryBeanList) throws SlmException {
        LT.debug(this.getClass().getName(), "initialize()", "[" + ruleId
                + "] Trying to load all current part numbers with releases and metrics");
        PartNumberDAO partNumberDAO = (PartNumberDAO) DAOFactory.getOrCreate(PartNumberDAO.class);
        // Replaces any earlier map; if it comes back empty the rule skips, and the exclusion and
        // reverse maps are left as they were.
        releasesWithCurrentPartNumberPerComputerGroup = partNumberDAO
                .getReleaseWithMetricForComputerGroupsWithCurrentPartNumbers();
        /*
         * it there is at least one for any computer group - let's continue 
         */
        if (!releasesWithCurrentPartNumberPerComputerGroup.isEmpty()) {
            /*
             * collect computerIds to find all excluded products
             */
            Set<Long> computerIds = new HashSet<Long>();
            // Only computers in this batch get exclusion data, so an instance from a computer
            // outside it is treated as having no excluded releases.
            for (LimitedInventoryInstanceBean iib : inventoryBeanList) {
                computerIds.add(iib.getComputerId());
            }
            ExcludedTargetsDAO exclDAO = (ExcludedTargetsDAO) DAOFactory
                    .getOrCreate(ExcludedTargetsDAO.class);
            excludedProductsByComputersMap = exclDAO
                    .getExcludedReleasesPerComputerByComputerIds(computerIds);
            /* 
             * create a revers map for our releases
             */
            for (Long cgId : releasesWithCurrentPartNumberPerComputerGroup.keySet()) {
                // Inverts group-to-releases: when group 3 lists [A] and group 8 lists [A, B] with
                // the same A, the result is A -> {3, 8} and B -> {8}.
                for (ReleaseWithMetricVO vo : releasesWithCurrentPartNumberPerComputerGroup
                        .get(cgId)) {
                    Set<Long> computerGroupsMap = computerGroupsForReleasesWithMetricForCurrentPartNumber
                            .get(vo);
                    if (computerGroupsMap == null) {
                        computerGroupsMap = new HashSet<Long>();
                        computerGroupsForReleasesWithMetricForCurrentPartNumber
                                .put(vo, computerGroupsMap);
                    }
                    computerGroupsMap.add(cgId);
                }
            }
        }
    }

    @Override
    protected boolean skipInContext() throws SlmException {
        return releasesWithCurrentPartNumberPerComputerGroup.isEmpty();
    }

    @Override
    protected void run(LimitedInventoryInstanceBean inventoryBean, CatalogResult catalogResult)
            throws SlmException {
        Set<Long> branches = catalogResult.getBranchesForComponent(inventoryBean.getComponentId());
        // A component without branches in the cache cannot be marked and is only traced.
        if (branches != null && branches.size() > 0) {
            List<ReleaseWithMetricVO> releasesWithCurrentPartNumbers = new LinkedList<ReleaseWithMetricVO>();
            // Releases from every group the computer belongs to are gathered into one list; a
            // release current in several groups appears more than once, which only affects which
            // entry findByReleaseId meets first.
            long[] computerGroupsIds = inventoryBean.getComputerGroupsIds();
            /*
             * From this list, create list of ReleasesWithMetrics that are current part number.
             */
            for (long groupId : computerGroupsIds) {
                // Boxed so the lookup matches the map's Long keys.
                Long computerGroupId = groupId;
                //releasesWithCurrentPartNumberPerComputerGroup never contains null
                //if there are no releases for given computer group then it will
                //simply not fill the releasesWithCurrentPartNumbers list
                if (releasesWithCurrentPartNumberPerComputerGroup.get(computerGroupId) != null) {                                 
                    releasesWithCurrentPartNumbers
                            .addAll(releasesWithCurrentPartNumberPerComputerGroup.get(computerGroupId));                    
                }
            }
            for (Long branch : branches) {
                // Picks the first entry for this release in group order. For example, groups [3,
                // 8] with 3 -> [(R100,M1)] and 8 -> [(R100,M2),(R200,M1)] give branch 100 metric
                // M1 and branch 200 metric M1, so M2 is not used here.
                ReleaseWithMetricVO vo = findByReleaseId(releasesWithCurrentPartNumbers, branch);
                if (vo != null) {
                    Set<Long> excludedProducts = excludedProductsByComputersMap.get(inventoryBean
                            .getComputerId());
                    // A release excluded on this computer is skipped even though its part number
                    // is current.
                    if (excludedProducts != null
                            && excludedProducts.contains(branch)) {
                        LT.trace(this.getClass().getName(), "run", "[" + ruleId
                                + "] Branch not marked because of excluded product. ProductId="
                                + branch + " agentId=" + inventoryBean.getComputerId());
                    } else {
                        // Passes the metric narrowed to short, plus every group where this
                        // release-with-metric is current, taken from the reverse map.
                        insertResult(catalogResult, inventoryBean.getComponentId(), inventoryBean
                                .getProductInventoryId(), branch.longValue(), vo.getMetricId().shortValue(),
                                this.computerGroupsForReleasesWithMetricForCurrentPartNumber.get(vo));
                    }
                }
            }
        } else {
            LT.trace(this.getClass().getName(), "run", "[" + ruleId
                    + "] There is a missing info about branches in cache for component: "
                    + inventoryBean.getComponentId());
        }
    }

 
    /**
     * Linear scan that returns the first entry whose release id equals releaseId, or null when
     * none does, including for an empty list.
     */
    private ReleaseWithMetricVO findByReleaseId(List<ReleaseWithMetricVO> releasesWithCurrentPartNumbers, long releaseId) {

        for(ReleaseWithMetricVO vo :  releasesWithCurrentPartNumbers) {
            if (vo.getReleaseId().longValue()==releaseId) {
                return vo;
            }
        }
        return null;
    }

    @Override
    protected void cleanUp() {
        // New empty maps, so the next skipInContext reports true until initialize loads part
        // numbers again.
        this.releasesWithCurrentPartNumberPerComputerGroup = new HashMap<Long, List<ReleaseWithMetricVO>>();
        this.excludedProductsByComputersMap = new HashMap<Long, Set<Long>>();
    }
}
