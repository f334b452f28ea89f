/*
 * Holds a single static call that fetches ScanTemplatesDAO from DAOFactory and passes the boxed
 * datasource id through unchanged.
 */
package com.ibm.license.mgmt.bl.sam;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.ScanTemplatesDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class ScanTemplatesBO {
	
	public static void createFakeComputersForScanTemplates(Long datasourceId) throws SlmException {
		ScanTemplatesDAO dao = DAOFactory.getOrCreate(ScanTemplatesDAO.class);
		
		dao.createFakeComputersForScanTemplates(datasourceId);
	}

}
