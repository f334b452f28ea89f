/*
 * Calls, in this fixed order, markDeletedForDeletedComputers, createFakeComputersForScanTemplates
 * for the given datasource, deletedForDeletedComputers and runRunstatsOnTable on the scan
 * templates DAO. The datasource id is passed on as it is, even when null.
 */
package com.ibm.license.mgmt.etl.core.actions.scantemplate;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.ScanTemplatesDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class PostProcessScanTemplatesAction extends AbstractAction {
    
	private Long datasourceId = null;
	
	public PostProcessScanTemplatesAction(Long datasourceId) {
		this.datasourceId = datasourceId;
	}

    @Override
    protected void doAction() throws SlmException {
        ScanTemplatesDAO dao = (ScanTemplatesDAO) DAOFactory.getOrCreate(ScanTemplatesDAO.class);
        dao.markDeletedForDeletedComputers();
        dao.createFakeComputersForScanTemplates(datasourceId);
        dao.deletedForDeletedComputers();
        dao.runRunstatsOnTable();
    }
}
