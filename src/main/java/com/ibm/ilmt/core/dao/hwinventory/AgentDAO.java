package com.ibm.ilmt.core.dao.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The hardware side of the agents (computers, adm.computer_hw) that the import core reads and
 * keeps: the node the agent runs on, the platform its capacity scan reports, whether its scans come
 * from a disconnected scanner, and when a VM manager last reported its guest.
 */
public class AgentDAO extends HwInventoryDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String TABLE_NAME = "adm.computer_hw";

	/**
	 * The column order must match the indexes 1 to 10 read by MAPPER.
	 */
	private static final String SQL_FIND = "select computer_id, hostname, node_id, os_full_name, dsd_enabled, uuid,"
			+ " is_vtech_host, last_managed_update, last_seen, creation_time from " + TABLE_NAME
			+ " where computer_id = ?";

	/**
	 * Hostname, last_seen and creation_time are written by AgentMergeDAO's merge. uuid and
	 * is_vtech_host are not written here.
	 */
	private static final String SQL_UPDATE = "update " + TABLE_NAME
			+ " set node_id = ?, os_full_name = ?, dsd_enabled = ?, last_managed_update = ? where computer_id = ?";

	/**
	 * A row of adm.computer_hw; the oid is the computer id.
	 */
	public static class AgentVO extends PersistentVO {

		private String hostname;
		private Long nodeOid;
		private String osNameFull;
		private boolean dsdEnabled;
		private String uuid;
		private boolean vtechHost;
		private Timestamp lastManagedUpdate;
		private Timestamp lastSeen;
		private Timestamp creationTime;

		public String getHostname() {
			return hostname;
		}

		/** @return the node the agent runs on, null when none is known yet */
		public Long getNodeOid() {
			return nodeOid;
		}

		public void setNodeOid(Long nodeOid) {
			this.nodeOid = nodeOid;
		}

		public String getOsNameFull() {
			return osNameFull;
		}

		public void setOsNameFull(String osNameFull) {
			this.osNameFull = osNameFull;
		}

		public boolean isDsdEnabled() {
			return dsdEnabled;
		}

		public void setDsdEnabled(boolean dsdEnabled) {
			this.dsdEnabled = dsdEnabled;
		}

		/** @return the BIOS UUID of the computer */
		public String getUuid() {
			return uuid;
		}

		/** @return whether the computer is the host of a virtualization technology */
		public boolean isVtechHost() {
			return vtechHost;
		}

		/** @return when a VM manager last reported the computer as its guest, null if never */
		public Timestamp getLastManagedUpdate() {
			return lastManagedUpdate;
		}

		public void setLastManagedUpdate(Timestamp lastManagedUpdate) {
			this.lastManagedUpdate = lastManagedUpdate;
		}

		public Timestamp getLastSeen() {
			return lastSeen;
		}

		public Timestamp getCreationTime() {
			return creationTime;
		}
	}

	/**
	 * The column indexes follow the select list of SQL_FIND.
	 */
	private static final RowMapper<AgentVO> MAPPER = new RowMapper<AgentVO>() {
		public AgentVO map(ResultSet rs) throws SQLException {
			AgentVO vo = new AgentVO();
			vo.setOid(DBUtility.getLong(rs, 1));
			vo.hostname = DBUtility.getOptString(rs, 2);
			vo.nodeOid = DBUtility.getOptLong(rs, 3);
			vo.osNameFull = DBUtility.getOptString(rs, 4);
			// booleanValue() requires dsd_enabled and is_vtech_host to be set. The merge inserts 0
			// for both on every new agent.
			vo.dsdEnabled = DBUtility.getBoolean(rs, 5).booleanValue();
			vo.uuid = DBUtility.getOptString(rs, 6);
			vo.vtechHost = DBUtility.getBoolean(rs, 7).booleanValue();
			vo.lastManagedUpdate = DBUtility.getGmtTimestamp(rs, 8);
			vo.lastSeen = DBUtility.getGmtTimestamp(rs, 9);
			vo.creationTime = DBUtility.getGmtTimestamp(rs, 10);
			return vo;
		}
	};

	/**
	 * @return the agent, null when there is no such computer
	 */
	public AgentVO findById(long computerId) throws IBMSlmException {
		return queryFirst(SQL_FIND, MAPPER, Long.valueOf(computerId));
	}

	/**
	 * Writes the node, platform, disconnected scanner flag and last VM manager report of the agent.
	 */
	public void updateAgent(AgentVO vo) throws IBMSlmException {
		// Nulls are passed as typed nulls so the driver knows the column type. The flag is stored
		// as 1 or 0, and the oid is the computer_id.
		execute(SQL_UPDATE, vo.getNodeOid() == null ? nullOf(Types.BIGINT) : vo.getNodeOid(),
				vo.getOsNameFull() == null ? nullOf(Types.VARCHAR) : vo.getOsNameFull(),
				Short.valueOf(vo.isDsdEnabled() ? (short) 1 : (short) 0),
				vo.getLastManagedUpdate() == null ? nullOf(Types.TIMESTAMP) : vo.getLastManagedUpdate(),
				Long.valueOf(vo.getOid()));
	}
}
