/*
 * Loads every locally stored shared disk into a map keyed by string, the same type that the
 * ImportSharedDisksAction constructor takes as allShares.
 */
package com.ibm.license.mgmt.etl.core.actions.bigfix.shareddisks;

import com.ibm.license.mgmt.bl.sam.SharedDiskBO;
import com.ibm.license.mgmt.dao.sam.SharedDiskDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Map;

/**
 * This class gets all shared disks from ILMT.
 * 
 */
public class GetAllSharedDisksAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = GetAllSharedDisksAction.class.getName();
	
	/**
	 * Null until doAction runs; getSharedDisks returns the map as held, without a copy.
	 */
	private Map<String, SharedDiskDAO.SharedDiskVO> sharedDidks;
	
	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";	
		LT.enter(CLASSNAME, METHOD);
		
		this.sharedDidks = SharedDiskBO.getAllSharedDisks();
		
		LT.exit(CLASSNAME, METHOD);
	}
	
	public Map<String, SharedDiskDAO.SharedDiskVO> getSharedDisks() {
		return sharedDidks;
	}
}
