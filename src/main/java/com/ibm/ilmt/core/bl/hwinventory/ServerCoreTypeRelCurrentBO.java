package com.ibm.ilmt.core.bl.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.ilmt.core.dao.hwinventory.ServerCoreTypeDAO;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * The current processor type of a node (adm.server_coretype_rel_current): the processor type of the
 * PVU table, its name and the PVUs per core.
 */
public class ServerCoreTypeRelCurrentBO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final ServerCoreTypeDAO.ServerCoreTypeVO vo;

	public ServerCoreTypeRelCurrentBO(Long nodeOid, long processorTypeOid, String cpuName, long pvu) {
		// The node id is unboxed, so a null node id throws a NullPointerException.
		this(new ServerCoreTypeDAO.ServerCoreTypeVO(nodeOid.longValue(), processorTypeOid, cpuName, pvu));
	}

	private ServerCoreTypeRelCurrentBO(ServerCoreTypeDAO.ServerCoreTypeVO vo) {
		this.vo = vo;
	}

	/**
	 * @return the node's current processor type, null when it has none
	 */
	public static ServerCoreTypeRelCurrentBO load(Long nodeOid) throws IBMSlmException {
		ServerCoreTypeDAO.ServerCoreTypeVO found = HwInventoryDAO.get(ServerCoreTypeDAO.class)
				.findByNodeId(nodeOid.longValue());
		return found == null ? null : new ServerCoreTypeRelCurrentBO(found);
	}

	/** @return the id of the processor type */
	public long getProcessorTypeRelId() {
		return vo.getProcessorTypeOid();
	}

	/**
	 * The BO does not know whether its row is stored, so the caller chooses between insert() and
	 * update(). For example, insert() fits after load() returned null.
	 */
	public void insert() throws IBMSlmException {
		HwInventoryDAO.get(ServerCoreTypeDAO.class).insertCoreType(vo);
	}

	public void update() throws IBMSlmException {
		HwInventoryDAO.get(ServerCoreTypeDAO.class).updateCoreType(vo);
	}
}
