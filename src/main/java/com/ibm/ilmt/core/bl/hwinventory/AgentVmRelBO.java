package com.ibm.ilmt.core.bl.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.hwinventory.AgentVmRelDAO;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.List;

/**
 * The relation of the agents to the layers they run in over time (adm.agt_vm_rel).
 */
public class AgentVmRelBO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * @return the agents that currently run in the layer
	 */
	public static List<Long> findAllCurrentAgentIdsOnVM(long vmOid) throws IBMSlmException {
		return HwInventoryDAO.get(AgentVmRelDAO.class).findCurrentAgentIdsOnVM(vmOid);
	}
}
