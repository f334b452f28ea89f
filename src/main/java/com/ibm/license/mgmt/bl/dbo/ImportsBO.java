package com.ibm.license.mgmt.bl.dbo;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ImportsDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Timestamp;
import java.util.Optional;

/** Business object for data access of information contained in Imports table. */
public class ImportsBO {

  /** @return time stamp of last registered import. */
  public static Optional<Timestamp> current() throws SlmException {
    final ImportsDAO dao = DAOFactory.getOrCreate(ImportsDAO.class);
    ImportsDAO.ImportsVO last = dao.loadLast();
    // The result is empty both when no import has been recorded and when the last record has no
    // creation time.
    return last == null ? Optional.empty() : Optional.ofNullable(last.getCreatedAt());
  }
}
