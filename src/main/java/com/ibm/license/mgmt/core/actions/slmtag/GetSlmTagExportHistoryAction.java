/*
 * Streams SLM tag export history rows in buckets instead of loading them all at once.
 * initializeAction gets the export history DAO and opens a query session for the filter. Each
 * getNextBucketImplementation call reads up to the given limit of beans from that session's result
 * set and query columns, and closeAction hands the session back to the DAO. The session must be
 * open before any bucket is read.
 */
package com.ibm.license.mgmt.core.actions.slmtag;

import com.ibm.license.mgmt.beans.IBean;
import com.ibm.license.mgmt.core.actions.AbstractStreamAction;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.slmtag.SlmTagExportHistoryDAO;
import com.ibm.license.mgmt.dao.slmtag.SlmTagQuerySession;
import com.ibm.license.mgmt.dao.slmtag.filters.SlmTagExportHistoryFilter;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;

public class GetSlmTagExportHistoryAction extends AbstractStreamAction
{
  /** Constant for the IBM® copyright */
  static final String COPYRIGHT      = Copyright.COPYRIGHT;
  
  // Fully-Qualified Class Name - for Tracing
  public static final String   CLASSNAME  = GetSlmTagExportHistoryAction.class.getName();

  /**
   * Filter set at construction; it decides which export history rows the query session returns.
   */
  protected SlmTagExportHistoryFilter filter;

  private SlmTagExportHistoryDAO eumexportHistoryDAO;
  private SlmTagQuerySession session;

  public GetSlmTagExportHistoryAction(SlmTagExportHistoryFilter filter)
  {
    this.filter = filter;
  }

  @Override
  protected void initializeAction() throws SlmException
  {
    LT.enter(CLASSNAME, "initializeAction");
    
    eumexportHistoryDAO = DAOFactory.getOrCreate(SlmTagExportHistoryDAO.class);
    session = eumexportHistoryDAO.initializeQuery(filter);
    
    LT.exit(CLASSNAME, "initializeAction");
  }

  @Override
  protected List<IBean> getNextBucketImplementation(int limit) throws SlmException
  {
    return eumexportHistoryDAO.getNextBucket(limit, session.getRs(),
        session.getQueryColumns());
  }

  @Override
  protected void closeAction() throws SlmException
  {
    eumexportHistoryDAO.closeSession(session);
  }

  @Override
  protected void doAction() throws SlmException
  {
    // Always throws, so this action yields data only through the bucket methods.
    throw new UnsupportedOperationException();
  }
}
