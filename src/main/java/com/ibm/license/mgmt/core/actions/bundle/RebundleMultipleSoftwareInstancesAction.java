/*
 * Rebundles a caller-supplied list of software instances to target releases named by release GUID,
 * recording a per-instance outcome in the shared Result object. doAction resolves all GUIDs to
 * release IDs in one lookup, then checks each instance in turn. The checks are: GUID found,
 * instance loaded, release actually changing, lastModified matching or overwrite set, component
 * not SIMPLE, and a branch shared with the target release. Passing instances, plus their
 * reinstallations, become TempUIRebundleInfoVO rows that AutomaticBundleBO reassigns in one call.
 * After that the input instances get fresh lastModified values and the bundling status cache is
 * cleared. A Result must be set before doAction runs, because it is written to without a null
 * check.
 */
package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.bl.swinventory.AutomaticBundleBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitleReleasesDAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.swinventory.BranchDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.ExtendedProductInventoryVO;
import com.ibm.license.mgmt.dao.swinventory.TempUIRebundleInfoDAO.TempUIRebundleInfoVO;
import com.ibm.license.mgmt.entities.Result;
import com.ibm.license.mgmt.entities.SoftwareInstance;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RebundleMultipleSoftwareInstancesAction extends AbstractAction {
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    private static final String CLASS_NAME = 
        RebundleMultipleSoftwareInstancesAction.class.getName();
    
    /**
     * Input list, also updated in place: after a rebundle, matching entries receive the new
     * lastModified times from the database.
     */
    private List<SoftwareInstance> softwareInstances;

    /** Results will be contained here */
    private Result result;
    
    /** 
     * If true, instances are rebundled regardless of whether their
     * lastModified time matches the one in the database.
     */
    private boolean overwriteAll;
    
    /**
     * Passed through to AutomaticBundleBO.reassignInstancesWithoutConfidence; may be null.
     */
    private Long userId;
    
    public RebundleMultipleSoftwareInstancesAction() {
    }
    
    public void setSoftwareInstances(List<SoftwareInstance> softwareInstances) {
        this.softwareInstances = softwareInstances;
    }
    
    public void setUserId(Long userId) {
        this.userId = userId;
    }
    
    public void setResult(Result result) {
        this.result = result;
    }
    
    public Result getResult() {
        return result;
    }
    
    public boolean isOverwriteAll() {
        return overwriteAll;
    }

    public void setOverwriteAll(boolean overwriteAll) {
        this.overwriteAll = overwriteAll;
    }

    @Override
    protected void doAction() throws SlmException {
        final String METHOD_NAME = "doAction()";
        LT.enter(CLASS_NAME, METHOD_NAME);
        // A null or empty list returns before any database access, so the Result gets no entries
        // at all.
        if (softwareInstances == null || softwareInstances.size() == 0) {
            LT.exit(CLASS_NAME, METHOD_NAME); 
            return;
        }
        
        // Resolving all GUIDs up front costs one query instead of one per instance.
        Map<UUID, Long> guidIdMap = translateReleaseGuidsIntoIds(softwareInstances);
        List<TempUIRebundleInfoVO> toReassignmentList = prepareAndValidateRebundles(guidIdMap);
        // When every instance failed validation, nothing is reassigned and the cache is not
        // cleared.
        if (toReassignmentList.size() > 0) {
            reassign(toReassignmentList);
            // refresh last modified times
            Set<Long> instanceIDs = new HashSet<Long>(toReassignmentList.size());
            for (TempUIRebundleInfoVO vo : toReassignmentList) {
                instanceIDs.add(vo.getProdInvId());
            }
            // This runs even when reassign failed, because reassign catches its SlmException and
            // only records failure statuses.
            RefreshLastModifiedTimes.refreshForGivenInstances(softwareInstances, instanceIDs);
            BundlingStatusDAO.clearCache();
        }
        
        LT.exit(CLASS_NAME, METHOD_NAME); 
    }
    
    /**
     * Each skipped instance gets a false status and is left out of the returned list. The list can
     * hold more rows than there are inputs, because each accepted instance adds its
     * reinstallations too.
     */
    private List<TempUIRebundleInfoVO> prepareAndValidateRebundles(Map<UUID, Long> guidIdMap) throws SlmException {
        final String METHOD_NAME = "prepareAndValidateRebundles";
        
        ExtendedProductInventoryDAO piDAO = 
            (ExtendedProductInventoryDAO) DAOFactory.getOrCreate(ExtendedProductInventoryDAO.class);
        BranchDAO branchDAO = (BranchDAO) DAOFactory.getOrCreate(BranchDAO.class);
        
        List<TempUIRebundleInfoVO> rebundlesList = new LinkedList<TempUIRebundleInfoVO>();
        for (SoftwareInstance instance : softwareInstances) {
            long instanceId = instance.getId();
            
            if (instance.getReleaseGuid() != null) {
                
                // UUID.fromString throws IllegalArgumentException for a malformed GUID string,
                // which is not caught here and ends the whole action.
                Long releaseId = guidIdMap.get(UUID.fromString(instance.getReleaseGuid()));
                if (releaseId == null) {
                    result.setRebundleStatus(instanceId, false, "Release GUID not found in database.");
                    LT.debug(CLASS_NAME, METHOD_NAME, "No release GUID: " + instance.getReleaseGuid() + 
                            " found in database for instance ID: " + instanceId + ". Skipping instance");
                    continue;
                }
                
                ExtendedProductInventoryVO pivo = null;
                try {
                    pivo = (ExtendedProductInventoryVO) piDAO.load(instanceId);
                } catch (SlmException e) {
                    LT.error(CLASS_NAME, METHOD_NAME, e);
                    result.setRebundleStatus(instanceId, false, "Can not find instance with ID: " + instanceId + 
                            " in database. An error occured: " + e.getMessage());
                    continue;
                }
                // Do not rebundle if release is the same for PROD_INV in DB and that from GUI
                if (releaseId.equals(pivo.getReleaseId())) {
                    result.setRebundleStatus(instanceId, false, null);
                    continue;
                }
                // When the input has no lastModified, the current time with its milliseconds is
                // used. It equals the trimmed database time only if it falls exactly on a whole
                // second matching it, so such instances in practice need overwriteAll or their own
                // overwrite flag.
                Date instanceDate = new Date();
                if (instance.getLastModified() != null) {
                    instanceDate = trimMiliseconds(instance.getLastModified().getTime());
                }
                // Both times are cut to whole seconds before comparing. For example, 12:00:05.734
                // and 12:00:05.000 both become 12:00:05.000 and count as equal.
                Date piDate = trimMiliseconds(pivo.getLastModified().getTime());
                // Rebundle only if lastModified given in input and instance in DB are the same or when overwriteAll is set
                if (overwriteAll || instance.isOverwrite() || piDate.getTime() == instanceDate.getTime()) {
                    if (pivo.getBundleType() == BundleType.SIMPLE.getDbValue()) {
                        result.setRebundleStatus(instanceId, false, "Instance can not be rebundled because component has only" +
                                " one bundling option available (simple component).");
                        continue;
                    }
                    // One existence query per instance, against the component of the database row
                    // rather than anything from the input.
                    if (!branchDAO.checkExistence(pivo.getComponentId(), releaseId)) {
                        result.setRebundleStatus(instanceId, false, "Instance can not be rebundled because component (ID: " 
                                + pivo.getComponentId() + ") has no common branch with release (ID: " + releaseId + "). ");
                        continue;
                    }
                    try {
                        Set<Long> ids = new HashSet<Long>();
                        ids.add(instanceId);
                        // Reinstallations are loaded with the instance so that all of them move to
                        // the same target release.
                        List<ExtendedProductInventoryVO> instances = 
                            piDAO.findByIdsIncludingReinstallations(ids);
                        rebundlesList.addAll(convertToTempRebundleInfoList(releaseId, instances));
                    } catch (SlmException e) {
                        LT.error(CLASS_NAME, METHOD_NAME, e);
                        result.setRebundleStatus(instanceId, false, "Can not find reinstalled instances for instance ID: " 
                                + instanceId + " in database. An error occured: " + e.getMessage());
                        continue;
                    }
                } else {
                    result.setRebundleStatus(instanceId, false,
                            "Last Modified date doesn't equal to the database instance last modified date.");
                    continue;
                }
            } else {
                result.setRebundleStatus(instanceId, false, null);
                LT.debug(CLASS_NAME, METHOD_NAME, "Instance ID: " + instanceId + 
                        " has no GUID specified. Skipping instance");
            } 
        } 
        return rebundlesList;
    }

    /**
     * Retrieves Map containing IDs for release GUIDs from database
     * for given list of instances.
     * @param softwareInstances List<SoftwareInstance>
     * @return Map<UUID,Long> Map of retrieved IDs for GUIDs
     * @throws SlmException if technical error occur during reading from DB
     */
    private Map<UUID,Long> translateReleaseGuidsIntoIds(List<SoftwareInstance> softwareInstances) throws SlmException {
        // Null GUIDs are left out, and duplicate GUIDs collapse into a single lookup key.
        Set<String> releaseGuids = new HashSet<String>(softwareInstances.size());
        for (SoftwareInstance si : softwareInstances) {
            if (si.getReleaseGuid() != null) {
                releaseGuids.add(si.getReleaseGuid());
            }
        }
        
        SoftwareTitleReleasesDAO strDAO = (SoftwareTitleReleasesDAO) 
            DAOFactory.getOrCreate(SoftwareTitleReleasesDAO.class);
        Map<UUID,Long> guidIdMap = strDAO.findIdsForReleaseGuids(releaseGuids);
        return guidIdMap;
    }
    
    /**
     * Uses a GMT calendar so only the millisecond field changes, whatever the JVM's default time
     * zone is.
     */
    private Date trimMiliseconds(long time) {
        Calendar gmtCalendar = DateUtil.gmtCalendar(time);
        gmtCalendar.set(Calendar.MILLISECOND, 0);
        return gmtCalendar.getTime();
    }
    
    /**
     * Outcome is all-or-nothing: on success every row, reinstallations included, is marked true,
     * and on SlmException every row is marked false with the exception message.
     */
    private void reassign(List<TempUIRebundleInfoVO> toReassignmentList) {
        final String METHOD_NAME = "reassign";
        LT.enter(CLASS_NAME, METHOD_NAME);
        
        try {
            // The temp table is created before each reassignment call.
            AutomaticBundleBO.createTempUIRebundleInfoTable();
            AutomaticBundleBO.reassignInstancesWithoutConfidence(toReassignmentList, userId, true);
            for (TempUIRebundleInfoVO vo : toReassignmentList) {
                result.setRebundleStatus(vo.getProdInvId(), true, null);
            }
        } catch (SlmException e) {
            LT.error(CLASS_NAME, METHOD_NAME, e); 
            for (TempUIRebundleInfoVO vo : toReassignmentList) {
                result.setRebundleStatus(vo.getProdInvId(), false, "An error occured during instance rebundling: " 
                        + e.getMessage());
            }
        }
        
        LT.exit(CLASS_NAME, METHOD_NAME);
    }
    
    /**
     * Converts every instance from prodInvs list to the list of temp rebundle
     * info objects.
     */
    private List<TempUIRebundleInfoVO> convertToTempRebundleInfoList(long releaseId,
            List<ExtendedProductInventoryVO> instances) {
        List<TempUIRebundleInfoVO> tempRebundleInfoList = new LinkedList<TempUIRebundleInfoVO>();
        
        for (ExtendedProductInventoryVO prodInv : instances) {
            TempUIRebundleInfoVO triVO = new TempUIRebundleInfoVO();
            triVO.setProdInvId(prodInv.getOid());
            triVO.setReleaseId(releaseId);
            triVO.setComponentId(prodInv.getComponentId());
            // The database lastModified is carried into the row, not the value the caller
            // supplied.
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
    
}
