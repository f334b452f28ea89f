/*
 * Reads and writes adm.node rows through the HwInventoryDAO helpers, in the current transaction.
 * Lookups by hash or id map a row into a NodeVO with MAPPER. insertNode and updateNode build their
 * parameters with the shared params method, which keeps the column order of SQL_INSERT and
 * SQL_UPDATE in step. insertNode also stores the generated id back into the VO.
 */
package com.ibm.ilmt.core.dao.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The nodes (servers, adm.node) as the capacity scan import writes them: each node is found by its
 * hash, which identifies the machine (see NodeBO.getNodePart()). New nodes are virtualization
 * servers (NodeDAO.NodeType).
 */
public class NodeHwDAO extends HwInventoryDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String TABLE_NAME = "adm.node";

	/**
	 * The column order here fixes the positions 1 to 9 that MAPPER reads, so adding or moving a
	 * column means changing MAPPER too.
	 */
	private static final String SQL_COLUMNS = " id, name, hardware_manufacturer, hardware_model, hardware_type,"
			+ " platform, hash, plugin_time, creation_time ";

	private static final String SQL_FIND_BY_HASH = "select" + SQL_COLUMNS + "from " + TABLE_NAME + " where hash = ?";

	private static final String SQL_FIND_BY_ID = "select" + SQL_COLUMNS + "from " + TABLE_NAME + " where id = ?";

	/**
	 * The first eight placeholders match SQL_UPDATE's first eight, so params fills both
	 * statements; the ninth is type_id here but id in SQL_UPDATE.
	 */
	private static final String SQL_INSERT = "insert into " + TABLE_NAME + " (name, hardware_manufacturer,"
			+ " hardware_model, hardware_type, platform, hash, plugin_time, creation_time, type_id)"
			+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String SQL_UPDATE = "update " + TABLE_NAME + " set name = ?, hardware_manufacturer = ?,"
			+ " hardware_model = ?, hardware_type = ?, platform = ?, hash = ?, plugin_time = ?, creation_time = ?"
			+ " where id = ?";

	/**
	 * The second condition skips rewriting an unchanged manager, so execute returns 0 then; the is
	 * null test is needed because vm_manager_id <> ? is not true on a null column.
	 */
	private static final String SQL_SET_VM_MANAGER = "update " + TABLE_NAME + " set vm_manager_id = ? where id = ?"
			+ " and (vm_manager_id is null or vm_manager_id <> ?)";

	/**
	 * A row of adm.node.
	 */
	public static class NodeVO extends PersistentVO {

		private String name;
		private String hardwareManufacturer;
		private String hardwareModel;
		private String hardwareType;
		private String platform;
		private String hash;
		private Timestamp pluginTime;
		private Timestamp creationTime;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getHardwareManufacturer() {
			return hardwareManufacturer;
		}

		public void setHardwareManufacturer(String hardwareManufacturer) {
			this.hardwareManufacturer = hardwareManufacturer;
		}

		public String getHardwareModel() {
			return hardwareModel;
		}

		public void setHardwareModel(String hardwareModel) {
			this.hardwareModel = hardwareModel;
		}

		public String getHardwareType() {
			return hardwareType;
		}

		public void setHardwareType(String hardwareType) {
			this.hardwareType = hardwareType;
		}

		public String getPlatform() {
			return platform;
		}

		public void setPlatform(String platform) {
			this.platform = platform;
		}

		public String getHash() {
			return hash;
		}

		public void setHash(String hash) {
			this.hash = hash;
		}

		public Timestamp getPluginTime() {
			return pluginTime;
		}

		public void setPluginTime(Timestamp pluginTime) {
			this.pluginTime = pluginTime;
		}

		public Timestamp getCreationTime() {
			return creationTime;
		}

		public void setCreationTime(Timestamp creationTime) {
			this.creationTime = creationTime;
		}
	}

	/**
	 * plugin_time and creation_time are read as GMT, matching how setParameters writes Timestamp
	 * values.
	 */
	private static final RowMapper<NodeVO> MAPPER = new RowMapper<NodeVO>() {
		public NodeVO map(ResultSet rs) throws SQLException {
			NodeVO vo = new NodeVO();
			vo.setOid(DBUtility.getLong(rs, 1));
			vo.setName(DBUtility.getOptString(rs, 2));
			vo.setHardwareManufacturer(DBUtility.getOptString(rs, 3));
			vo.setHardwareModel(DBUtility.getOptString(rs, 4));
			vo.setHardwareType(DBUtility.getOptString(rs, 5));
			vo.setPlatform(DBUtility.getOptString(rs, 6));
			vo.setHash(DBUtility.getOptString(rs, 7));
			vo.setPluginTime(DBUtility.getGmtTimestamp(rs, 8));
			vo.setCreationTime(DBUtility.getGmtTimestamp(rs, 9));
			return vo;
		}
	};

	/**
	 * @return the node with the hash, null when there is none
	 */
	public NodeVO findByHash(String hash) throws IBMSlmException {
		return queryFirst(SQL_FIND_BY_HASH, MAPPER, hash);
	}

	/**
	 * @return the node, null when there is none
	 */
	public NodeVO findById(long oid) throws IBMSlmException {
		return queryFirst(SQL_FIND_BY_ID, MAPPER, Long.valueOf(oid));
	}

	/**
	 * Stores a new node of the given type (NodeDAO.NodeType) and sets its id.
	 */
	public void insertNode(NodeVO vo, short typeId) throws IBMSlmException {
		// If the database reports no generated key, insertRow throws CODDB2001E and the VO's oid
		// is left unchanged.
		vo.setOid(insertRow(SQL_INSERT, params(vo, Short.valueOf(typeId))));
	}

	public void updateNode(NodeVO vo) throws IBMSlmException {
		// Matches by the VO's oid; an oid with no row changes nothing, and since the row count is
		// ignored no error follows.
		execute(SQL_UPDATE, params(vo, Long.valueOf(vo.getOid())));
	}

	/**
	 * Example: a VO with only name and hash set gives name, four VARCHAR nulls, hash, two
	 * TIMESTAMP nulls, then last.
	 */
	private static Object[] params(NodeVO vo, Object last) {
		return new Object[] { text(vo.getName()), text(vo.getHardwareManufacturer()), text(vo.getHardwareModel()),
				text(vo.getHardwareType()), text(vo.getPlatform()), text(vo.getHash()), time(vo.getPluginTime()),
				time(vo.getCreationTime()), last };
	}

	/**
	 * nullOf makes setParameters call setNull with VARCHAR instead of passing null to setObject.
	 */
	private static Object text(String value) {
		return value == null ? nullOf(Types.VARCHAR) : value;
	}

	private static Object time(Timestamp value) {
		return value == null ? nullOf(Types.TIMESTAMP) : value;
	}

	/**
	 * Records that the VM manager reports the node (a managed server).
	 */
	public void setVmManager(long nodeOid, long vmManagerOid) throws IBMSlmException {
		// The manager id is passed twice, as the new value and for the <> test in the where
		// clause.
		execute(SQL_SET_VM_MANAGER, Long.valueOf(vmManagerOid), Long.valueOf(nodeOid), Long.valueOf(vmManagerOid));
	}
}
