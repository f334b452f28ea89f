/*
 * Reads and writes VM manager tool records: queries and flag updates go through the forlmt view,
 * while inserts and full updates target sam.vm_manager_tools. Rows become VMManagerToolVO objects
 * in createVOFromRSet, which reads columns by position in the order of SQL_ALL_FIELDS. VOs are
 * written back by fillStatementFromVO, whose parameter order matches SQL_INSERT and SQL_UPDATE.
 * The overridden doInsert, doUpdate and doLoad receive or load through a connection, while the
 * other public methods prepare their own statements on the connection from getConnection. Deletion
 * is a soft is_deleted flag, which findAll and count filter on and markDeletedForDeletedComputers
 * keeps in step with the persistent computers view.
 */
package com.ibm.ilmt.core.dao.vmman;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * This class contains the implementation of the operations for VM Manager
 * Tool persistence at the database level. <p>
 * 
 */
public class VMManagerToolDAO extends DAO implements VMManagerConstants {

    static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    /**
     * Leading and trailing spaces let the name be joined straight onto keywords, so "from" +
     * VIEW_NAME still yields valid SQL.
     */
    public static final String VIEW_NAME = " forlmt.vm_manager_tools_v ";
    
    public static final String COMPUTERS_PERSISTENT_VIEW_NAME = " forlmt.computers_persistent_v ";
    
    /**
     * Column order here is the contract with createVOFromRSet, which reads by position: id is
     * column 1 and vmtool_type is column 8.
     */
    protected static final String SQL_ALL_FIELDS =
        "  v.id, " + LINE_FEED
            + "  v.remote_computer_id, " + LINE_FEED
            + "  v.computer_id, " + LINE_FEED
            + "  v.version, " + LINE_FEED
            + "  v.install_time, " + LINE_FEED
            + "  v.delete_time, " + LINE_FEED
            + "  v.is_deleted, " + LINE_FEED
            + "  v.vmtool_type ";
    
    /**
     * Six placeholders, bound by fillStatementFromVO with withOID false; id and vmtool_type are
     * not listed, so the insert does not supply them.
     */
    private static final String SQL_INSERT =
         "insert into sam.vm_manager_tools ( " + LINE_FEED
        + "  remote_computer_id, " + LINE_FEED
        + "  computer_id, " + LINE_FEED
        + "  version, " + LINE_FEED
        + "  install_time, " + LINE_FEED
        + " delete_time, " + LINE_FEED
        + "  is_deleted " + LINE_FEED
    	+ ") values ("
    	+"?, ?, ?, ?, ?, ?)";
    
    /**
     * Seven placeholders: the six field values in the same order as SQL_INSERT, then the id in the
     * where clause, which fillStatementFromVO binds only when withOID is true.
     */
    private static final String SQL_UPDATE =
        "update sam.vm_manager_tools set " + LINE_FEED
        + "  remote_computer_id = ?, " + LINE_FEED
        + "  computer_id = ?, " + LINE_FEED
        + "  version = ?, " + LINE_FEED
        + "  install_time = ?, " + LINE_FEED
        + "  delete_time = ?, " + LINE_FEED
        + "  is_deleted = ? " + LINE_FEED
        + " where " + LINE_FEED
        + "  id = ? ";    

    private static final String SQL_LOAD =
        "select " + LINE_FEED + SQL_ALL_FIELDS + LINE_FEED
        + "from " + VMManagerToolDAO.VIEW_NAME + " v where v.id = ?";
    
    /**
     * There is no is_deleted filter, so soft-deleted rows can be returned.
     */
    private static final String SQL_FIND_BY_COMPUTER_ID =
        "select " + LINE_FEED + SQL_ALL_FIELDS + LINE_FEED
        + "from" + VMManagerToolDAO.VIEW_NAME + " v where  "
        + LINE_FEED
        + "      computer_id = ? ";

    public VMManagerToolDAO() {
        // The inherited tableName points at the view rather than at the sam table.
        tableName = VIEW_NAME;
    }
    
    /**
     * The LOCAL id, 2, is written into the SQL text, so no parameter is bound.
     */
    private static final String SQL_FIND_LOCAL_VMTOOL_ID =
        "select " + LINE_FEED + SQL_ALL_FIELDS + LINE_FEED
        + "from" + VMManagerToolDAO.VIEW_NAME + " v where  "
        + LINE_FEED
        + "      vmtool_type = " + VMManagerToolType.LOCAL.getId();
    
    /**
     * Runs against the view, not sam.vm_manager_tools, and writes the CENTRAL id 1 as a literal.
     */
    private static final String SQL_SET_CENTRAL = 
		"update " + VIEW_NAME + "set " +
		"vmtool_type = " + VMManagerToolType.CENTRAL.getId()
		+ " where id = ? ";

    private static final String SQL_COUNT =
    	"select        count(1) " + LINE_FEED
    	+ "from" + VMManagerToolDAO.VIEW_NAME + " where"
    	+ "       is_deleted = 0 ";
    	
	/**
	 * The first placeholder is the flag and the second the id; markDeleted and markNotDeleted
	 * share this statement.
	 */
	private static final String SQL_MARK_DELETED
		= " update "+VIEW_NAME + LINE_FEED
		+ " set        is_deleted = ? " + LINE_FEED
		+ " where        id = ? ";
	
	private static final String SQL_MARK_DELETED_FOR_DELETED_COMPUTERS
	= " update " + VIEW_NAME + LINE_FEED
	+ " set        is_deleted = 1 " + LINE_FEED
	+ " where        computer_id not in (select id from " + VMManagerToolDAO.COMPUTERS_PERSISTENT_VIEW_NAME + ") ";

	private static final String SQL_MARK_UNDELETED_FOR_UNDELETED_COMPUTERS
	= " update " + VIEW_NAME + LINE_FEED
	+ " set        is_deleted = 0 " + LINE_FEED
	+ " where        computer_id in (select id from " + VMManagerToolDAO.COMPUTERS_PERSISTENT_VIEW_NAME + ") ";

	/**
	 * Two passes in this order: first flag every tool whose computer_id is absent from the
	 * persistent computers view, then clear the flag for every tool whose computer is present. A
	 * tool on computer 7 ends with is_deleted 1 if 7 is missing from the view and 0 if it is
	 * there, even if markDeleted had set it earlier.
	 */
	public void markDeletedForDeletedComputers() throws IBMSlmException, SlmException {
		executeUpdate(SQL_MARK_DELETED_FOR_DELETED_COMPUTERS);
		executeUpdate(SQL_MARK_UNDELETED_FOR_UNDELETED_COMPUTERS);
	}

    /**
     * Only rows whose is_deleted is 0 are returned.
     */
    private static final String SQL_FIND_ALL =
        "select " + LINE_FEED + SQL_ALL_FIELDS + LINE_FEED
        + "from "+VMManagerToolDAO.VIEW_NAME+" v where is_deleted = 0 ";           
    
    /**
     * Returns the first matching row, or null when none matches; the query has no order by, so if
     * several tools share the computer id, which one comes first depends on the database.
     */
    public VMManagerToolVO findByComputerId(long id) throws IBMSlmException, SlmException {
    	
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	Connection conn = getConnection();

    	VMManagerToolVO result = null;

    	try {
    		stmt = conn.prepareStatement(SQL_FIND_BY_COMPUTER_ID);
    		DBUtility.setLong(stmt, 1, id);
    		
    		rs = stmt.executeQuery();
    		
    		if (rs.next()) {
    			result= createVOFromRSet(rs);
    		}

    	} catch (SQLException e) {
    		// SQL errors reach callers as IBMSlmException.
    		throw SqlUtility.sqlToIBMSlmException(e);
    	} finally {
    		// Closed in finally, so the result set and statement are released on both success and
    		// failure; the connection is not closed here.
    		DBUtility.close(rs);
    		DBUtility.close(stmt);
    	}

    	return result;
    }

    /**
     * Returns the first row of type LOCAL, or null if there is none; deleted rows are not
     * excluded.
     */
    public VMManagerToolVO findLocalVMToolId() throws IBMSlmException, SlmException {
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	Connection conn = getConnection();

    	VMManagerToolVO result = null;

    	try {
    		rs = conn.createStatement().executeQuery(SQL_FIND_LOCAL_VMTOOL_ID);
    		
    		if (rs.next()) {
    			result= createVOFromRSet(rs);
    		}

    	} catch (SQLException e) {
    		throw SqlUtility.sqlToIBMSlmException(e);
    	} finally {
    		DBUtility.close(rs);
    		DBUtility.close(stmt);
    	}

    	return result;
    }

    /**
     * Returns an empty list, not null, when no undeleted row exists.
     */
    public List<VMManagerToolVO> findAll() throws IBMSlmException, SlmException {
    	
    	 PreparedStatement stmt = null;
         ResultSet rs = null;
         Connection conn = getConnection();

         List<VMManagerToolVO> results = new LinkedList<VMManagerToolVO>();

         try {
             	rs = conn.createStatement().executeQuery(SQL_FIND_ALL);
             
             while (rs.next()) {
            	results.add(createVOFromRSet(rs));
             }

         } catch (SQLException e) {
             throw SqlUtility.sqlToIBMSlmException(e);
         } finally {
        	 DBUtility.close(rs);
        	 DBUtility.close(stmt);
         }
         
         return results;
    }

    /**
     * set the vm manager tool of given id as central
     */
	public void setCentral(long id) throws IBMSlmException, SlmException {
		
		PreparedStatement stmt = null;
		Connection conn = getConnection();

		try {
			stmt = conn.prepareStatement(SQL_SET_CENTRAL);
			DBUtility.setLong(stmt, 1, id);
			// The update count is ignored, so an id that matches no row changes nothing and raises
			// no error.
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * count all not deleted VMManagers
	 */
    public int count() throws IBMSlmException, SlmException {
    	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = getConnection();
		
		int result;
		
		try {
			stmt = conn.prepareStatement(SQL_COUNT);
			rs = stmt.executeQuery();
			// A count(1) without group by always yields exactly one row, so the cursor is moved
			// onto it before column 1 is read; with no undeleted rows the value is 0.
			DBUtility.forceNextResultSet(rs);
			result = DBUtility.getInteger(rs,1);
		}
		catch (SQLException err) {
			throw SqlUtility.sqlToIBMSlmException(err);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}
    
	/**
	 * This method is required for the operations derived from the abstract
	 * DAO. It implements an insert operation. After each insert the oid of
	 * the new object is taken as the highest id in the view.
	 */
	@Override
	protected void doInsert(Connection con, Collection<PersistentVO> pVOs)
			throws SlmException {
        PreparedStatement stmtInsert = null;
        ResultSet rs = null;
        
    	try {
    		// Now create the statement.
         	stmtInsert = con.prepareStatement(VMManagerToolDAO.SQL_INSERT);

            // Each VO is inserted on its own because its oid is looked up right after its own
            // insert.
            for (PersistentVO vo : pVOs) {
        
            	fillStatementFromVO(stmtInsert, (VMManagerToolVO)vo,false);
    			stmtInsert.executeUpdate();
    			// The new oid is the highest id in the view
    			long lastId = DBUtility.getMaxIdFromTable(con, VIEW_NAME);
    			// The oid matches the new row only when that row holds the largest id in the view
    			// at this moment.
    			vo.setOid(lastId);
    			DBUtility.close(rs);

    			LT.debug("inserted:" + vo);
            }
            
		} catch (SQLException e) {
            LT.error("doInsert", e);
            // These hooks declare only SlmException, so the SQL error is converted with
            // sqlToSlmException.
            throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmtInsert);
			DBUtility.close(rs);
		}
		
	}

	@Override
	protected void doUpdate(Connection con, Collection<PersistentVO> pVOs)
			throws SlmException {
        PreparedStatement stmt = null;
        try {
    		// Now create the statement.
        	stmt = con.prepareStatement(VMManagerToolDAO.SQL_UPDATE);
        	for (PersistentVO vo: pVOs) {
    			// With withOID true, the VO's oid is bound as the seventh parameter, the
    			// where-clause id; a VO whose oid matches no row updates nothing.
    			fillStatementFromVO(stmt, (VMManagerToolVO) vo, true);
    			stmt.executeUpdate();
        	}

		} catch (SQLException e) {
            LT.error("doUpdate", e);
            throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
    
	/**
	 * This method returns a vmTool to the caller if found for the
	 * given oid Id. A null object is returned if no such item has been found.
	 */
	@Override
	protected PersistentVO doLoad(Connection con, long oid)
			throws SlmException {
		LT.debug("VMManagerToolDAO", "doLoad","("+oid+")");
		// The cast is to the concrete VO type; a null result, when no row has this oid, passes
		// through to the caller.
		VMManagerToolVO piVO = (VMManagerToolVO)loadVO(SQL_LOAD, oid);
		LT.debug("VMManagerToolDAO", "doLoad", "Loaded object "+(piVO==null?"object not found with this id":piVO.toString()));
		return piVO;
	}

	public void markDeleted(long toolId) throws IBMSlmException, SlmException {
		// The arguments follow SQL_MARK_DELETED's placeholders: the flag first, then the id.
		executeUpdate(SQL_MARK_DELETED, true, toolId);
	}

	public void markNotDeleted(long toolId) throws IBMSlmException, SlmException {
		executeUpdate(SQL_MARK_DELETED, false, toolId);
	}

	/**
	 * Reads by position, with i incremented after each get, so columns 1 to 8 must follow
	 * SQL_ALL_FIELDS; adding a column means changing both places in the same order.
	 */
	protected VMManagerToolVO createVOFromRSet(ResultSet rs) throws SQLException {
		int i = 1;
		VMManagerToolVO vo = new VMManagerToolVO();
		vo.setOid(DBUtility.getLong(rs, i++));
		
		vo.remoteComputerId = DBUtility.getLong(rs, i++);
		vo.computerId = DBUtility.getLong(rs, i++);
		vo.version = DBUtility.getOptString(rs, i++);
		vo.installDate = DBUtility.getGmtTimestamp(rs, i++);
		vo.uninstallDate = DBUtility.getGmtTimestamp(rs, i++);
		vo.deleted = DBUtility.getBoolean(rs, i++);
		// getById throws a RuntimeException for any stored value other than 0, 1 or 2.
		vo.setVmToolType(DBUtility.getShort(rs, i++));
		
		return vo;
	}

	/**
	 * This method fills the parameters of a vmTool object 
	 * into a statement.
	 * 
	 * @param stmt the database statement
	 * @param vo the vm tool to add to the statement
	 * @param withOID true to set the oid in the WHERE clause
	 * @throws SQLException 
	 * 
	 */
	private void fillStatementFromVO(PreparedStatement stmt, VMManagerToolVO vo,
			boolean withOID) throws SQLException {

		// JDBC parameters start at 1; the i++ sequence ties the binding order to the column lists
		// of SQL_INSERT and SQL_UPDATE.
		int i = 1;

		DBUtility.setLong(stmt, i++, vo.getRemoteComputerId());
		DBUtility.setLong(stmt, i++, vo.getComputerId());
		DBUtility.setOptString(stmt, i++, vo.getVersion());
		DBUtility.setGmtTimestamp(stmt, i++, vo.getInstallDate());
		DBUtility.setGmtTimestamp(stmt, i++, vo.getUninstallDate());
		DBUtility.setBoolean(stmt, i++, vo.isDeleted());
		// Only SQL_UPDATE has a seventh placeholder; binding it on the insert statement would
		// raise an SQLException for an out-of-range index.
		if (withOID) {
			DBUtility.setLong(stmt, i++, vo.getOid());
		}
	}
    
    
    /**
     * Value object for one tool row; the oid comes from PersistentVO and the other fields map to
     * the view's columns, with vmtool_type held as the enum.
     */
    public static class VMManagerToolVO extends PersistentVO {

    	private long	remoteComputerId;
    	private long	computerId;
    	private String	version;
    	private Timestamp	installDate;
    	private Timestamp	uninstallDate;
    	private boolean deleted = false;
    	/**
    	 * New objects default to DISTRIBUTED; neither SQL_INSERT nor SQL_UPDATE writes this field,
    	 * so it only changes when read back from the view or via setCentral.
    	 */
    	private VMManagerToolType vmtoolType = VMManagerToolType.DISTRIBUTED;    	
        
		public long getRemoteComputerId() {
			return remoteComputerId;
		}
		public void setRemoteComputerId(long remoteComputerId) {
			this.remoteComputerId = remoteComputerId;
		}
		public long getComputerId() {
			return computerId;
		}
		public void setComputerId(long computerId) {
			this.computerId = computerId;
		}
		public String getVersion() {
			return version;
		}
		public void setVersion(String version) {
			this.version = version;
		}
		public Timestamp getInstallDate() {
			return installDate;
		}
		public void setInstallDate(Timestamp installDate) {
			this.installDate = installDate;
		}
		public Timestamp getUninstallDate() {
			return uninstallDate;
		}
		public void setUninstallDate(Timestamp uninstallDate) {
			this.uninstallDate = uninstallDate;
		}
		public boolean isDeleted() {
			return deleted;
		}
		public void setDeleted(boolean deleted) {
			this.deleted = deleted;
		}
		public VMManagerToolType getVmToolType() {
			return vmtoolType; 
		}
		/**
		 * Takes the raw database short and converts it with getById, so an unknown value throws
		 * instead of being stored.
		 */
		public void setVmToolType(short vmtoolType) {
			this.vmtoolType = VMManagerToolType.getById(vmtoolType);
		}
		
		@Override
		public String toString() {
			// remoteComputerId and the tool type are left out of the text.
			return "VMManagerToolVO [computerId=" + computerId + ", version="
					+ version + ", installDate=" + installDate
					+ ", uninstallDate=" + uninstallDate + ", deleted="
					+ deleted + "]";
		}
    }
}
