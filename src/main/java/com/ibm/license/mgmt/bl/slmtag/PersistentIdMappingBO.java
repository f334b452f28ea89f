/*
 * Static wrappers that run PersistentIdMappingDAO operations for SLM tag processing, each getting
 * its DAO from DAOFactory.getOrCreate. Temporary tables for expanded usage facts and software
 * titles are created, populated and dropped by separate calls, and moveMappings makes one DAO
 * call.
 */
package com.ibm.license.mgmt.bl.slmtag;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.slmtag.PersistentIdMappingDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class PersistentIdMappingBO {
  
  public static void createTemporaryTables() throws SlmException {
    PersistentIdMappingDAO dao = DAOFactory.getOrCreate(PersistentIdMappingDAO.class);
    // If this call throws SlmException, the software titles table is not created.
    dao.createTemporaryExpandedUsageFactsTable();
    dao.createTemporarySoftwareTitlesTable();
  }

  public static void populateTemporaryTables() throws SlmException {
    PersistentIdMappingDAO dao = DAOFactory.getOrCreate(PersistentIdMappingDAO.class);
    // Facts are populated before software titles; a failure here skips the second call.
    dao.populateTemporaryExpandedUsageFactsTable();
    dao.populateTemporarySoftwareTitlesTable();
  }

  public static void dropTemporaryTables() throws SlmException {
    PersistentIdMappingDAO dao = DAOFactory.getOrCreate(PersistentIdMappingDAO.class);
    dao.dropTemporaryTables();
  }
  
  public static void moveMappings() throws SlmException {
    PersistentIdMappingDAO dao = DAOFactory.getOrCreate(PersistentIdMappingDAO.class);
    dao.moveMappings();
  }
}
