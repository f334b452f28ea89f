/*
 * Exposes one static call that fetches MetricDAO from DAOFactory and has it update its table.
 */
package com.ibm.license.mgmt.bl.sam;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.MetricDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class MetricBO {

	public static void updateTable() throws SlmException {
		MetricDAO dao = DAOFactory.getOrCreate(MetricDAO.class);
		
		dao.updateTable();
	}

}
