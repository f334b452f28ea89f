/*
 * Forwards a table name to the DAO and returns its bundling options unchanged, with no filtering
 * or caching here.
 */
package com.ibm.license.mgmt.bl.swclassification;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.swclassification.FlexpointBundlingOptionsDAO;
import com.ibm.license.mgmt.dao.swclassification.FlexpointBundlingOptionsDAO.FlexpointBundlingOptionsVO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.List;

public class FlexpointBundlingOptionsBO {

	/**
	 * A DAO instance is obtained from DAOFactory.getOrCreate on each call, and failures surface as
	 * SlmException.
	 */
	public static List<FlexpointBundlingOptionsVO> findBundlingOptions(String tableName) 
			throws SlmException {
		FlexpointBundlingOptionsDAO dao = DAOFactory.getOrCreate(FlexpointBundlingOptionsDAO.class);
		return dao.findBundlingOptions(tableName);
	}
}
