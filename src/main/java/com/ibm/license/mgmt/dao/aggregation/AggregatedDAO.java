package com.ibm.license.mgmt.dao.aggregation;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedDAO;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.DBDefaultPoolerManager;
import com.ibm.license.mgmt.dao.util.DBType;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Base for aggregation DAOs. Its view helpers are static and share the transaction manager and the
 * computer group cache.
 */
public abstract class AggregatedDAO extends DAO {

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASS_NAME = AggregatedDAO.class.getName();

    /**
     * Placeholder tokens used in the SQL from getCreateIndexSql. They are replaced by a concrete
     * table name and index name before the SQL runs.
     */
    protected static final String TABLE_NAME = "%TABLE_NAME%";

    protected static final String INDEX_NAME = "%INDEX_NAME%";

    /**
     * @return create index sql statement.
     */
    public abstract String getCreateIndexSql();

    /**
     * Builds the per-group suffix of aggregation object names; group 42 gives "_gr_42". A null id
     * gives "_gr_null", because StringBuilder appends null as text.
     */
    protected static String getTableSuffix(Long computerGroupId) {
        StringBuilder sb = new StringBuilder("_gr_");
        sb.append(computerGroupId);

        return sb.toString();
    }

    /**
     * Utility method to recreate indices and views in aggregation database.
     * 
     * @throws SlmException
     */
    public static void checkTablesAndRecreateIndexesAndViews(String databaseType) throws SlmException {

        final String METHOD = "checkTablesAndRecreateIndexesAndViews"; //$NON-NLS-1$

        // First invoke the check for IBM category
        try {
            // The IBM schema is checked first. If that check fails, it is rethrown with only its
            // message and the non-IBM views are left untouched.
            IBMAggregatedDAO.checkTablesAndRecreateIndexesAndViews(databaseType);
        } catch (IBMSlmException e) {
            LT.error("Some error occured when checking and refreshing IBM aggregation schema", e); //$NON-NLS-1$
            throw new SlmException(e.getMessage());
        }

        ITransactionManager txMgr = TransactionManagerFactory.getTransactionManager();

        try {

            txMgr.begin();

            // this is a hack to make it work with MSSql
            if (isDB2() && databaseType.equalsIgnoreCase("mssql")) { //$NON-NLS-1$
                // When the caller asks for mssql but the running type reports DB2, the static type
                // of both the pooler and DbAccess is switched to MSSQL. The switch is not undone
                // here.
                DBDefaultPoolerManager.globalDbType = DBType.MSSQL;
                DbAccess.databaseType = DBType.MSSQL;
            }

            // Refreshed before the enabled groups are read, so the recreation sees current group
            // settings. It is refreshed again in finally so nothing loaded during this run stays
            // cached.
            SlmSystem.getInstance().refreshComputerGroupsCache();

            // Here recreate indices and views for all aggregation enabled groups
            recreateIndexesAndViews(true);

            // Here commit the data
            txMgr.commit();

        } catch (TransactionException e) {
            LT.error(CLASS_NAME, METHOD, e);
            throw new SlmException(e.getMessage());
        } finally {
            txMgr.end();
            // we do not want to leave old bundle in the memory
            SlmSystem.getInstance().refreshComputerGroupsCache();
        }
    }

    /**
     * Recreates the full metric view of every aggregation-enabled group inside the caller's
     * transaction. The group cache is refreshed even when this fails.
     */
    public static void recreateIndexesAndViews(boolean includeIBMView) throws SlmException {

        try {
            // Set to hold all visible aggregation groups
            Set<AggregationGroup> groupsWithAggregationEnabled = CommonAggregationUtility
                        .fetchAggregationEnabledGroups(false);
            // A set, so a group listed twice is processed once.
            Set<Long> groupIds = new HashSet<Long>();

            for (AggregationGroup group : groupsWithAggregationEnabled) {

                groupIds.add(group.getComputerGroupId());

            }
            // Create optional views here
            checkAndCreateAggregationViews(groupIds, false, includeIBMView);
        } finally {

            // Refresh computer groups
            SlmSystem.getInstance().refreshComputerGroupsCache();

        }

    }


    /**
     * Drops the full metric view of each given group. With newTransaction false the work joins the
     * caller's transaction, yet commit is still called.
     */
    public static void checkAndDropAggregationViews(Collection<AggregationGroup> groups, boolean newTransaction) throws SlmException {

        final String METHOD = "checkAndDropAggregationViews"; //$NON-NLS-1$

        ITransactionManager txMgr = TransactionManagerFactory.getTransactionManager();

        try {

            Set<Long> allGroupsIds = new HashSet<Long>();

            for (AggregationGroup group : groups) {
                allGroupsIds.add(group.getComputerGroupId());
            }

            if (newTransaction) {
                txMgr.begin();
            }

            for (Long cgId : allGroupsIds) {
                // Drop aggr metric full view
                if (cgId != 0) {
                    // Only reached for non-zero ids, so group 0 never has its view dropped. A null
                    // id throws when it is unboxed for the comparison.
                    AggregatedMetricDAO.dropFullView(cgId);
                }
            }

            // Here commit the data
            txMgr.commit();

        } catch (TransactionException e) {
            LT.error(CLASS_NAME, METHOD, e);
            throw new SlmException(e.getMessage());
        } finally {
            if (newTransaction) {
                txMgr.end();
            }

            // Refresh computer group cache
            SlmSystem.getInstance().refreshComputerGroupsCache();
        }
    }

    /**
     * Check and re-create aggregation views
     * 
     * @param groupIds
     * @throws SlmException
     */
    public static void checkAndCreateAggregationViews(Collection<Long> groupIds, boolean newTransaction, boolean includeIBMView) throws SlmException {

        final String METHOD = "checkAndCreateAggregationViews"; //$NON-NLS-1$

        ITransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
        
        try {
            
            // Commit runs after each group's view is rebuilt. A failure on one group therefore
            // leaves the earlier groups rebuilt and committed.
            if (newTransaction) {
                txMgr.begin();
            }
            
            // Recreate the AGGR_METRIC_FULL view for each given group
            for (Long id : groupIds) {
                // Now refresh this group views
                AggregatedMetricDAO.refreshFullView(id, getConnection(), includeIBMView);

                // Here commit the data
                txMgr.commit();
            };
        } catch (TransactionException e) {
            LT.error(CLASS_NAME, METHOD, e);
            throw new SlmException(e.getMessage());
        } finally {
            if (newTransaction) {
                txMgr.end();
            }

            // Refresh computer group cache
            SlmSystem.getInstance().refreshComputerGroupsCache();

        }
    }
    

}
