package com.ibm.ilmt.core.dao.hwinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * The servers (nodes, adm.node) of the hardware inventory.
 */
public class NodeDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The kinds of nodes, as adm.node.type_id holds them.
	 */
	public enum NodeType {

		/** a physical server running the computers (virtual machines or partitions) */
		VIRTUALIZATION_SERVER((short) 1);

		/**
		 * Kept as a short to match the typeId parameter of NodeHwDAO.insertNode.
		 */
		private final short id;

		NodeType(short id) {
			this.id = id;
		}

		public short getId() {
			return id;
		}
	}
}
