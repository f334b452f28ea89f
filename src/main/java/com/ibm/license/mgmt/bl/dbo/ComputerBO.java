package com.ibm.license.mgmt.bl.dbo;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ComputerDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.Map;

/**
 * {@link ComputerBO} provides access to {@link ComputerDAO}.
 */
public class ComputerBO {

  /**
   * @return map of computers belonging to this data source id
   * @throws SlmException if operation fails
   * @see ComputerDAO#findByDatasource(long)
   */
  public static Map<Long, Long> findByDatasource(long dataSourceId) throws SlmException {
    // A new DAO instance is not needed per call. The factory hands out the ComputerDAO, and the
    // result is passed through unchanged.
    final ComputerDAO cDAO = DAOFactory.getOrCreate(ComputerDAO.class);
    return cDAO.findByDatasource(dataSourceId);
  }
}
