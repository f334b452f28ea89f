/*
 * Copies current database lastModified timestamps onto in-memory SoftwareInstance objects after
 * their rows have changed. It reads the times for the given IDs in one DAO query, then walks the
 * whole list and updates each instance whose ID came back.
 */
package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.swinventory.ProductInventoryDAO;
import com.ibm.license.mgmt.entities.SoftwareInstance;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RefreshLastModifiedTimes {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static void refreshForGivenInstances(List<SoftwareInstance> softwareInstances, 
            Set<Long> idsToRefresh) throws SlmException {
        ProductInventoryDAO dao = (ProductInventoryDAO) DAOFactory.getOrCreate(ProductInventoryDAO.class);
        Map<Long, Timestamp> lastModifiedTimesForIds = dao.getLastModifiedTimesForIds(idsToRefresh);
        for (SoftwareInstance si : softwareInstances) {
            Timestamp lastModified = lastModifiedTimesForIds.get(si.getId());
            // Instances whose ID was not requested or not found keep their existing timestamp.
            if (lastModified != null) {
                si.setLastModified(lastModified);
            }
        }
    }

}
