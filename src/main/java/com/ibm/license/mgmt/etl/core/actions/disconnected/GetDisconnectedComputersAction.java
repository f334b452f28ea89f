/*
 * Loads, for one data source, the disconnected computers keyed by endpoint id, together with the
 * endpoint ids that computer reconciliation has disabled. setDatasourceId must be called before
 * the action runs, and both getters return null until doAction has completed.
 */
package com.ibm.license.mgmt.etl.core.actions.disconnected;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.bigfix.reconciliation.ComputerReconciliationDAO;
import com.ibm.license.mgmt.dao.disconnected.DisconnectedComputerDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.Set;
import java.util.TreeMap;

public class GetDisconnectedComputersAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private TreeMap<String, DisconnectedComputerDAO.DisconnectedComputerVO> computers;
	private Set<String> disabledEndpointsIds;
	private Long datasourceId;
	
	@Override
	protected void doAction() throws SlmException {
		
		//endpoint ids of disconnected computers disabled by computer reconciliation
		ComputerReconciliationDAO rDAO = DAOFactory.getOrCreate(ComputerReconciliationDAO.class);
		disabledEndpointsIds = rDAO.findDisabledDisconnectedEndpointIds();
		
		DisconnectedComputerDAO dao = DAOFactory.getOrCreate(DisconnectedComputerDAO.class);
		// The TreeMap keeps computers sorted by endpoint id, and processNewScans looks them up by
		// that id.
		computers = dao.findAllByDatasourceId(datasourceId);
	}

	public TreeMap<String, DisconnectedComputerDAO.DisconnectedComputerVO> getComputers() {
		return computers;
	}

	public Set<String> getDisabledEndpointIds() {
		return disabledEndpointsIds;
	}
	
	public void setDatasourceId(Long datasourceId) {
		this.datasourceId = datasourceId;
	}
}
