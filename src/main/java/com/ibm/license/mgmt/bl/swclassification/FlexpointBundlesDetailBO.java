/*
 * Passes a table name and bundle id to the DAO, which checks whether bundle relations exist.
 */
package com.ibm.license.mgmt.bl.swclassification;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.flexpoint.FlexpointBundlesDetailDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class FlexpointBundlesDetailBO {

	/**
	 * The result and any SlmException come straight from the DAO lookup.
	 */
	public static boolean isBundleRelationExistsForAll(String tableName, long bundleId)
			throws SlmException {
		FlexpointBundlesDetailDAO dao = DAOFactory.getOrCreate(FlexpointBundlesDetailDAO.class);
		return dao.isBundleRelationExistsForAll(tableName, bundleId);
	}
}
