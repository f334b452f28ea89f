package com.ibm.ilmt.core.etl.core.actions;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.hwinventory.AgentMergeDAO;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.ilmt.core.dao.vmman.VMManagerToolDAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * Merges the computers of the data sources into the hardware inventory: each computer that is not
 * deleted is an agent (adm.computer_hw) with the computer's name, IP address and last report time;
 * agents of deleted computers are marked deleted, and so are the VM manager tools installed on them.
 */
public class MergeComputersAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = MergeComputersAction.class.getName();

	@Override
	protected void doAction() throws IBMSlmException, SlmException {
		final String METHOD = "doAction";
		LT.entry(CLASSNAME, METHOD);

		AgentMergeDAO agents = HwInventoryDAO.get(AgentMergeDAO.class);
		// Agents are merged first, then the agents of deleted computers and their VM manager tools
		// are marked deleted. When run by execute(), all three steps commit or roll back together.
		int merged = agents.mergeAgents();
		int deleted = agents.deleteAgentsOfDeletedComputers();
		DAOFactory.getOrCreate(VMManagerToolDAO.class).markDeletedForDeletedComputers();

		LT.info(CLASSNAME, METHOD, merged + " computer(s) merged into the hardware inventory, " + deleted
				+ " deleted");
		LT.exit(CLASSNAME, METHOD);
	}
}
