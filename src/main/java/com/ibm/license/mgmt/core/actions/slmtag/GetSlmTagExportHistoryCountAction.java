/*
 * Counts the SLM tag export history rows that match a filter: doAction asks the export history DAO
 * for the count and stores it, and getCount returns that value afterwards.
 */
package com.ibm.license.mgmt.core.actions.slmtag;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.slmtag.SlmTagExportHistoryDAO;
import com.ibm.license.mgmt.dao.slmtag.filters.SlmTagExportHistoryFilter;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

public class GetSlmTagExportHistoryCountAction extends AbstractAction {
  /** Constant for the IBM® copyright */
  final static String     COPYRIGHT = Copyright.COPYRIGHT;

  // Fully-Qualified Class Name - for Tracing
  public static final String   CLASSNAME  = GetSlmTagExportHistoryCountAction.class.getName();

  protected SlmTagExportHistoryFilter filter;

  /**
   * Stays 0 until doAction has run, so calling getCount before execution returns 0 rather than a
   * real count.
   */
  private int count;

  public GetSlmTagExportHistoryCountAction(SlmTagExportHistoryFilter filter) {
      this.filter = filter;
  }

  @Override
  protected void doAction() throws SlmException {
      LT.enter(CLASSNAME, "doAction");
      // The DAO is fetched from DAOFactory on each run, not kept in a field.
      SlmTagExportHistoryDAO eumexportHistoryDAO = DAOFactory.getOrCreate(SlmTagExportHistoryDAO.class);
      count = eumexportHistoryDAO.getCount(filter);
      LT.exit(CLASSNAME, "doAction");
  }

  public int getCount() {
      return count;
  }
}
