/*
 * Rebuilds hardware inventory data in a fixed order: first the hardware inventory table through
 * HardwareInventoryDAO, then the servers table through ServersDAO. Before each refresh it writes a
 * performance log marker, so the log shows how long each refresh took. It runs as a
 * read-uncommitted ETL action.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.hwinventory.HardwareInventoryDAO;
import com.ibm.license.mgmt.dao.hwinventory.ServersDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

public class RefreshHardwareInventoryTableStep extends AbstractEtlReadUncommitedAction {

	private static final long serialVersionUID = -168754842965681416L;

	public static final String CLASSNAME = 
		RefreshHardwareInventoryTableStep.class.getSimpleName();

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** {@inheritDoc} */
	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "execute";
		LT.enter(CLASSNAME, METHOD);
	
		LT.performanceInfo("Starting HardwareInventoryDAO.refreshHardwareInventoryTable");
		HardwareInventoryDAO procDAO = DAOFactory.getOrCreate(HardwareInventoryDAO.class);
		// Any SlmException thrown here stops the action before the servers table is refreshed.
		procDAO.refreshHardwareInventoryTable();
		
		LT.performanceInfo("Starting ServersDAO.refreshServersTable");
		ServersDAO sDAO = DAOFactory.getOrCreate(ServersDAO.class);
		sDAO.refreshServersTable();

		LT.exit(CLASSNAME, METHOD);
	}
	
}
