package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Temporary table and DAO for rebundling -- it contains:
 * prod_inv_id          bigint       not null,
 * release_id           bigint       not null,
 * metric_id            smallint     not null,
 * is_charged           smallint     not null,
 * component_id         bigint       not null,
 * branch_id            bigint,      - here we have to store recalculated branch_id
 * confidence_level     smallint     not null
 * bundle_rules         varchar(50),
 * old_release_id       bigint       not null,
 * old_branch_id        bigint       not null,
 * computer_id          bigint       not null,
 * old_bundle_id        bigint       not null,
 *
 */
public class TempRebundleInfoDAO extends DAO {
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * The trailing space lets the name be concatenated straight into the statements below. The
	 * same string is also what dropTable() receives.
	 */
	public static final String TABLE_NAME = notLoggedTablePrefix("adm")
		+ "temp_rebundle_info ";
	
	/** VO for easier operations on table */
	public static class TempRebundleInfoVO {
		
		/**
		 * There is no branch_id field. Every row is inserted with branch_id null, and only
		 * updateBranchInfo() fills it in.
		 */
		private long prodInvId;
    	private long releaseId;
    	private short metricId;
    	private boolean isCharged;
    	private long componentId;
    	private short confidenceLevel;
    	private String bundleRules;
    	private long oldReleaseId;
    	private long oldBranchId;
    	private long computerId;
    	private long oldBundleId;
    	
		public long getProdInvId() {
			return prodInvId;
		}
		public void setProdInvId(long prodInvId) {
			this.prodInvId = prodInvId;
		}
		public long getReleaseId() {
			return releaseId;
		}
		public short getMetricId() {
			return metricId;
		}
		public boolean isCharged() {
			return isCharged;
		}
		
		public void setCharged(boolean isCharged) {
			this.isCharged = isCharged;
		}
		
		public void setReleaseId(long releaseId) {
			this.releaseId = releaseId;
		}
		public void setMetricId(short metricId) {
			this.metricId = metricId;
		}
		public long getComponentId() {
			return componentId;
		}
		public void setComponentId(long componentId) {
			this.componentId = componentId;
		}
		public short getConfidenceLevel() {
			return confidenceLevel;
		}
		public void setConfidenceLevel(short confidenceLevel) {
			this.confidenceLevel = confidenceLevel;
		}
		public String getBundleRules() {
			return bundleRules;
		}
		public void setBundleRules(String bundleRules) {
			this.bundleRules = bundleRules;
		}
		public long getOldReleaseId() {
			return oldReleaseId;
		}
		public void setOldReleaseId(long oldReleaseId) {
			this.oldReleaseId = oldReleaseId;
		}
		public long getOldBranchId() {
			return oldBranchId;
		}
		public void setOldBranchId(long oldBranchId) {
			this.oldBranchId = oldBranchId;
		}
		public long getComputerId() {
			return computerId;
		}
		public void setComputerId(long computerId) {
			this.computerId = computerId;
		}
		public long getOldBundleId() {
			return oldBundleId;
		}
		public void setOldBundleId(long oldBundleId) {
			this.oldBundleId = oldBundleId;
		}
		
		public String toString() {
			return "prodInvId=" + prodInvId + ", releaseId=" + releaseId
				+ ", metricId=" + metricId + ", oldReleaseId=" + oldReleaseId
				+ ", oldBranchId=" + oldBranchId + ", computerId=" + computerId
				+ ", confidenceLevel=" + confidenceLevel + ", bundleRules=" + bundleRules
				+ ", isCharged=" + isCharged + ", oldBundleId=" + oldBundleId;
		}
		
	}
	
	/** All columns */
	private static final String ALL = " prod_inv_id, "
		+ " release_id, "
		+ " metric_id, "
		+ " is_charged, "
		+ " component_id, "
		+ " branch_id, "
		+ " confidence_level, "
		+ " bundle_rules, "
		+ " old_release_id, "
		+ " old_branch_id, "
		+ " computer_id, "
		+ " old_bundle_id ";

	/** Create table to hold information about software recalculated branches */
	private static final String SQL_CREATE_TABLE =
		createTable(TABLE_NAME,
			" ("
			+ "    prod_inv_id            bigint     not null, "
			+ "    release_id             bigint     not null, "
			+ "    metric_id              smallint   not null, "
			+ "    is_charged             smallint   not null, "
			+ "    component_id           bigint     not null, "
			+ "    branch_id              bigint, "
			+ "    confidence_level       smallint   not null "
			+ "    	default 0, "
			+ "    bundle_rules           varchar(50) " + collate()
			+ "," + "    old_release_id     	   bigint     not null, "
			+ "    old_branch_id          bigint	  not null, "
			+ "    computer_id            bigint     not null, "
			+ "    old_bundle_id          bigint     not null "
			+ "  ) ",

			" not logged initially ");
	
	/**
	 * Primary key is using to find product records that need to be updated
	 */
	private static final String SQL_CREATE_UNIQUE_INDEX = 
		" create unique index " + indexNamePrefix("adm") + "tmp_ri_ui"
			+ " on " + TABLE_NAME + " ("
			+ "    prod_inv_id "
			+ "  ) ";
	
	/**
	 * Index is using to find valid branches
	 */
	private static final String SQL_CREATE_INDEX_2 = 
		" create index " + indexNamePrefix("adm") + "tmp_ri_ui_2 on " + TABLE_NAME + " ("
			+ "    release_id, component_id "
			+ "  ) ";
	
	/**
	 * The twelve placeholders follow the column order in ALL, and fillStatementFromTempVO() must
	 * bind them in that same order.
	 */
	private static final String SQL_INSERT =
		" insert into " + TABLE_NAME + " ( " + ALL + " ) values"
			+ " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * Update new branch information in temp table.
	 */
	private static final String SQL_UPDATE_BRANCH_INFO =
		" merge into " + TABLE_NAME + " tmp "
			+ " using ("
			+ "    select "
			+ "      b.id, "
			+ "      b.release_id, "
			+ "      b.metric_id, "
			+ "      pm.is_default, "
			+ "      b.component_id, "
			// If there are more than 1 valid branch for given component-release-metric choose
			// most favorable (charged first, than random)
			+ "      row_number() over(partition by b.component_id, b.release_id, b.metric_id"
			+ " order by b.is_charged desc) as num "
			+ "    from adm.branch b "
			+ "    join sam.products_metrics pm on b.product_id = pm.product_id"
			+ " and b.metric_id = pm.metric_id "
			+ "    where b.is_deleted = 0 "
			+ "  ) as branch "
			+ " on ("
			+ "    tmp.release_id = branch.release_id and "
			+ "    tmp.component_id = branch.component_id and "
			+ "    ("
			+ " 	(tmp.metric_id = " + MetricType.AUTOMATIC_BUNDLING_RESERVED_ID.getId()
			// for bundle default product has to be found
			+ " and branch.is_default = 1 ) OR "
			// for non-bundle matching has to occur on metric_id
			+ " 	(tmp.metric_id != " + MetricType.AUTOMATIC_BUNDLING_RESERVED_ID.getId()
			+ " and tmp.metric_id = branch.metric_id ) "
			// only the first branch for component-release-metric is taken
			+ "   ) and "
			+ "    branch.num = 1 "
			+ "  ) "
			+ " when matched then "
			+ " update set "
			+ "    branch_id = branch.id"
			+ semicolonForMSSQL();

	/**
	 * Rebundle:
	 * 1. Set new branch_id, confidence level and bundle rules
	 * 2. If branch_id has changed, reset bundle_id to 0, otherwise keep the old bundle_id
	 */
	private static final String SQL_REBUNDLE =
		" merge into adm.prod_inv pi "
			+ " using ("
			+ "    select "
			+ "      tri.prod_inv_id as prod_inv_id, "
			+ "      tri.branch_id as branch_id, "
			+ "      tri.confidence_level as confidence_level, "
			+ "      tri.bundle_rules as bundle_rules, "
			+ "      tri.old_bundle_id as old_bundle_id "
			+ "    from " + TABLE_NAME + " tri "
			+ "  ) as tmp "
			+ " on ("
			+ "    pi.id = tmp.prod_inv_id "
			+ "  ) "
			+ " when matched and "
			// only records with changed branch or confidence level are updated
			+ "    (pi.branch_id <> tmp.branch_id"
			+ " or pi.confidence_level <> tmp.confidence_level) "
			+ " then "
			+ "   update set "
			+ "      pi.branch_id = tmp.branch_id, "
			+ " 	  pi.confidence_level = tmp.confidence_level, "
			+ "      pi.bundle_rules = tmp.bundle_rules, "
			// only for PIs, which got new branch_id assigned, bundle_id will change
			+ "      pi.bundle_id = (case "
			+ "        when pi.branch_id <> tmp.branch_id then " + 0
			+ "       else tmp.old_bundle_id "
			+ "      end)"
			+ semicolonForMSSQL();


	public String getTableName() {
		return TABLE_NAME;
	}
	
	/**
	 * Method to store data from VO to appropriate positions in prepared statement
	 * 
	 * @param stmt
	 * @param vo 
	 * @throws SQLException
	 */
	protected void fillStatementFromTempVO(PreparedStatement stmt, TempRebundleInfoVO vo)
		throws SQLException {
		// Parameter positions run 1..12 in ALL order; position 6 is branch_id.
		int i = 1;

		TempRebundleInfoVO triVO = vo;
		
		DBUtility.setLong(stmt, i++, triVO.getProdInvId());
		DBUtility.setLong(stmt, i++, triVO.getReleaseId());
		DBUtility.setShort(stmt, i++, triVO.getMetricId());
		DBUtility.setBoolean(stmt, i++, triVO.isCharged());
		DBUtility.setLong(stmt, i++, triVO.getComponentId());
		// A row that matches no non-deleted branch keeps branch_id null. SQL comparisons with null
		// are never true, so in SQL_REBUNDLE such a row is updated only when its confidence level
		// differs.
		DBUtility.setOptLong(stmt, i++, null); // default branch_id
		DBUtility.setShort(stmt, i++, triVO.getConfidenceLevel());
		DBUtility.setString(stmt, i++, triVO.getBundleRules());
		DBUtility.setLong(stmt, i++, triVO.getOldReleaseId());
		DBUtility.setLong(stmt, i++, triVO.getOldBranchId());
		DBUtility.setLong(stmt, i++, triVO.getComputerId());
		DBUtility.setLong(stmt, i++, triVO.getOldBundleId());
	}

    /**
     * Creates the temporary table and indexes for this table
     * @throws SlmException
     */
    public void prepareTable() throws SlmException {
        
		// The table must exist before either index is created, so the order of steps is fixed.
		Connection connection = null;
        PreparedStatement indexStmt = null;
        
        try {
        	
            connection = getConnection();
            DBUtility.createTable(SQL_CREATE_TABLE, connection);

            // Create the unique index "tmp_ri_ui" when we know that the table exists
            indexStmt = connection.prepareStatement(SQL_CREATE_UNIQUE_INDEX);
            indexStmt.execute();
            
            // The statement variable is reused, so the first statement is closed here. The finally
            // block closes only the last one.
            DBUtility.close(indexStmt);

            // Create the index "tmp_ri_ui_2" when we know that the table exists
            indexStmt = connection.prepareStatement(SQL_CREATE_INDEX_2);
            indexStmt.execute();
            
        } catch (SQLException sqle) {

            throw SqlUtility.sqlToSlmException(sqle);
            
        } finally {

            DBUtility.close(indexStmt);
        }
    }
    
    /**
     * Will only drop currently used table
     * 
     * @throws SlmException
     */
    public void dropTable() throws SlmException {
    	
        DBUtility.dropTable(TABLE_NAME, getConnection(), true);
    }
    
    /**
     * Will only drop temporary table passed as parameter
     * 
     * @param tableName
     * @throws SlmException
     */
    public void dropTable(String tableName) throws SlmException {
        
        DBUtility.dropTable(tableName, getConnection(), true);
    }
	
	/**
	 * Insert new rebundle temporary records
     * 
     * @param pVOList
     * @throws SlmException 
     */
    public void insertTempNewRecords(List<TempRebundleInfoVO> pVOList) throws SlmException {
        
        Connection con = null;
        PreparedStatement stmt = null;
        
        try {
        	
            con = getConnection();
            stmt = con.prepareStatement(SQL_INSERT);
            
            // The unique index on prod_inv_id rejects two VOs with the same prodInvId, which fails
            // the batch. It also guarantees that each prod_inv row matches at most one source row
            // in SQL_REBUNDLE.
            for (TempRebundleInfoVO tempProdInvVO : pVOList) {
            	
                fillStatementFromTempVO(stmt, tempProdInvVO);
                DBUtility.addBatchUpdate(stmt);
            }
            
            DBUtility.sendBatchUpdate(stmt);
            
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
    }
    
    /**
     * Update information about proper branch_id for prod_inv records to recalculate
     * 
     * @throws SlmException
     */
    public void updateBranchInfo() throws SlmException {
    	
    	// Run this after insertTempNewRecords() and before rebundle(). When several branches fit,
    	// the charged one wins because of "order by is_charged desc" with num = 1.
    	LT.enter(getClass().getName(), "updateBranchInfo");
    	
    	update(SQL_UPDATE_BRANCH_INFO);
    	
    	LT.exit(getClass().getName(), "updateBranchInfo");
    }
    
    /**
     * Perform actual rebundle
     * 
     * @throws SlmException
     */
    public void rebundle() throws SlmException {
    	
    	// This needs updateBranchInfo() to have run first. For example, pi.branch_id 10 and
    	// tmp.branch_id 12 sets bundle_id to 0. With branch 10 on both sides but a changed
    	// confidence level, bundle_id is set back to old_bundle_id.
    	LT.enter(getClass().getName(), "rebundle");
    	
    	update(SQL_REBUNDLE);
    	
    	LT.exit(getClass().getName(), "rebundle");
    }
    
}
