/*
 * Re-includes those of the given product inventory instances that are currently excluded. It loads
 * the instances, including reinstallations, by ID. If any requested ID is missing,
 * validateProdInvExistence records those IDs in notProcessedRecords and throws before anything
 * changes. Instances whose uber VO reports them excluded go into a session temp table. The table
 * then drives, in order, the inclusion update, an audit trail entry when userId is set,
 * aggregation requests and a bundling status cache reset. When none of the instances is excluded,
 * no database change is made.
 */
package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.swinventory.ExcludedTargetsDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.ExtendedProductInventoryVO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.UberExtendedProductInventoryVO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This action includes back those of the given product inventory instances that are currently excluded.
 *
 */
public class IncludeMultipleTargetsAction extends IncludeExcludeAbstractAction {
    /** Name + Copyright */
    static final String COPYRIGHT = Copyright.COPYRIGHT;
    private static final String CLASSNAME = IncludeMultipleTargetsAction.class.getName();


    /**
     * Supplied by the caller; duplicates collapse when the array is turned into a set for the
     * query.
     */
    private long[] prodInvIds;

    @Override
    protected void doAction() throws SlmException {
        LT.enter(CLASSNAME, "doAction");

        // validate existence of prod invs received in database
        ExtendedProductInventoryDAO prodInvDAO = DAOFactory.getOrCreate(ExtendedProductInventoryDAO.class);

        List<ExtendedProductInventoryVO> prodInvs = prodInvDAO.findByIdsIncludingReinstallationsUber(CollectionUtils.toSet(prodInvIds));

        // Compares the requested IDs against the loaded oids; any gap throws CODDB2002E with the
        // missing IDs.
        validateProdInvExistence(prodInvs, prodInvIds);
        ExcludedTargetsDAO etDAO = DAOFactory.getOrCreate(ExcludedTargetsDAO.class);

        // fill set of ids which are going to be included
        Set<Long> prodInvToInclude = new HashSet<Long>();
        for (ExtendedProductInventoryVO piVO : prodInvs) {
            // Only uber VOs carry the excluded flag, so instances loaded as other VO types are
            // never re-included.
            if (piVO instanceof UberExtendedProductInventoryVO && ((UberExtendedProductInventoryVO) piVO).isExcluded()) {
                prodInvToInclude.add(piVO.getOid());
            }
        }

        Connection con = DbAccess.getConnection();
        if (prodInvToInclude.size() > 0) {
            // The temp table holds the IDs to include and is closed by try-with-resources after
            // the steps below, also when one of them throws.
            try (SessionTmpTable tmpTable = new SessionTmpTable(con, prodInvToInclude)) {
                etDAO.includeReleases(tmpTable);

                if (userId != null) {
                    // The audit trail is written only when the caller supplied a user ID.
                    etDAO.updateAuditTrailIncludeReleases(userId, tmpTable);
                }

                // Aggregation requests are created for the same IDs by passing the temp table's
                // name.
                AggrPendingBO.createRequestsForExcludedOrIncludedInvenories(tmpTable.getTableName(), true);
                
                // Runs after the database updates, so later bundling status reads are not served
                // from the stale cache.
                BundlingStatusDAO.clearCache();

            } catch (SQLException e) {
                // SQL failures, including those from creating or closing the temp table, surface
                // as SlmException.
                throw SqlUtility.sqlToSlmException(e);
            }

        }
        LT.exit(CLASSNAME, "doAction");
    }

    public void setProdInvIds(long[] prodInvIds) {
        this.prodInvIds = prodInvIds;
    }

}
