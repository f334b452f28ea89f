/*
 * Runs the component info table update as one static step, logging entry and exit through LT
 * around a single DAO call.
 */
package com.ibm.license.mgmt.bl.catalog;

import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.ComponentInfoDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

public class ComponentInfoBO extends BO {
  /** The COPYRIGHT. */
  static final String COPYRIGHT = Copyright.COPYRIGHT;
  private static final String CLASSNAME = ComponentInfoBO.class.getSimpleName();

  public static void updateComponentInfoTable() throws SlmException {
    LT.enter(CLASSNAME, "updateComponentInfoTable");
    ComponentInfoDAO ciDAO =
            (ComponentInfoDAO) DAOFactory.getOrCreate(ComponentInfoDAO.class);
    ciDAO.updateInfoTable();
    // Reached only if updateInfoTable returns normally; an SlmException skips this exit trace.
    LT.exit(CLASSNAME, "updateComponentInfoTable");
  }
}
