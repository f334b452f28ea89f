/*
 * Keeps the database record of standalone computers for one datasource and links each to a
 * computer row. findAllByDatasourceId loads the known entries, keyed by a file-name form of their
 * unique ID. insertNew stores an entry and gets back its generated id. createComputer then uses
 * that id as remote_id, inserts the computer and reads the computer id back into the same value
 * object, so insertNew must come before createComputer. Scan timestamps are staged with
 * updateCurrentlyProcessingScan and later promoted per datasource, and computers not seen since a
 * cutoff are retired.
 */
package com.ibm.license.mgmt.dao.disconnected;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DisconnectedComputerDAO extends DAO {
	/**
	 * Defines the Copyright.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private final static String CLASS_NAME = DisconnectedComputerDAO.class.getName();
		
	public static final String TABLE_NAME = "dbo.standalone_computers";
	
	/**
	 * Mutable holder for one standalone_computers row; computerId stays null when no non-deleted
	 * persistent computer matches it.
	 */
	public static class DisconnectedComputerVO {
		private Long id;
		private String uniqueID;
		/**
		 * Time of the newest scan whose processing has been completed and promoted for this
		 * computer.
		 */
		private Date lastProcessedScan;
		/**
		 * Scan time staged during the current run; it is cleared for the whole datasource once
		 * promoted.
		 */
		private Date currentlyProcessingScan;
		private Long computerId;
		
		public String getUniqueID() {
			return uniqueID;
		}
		public void setUniqueID(String uniqueID) {
			this.uniqueID = uniqueID;
		}
		public Long getId() {
			return id;
		}
		public void setId(Long id) {
			this.id = id;
		}
		public Long getComputerId() {
			return computerId;
		}
		public void setComputerId(Long computerId) {
			this.computerId = computerId;
		}
		
		public Date getLastProcessedScan() {
			return lastProcessedScan;
		}
		
		
		public void setLastProcessedScan(Date lastProcessedScan) {
			this.lastProcessedScan = lastProcessedScan;
		}
		
		public Date getCurrentlyProcessingScan() {
			return currentlyProcessingScan;
		}

		public void setCurrentlyProcessingScan(Date currentlyProcessingScan) {
			this.currentlyProcessingScan = currentlyProcessingScan;
		}
		@Override
		public String toString() {
			return "DisconnectedComputerVO [id=" + id + ", uniqueID=" + uniqueID + ", computerId="
					+ computerId + ",  lastProcessedScan=" + lastProcessedScan
					+ ",  currentlyProcessingScan=" + currentlyProcessingScan + "]";
		}
		
		
	}
	
	/**
	 * The left join returns computers with no live persistent row too, with a null computer_id;
	 * findAllByDatasourceId reads the columns by position, so their order here must match it.
	 */
	private static final String SQL_BY_DATASOURCE_ID = " select  " +
			"	sc.unique_id, " +
			"	sc.id,  " +
			"	sc.last_processed_scan,  " +
			"	sc.currently_processing_scan,  " +
			"	c.id as computer_id  " +
			"from dbo.standalone_computers sc  " +
			"left join dbo.computers_persistent c on c.datasource_id = sc.datasource_id and c.remote_id = sc.id and c.deleted = 0  " +
			"where sc.datasource_id = ? ";
	
	private static final String SQL_INSERT = "insert into dbo.standalone_computers (datasource_id, unique_id) values (?,?) ";
	
	/**
	 * The one-row select is the merge source, so a remote_id is inserted only when missing and
	 * repeated calls with the same id add nothing.
	 */
	private static final String SQL_ENSURE_RAW_COMPUTER = " merge into dbo.raw_computer_ids r using  "
			+ "(select ? as id " + fromSysDummy() + ") as t "
			+ " on r.remote_id = t.id "
			+ " when not matched then insert (remote_id) values (t.id) "
			+ semicolonForMSSQL();
	
	private static final String SQL_INSERT_DBO_COMPUTER = "insert into dbo.computers (datasource_id, remote_id, last_seen) values (?,?,?) ";
	
	private static final String SQL_FIND_COMPUTER_ID_BY_STANALONE_ID = "select id from dbo.computers where remote_id = ? and datasource_id = ? ";
	
	private static final String SQL_UPDATE_COMPUTER_LAST_SEEN = "update dbo.computers_persistent set last_seen = ? where id = ? ";
	
	private static final String SQL_UPDATE_CURRENTLY_PROCESSESING_SCAN = "update dbo.standalone_computers set currently_processing_scan = ? where id = ? ";
	
	private static final String SQL_FIND_ALL_COMPUTER_PROPERTIES = "select name, id from dbo.computer_properties";
	
	/**
	 * Promotes only a newer or first scan: with last at 10:00 and current at 12:00 it becomes
	 * 12:00, but with current at 09:00 it stays 10:00.
	 */
	private static final String SQL_SET_LAST_PROCESSED_FROM_CURRENTLY_PROCESSED = " update dbo.standalone_computers set last_processed_scan = currently_processing_scan "
			+ " where datasource_id = ? and currently_processing_scan is not null and (last_processed_scan is null or currently_processing_scan > last_processed_scan)";
	
	private static final String SQL_CLEAR_CURRENTLY_PROCESSED = " update dbo.standalone_computers set currently_processing_scan = null where datasource_id = ? ";
	
	/**
	 * Closes the open SCD version (valid_to at the max timestamp) of live computers last seen
	 * before the cutoff, but only versions that began before the import time.
	 */
	private static final String SQL_DELETE_INACTIVE_SCD_PART = "update dbo.computers_scd set valid_to = ? " + 
			" where valid_to = " + DBUtility.printMaxTimestamp() + 
			" and id in " +
			" ( select id from dbo.computers_persistent where deleted = 0 and datasource_id = ? and last_seen < ? )" +
			" and valid_from < ? ";
	
	/**
	 * Marks stale computers deleted only when they have no open SCD version left, so it must run
	 * after the SCD update; that update skips rows already marked deleted.
	 */
	private static final String SQL_DELETE_INACTIVE_PERSISTENT_PART = "update dbo.computers_persistent set updated_at = ?, deleted = 1 " + 
			" where deleted = 0 and datasource_id = ? and last_seen < ?" +
			" and id not in ( select id from dbo.computers_scd where valid_to = "+DBUtility.printMaxTimestamp()+" ) ";
	
	/**
	 * The clear must follow the promotion, or the staged timestamps would be lost before being
	 * copied.
	 */
	public void setLastProcesedFromCurrentlyProcessed(Long datasourceId) throws SlmException {
		
		update(SQL_SET_LAST_PROCESSED_FROM_CURRENTLY_PROCESSED, datasourceId);
		
		update(SQL_CLEAR_CURRENTLY_PROCESSED, datasourceId);
		
	}
	
	/**
	 * Retires computers of the datasource whose last_seen is before maxLastSeen; importTime is
	 * written both as the SCD valid_to and as updated_at.
	 */
	public void removeWithLastSeenOlderThen(Long datasourceId, Date maxLastSeen, Date importTime) throws SlmException {
		
		PreparedStatement stmt=null;

		
		try {
			stmt = getConnection().prepareStatement(SQL_DELETE_INACTIVE_SCD_PART);
			DBUtility.setGmtTimestamp(stmt, 1, importTime);
			DBUtility.setLong(stmt, 2, datasourceId);
			DBUtility.setGmtTimestamp(stmt, 3, maxLastSeen);
			DBUtility.setGmtTimestamp(stmt, 4, importTime);
			stmt.executeUpdate();
			
			// The first statement is closed before the variable is reused, because the finally
			// block only closes the statement held last.
			DBUtility.close(stmt);
			
			stmt = getConnection().prepareStatement(SQL_DELETE_INACTIVE_PERSISTENT_PART);
			DBUtility.setGmtTimestamp(stmt, 1, importTime);
			DBUtility.setLong(stmt, 2, datasourceId);
			DBUtility.setGmtTimestamp(stmt, 3, maxLastSeen);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	public Map<String, Long> findAllComputerProperties() throws SlmException {
		PreparedStatement stmt=null;
		ResultSet rs = null;
		// If two property rows share a name, the later row replaces the earlier id.
		Map<String, Long> result = new HashMap<String, Long>();
		try {
			stmt = getConnection().prepareStatement(SQL_FIND_ALL_COMPUTER_PROPERTIES);
			rs=stmt.executeQuery();
			while (rs.next()) {
				
				// Column positions follow the select order: name, then id.
				int i = 1;
				
				String name = DBUtility.getString(rs, i++);
				Long id = DBUtility.getLong(rs, i++);
				
				result.put(name, id);
			}
			return result;
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "findAllComputerProperties", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
	}
	
	/**
	 * Relies on the value object's id being set, as by insertNew or findAllByDatasourceId; a null
	 * scan time stores a null.
	 */
	public void updateCurrentlyProcessingScan(DisconnectedComputerVO disconnectedComputer) throws SlmException {
		PreparedStatement stmt=null;
		try {
			stmt = getConnection().prepareStatement(SQL_UPDATE_CURRENTLY_PROCESSESING_SCAN);
			DBUtility.setGmtTimestamp(stmt, 1, disconnectedComputer.getCurrentlyProcessingScan());
			DBUtility.setLong(stmt, 2, disconnectedComputer.getId());
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	/**
	 * computerId is the computers_persistent id, as held in DisconnectedComputerVO.computerId.
	 */
	public void updateComputerLastSeen(Long computerId, Date scanTime) throws SlmException {
		PreparedStatement stmt=null;
		try {
			stmt = getConnection().prepareStatement(SQL_UPDATE_COMPUTER_LAST_SEEN);
			DBUtility.setGmtTimestamp(stmt, 1, scanTime);
			DBUtility.setLong(stmt, 2, computerId);
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	/**
	 * The standalone id becomes remote_id. The new row is then found again by remote_id and
	 * datasource. If no row comes back, computerId keeps its previous value.
	 */
	public void createComputer(Long datasourceId, DisconnectedComputerVO disconnectedComputer, Date scanTime) throws SlmException {
		PreparedStatement stmt=null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement(SQL_INSERT_DBO_COMPUTER);
			DBUtility.setLong(stmt, 1, datasourceId);
			DBUtility.setLong(stmt, 2, disconnectedComputer.getId());
			DBUtility.setGmtTimestamp(stmt, 3, scanTime);
			
			stmt.executeUpdate();
			
			DBUtility.close(stmt);
			
			stmt = getConnection().prepareStatement(SQL_FIND_COMPUTER_ID_BY_STANALONE_ID);
			DBUtility.setLong(stmt, 1, disconnectedComputer.getId());
			DBUtility.setLong(stmt, 2, datasourceId);
			
			rs=stmt.executeQuery();
			if(rs.next()) {
				disconnectedComputer.setComputerId(DBUtility.getOptLong(rs, 1));
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
	}
	
	public void ensureRawComputer(Long id) throws SlmException {
		PreparedStatement stmt=null;
		
		try {
			stmt = getConnection().prepareStatement(SQL_ENSURE_RAW_COMPUTER);
			DBUtility.setLong(stmt, 1, id);
			
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	public void insertNew(Long datasourceId, DisconnectedComputerVO disconnectedComputer) throws SlmException {
		PreparedStatement stmt=null;
		ResultSet rs = null;
		
		try {
			// The generated key becomes the value object's id; if the driver returns no key, the
			// id is left unchanged.
			stmt = getConnection().prepareStatement(SQL_INSERT, PreparedStatement.RETURN_GENERATED_KEYS);
			DBUtility.setLong(stmt, 1, datasourceId);
			DBUtility.setString(stmt, 2, disconnectedComputer.getUniqueID());
			
			stmt.executeUpdate();
			
			rs = stmt.getGeneratedKeys();
			if (rs.next()) {
				disconnectedComputer.setId(DBUtility.getOptLong(rs, 1));
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
	}
	
	/**
	 * A TreeMap gives key-sorted iteration; two unique IDs that differ only by ':' versus '-' map
	 * to one key, and the later row wins.
	 */
	public TreeMap<String, DisconnectedComputerVO> findAllByDatasourceId(Long datasourceId) throws SlmException {
		PreparedStatement stmt=null;
		ResultSet rs = null;
		TreeMap<String, DisconnectedComputerVO> result = new TreeMap<String, DisconnectedComputerVO>();
		try {
			stmt = getConnection().prepareStatement(SQL_BY_DATASOURCE_ID);
			DBUtility.setLong(stmt, 1, datasourceId);
			
			rs=stmt.executeQuery();
			while (rs.next()) {
				
				int i = 1;
				
				String uniqueID = DBUtility.getString(rs, i++);
				
				DisconnectedComputerVO vo = new DisconnectedComputerVO();
				vo.setUniqueID(uniqueID);
				vo.setId(DBUtility.getLong(rs, i++));
				vo.setLastProcessedScan(DBUtility.getGmtTimestamp(rs, i++));
				vo.setCurrentlyProcessingScan(DBUtility.getGmtTimestamp(rs, i++));
				vo.setComputerId(DBUtility.getOptLong(rs, i++));
				// Keyed by the file-name form, so callers must convert their IDs the same way
				// before looking entries up.
				result.put(getFileNameVersionOfEndpointId(uniqueID), vo);
			}
			return result;
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "findAllByDatasourceId", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
	}
	
	/**
	 * Replaces every colon with a hyphen, for example "ab:cd:1" becomes "ab-cd-1"; a null argument
	 * throws NullPointerException.
	 */
	public String getFileNameVersionOfEndpointId(String uniqueID) {
		return uniqueID.replace(":", "-");
	}
}
