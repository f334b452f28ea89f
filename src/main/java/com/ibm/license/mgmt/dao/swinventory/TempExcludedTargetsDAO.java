/*
 * Stages software instances chosen for exclusion in a session temporary table and then applies
 * them. Each distinct computer and release pair is upserted into adm.excluded_targets, and
 * audit-trail rows are written. The table is created on commit delete rows, so a commit empties
 * it. Staging through insertTempNewRecords, any pruning through removeTempRecordsByIds,
 * updateExcludedTargets and updateAuditTrail must therefore run in one transaction. Staged rows
 * carry each instance's last_modified stamp, and the merge uses it to skip inventory rows changed
 * since staging.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.ExcludedTargetType;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

public class TempExcludedTargetsDAO extends DAO {
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String TABLE_NAME = sessionTablePrefix() + "temp_excluded_targets ";
    
    /**
     * Number of rows added to a JDBC batch before it is sent.
     */
    private static final int BATCH_RATE = 1024;
	
    private final static String ALL = " prod_inv_id,  release_id,  computer_id,  last_modified ";

    /**
     * The clause on commit delete rows clears the table at each commit, and with replace lets
     * creation replace a table of the same name left in the session.
     */
    private final static String SQL_CREATE_TABLE = createSessionTable(TABLE_NAME,
            " (    prod_inv_id        bigint     not null,"
            + "    release_id         bigint     not null,"
            + "    computer_id        bigint     not null,"
            + "    last_modified      " + timestamp() + "  not null"
            + "  ) ",
            " on commit delete rows with replace ");

    private final static String SQL_INSERT =
        new StringBuilder()
           .append(" insert into ").append(TABLE_NAME).append(" ( ")
           .append(ALL)
           .append(" ) values (?, ?, ?, ?) ")
           .toString();

    /**
     * Replaced by a subquery from a SessionTmpTable, so the ids are not inlined as literal values.
     */
    private final static String IN_PLACEHOLDER = " %IN_PLACEHOLDER% ";
    
    private final static String DELETE_BY_IDS =
        new StringBuilder()
           .append(" delete from ").append(TABLE_NAME)
           .append(" where prod_inv_id in ( ")
           .append(IN_PLACEHOLDER)
           .append(" )")
           .toString();

    public String getTableName() {
    	return TABLE_NAME;
    }
    
    
    /**
     * Keeps only staged rows whose last_modified still equals the inventory row's, then reduces
     * them to distinct release and computer pairs. An existing computer exclusion for a pair gets
     * a new reason and comment, and otherwise one is inserted. The four placeholders are reason
     * and comment for the update, then reason and comment for the insert.
     */
    private final static String SQL_UPDATE_EXCLUDED_TARGETS = 
		new StringBuilder()
            .append(" merge into ").append("adm.excluded_targets").append(" et ")
            .append(" using (")
            .append("    select distinct ")
            .append("     temp_excluded_targets.release_id as release_id, ")
            .append("     temp_excluded_targets.computer_id as computer_id ")
            .append("   from ").append(TABLE_NAME).append(" temp_excluded_targets ")
            .append("   join ").append("adm.prod_inv").append(" pi ")
            .append("   on ")
            .append("     temp_excluded_targets.prod_inv_id = pi.id and ")
            .append("     temp_excluded_targets.last_modified = pi.last_modified ")
            .append(" ) as tmp ")
            .append(" on ( ")
            	.append("   et.target_id = tmp.computer_id and ")
            	.append("   et.target_type = ").append(ExcludedTargetType.COMPUTER.getId()).append(" and ")
                .append("   et.release_id = tmp.release_id ")
            .append(" ) ")
            .append(" when matched then ")
            	.append("   update set ")
                .append("     et.reason = ?, ").append("     et.comment = ? ")
            .append(" when not matched then ")
               .append("   insert ( ")
               .append("     target_id, ")
               .append("     target_type, ")
               .append("     release_id, ")
               .append("     reason, ")
               .append("     comment ")
               .append("   ) ")
            .append("   values ( ")
            .append("     tmp.computer_id, ").append(ExcludedTargetType.COMPUTER.getId()).append(", ")
            .append("     tmp.release_id, ")
            .append("     ?, ")
            .append("     ? ")
            .append("   )")
           .append(semicolonForMSSQL()).toString();

    /**
     * Groups the staged inventory ids by computer and release and targets the highest id in each
     * group: staged ids 10 and 12 on one computer for one release give a single audit row for id
     * 12. param1 holds the host name, param2 the release name and release joined by a space, and
     * param3 the comment. Unlike the merge, this statement does not compare last_modified.
     */
    private final static String SQL_UPDATE_AUDIT_TRAIL =
    	" insert into  sam.audit_trails_insert_v "
    	+ " ( "
    	+ " user_id, "
    	+ " target_id, "
    	+ " target_type, "
    	+ " action_type, "
    	+ " param1, "
    	+ " param2, "
    	+ " param3, "
    	+ " param4, "
    	+ " param5, "
    	+ " param6, "
    	+ " param7, "
    	+ " param8 "
    	+ ") "
    	+ " select distinct "
    	+ "    ?, "
    	+ "     mpi.id, "
    	+ "    ?, "
    	+ "    ?, "
    	+ "     comp.hostname, "
    	+ "     r.name " + concat() + " ' ' " + concat() + " r.release, "
    	+ "    ?, "
    	+ "     null, "
    	+ "     null, "
    	+ "     null, "
    	+ "     null, "
    	+ "    null "
	    + " from adm.prod_inv tmp "
	    + " join (  "
	    + "\tselect  "
	    + "\tmax(pi.id) as id  "
	    + "\tfrom adm.prod_inv pi  "
	    + "\tjoin adm.branch b on pi.branch_id = b.id  "
	    + "\twhere pi.id in ( select prod_inv_id from "
	    + TABLE_NAME 
	    + " )  "
	    + "\tgroup by pi.computer_id, b.release_id  "
	    + ") as mpi on tmp.id = mpi.id "
	    + " join ibm.computer_hw comp on comp.computer_id = tmp.computer_id " 
	    + " join adm.branch b on b.id = tmp.branch_id " 
	    + " join sam.software_title_releases r on b.release_id = r.id ";

    /**
     * Create an empty session tmp table
     * @throws SlmException
     */
    public void prepareTable() throws SlmException {
    	Connection connection = null;
    	PreparedStatement createStmt = null;
    	try {
    		connection = getConnection();
    		// Other databases drop any existing table first, while the DB2 statement relies on its
    		// with replace clause.
    		if(!isDB2()) {
    			DBUtility.dropTable(TABLE_NAME, connection, true);
    		}
    		createStmt = connection.prepareStatement(SQL_CREATE_TABLE);
			createStmt.executeUpdate();
    	} catch(SQLException sqle) {
    	    throw SqlUtility.sqlToSlmException(sqle);
    	} finally {
    		DBUtility.close(createStmt);
    	}
    }
    
    /**
     * Loads the ids into their own session temporary table, whose select fills the IN list, then
     * deletes every staged row with those inventory ids.
     */
    public void removeTempRecordsByIds(Set<Long> prodInvIdsToRemoveBeforeAggrPendingsGeneration)
    		throws SlmException 
    {
    	Connection con = getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	try {
    		try (SessionTmpTable tmpTable = new SessionTmpTable(con, prodInvIdsToRemoveBeforeAggrPendingsGeneration)) {
    			stmt = con.prepareStatement(DELETE_BY_IDS.replace(IN_PLACEHOLDER, tmpTable.returnSelect()));
    			stmt.executeUpdate();
    		}
    	} catch (SQLException sqlException) {
    		throw SqlUtility.sqlToSlmException(sqlException);
    	} finally {
    		DBUtility.close(stmt);
    		DBUtility.close(rs);
    	}
    }

    
    /**
     * Binds, in order, the user id, the software-instance target type, the action type and the
     * comment to the four placeholders of the audit insert.
     */
    public void updateAuditTrail(Long userId, String comment) throws SlmException {
    	LT.enter(getClass().getName(), "updateAuditTrail");
    	this.update(SQL_UPDATE_AUDIT_TRAIL, 
    	     		userId,
    	     		AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType(),
    	     		Integer.valueOf(2),
    	     		comment);
    	LT.exit(getClass().getName(), "updateAuditTrail");
    }

    public void insertTempNewRecords(List<TempExcludedTargetsVO> pVOList)
    		throws SlmException 
    {
    	Connection con = null;
    	PreparedStatement stmt = null;
		try {
			con = getConnection();
			
			// The counter starts at 1 and is checked after each add, so the batch is sent after
			// every 1024th row. With 2500 rows, sends happen at 1024 and 2048, and the last call
			// sends the remaining 452.
			int counter = 1;
			stmt = con.prepareStatement(SQL_INSERT);
			for(TempExcludedTargetsVO tempProdInvVO : pVOList) {
				this.fillStatementFromVO(stmt, tempProdInvVO);
				DBUtility.addBatchUpdate(stmt);
				if(counter++ % BATCH_RATE == 0) {
					DBUtility.sendBatchUpdate(stmt);
				}
			}
			// Sends whatever the loop left unsent.
			DBUtility.sendBatchUpdate(stmt);
		} catch (SQLException e) {
		    throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
    }

    public void updateExcludedTargets(short reason, String comment) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_UPDATE_EXCLUDED_TARGETS);
			int i = 1;
			// Reason and comment are bound twice, because the merge uses them in both the update
			// and the insert branch.
			DBUtility.setShort(stmt, i++, reason);
			DBUtility.setString(stmt, i++, comment);
			DBUtility.setShort(stmt, i++, reason);
			DBUtility.setString(stmt, i++, comment);
			DBUtility.executeUpdate(stmt);
		} catch (SQLException e) {
    		throw SqlUtility.sqlToSlmException(e);
		} finally {
		    DBUtility.close(stmt);
		}
    }

    /**
     * Binds values in ALL's column order. The value object's productId goes into the release_id
     * column.
     */
    @Override
	protected void fillStatementFromVO(PreparedStatement stmt, PersistentVO vo) throws SQLException {
		int i = 1;
		TempExcludedTargetsVO triVO = (TempExcludedTargetsVO) vo;
		DBUtility.setLong(stmt, i++, triVO.getProdInvId());
		DBUtility.setLong(stmt, i++, triVO.getProductId());
		DBUtility.setLong(stmt, i++, triVO.getComputerId());
		DBUtility.setGmtTimestamp(stmt, i++, triVO.getLastModified());
	}

	/**
	 * One staged row.
	 */
	public static class TempExcludedTargetsVO extends PersistentVO {

		private long prodInvId;
		private long productId;
		private long computerId;	
		private Timestamp lastModified;
		
		public long getProdInvId() {
			return prodInvId;
		}
		public void setProdInvId(long prodInvId) {
			this.prodInvId = prodInvId;
		}

		public long getProductId() {
			return productId;
		}

		public void setProductId(long productId) {
			this.productId = productId;
		}

		public long getComputerId() {
			return computerId;
		}

		public void setComputerId(long computerId) {
			this.computerId = computerId;
		}
		
		@Override
		public Timestamp getLastModified() {
			return lastModified;
		}

		@Override
		public void setLastModified(Timestamp lastModified) {
			this.lastModified = lastModified;
		}

		/**
		 * Hashing uses prodInvId alone, folding the long's high and low 32 bits into an int, which
		 * matches the prodInvId-only equals. Two objects with the same inventory id but different
		 * computer or timestamp therefore count as equal in sets and maps.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (prodInvId ^ (prodInvId >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TempExcludedTargetsVO other = (TempExcludedTargetsVO) obj;
			if (prodInvId != other.prodInvId)
				return false;
			return true;
		}
		
		@Override
		public String toString() {
			return "prodInvId="+prodInvId+", lastModified="+lastModified;
		}	
	}
}
