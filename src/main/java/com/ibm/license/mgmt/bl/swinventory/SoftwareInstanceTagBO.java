/*
 * Gives static entry points for tagging software instances. Adding, removing, loading and counting
 * tags go to SoftwareInstanceTagDAO, while the two filter methods go to TempSessionTableDAO. Each
 * call fetches its DAO from DAOFactory, and the class holds no state between calls.
 */
package com.ibm.license.mgmt.bl.swinventory;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.swclassification.TempSessionTableDAO;
import com.ibm.license.mgmt.dao.swinventory.SoftwareInstanceTagDAO;
import com.ibm.license.mgmt.dao.swinventory.SoftwareInstanceTagDAO.SoftwareInstanceTagVO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.List;

public class SoftwareInstanceTagBO {

	public static void addTags(String tableName, List<Long> tagIds) throws SlmException {
		DAOFactory.getOrCreate(SoftwareInstanceTagDAO.class).addTags(tableName, tagIds);
	}
	
	public static void removeTags(String tableName, List<Long> tagIds) throws SlmException {
		DAOFactory.getOrCreate(SoftwareInstanceTagDAO.class).removeTags(tableName, tagIds);
	}
	
	public static List<SoftwareInstanceTagVO> loadAll() throws SlmException {
		return DAOFactory.getOrCreate(SoftwareInstanceTagDAO.class).loadAll();
	}
	
	public static int countProcessedInstances(String tableName) throws SlmException {
		return DAOFactory.getOrCreate(SoftwareInstanceTagDAO.class).countProcessedInstances(tableName);
	}

	/**
	 * Unlike the tag methods above, both filters run through TempSessionTableDAO on the named
	 * table with the given tag ids.
	 */
	public static void removeIfAlreadyTagged(String tableName, List<Long> tagIds) throws SlmException {
		DAOFactory.getOrCreate(TempSessionTableDAO.class).removeIfAlreadyTagged(tableName, tagIds);
	}

	public static void removeIfNotTagged(String tableName, List<Long> tagIds) throws SlmException {
		DAOFactory.getOrCreate(TempSessionTableDAO.class).removeIfNotTagged(tableName, tagIds);
	}
	
}
