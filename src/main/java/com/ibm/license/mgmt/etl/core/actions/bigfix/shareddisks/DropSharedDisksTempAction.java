package com.ibm.license.mgmt.etl.core.actions.bigfix.shareddisks;

import com.ibm.license.mgmt.bl.sam.SharedDiskBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * This class is called to drop a database table that would contains shared disks information from BigFix
 * before it can be transfered to SHARED_DISKS_COMPUTERS_REL table (that contains information about an
 * active shared disk)
 * 
 */
public class DropSharedDisksTempAction extends AbstractAction {

	/**
	 * Counterpart of CreateSharedDisksTempAction. Run it after the temp data has been moved into
	 * SHARED_DISKS_COMPUTERS_REL.
	 */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = DropSharedDisksTempAction.class.getName();
	
	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";	
		LT.enter(CLASSNAME, METHOD);
		
		SharedDiskBO.dropTempTable();
		
		LT.exit(CLASSNAME, METHOD);
    }	
}
