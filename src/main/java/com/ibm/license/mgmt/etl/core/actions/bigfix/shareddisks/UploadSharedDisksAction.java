/*
 * Moves shared-disk data out of the temporary table with two SharedDiskBO calls: paths are
 * inserted first, then new relations for processedComputers and datasourceId.
 */
package com.ibm.license.mgmt.etl.core.actions.bigfix.shareddisks;

import com.ibm.license.mgmt.bl.sam.SharedDiskBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Set;

/**
 * This class is used to move Shared Disk data from the temporary table into SAM.SHARED_DISKS_COMPUTERS_REL table. 
 *
 */
public class UploadSharedDisksAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = UploadSharedDisksAction.class.getName();
	
	/**
	 * Holds the caller's set itself, not a copy; package-private like datasourceId.
	 */
	Set<Long> processedComputers = null;
	Long datasourceId = null;
	
	public UploadSharedDisksAction(Set<Long> processedComputers, Long datasourceId) {
		this.processedComputers = processedComputers;
		this.datasourceId = datasourceId;
	}
	
	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";	
		LT.enter(CLASSNAME, METHOD);
		
		LT.debug(CLASSNAME, METHOD, "Populating ADM.PATHS table...");
		SharedDiskBO.insertPaths();

		LT.debug(CLASSNAME, METHOD, "Populating sam.shared_disks_computers_rel_table table...");
		// Runs after insertPaths and receives the processed computers and the datasource id that
		// the constructor stored.
		SharedDiskBO.insertNewRels(processedComputers, datasourceId);
		
		LT.exit(CLASSNAME, METHOD);
	}
}
