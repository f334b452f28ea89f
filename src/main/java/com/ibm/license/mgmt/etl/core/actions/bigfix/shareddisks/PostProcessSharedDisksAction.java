package com.ibm.license.mgmt.etl.core.actions.bigfix.shareddisks;

import com.ibm.license.mgmt.bl.sam.ScanTemplatesBO;
import com.ibm.license.mgmt.bl.sam.SharedDiskBO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;

/**
 * This class is used to make post-processing of shared disks.
 * 
 */
public class PostProcessSharedDisksAction extends AbstractAction {

	/**
	 * Passed unchanged to the fake computer creation.
	 */
	private Long datasourceId = null;
	
	public PostProcessSharedDisksAction(Long datasourceId) {
    	this.datasourceId = datasourceId;
	}
	
	@Override
	protected void doAction() throws SlmException {
		
		// Determine whether ETL should update scan templates automatically of not.
		boolean autoScanEnabled = SlmSystem.getInstance().getProperty("autoscan_shared_disks_enable", "false").equalsIgnoreCase("true");

		// Update scan template for disks that are already designated as shared.
		if (autoScanEnabled == true) {
			SharedDiskBO.updateScanTemplateForDesignated();
		}

		// Create fake computers for scan templates of this datasource.
		ScanTemplatesBO.createFakeComputersForScanTemplates(datasourceId);
	}
}
