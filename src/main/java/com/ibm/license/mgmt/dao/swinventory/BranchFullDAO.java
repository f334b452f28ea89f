/*
 * Reuses `BranchDAO` against the adm.branch_full table, set as the table name when constructed.
 * `prepareTable` empties that table inside its own committed unit of work. A handful of
 * maintenance operations (merging discovered components, marking deletions and complex branches,
 * finding simple component ids) are passed straight to the parent. Every other query and write
 * method throws `SlmException` with code CODIF0667E, and both row mappers return null.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.beans.BundlingOptionBean;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BranchFullDAO extends BranchDAO {

    /**
     * Padded with spaces so it can be concatenated straight into SQL text.
     */
    public final static String TABLE_NAME = " adm.branch_full ";

    /**
     * Replaces the parent's table name with adm.branch_full, which the inherited operations can
     * then read.
     */
    public BranchFullDAO() {
        super();
        this.tableName = TABLE_NAME;
    }

    /**
     * Commits first, so the truncate starts with no pending work on the connection. Commits again
     * afterwards, so the emptied table is made permanent before later steps run. A `SQLException`
     * from either step is rethrown as an `SlmException`.
     */
    public void prepareTable() throws SlmException {
        try {
            getConnection().commit();
            this.update(this.truncateTable(TABLE_NAME));
            getConnection().commit();
        } catch (SQLException sqle) {
            throw SqlUtility.sqlToSlmException(sqle);
        }
    }

    public String getTableName() {
        return super.getTableName();
    }

    /**
     * Runs the parent logic unchanged; it is one of the few operations this class does not reject.
     */
    public void mergeNewDiscoveredComponents() throws SlmException {
        super.mergeNewDiscoveredComponents();
    }

    public void markDeletedBranches() throws SlmException {
        super.markDeletedBranches();
    }

    public Set<Long> findSimpleComponentIdsForCustomBranches() throws SlmException {
        return super.findSimpleComponentIdsForCustomBranches();
    }

    public void markBranchesComplex(long componentId) throws SlmException {
        super.markBranchesComplex(componentId);
    }

    /**
     * Reads like this one, down through `updateProdInvsFromSimpleToComplexCatalogLess`, are not
     * available on this table. Each throws `SlmException` with code CODIF0667E instead of
     * querying.
     */
    public Set<Long> getCurrentComponents() throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public List<BranchVO> loadAll() throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public Map<Long, BranchVO> loadAllByComponent(Long componentId) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public BranchVO findById(long id) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public void removeDeletedBranched() throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public List<BranchVO> findByIds(List<Long> ids) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public List<BranchVO> findByIds(Set<Long> ids) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public List<ExtendedBranchVO> findByIdsWiThMetricCodeName(Set<Long> ids) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public boolean checkExistence(long componentId, long releaseId) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public List<BranchVO> findByComponentsAndRelease(Set<Long> componentIds, long releaseId) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public Set<Long> getComponentsWithNewCustomBranches(Timestamp lastExecTime) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public Set<Long> getDiscoveredComponents(Timestamp lastExecTime, boolean onlyNew) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    /**
     * The generic insert hook always fails here.
     */
    @Override
    protected void doInsert(Connection con, Collection<PersistentVO> pVOs) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    /**
     * The generic update hook always fails here.
     */
    @Override
    protected void doUpdate(Connection con, Collection<PersistentVO> pVOs) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public Map<Long, Set<ShortenedBranchVO>> loadAllBranchesForComponents(Set<Long> componentIds) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public BranchVO findIncludingDeleted( long componentId, long releaseId, long productId, long metric_id) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public Map<Long, Set<Long>> findAllCustomReleasesPerComponent() throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public List<BundlingOptionBean> findAllCommonBundlingsForComponents( Set<Long> componentIds, Set<Long> releaseIds, boolean shared, Long prodInvId ) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public Set<Long> findReleasesDiscoveredInInventoryForComponent( long componentId ) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public int countNotDeleted( long componentId ) throws SlmException{
        throw new SlmException("CODIF0667E");
    }

    public List<CustomReleaseInfo> fetchAllPossibleIBMCustomReleases(long componentId) throws SlmException {
        throw new SlmException("CODIF0667E");
    }
    
    public void updateProdInvsFromSimpleToComplex(long componentId) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    public void updateProdInvsFromSimpleToComplexCatalogLess(long componentId) throws SlmException {
        throw new SlmException("CODIF0667E");
    }

    /**
     * Returns null for every row, so no row from this table is mapped into a `BranchVO` by this
     * class.
     */
    @Override
    protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
        return null;
    }

    /**
     * Returns null for every row, like `createVOFromResultSet`.
     */
    @Override
    protected PersistentVO createVOFromResultSetWithCodeName(ResultSet rs) throws SQLException {
        return null;
    }
}
