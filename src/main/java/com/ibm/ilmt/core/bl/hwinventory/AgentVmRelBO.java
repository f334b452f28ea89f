package com.ibm.ilmt.core.bl.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.hwinventory.AgentVmRelDAO;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The relation of the agents to the layers they run in over time (adm.agt_vm_rel): an instance is
 * one period of an agent in a layer.
 */
public class AgentVmRelBO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** a guest UUID in lower case */
	private static final Pattern UUID_PATTERN = Pattern
			.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

	private AgentVmRelDAO.AgentVmRelVO vo;

	private AgentVmRelBO(AgentVmRelDAO.AgentVmRelVO vo) {
		this.vo = vo;
	}

	/**
	 * @return the agents that currently run in the layer
	 */
	public static List<Long> findAllCurrentAgentIdsOnVM(long vmOid) throws IBMSlmException {
		return HwInventoryDAO.get(AgentVmRelDAO.class).findCurrentAgentIdsOnVM(vmOid);
	}

	/**
	 * Finds the period of an agent in the layer of a guest: a layer whose name ends with the guest's
	 * UUID (TLM_VM_&lt;uuid&gt; before a VM manager reported the guest's host, &lt;uuid&gt; after).
	 * 
	 * @return the latest period holding the time or, when none holds it, the first one starting
	 *         after it; null when there is none
	 * @throws IBMSlmException CODVN0001E when the UUID is not an 8-4-4-4-12 UUID
	 */
	public static AgentVmRelBO findLayerNameEndsWith(String uuid, Date time) throws IBMSlmException {
		// A null UUID becomes "", which fails the pattern, so null ends in CODVN0001E.
		// Lower-casing with a fixed locale lets upper-case UUIDs match whatever the default locale
		// is.
		String suffix = uuid == null ? "" : uuid.trim().toLowerCase(Locale.US);
		// matches() needs the whole string to be the UUID, so a prefix or any extra text is
		// rejected.
		if (!UUID_PATTERN.matcher(suffix).matches()) {
			throw new IBMSlmException("CODVN0001E");
		}
		List<AgentVmRelDAO.AgentVmRelVO> periods = HwInventoryDAO.get(AgentVmRelDAO.class).findByLayerNameSuffix(suffix,
				new Timestamp(time.getTime()));
		AgentVmRelDAO.AgentVmRelVO found = null;
		for (AgentVmRelDAO.AgentVmRelVO period : periods) {
			// The last period in list order that starts at or before the time wins. When none
			// does, the first in the list is kept. Example: starts 1, 5, 9 with time 6 give 5;
			// with time 0 they give 1.
			if (period.getStartTime().getTime() <= time.getTime() || found == null) {
				found = period;
			}
		}
		// Null only when the DAO returned no periods. The time must not be null, as its getTime()
		// is read above.
		return found == null ? null : new AgentVmRelBO(found);
	}

	/**
	 * Moves the agent to another layer from the time on, to the end of this period; the period then
	 * ends at the time (or is replaced when it does not start before it).
	 */
	void moveToLayer(long vmOid, Timestamp time) throws IBMSlmException {
		HwInventoryDAO.get(AgentVmRelDAO.class).moveRelation(vo, vmOid, time);
	}

	/**
	 * Deletes the period.
	 */
	public void delete() throws IBMSlmException {
		HwInventoryDAO.get(AgentVmRelDAO.class).deleteRelation(vo.getOid());
	}

	public Date getStartTime() {
		return vo.getStartTime();
	}

	public long getVmOid() {
		return vo.getVmOid();
	}

	public long getAgentOid() {
		return vo.getAgentOid();
	}
}
