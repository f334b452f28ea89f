package com.ibm.ilmt.core.bl.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.ilmt.core.dao.hwinventory.NodeDAO;
import com.ibm.ilmt.core.dao.hwinventory.NodeHwDAO;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.Timestamp;
import java.util.Date;

/**
 * A node (server, adm.node): the machine that agents run on, directly or in virtualization layers.
 * The node is identified by the hash of its node part: manufacturer, machine type and name (serial
 * number, or TLM_VM_&lt;uuid&gt; for a virtual machine whose host is not known).
 */
public class NodeBO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** separator of the parts of the node part */
	private static final String NODE_PART_SEPARATOR = "-";

	private final NodeHwDAO.NodeVO vo;

	/**
	 * A new node is not stored and has id 0, so save() inserts it.
	 */
	public NodeBO() {
		this(new NodeHwDAO.NodeVO());
	}

	private NodeBO(NodeHwDAO.NodeVO vo) {
		this.vo = vo;
	}

	/**
	 * @return the node with the hash, null when there is none
	 */
	public static NodeBO findByHash(String hash) throws IBMSlmException {
		NodeHwDAO.NodeVO found = HwInventoryDAO.get(NodeHwDAO.class).findByHash(hash);
		return found == null ? null : new NodeBO(found);
	}

	/**
	 * Stores the node: a new one as a virtualization server, an existing one with its values.
	 */
	public void save() throws IBMSlmException {
		NodeHwDAO dao = HwInventoryDAO.get(NodeHwDAO.class);
		if (vo.isPersistent()) {
			dao.updateNode(vo);
		} else {
			// A new node is always inserted with the virtualization server type, whatever its
			// other values.
			dao.insertNode(vo, NodeDAO.NodeType.VIRTUALIZATION_SERVER.getId());
		}
	}

	/**
	 * Records that the VM manager reports the stored node as one of its hosts (a managed server).
	 */
	public void setVmManager(long vmManagerOid) throws IBMSlmException {
		// Uses the stored id, so the node must be saved or loaded first; an unsaved node has id 0
		// here.
		HwInventoryDAO.get(NodeHwDAO.class).setVmManager(vo.getOid(), vmManagerOid);
	}

	/**
	 * @return the values that identify the machine, from which its hash is made
	 */
	public String getNodePart() {
		// The parts are joined as they stand, and a null part becomes the text "null". For
		// example, manufacturer M, type T and name S give "M-T-S". setHash does not check the hash
		// against this value.
		return vo.getHardwareManufacturer() + NODE_PART_SEPARATOR + vo.getHardwareType() + NODE_PART_SEPARATOR
				+ vo.getName();
	}

	/** @return the id, 0 while the node is not stored */
	public long getOid() {
		return vo.getOid();
	}

	/** @return the serial number of the machine */
	public String getName() {
		return vo.getName();
	}

	public void setName(String name) {
		vo.setName(name);
	}

	public String getHardwareManufacturer() {
		return vo.getHardwareManufacturer();
	}

	public void setHardwareManufacturer(String hardwareManufacturer) {
		vo.setHardwareManufacturer(hardwareManufacturer);
	}

	public String getHardwareModel() {
		return vo.getHardwareModel();
	}

	public void setHardwareModel(String hardwareModel) {
		vo.setHardwareModel(hardwareModel);
	}

	/** @return the machine type */
	public String getHardwareType() {
		return vo.getHardwareType();
	}

	public void setHardwareType(String hardwareType) {
		vo.setHardwareType(hardwareType);
	}

	/** @return the processor architecture (OsArch of the capacity scan) */
	public String getPlatform() {
		return vo.getPlatform();
	}

	public void setPlatform(String platform) {
		vo.setPlatform(platform);
	}

	public String getHash() {
		return vo.getHash();
	}

	public void setHash(String hash) {
		// The hash is stored as given; it is not recomputed from the node part.
		vo.setHash(hash);
	}

	/** @return when an agent on the node was last seen */
	public Date getPluginTime() {
		return vo.getPluginTime();
	}

	public void setPluginTime(Date pluginTime) {
		// The value object holds a Timestamp, so the milliseconds are copied into a new one; null
		// clears the value.
		vo.setPluginTime(pluginTime == null ? null : new Timestamp(pluginTime.getTime()));
	}

	/** @return when the node was first seen */
	public Date getCreationTime() {
		return vo.getCreationTime();
	}

	public void setCreationTime(Date creationTime) {
		vo.setCreationTime(creationTime == null ? null : new Timestamp(creationTime.getTime()));
	}

	@Override
	public String toString() {
		return "NodeBO [id=" + vo.getOid() + ", name=" + vo.getName() + ", manufacturer=" + vo.getHardwareManufacturer()
				+ ", model=" + vo.getHardwareModel() + ", type=" + vo.getHardwareType() + ", platform=" + vo.getPlatform()
				+ ", hash=" + vo.getHash() + ", pluginTime=" + vo.getPluginTime() + ", creationTime="
				+ vo.getCreationTime() + "]";
	}
}
