package com.ibm.ilmt.core.dao.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Brings the agents of the hardware inventory (adm.computer_hw) in line with the computers of the
 * data sources (forlmt.computers_persistent_v: the computers that are not deleted, with their name,
 * IP address and last report time).
 */
public class AgentMergeDAO extends HwInventoryDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String COMPUTERS_VIEW_NAME = "forlmt.computers_persistent_v";

	/** new computers become agents; known ones take the name, address and last report time, and are not deleted */
	private static final String SQL_MERGE_AGENTS = "merge into " + AgentDAO.TABLE_NAME + " chw "
			+ " using (select id, name, ip_address, last_seen from " + COMPUTERS_VIEW_NAME + ") c "
			+ " on chw.computer_id = c.id "
			+ " when matched then update set hostname = c.name, ip = c.ip_address, last_seen = c.last_seen, "
			+ "   deleted = 0, deleted_time = null "
			+ " when not matched then insert "
			+ "   (computer_id, hostname, ip, last_seen, creation_time, deleted, dsd_enabled, is_vtech_host) "
			+ "   values (c.id, c.name, c.ip_address, c.last_seen, " + currentUTCTimestamp() + ", 0, 0, 0) "
			+ semicolonForMSSQL();

	/** agents whose computer was deleted are deleted, at the time of the merge */
	private static final String SQL_DELETE_AGENTS = "update " + AgentDAO.TABLE_NAME + " set deleted = 1, deleted_time = "
			+ currentUTCTimestamp() + " where deleted = 0 and computer_id not in (select id from " + COMPUTERS_VIEW_NAME + ")";

	/**
	 * @return the number of agents added or updated
	 */
	public int mergeAgents() throws IBMSlmException {
		return execute(SQL_MERGE_AGENTS);
	}

	/**
	 * @return the number of agents deleted
	 */
	public int deleteAgentsOfDeletedComputers() throws IBMSlmException {
		return execute(SQL_DELETE_AGENTS);
	}
}
