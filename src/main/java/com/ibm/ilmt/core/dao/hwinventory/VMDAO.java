package com.ibm.ilmt.core.dao.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * The virtualization layers of the nodes (adm.vm): each layer has the node, its parent layer (none
 * for the node layer, depth 0), type (VMType), name and a hash that identifies it among all layers.
 */
public class VMDAO extends HwInventoryDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String TABLE_NAME = "adm.vm";

	private static final String SQL_COLUMNS = " id, node_id, vm_parent_id, layer_name, layer_hash, type, depth ";

	private static final String SQL_FIND_BY_LAYER_HASH = "select" + SQL_COLUMNS + "from " + TABLE_NAME
			+ " where layer_hash = ?";

	private static final String SQL_FIND_BY_NODE_TYPE_AND_NAME = "select" + SQL_COLUMNS + "from " + TABLE_NAME
			+ " where node_id = ? and type = ? and layer_name = ? order by id";

	private static final String SQL_FIND_BY_NODE = "select" + SQL_COLUMNS + "from " + TABLE_NAME
			+ " where node_id = ? order by depth, id";

	private static final String SQL_INSERT = "insert into " + TABLE_NAME
			+ " (node_id, vm_parent_id, layer_name, layer_hash, type, depth) values (?, ?, ?, ?, ?, ?)";

	private static final String SQL_UPDATE_LAYER_HASH = "update " + TABLE_NAME + " set layer_hash = ? where id = ?";

	/**
	 * A row of adm.vm.
	 */
	public static class VMVO extends PersistentVO {

		private long nodeOid;
		private Long parentOid;
		private String layerName;
		private String layerHash;
		private short type;
		private short depth;

		public void setNodeOid(long nodeOid) {
			this.nodeOid = nodeOid;
		}

		/** @return the id of the parent layer, null for the node layer */
		public Long getParentOid() {
			return parentOid;
		}

		public void setParentOid(Long parentOid) {
			this.parentOid = parentOid;
		}

		public String getLayerName() {
			return layerName;
		}

		public void setLayerName(String layerName) {
			this.layerName = layerName;
		}

		public String getLayerHash() {
			return layerHash;
		}

		public void setLayerHash(String layerHash) {
			this.layerHash = layerHash;
		}

		public short getType() {
			return type;
		}

		public void setType(short type) {
			this.type = type;
		}

		public void setDepth(short depth) {
			this.depth = depth;
		}
	}

	private static final RowMapper<VMVO> MAPPER = new RowMapper<VMVO>() {
		public VMVO map(ResultSet rs) throws SQLException {
			VMVO vo = new VMVO();
			vo.setOid(DBUtility.getLong(rs, 1));
			vo.setNodeOid(DBUtility.getLong(rs, 2));
			vo.setParentOid(DBUtility.getOptLong(rs, 3));
			vo.setLayerName(DBUtility.getString(rs, 4));
			vo.setLayerHash(DBUtility.getString(rs, 5));
			vo.setType(DBUtility.getShort(rs, 6));
			vo.setDepth(DBUtility.getShort(rs, 7));
			return vo;
		}
	};

	/**
	 * @return the layer with the hash, null when there is none
	 */
	public VMVO findByLayerHash(String layerHash) throws IBMSlmException {
		return queryFirst(SQL_FIND_BY_LAYER_HASH, MAPPER, layerHash);
	}

	/**
	 * @return the first layer of the node with the type and name, null when there is none
	 */
	public VMVO findByNodeIdTypeAndName(long nodeOid, short type, String layerName) throws IBMSlmException {
		return queryFirst(SQL_FIND_BY_NODE_TYPE_AND_NAME, MAPPER, Long.valueOf(nodeOid), Short.valueOf(type), layerName);
	}

	/**
	 * @return the layers of the node, parents before their children
	 */
	public List<VMVO> findByNodeId(long nodeOid) throws IBMSlmException {
		return query(SQL_FIND_BY_NODE, MAPPER, Long.valueOf(nodeOid));
	}

	/**
	 * Stores a new layer and sets its id.
	 */
	public void insertLayer(VMVO vo) throws IBMSlmException {
		vo.setOid(insertRow(SQL_INSERT, Long.valueOf(vo.nodeOid),
				vo.getParentOid() == null ? nullOf(Types.BIGINT) : vo.getParentOid(), vo.getLayerName(),
				vo.getLayerHash(), Short.valueOf(vo.getType()), Short.valueOf(vo.depth)));
	}

	public void updateLayerHash(long oid, String layerHash) throws IBMSlmException {
		execute(SQL_UPDATE_LAYER_HASH, layerHash, Long.valueOf(oid));
	}
}
