package com.ibm.ilmt.core.dao.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.constants.VMType;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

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

	private static final String SQL_FIND_BY_ID = "select" + SQL_COLUMNS + "from " + TABLE_NAME + " where id = ?";

	/**
	 * Several layers may match; ordering by id makes the one with the lowest id the result.
	 */
	private static final String SQL_FIND_BY_NODE_TYPE_AND_NAME = "select" + SQL_COLUMNS + "from " + TABLE_NAME
			+ " where node_id = ? and type = ? and layer_name = ? order by id";

	/**
	 * Ordering by depth puts the node layer (depth 0) first and each level after the shallower
	 * ones; id breaks ties.
	 */
	private static final String SQL_FIND_BY_NODE = "select" + SQL_COLUMNS + "from " + TABLE_NAME
			+ " where node_id = ? order by depth, id";

	private static final String SQL_INSERT = "insert into " + TABLE_NAME
			+ " (node_id, vm_parent_id, layer_name, layer_hash, type, depth) values (?, ?, ?, ?, ?, ?)";

	private static final String SQL_UPDATE_LAYER_HASH = "update " + TABLE_NAME + " set layer_hash = ? where id = ?";

	/** prefix of the node layer of a virtual machine whose host is not known, followed by its UUID */
	private static final String UNKNOWN_HOST_PREFIX = "TLM_VM_";

	/** a guest UUID in lower case */
	private static final Pattern UUID_PATTERN = Pattern
			.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

	/**
	 * The agents' current layers that are guests named by their UUID: the node layer TLM_VM_&lt;uuid&gt;
	 * of a guest whose host is not known, and the virtual machine layer &lt;uuid&gt; a VM manager
	 * reported on its host, with the guest's current processors there and the agent's platform.
	 */
	private static final String SQL_FIND_AGENTS_ON_GUEST_LAYERS = "select r.agent_id, r.vm_id, v.node_id, v.layer_name,"
			+ " v.type, r.start_time, chw.os_full_name, (select max(m.quantity) from adm.measure m"
			+ " where m.target_id = v.id and m.metric_id in (" + Metric.LOGICAL_PROCESSORS.getId() + ", "
			+ Metric.TOTAL_CORES.getId() + ") and m.end_time = " + DBUtility.printMaxTimestamp() + ")"
			+ " from adm.agt_vm_rel r join " + TABLE_NAME + " v on v.id = r.vm_id"
			+ " left outer join adm.computer_hw chw on chw.computer_id = r.agent_id"
			+ " where r.end_time = " + DBUtility.printMaxTimestamp() + " and (v.layer_name like '" + UNKNOWN_HOST_PREFIX
			+ "%' or (v.type = " + VMType.VM.getId() + " and v.depth = 1)) order by r.start_time, r.id";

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

		public long getNodeOid() {
			return nodeOid;
		}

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

		public short getDepth() {
			return depth;
		}

		public void setDepth(short depth) {
			this.depth = depth;
		}
	}

	/**
	 * What the VM manager import knows of the agent running on a guest: the agent, its current layer
	 * (vmId) and node, since when it runs there (relStart, 0 when not known), the processors of the
	 * guest on a VM manager's host (coresCount, null while the agent is not on such a guest layer)
	 * and whether the agent runs Solaris x86.
	 */
	public static class VMCacheData {

		private Long agentId;
		private Long nodeId;
		private Long vmId;
		private Integer coresCount;
		private long relStart;
		private boolean solaris;

		/**
		 * @return whether the agent is known to run on a guest layer of a VM manager's host, with the
		 *         guest's processors
		 */
		public boolean hasCompleteData() {
			// All four must be set; GUEST_MAPPER always sets the three ids, so for its rows this
			// comes down to coresCount.
			return agentId != null && nodeId != null && vmId != null && coresCount != null;
		}

		public Long getAgentId() {
			return agentId;
		}

		public void setAgentId(Long agentId) {
			this.agentId = agentId;
		}

		public Long getNodeId() {
			return nodeId;
		}

		public void setNodeId(Long nodeId) {
			this.nodeId = nodeId;
		}

		public Long getVmId() {
			return vmId;
		}

		public void setVmId(Long vmId) {
			this.vmId = vmId;
		}

		public Integer getCoresCount() {
			return coresCount;
		}

		public void setCoresCount(Integer coresCount) {
			this.coresCount = coresCount;
		}

		/** @return the start of the agent's current period in its layer in milliseconds, 0 when not known */
		public long getRelStart() {
			return relStart;
		}

		public void setRelStart(Timestamp relStart) {
			this.relStart = relStart == null ? 0 : relStart.getTime();
		}

		public boolean isSolaris() {
			return solaris;
		}

		@Override
		public String toString() {
			return "VMCacheData [agentId=" + agentId + ", nodeId=" + nodeId + ", vmId=" + vmId + ", coresCount="
					+ coresCount + ", relStart=" + relStart + ", solaris=" + solaris + "]";
		}
	}

	/** a row of SQL_FIND_AGENTS_ON_GUEST_LAYERS: the guest UUID, null when the layer is not a guest's */
	private static final class GuestRow {
		private String uuid;
		private final VMCacheData data = new VMCacheData();
	}

	private static final RowMapper<GuestRow> GUEST_MAPPER = new RowMapper<GuestRow>() {
		public GuestRow map(ResultSet rs) throws SQLException {
			GuestRow row = new GuestRow();
			// Lower-cased with Locale.US so the prefix test and the UUID match ignore case and
			// give the same result under any default locale; the map keys are lower case as a
			// result.
			String layerName = DBUtility.getString(rs, 4).toLowerCase(Locale.US);
			boolean unknownHost = layerName.startsWith(UNKNOWN_HOST_PREFIX.toLowerCase(Locale.US));
			// The prefix is 7 characters, so "tlm_vm_" followed by a UUID leaves just the UUID;
			// other layer names are tested whole.
			String uuid = unknownHost ? layerName.substring(UNKNOWN_HOST_PREFIX.length()) : layerName;
			// Layer names that are not a UUID give a null uuid, and findAgentsOnGuestLayers drops
			// those rows.
			row.uuid = UUID_PATTERN.matcher(uuid).matches() ? uuid : null;
			row.data.agentId = Long.valueOf(DBUtility.getLong(rs, 1));
			row.data.vmId = Long.valueOf(DBUtility.getLong(rs, 2));
			row.data.nodeId = Long.valueOf(DBUtility.getLong(rs, 3));
			row.data.setRelStart(DBUtility.getGmtTimestamp(rs, 6));
			// os_full_name comes from an outer join, so an agent with no adm.computer_hw row reads
			// null and counts as not Solaris.
			row.data.solaris = "Solaris_x86".equals(DBUtility.getOptString(rs, 7)); //$NON-NLS-1$
			Integer quantity = DBUtility.getOptInteger(rs, 8);
			// Processors are only kept for guests on a known host; an unknown-host row keeps
			// coresCount null, so hasCompleteData() is false for it.
			if (!unknownHost && quantity != null) {
				// The quantity is the larger of the current logical processors and total cores,
				// divided by the logical processors' ratio whichever metric it came from. The
				// division truncates: 7 with a ratio of 2 gives 3.
				row.data.coresCount = Integer.valueOf(quantity.intValue() / Metric.LOGICAL_PROCESSORS.getRATIO());
			}
			return row;
		}
	};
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
		// For a node layer the parent goes as a typed BIGINT null; the generated id replaces the
		// VO's oid.
		vo.setOid(insertRow(SQL_INSERT, Long.valueOf(vo.nodeOid),
				vo.getParentOid() == null ? nullOf(Types.BIGINT) : vo.getParentOid(), vo.getLayerName(),
				vo.getLayerHash(), Short.valueOf(vo.getType()), Short.valueOf(vo.depth)));
	}

	public void updateLayerHash(long oid, String layerHash) throws IBMSlmException {
		execute(SQL_UPDATE_LAYER_HASH, layerHash, Long.valueOf(oid));
	}

	/**
	 * @return the layer, null when there is none
	 */
	public VMVO findById(long oid) throws IBMSlmException {
		return queryFirst(SQL_FIND_BY_ID, MAPPER, Long.valueOf(oid));
	}

	/**
	 * @return by guest UUID (lower case), the agents currently running on a guest layer (see
	 *         VMCacheData); of agents on guests with the same UUID the one that came last
	 */
	public Map<String, VMCacheData> findAgentsOnGuestLayers() throws IBMSlmException {
		Map<String, VMCacheData> guests = new HashMap<String, VMCacheData>();
		for (GuestRow row : query(SQL_FIND_AGENTS_ON_GUEST_LAYERS, GUEST_MAPPER)) {
			if (row.uuid != null) {
				// The query is ordered by start_time, then id, so a later agent on the same UUID
				// replaces an earlier one: of agents started at 09:00 and 10:00, the 10:00 one is
				// kept.
				guests.put(row.uuid, row.data);
			}
		}
		return guests;
	}
}
