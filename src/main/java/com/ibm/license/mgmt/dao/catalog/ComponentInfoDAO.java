/*
 * Refreshes the is_free and has_usage flags in adm.component_info for every component found in
 * adm.prod_inv, in a single MERGE run through the inherited update method.
 */
package com.ibm.license.mgmt.dao.catalog;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class ComponentInfoDAO extends DAO {
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * is_free is 0 if any non-deleted branch has is_charged = 1 (NULL counts as 0), else 1, so
     * branches (0, NULL) give max 0 and is_free 1, while (0, 1) give max 1 and is_free 0. A
     * component with no branch is free. has_usage is 1 if any current signature (valid_to at the
     * max timestamp) has is_usage = 1. Rows are updated only when a flag changed; rows for
     * components gone from prod_inv are left as they are.
     */
    private static final String SQL_UPDATE_TABLE =
        "   MERGE INTO adm.component_info ci " +
        " USING ( " +
        "   SELECT " +
        "     pi.component_id, " +
        "     CASE WHEN MAX(CASE WHEN b.is_charged IS NULL THEN 0 ELSE b.is_charged END) = 1 THEN 0 ELSE 1 END, " +
        "     MAX(CASE WHEN sig.is_usage = 1 THEN 1 ELSE 0 END) " +
        "   FROM (select distinct component_id from adm.prod_inv) pi " +
        "   JOIN sam.software_components_persistent comp ON comp.id = pi.component_id " +
        "   LEFT JOIN sam.signatures_scd sig ON sig.discoverable_guid = comp.guid AND sig.valid_to = "+DBUtility.printMaxTimestamp()+
        "   LEFT JOIN adm.branch b ON pi.component_id = b.component_id AND b.is_deleted = 0 " +
        "   GROUP BY pi.component_id " +
        " ) AS new(component_id, is_free, has_usage) " +
        " ON ci.component_id = new.component_id " +
        " WHEN MATCHED AND (ci.is_free <> new.is_free OR ci.has_usage <> new.has_usage) THEN " +
        "   UPDATE SET is_free = new.is_free, has_usage = new.has_usage " +
        " WHEN NOT MATCHED THEN " +
        "   INSERT (component_id, is_free, has_usage) " +
        "   VALUES (new.component_id, new.is_free, new.has_usage) " +
        semicolonForMSSQL();

    /**
     * Update the free and usage flags of inventory components in adm.component_info
     *
     * @throws SlmException
     */
    public void updateInfoTable() throws SlmException {
        update(SQL_UPDATE_TABLE);
    }
}
