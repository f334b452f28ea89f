package com.ibm.license.mgmt.bl.slmtag;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggrPendingDAO;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects begin intervals of tasks resulting from existing facts update. These tasks, called
 * Aggregation Pending in DB, are inserted in a single transaction.
 */
public class SlmTagsAggrPendingsHelper {
  
  /**
   * Static and shared by every caller. It is null until prepare runs, and again after a non-empty
   * createNewAggrPendingsIfNeeded, so addNewUpdatedFact then throws NullPointerException.
   */
  private static Map<Long, Date> updatedFactsWithPeriodStartDate;
  
  /** Creates new map for preparing aggregation pendings beginning intervals. */
  public static void prepare() {
    updatedFactsWithPeriodStartDate = new HashMap<>();
  }
  
  /** Returns Map: IDs of facts which entered into update to update period start dates. */
  public static Map<Long, Date> getUpdatedFactsWithPeriodStartDateMap() {
    // Returns the live map, not a copy, or null when not prepared.
    return updatedFactsWithPeriodStartDate;
  }
  
  /**
   * Sets updated earliest begin interval date for fact with given ID.
   *
   * @param factId fact ID
   * @param updatedPeriodStart modified start time
   */
  public static void addNewUpdatedFact(Long factId, Date updatedPeriodStart) {
    Date currentDate = updatedFactsWithPeriodStartDate.get(factId);
    // trimHoursGMTCalendar modifies its argument in place, so a copy keeps the caller's Date
    // unchanged.
    Date toChange = new Date(updatedPeriodStart.getTime());
    DateUtil.trimHoursGMTCalendar(toChange);
    // Keeps the earliest trimmed day per fact. Updates at 10:00 and 08:00 on one GMT day both trim
    // to that midnight and leave the entry alone, while an update from the previous day replaces
    // it.
    if ((currentDate == null) || currentDate.after(toChange)) {
      updatedFactsWithPeriodStartDate.put(factId, toChange);
    }
  }
  
  /**
   * Creates a transaction and creates Aggregation Pending tasks for the collected facts, if needed.
   * Then clears the internal map of beginning intervals.
   * 
   * @throws SlmException
   */
  public static void createNewAggrPendingsIfNeeded() throws SlmException {
    // if some new aggregation pendings are needed, create them in a transaction
    if (updatedFactsWithPeriodStartDate.size() > 0) {
      // transaction creation //
      ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
      try {
        tx_mgr.begin();
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createNewAggrPendingsForSlmTags(updatedFactsWithPeriodStartDate);
        // Both inserts use the same map and run in one transaction, so either both commit or the
        // rollback covers both.
        dao.insertToIcpTemp(dao.getNewIcpAggrPendingsForSlmTags(updatedFactsWithPeriodStartDate));
        tx_mgr.commit();
      }
      catch (TransactionException e) {
        // The TransactionException is logged and replaced by SlmException with code CODDB2005E.
        tx_mgr.rollback();
        LT.error("runstats", e);
        throw new SlmException("CODDB2005E");
      }
      finally {
        tx_mgr.end();
        // Runs on success and failure alike, so collected facts are discarded either way and
        // prepare must be called before collecting again.
        updatedFactsWithPeriodStartDate.clear();
        updatedFactsWithPeriodStartDate = null;
      }
    }
  }
}
