package com.ibm.ilmt.core.bl.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.hwinventory.AgentDAO;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.Timestamp;
import java.util.Date;

/**
 * An agent (computer) as the hardware inventory sees it (adm.computer_hw): the node it runs on, the
 * platform its capacity scan reports and its relation to VM managers.
 */
public class ComputerHwBO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private AgentDAO.AgentVO vo;

	/**
	 * Loads the agent.
	 * 
	 * @return the agent
	 * @throws IBMSlmException CODDB2002E when there is no computer with the id
	 */
	public ComputerHwBO findByID(long computerId) throws IBMSlmException {
		// Returns a new instance and leaves this one unchanged; only instances returned here have
		// a value object, so the other methods fail on a plain new ComputerHwBO().
		AgentDAO.AgentVO found = HwInventoryDAO.get(AgentDAO.class).findById(computerId);
		if (found == null) {
			throw new IBMSlmException("CODDB2002E", new Object[] { AgentDAO.TABLE_NAME, String.valueOf(computerId) });
		}
		ComputerHwBO computer = new ComputerHwBO();
		computer.vo = found;
		return computer;
	}

	/**
	 * Writes the node, platform, disconnected scanner flag and last VM manager report of the agent.
	 */
	public void save() throws IBMSlmException {
		// Writes whatever the setters put into the value object; nothing reaches the database
		// before this call.
		HwInventoryDAO.get(AgentDAO.class).updateAgent(vo);
	}

	public Long getOid() {
		return Long.valueOf(vo.getOid());
	}

	/** @return the node the agent runs on, 0 when none is known yet (adm.computer_hw.node_id null or 0) */
	public Long getNodeOid() {
		// A missing node id reads as 0, so callers test for 0 and never for null; setNodeOid
		// always stores a non-null id.
		return vo.getNodeOid() == null ? Long.valueOf(0L) : vo.getNodeOid();
	}

	public void setNodeOid(long nodeOid) {
		vo.setNodeOid(Long.valueOf(nodeOid));
	}

	/** @return the platform of the last capacity scan (Windows, Linux_x86, AIX...) */
	public String getOsNameFull() {
		return vo.getOsNameFull();
	}

	public void setOsNameFull(String osNameFull) {
		vo.setOsNameFull(osNameFull);
	}

	/** @return whether the agent's scans come from a disconnected scanner */
	public boolean isDsdEnabled() {
		return vo.isDsdEnabled();
	}

	public void setDsdEnabled(boolean dsdEnabled) {
		vo.setDsdEnabled(dsdEnabled);
	}

	/** @return the BIOS UUID of the computer */
	public String getUuid() {
		return vo.getUuid();
	}

	/** @return whether the computer is the host of a virtualization technology, whose scans are not used */
	public boolean isVTechHost() {
		return vo.isVtechHost();
	}

	/** @return whether a VM manager reports the computer as its guest */
	public boolean isManagedByManager() {
		// Being managed is derived from the report time alone, so setLastManagedUpdate(null) makes
		// the computer unmanaged.
		return vo.getLastManagedUpdate() != null;
	}

	/** @return when a VM manager last reported the computer as its guest, null if never */
	public Date getLastManagedUpdate() {
		return vo.getLastManagedUpdate();
	}

	public void setLastManagedUpdate(Date lastManagedUpdate) {
		// The value object holds a Timestamp; the argument's milliseconds are copied into a new
		// one, and null clears the report time.
		vo.setLastManagedUpdate(lastManagedUpdate == null ? null : new Timestamp(lastManagedUpdate.getTime()));
	}

	public Date getLastSeen() {
		return vo.getLastSeen();
	}

	public Date getCreationTime() {
		return vo.getCreationTime();
	}

	@Override
	public String toString() {
		return "ComputerHwBO [id=" + vo.getOid() + ", hostname=" + vo.getHostname() + ", nodeId=" + vo.getNodeOid()
				+ ", osNameFull=" + vo.getOsNameFull() + ", uuid=" + vo.getUuid() + ", vtechHost=" + vo.isVtechHost()
				+ ", lastManagedUpdate=" + vo.getLastManagedUpdate() + "]";
	}
}
