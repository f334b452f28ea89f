/*
 * Imports FlexPoint bundles and then product bundles, gives both the creation time of the latest
 * import record, and writes the outcome of each to the global audit trail. execute reads that
 * timestamp once and runs the two imports in order. A failure in the first throws, so the product
 * bundle import is skipped. Each import writes a success entry (type 49 or 54) only when its
 * action reports a file version. It writes a failure entry (type 50 or 55) only if the version had
 * already been read when the error came, for example when writing the success entry fails.
 */
package com.ibm.license.mgmt.etl.core.actions.files;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.etl.core.actions.files.ImportFlexPointBundlesAction;
import com.ibm.ilmt.core.etl.core.actions.files.ImportProductBundlesAction;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ImportsDAO;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.etl.actions.audit.trail.AuditTrailEntry;
import com.ibm.license.mgmt.etl.actions.audit.trail.UpdateAuditTrailAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Timestamp;

public class ImportFlexpointBundlesStep  {
    private static final String CLASSNAME = ImportFlexpointBundlesStep.class.getSimpleName();
    /**
     * Used as the user id on every audit entry this step writes.
     */
    private static final int SYSTEM_USER_ID = -1;

    public ImportFlexpointBundlesStep() {
    }

    public void execute() throws SlmException {
        ImportsDAO daoLocal = (ImportsDAO) DAOFactory.getOrCreate(ImportsDAO.class);
        // Both imports get this same created-at value from the record that loadLast returns.
        Timestamp timestamp = daoLocal.loadLast().getCreatedAt();

        importFlexpoints(timestamp);
        importProductBundles(timestamp);
    }

    private void importFlexpoints(Timestamp timestamp) throws SlmException {
        String fileVersion = null;
        try {
            ImportFlexPointBundlesAction importFCWizardFlexpointsAction = new ImportFlexPointBundlesAction(timestamp);
            importFCWizardFlexpointsAction.execute();
            fileVersion = importFCWizardFlexpointsAction.getFileVersion();
            // A null version means the action reported no file, so no success entry is written.
            if (fileVersion != null) {
                updateAuditTrail(49, SYSTEM_USER_ID, fileVersion);
            }
            LT.info(CLASSNAME, "doAction", "Import FlexPoint bundles finished successfully.");
        } catch (SlmException | IBMSlmException e) {
            // The original exception is only logged here, and the caller gets a new SlmException
            // with a fixed message and no chained cause.
            LT.error(ImportFlexpointBundlesStep.class.getSimpleName(), e);
            if (fileVersion != null) {
                updateAuditTrail(50, SYSTEM_USER_ID, fileVersion);
            }
            throw new SlmException("It was not possible to correctly import the Flexpoint file.");
        }
    }

    private void importProductBundles(Timestamp timestamp) throws SlmException {
        String fileVersion = null;
        try {
            ImportProductBundlesAction importProductBundlesAction = new ImportProductBundlesAction(timestamp);
            importProductBundlesAction.execute();
            fileVersion = importProductBundlesAction.getFileVersion();
            if (fileVersion != null) {
                // 54 and 55 are the product bundle counterparts of 49 and 50 above.
                updateAuditTrail(54, SYSTEM_USER_ID, fileVersion);
            }

            LT.info(CLASSNAME, "doAction", "Import Product bundles finished successfully.");
        } catch (SlmException | IBMSlmException e) {
            LT.error(ImportFlexpointBundlesStep.class.getSimpleName(), e);
            if (fileVersion != null) {
                updateAuditTrail(55, SYSTEM_USER_ID, fileVersion);
            }
            throw new SlmException("It was not possible to correctly import the Product Bundles file.");
        }

    }

    /**
     * Builds a GLOBAL-target entry with target id -1, the given action type and the file version
     * as param1, and writes it through executeNoTransaction.
     */
    private void updateAuditTrail(int actionType, long userId, String version) throws SlmException {
        AuditTrailEntry atEntry = new AuditTrailEntry.Builder(userId,
                -1L,
                AuditTrailsDAO.TargetType.GLOBAL,
                actionType)
                .param1(version)
                .build();
        UpdateAuditTrailAction action = new UpdateAuditTrailAction(atEntry);
        action.executeNoTransaction();
    }
}
