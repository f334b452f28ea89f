package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.bl.sam.AuditTrailsBO;
import com.ibm.license.mgmt.bl.swinv.SoftwareInventoryInstanceLevelBO;
import com.ibm.license.mgmt.bl.swinventory.ProductInventoryBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitleReleasesDAO;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Approves default bundling of software inventory instances
 * of given releases.
 * </p>
 */
public class ApproveDefaultBundlingByReleasesAction extends AbstractBundlingAction {

    /** Copyright */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /** Tracer Classname */
    private static final String CLASSNAME = ApproveDefaultBundlingByReleasesAction.class
            .getName();

    /** softwareInventoryDetailsFilters */
    private SoftwareInventoryDetailsFilters filters;

    /** releases */
    private long[] releaseIds;

    /**
     * The list of records we tried to process, but we failed.
     * The list is used to prepare the error message.
     */
    private long[] notProcessedReleases = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doValidatedAction() throws SlmException {
        LT.enter(CLASSNAME, "doValidatedAction");

        // Checked before the filters, so an unknown release is reported even when filters are also
        // missing.
        validateReleasesExistence();

        if (null == filters) {
            LT.error("Filters are null.");
            throw new SlmException(
                    "CODDB2102E");
        }

        List<Long> prodInvsIdsToUpdate = new LinkedList<Long>();

        // Ids for all releases are gathered into one list and confirmed in a single call, limited
        // to the computer group of the current user.
        for (long id : releaseIds) {
            // check if there are any instances to confirm
            prodInvsIdsToUpdate.addAll(SoftwareInventoryInstanceLevelBO
                        .findInstancesIdsToConfirm(getStart(),
                                getEnd(), id, SlmSystem.getInstance()
                                .getComputerGroupId(userId).longValue(), filters));
        }

        // Returns before the audit trail and cache clearing, since nothing was confirmed.
        if (0 == prodInvsIdsToUpdate.size()) {
            LT.info("No instances to confirm.");
            return;
        }

        // Confirm instances
        setProcessedRecords(ProductInventoryBO.confirmInstances(
                prodInvsIdsToUpdate, getUpdateTime()));

        List<Long> releaseIdsList = new ArrayList<Long>(releaseIds.length);
        for (int i = 0; i < releaseIds.length; i++) {
            releaseIdsList.add(releaseIds[i]);
        }

        //update audit trail log
        AuditTrailsBO.updateAuditTrailForMSIConfirmAndShare(userId,
                4, CollectionUtils.toSet(getProcessedRecords()));

        // clear applicable bundles status cache in order to force status recalculation
        BundlingStatusDAO.clearCache();

        LT.exit(CLASSNAME, "doValidatedAction");
    }

    /**
     * Checks releases' existence in DB.
     *
     * @throws SlmException if at least one of releases ids in table #RELEASE_IDS doesn't exists
     * or bundles table is empty.
     */
    private void validateReleasesExistence() throws SlmException {
        if (null != releaseIds && 0 != releaseIds.length) {
            SoftwareTitleReleasesDAO strDAO =
                (SoftwareTitleReleasesDAO) DAOFactory.getOrCreate(SoftwareTitleReleasesDAO.class);

            List<SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO> voList = strDAO
                    .findByIds(CollectionUtils.toSet(releaseIds));

            Set<Long> foundIds = new HashSet<Long>(releaseIds.length);
            for (SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO vo : voList) {
                foundIds.add(vo.getOid());
            }

            List<Long> notProcessedReleases =  new ArrayList<Long>();
            // All missing ids are collected first, so the error lists every unknown release.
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
                "CODDB2002E", new Object[] {"software release",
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
       // Keeps the list order; the array stays null unless validation finds missing releases.
       this.notProcessedReleases = new long[notProcessedProdInvs.size()];
       for (int i = 0; i < notProcessedProdInvs.size(); i++) {
           notProcessedReleases[i] = notProcessedProdInvs.get(i);
       }
    }

    /**
     *
     * @param filters - value to set
     */
    public void setFilters(SoftwareInventoryDetailsFilters filters) {
        this.filters = filters;
    }

    /**
     *
     * @param releaseIds - value to set
     */
    public void setReleaseIds(long[] releaseIds) {
        this.releaseIds = releaseIds;
    }

    /**
     * @return notProcessedReleases value to get
     */
    public long[] getNotProcessedReleases() {
        // Null when validation found every release.
        return notProcessedReleases;
    }
}
