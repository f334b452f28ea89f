package com.ibm.ilmt.core.bl.hwinventory;

import com.ibm.ilmt.common.encryption.EncryptionUtils;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.constants.VMType;
import com.ibm.ilmt.core.dao.hwinventory.AgentVmRelDAO;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.ilmt.core.dao.hwinventory.NodeHwDAO;
import com.ibm.ilmt.core.dao.hwinventory.VMDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A virtualization layer of a node (adm.vm): the node itself (depth 0), a shared pool, an LPAR, a
 * resource set or a virtual machine. A capacity scan reports the layers from the node down to the
 * one the agent runs in (the run layer). Each layer is identified by its hash, made from the hash of
 * its parent layer, its type and its name; the node layer has the hash of the node.
 */
public class VMBO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = VMBO.class.getName();

	/** separator of the parts a layer hash is made of */
	private static final String LAYER_SEPARATOR = "-";

	private long oid;
	private long nodeOid;
	private String layerName;
	private String layerHash;
	private short type;
	private short depth;
	private boolean run;

	/**
	 * Sets the hashes of the layers, listed from the node down: the node layer gets the node's hash,
	 * each other layer the hash of its parent's hash, its type and name.
	 */
	public static void calculateLayerHashes(List<VMBO> layers, NodeBO node) {
		// The list must run from the node down. Each hash depends on every layer above it, so
		// reordering or renaming a layer changes every hash below it.
		String parentHash = null;
		for (VMBO layer : layers) {
			// For example, with node hash H and an LPAR of type id 3 named x, the node layer gets
			// H and the LPAR gets generateHash("H-3-x").
			layer.layerHash = parentHash == null ? node.getHash() : layerHash(parentHash, layer.type, layer.layerName);
			parentHash = layer.layerHash;
		}
	}

	/**
	 * Sets again the hashes of the stored layers of a node from its node part, parents before their
	 * children, where they changed.
	 */
	public static void updateVmHash(long nodeOid, String nodePart) throws IBMSlmException {
		VMDAO dao = HwInventoryDAO.get(VMDAO.class);
		Map<Long, String> hashes = new HashMap<Long, String>();
		// Parents must come before their children in this list. A child listed before its parent
		// is skipped exactly like one whose parent is on another node.
		for (VMDAO.VMVO vm : dao.findByNodeId(nodeOid)) {
			String hash;
			if (vm.getParentOid() == null) {
				// This equals the node layer hash that calculateLayerHashes gives only while the
				// node's hash is the hash of its node part.
				hash = EncryptionUtils.generateHash(nodePart);
			} else if (hashes.containsKey(vm.getParentOid())) {
				hash = layerHash(hashes.get(vm.getParentOid()), vm.getType(), vm.getLayerName());
			} else {
				LT.warning(CLASSNAME, "updateVmHash", "Layer " + vm.getOid() + " of node " + nodeOid
						+ " has a parent outside the node; its hash is kept");
				// A skipped layer is not put into the map, so all layers below it keep their
				// hashes too.
				continue;
			}
			hashes.put(Long.valueOf(vm.getOid()), hash);
			// Only hashes that changed are written.
			if (!hash.equals(vm.getLayerHash())) {
				dao.updateLayerHash(vm.getOid(), hash);
			}
		}
	}

	/**
	 * Stores the layers reported by the agent's scan (from the node down) where they are new and
	 * records that the agent runs in the run layer (the last one when none is marked) from the scan
	 * time on. The node layer must carry the node id.
	 * 
	 * @throws IBMSlmException CODDB2002E when the node is not stored
	 */
	public static void insertVMTotal(List<VMBO> layers, long computerOid, long scanTime) throws IBMSlmException {
		// The list must not be empty. The node id comes from the first layer and overwrites the
		// node id of every other layer.
		long nodeOid = layers.get(0).nodeOid;
		if (HwInventoryDAO.get(NodeHwDAO.class).findById(nodeOid) == null) {
			throw new IBMSlmException("CODDB2002E", new Object[] { NodeHwDAO.TABLE_NAME, String.valueOf(nodeOid) });
		}
		VMDAO dao = HwInventoryDAO.get(VMDAO.class);
		Long parentOid = null;
		VMBO runLayer = null;
		short depth = 0;
		for (VMBO layer : layers) {
			layer.nodeOid = nodeOid;
			// The depth follows the position in the list: 0 for the node layer, then 1, 2 and so
			// on. Any depth set before is ignored.
			layer.depth = depth++;
			// The lookup is by hash alone. A stored layer is reused as it is, with its parent,
			// node and depth left untouched, and the next layer becomes its child.
			VMDAO.VMVO vm = dao.findByLayerHash(layer.layerHash);
			if (vm == null) {
				vm = new VMDAO.VMVO();
				vm.setNodeOid(nodeOid);
				// The parent is null only for the first layer.
				vm.setParentOid(parentOid);
				vm.setLayerName(layer.layerName);
				vm.setLayerHash(layer.layerHash);
				vm.setType(layer.type);
				vm.setDepth(layer.depth);
				dao.insertLayer(vm);
				LT.debug(CLASSNAME, "insertVMTotal", "New layer " + layer);
			}
			layer.oid = vm.getOid();
			parentOid = Long.valueOf(layer.oid);
			// When several layers are marked as run, the last marked one wins.
			if (layer.run) {
				runLayer = layer;
			}
		}
		if (runLayer == null) {
			// Without a marked layer the agent is placed in the deepest reported layer.
			runLayer = layers.get(layers.size() - 1);
		}
		// scanTime is in milliseconds since the epoch.
		HwInventoryDAO.get(AgentVmRelDAO.class).setLayerFrom(computerOid, runLayer.oid, new Timestamp(scanTime));
	}

	/**
	 * @return the first stored layer of the node with the type and name, null when there is none
	 */
	public static VMDAO.VMVO findByNodeIDTypeAndName(long nodeOid, VMType type, String layerName)
			throws IBMSlmException {
		return HwInventoryDAO.get(VMDAO.class).findByNodeIdTypeAndName(nodeOid, type.getId(), layerName);
	}

	/**
	 * Moves the agent from one layer to another from the given time on.
	 */
	public static void moveAgentToNewVMLayer(long agentOid, long fromVmOid, long toVmOid, Timestamp time)
			throws IBMSlmException {
		HwInventoryDAO.get(AgentVmRelDAO.class).moveAgent(agentOid, fromVmOid, toVmOid, time);
	}

	/**
	 * Sets again the hashes of the layers (listed from the node down) below the first one, from the
	 * hash of the first layer.
	 */
	public static void recalculateLayerHashes(List<VMBO> layers) {
		String parentHash = null;
		for (VMBO layer : layers) {
			// The first layer keeps its stored hash; every layer below is derived again from it in
			// list order.
			if (parentHash != null) {
				layer.layerHash = layerHash(parentHash, layer.type, layer.layerName);
			}
			parentHash = layer.layerHash;
		}
	}

	/**
	 * @return the stored layer
	 * @throws IBMSlmException CODDB2002E when there is no layer with the id
	 */
	public static VMBO findByID(long oid) throws IBMSlmException {
		VMDAO.VMVO vm = HwInventoryDAO.get(VMDAO.class).findById(oid);
		if (vm == null) {
			throw new IBMSlmException("CODDB2002E", new Object[] { "adm.vm", String.valueOf(oid) });
		}
		VMBO layer = new VMBO();
		// The run flag is not stored, so a loaded layer always has run false.
		layer.oid = vm.getOid();
		layer.nodeOid = vm.getNodeOid();
		layer.layerName = vm.getLayerName();
		layer.layerHash = vm.getLayerHash();
		layer.type = vm.getType();
		layer.depth = vm.getDepth();
		return layer;
	}

	/**
	 * @return the node layer of the node (named and hashed as the node), stored when it is new
	 */
	public static VMBO findOrInsertNodeLayer(NodeBO node) throws IBMSlmException {
		VMBO nodeLayer = new VMBO();
		nodeLayer.nodeOid = node.getOid();
		nodeLayer.layerName = node.getName();
		nodeLayer.layerHash = node.getHash();
		nodeLayer.type = VMType.NODE.getId();
		nodeLayer.depth = 0;
		// The node must be stored, or the layer gets node id 0. Because the layer uses the node's
		// hash, the node layer of a scan finds it. An existing layer with that hash is reused
		// without changes.
		nodeLayer.store(HwInventoryDAO.get(VMDAO.class), null);
		return nodeLayer;
	}

	/**
	 * Stores the guest layer a VM manager reported under the node layer of its host (each where it
	 * is new) and moves the agent of the relation to the guest layer from the scan time on.
	 * 
	 * @param agentVmRel the agent's period in its layer at the scan time
	 * @param scanTime the time of the VM manager scan in milliseconds
	 * @param vmLayer the guest layer, its hash calculated from the node layer's
	 * @param nodeLayer the node layer of the host, with the node id
	 * @return the guest layer with its id
	 */
	public static VMBO insertVMForVmMangers(AgentVmRelBO agentVmRel, long scanTime, VMBO vmLayer, VMBO nodeLayer)
			throws IBMSlmException {
		VMDAO dao = HwInventoryDAO.get(VMDAO.class);
		// The node layer is stored with depth 0 and no parent, whatever the caller set.
		nodeLayer.depth = 0;
		nodeLayer.store(dao, null);
		vmLayer.nodeOid = nodeLayer.nodeOid;
		// The guest layer's hash must already be calculated. Its depth is the one the caller set,
		// or 0 if none was set.
		vmLayer.store(dao, Long.valueOf(nodeLayer.oid));
		agentVmRel.moveToLayer(vmLayer.oid, new Timestamp(scanTime));
		LT.debug(CLASSNAME, "insertVMForVmMangers", "Agent " + agentVmRel.getAgentOid() + " runs in " + vmLayer
				+ " from " + new Timestamp(scanTime));
		return vmLayer;
	}

	/**
	 * Stores the layer where no layer has its hash, and sets its id from the stored one.
	 */
	private void store(VMDAO dao, Long parentOid) throws IBMSlmException {
		// The hash is looked up across all nodes, so a stored layer with the same hash is reused
		// even when it has another node or parent.
		VMDAO.VMVO vm = dao.findByLayerHash(layerHash);
		if (vm == null) {
			vm = new VMDAO.VMVO();
			vm.setNodeOid(nodeOid);
			vm.setParentOid(parentOid);
			vm.setLayerName(layerName);
			vm.setLayerHash(layerHash);
			vm.setType(type);
			vm.setDepth(depth);
			dao.insertLayer(vm);
			LT.debug(CLASSNAME, "store", "New layer " + this);
		}
		oid = vm.getOid();
	}

	private static String layerHash(String parentHash, short type, String layerName) {
		// The type id is written in decimal and a null name as "null". For example, parent P, type
		// 3 and name lp1 hash "P-3-lp1".
		return EncryptionUtils.generateHash(parentHash + LAYER_SEPARATOR + type + LAYER_SEPARATOR + layerName);
	}

	/** @return the id, 0 while the layer is not stored */
	public long getOid() {
		return oid;
	}

	public long getNodeOid() {
		return nodeOid;
	}

	public void setNodeOid(long nodeOid) {
		this.nodeOid = nodeOid;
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

	/** @return the type id (VMType) */
	public short getType() {
		return type;
	}

	public void setType(VMType type) {
		this.type = type.getId();
	}

	/** @return the type as it goes into the layer hash, the type id */
	public Short getTypeForHash() {
		return Short.valueOf(type);
	}

	/** @param depth the distance from the node layer (0) */
	public void setDepth(short depth) {
		this.depth = depth;
	}

	/** marks the layer the agent runs in */
	public void setRun(boolean run) {
		this.run = run;
	}

	@Override
	public String toString() {
		return "VMBO [id=" + oid + ", nodeId=" + nodeOid + ", name=" + layerName + ", type=" + type + ", depth=" + depth
				+ ", run=" + run + ", hash=" + layerHash + "]";
	}
}
