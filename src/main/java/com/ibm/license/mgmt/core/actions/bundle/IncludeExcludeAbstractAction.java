package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.ExtendedProductInventoryVO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Common methods for actions including or excluding product inventory instances.
 *
 */
public abstract class IncludeExcludeAbstractAction extends AbstractAction {

    /** Name + Copyright */
    static final String       COPYRIGHT             = Copyright.COPYRIGHT;

    /** IDs of the instances that were not found in DB */
    private long[] notProcessedRecords = null;

    /**
     * When null, subclasses skip writing the audit trail.
     */
    protected Long userId = null;

    /**
     * Method verifies if prod inv was found in db and if all prod inv ids originally sent to the server actually existed and were processed
     * 
     * @param prodInvs
     * @param prodInvIds
     * @throws SlmException
     */
    protected void validateProdInvExistence(List<ExtendedProductInventoryVO> prodInvs, long[] prodInvIds) throws SlmException {
        // Matches the requested IDs against the loaded records by OID. Loaded records that were
        // not requested are ignored. A requested ID that appears twice and is missing is reported
        // twice.
        List<Long> notProcessedProdInvs = new ArrayList<Long>();
        Set<Long> foundIds = new HashSet<Long>();
        for (ExtendedProductInventoryVO prodInv : prodInvs) {
            foundIds.add(prodInv.getOid());
        }
        for (long id : prodInvIds) {
            if (!foundIds.contains(id)) {
                LT.error("The instance with ID=" + id + " was not found in DB.");
                notProcessedProdInvs.add(id);
            }
        }
        if (notProcessedProdInvs.size() > 0) {
            // Stored before the throw, so a caller can still read the missing IDs through
            // getNotProcessedRecords after the exception.
            setNotProcessedRecordsArray(notProcessedProdInvs);
            LT.error("At least one of given ADM.PROD_INV.IDs were not found in DB.");
            throw new SlmException("CODDB2002E", new Object[] { "prodInv", Arrays.toString(notProcessedRecords) });
        }
    }

    /**
     * Unboxes each element, so the list must not contain null.
     */
    protected void setNotProcessedRecordsArray(List<Long> notProcessedProdInvs) {
        notProcessedRecords = new long[notProcessedProdInvs.size()];
        for (int i = 0; i < notProcessedProdInvs.size(); i++) {
            notProcessedRecords[i] = notProcessedProdInvs.get(i);
        }
    }

    /**
     * Null unless a validation found missing IDs.
     */
    public long[] getNotProcessedRecords() {
        return notProcessedRecords;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
   
}
