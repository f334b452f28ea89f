/*
 * Counts the distinct installations of a computer group from inventory rows whose software title
 * is flagged is_ibm, split by the status column into confirmed and unconfirmed counts.
 * getConfirmed and getUnconfirmed each look up the group in their own static map and call
 * getBundlingStatus only on a miss, so a count is computed once per group until clearCache swaps
 * in new maps. getBundlingStatus builds a day window. It starts at midnight of the group's first
 * day to aggregate and ends at 23:59:59 of the last successful import day, or of the start day if
 * that import is earlier. The window and the group id are then bound into one of two queries made
 * from a shared template.
 */
package com.ibm.license.mgmt.dao.dashboard;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ImportsDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BundlingStatusDAO extends DAO {
  static final String COPYRIGHT = Copyright.COPYRIGHT;
  public static final String CLASSNAME = BundlingStatusDAO.class.getName();
  
  private static final String PROD_INV_TABLE = "adm.prod_inv";
  /**
   * Marker that the static initialisers replace with one of the two status filters; the template
   * follows it with "and", so each filter must begin with "where".
   */
  private static final String WHERE_CONDITION_PLACEHOLDER =
      "%WHERE_CONDITION%";
  private static final String WHERE_EQ_100 =
      "where status = 1 ";
  private static final String WHERE_LT_100 =
      "where status = 0 ";
  
  /**
   * Counts distinct (instance_hash, branch_id) pairs, so one instance seen in several inventory
   * rows counts once. Binds 1 window start, 2 window end and 3 computer group id. Rows must
   * overlap the window and have start_time strictly before end_time.
   */
  private static final String SQL_GET_NO_INSTALLATIONS =
      "select count(*)" //
          + " from (" //
          + "   select distinct instance_hash" //
          + ", branch_id" //
          + "   from " + PROD_INV_TABLE + " p" //
          + "   join adm" //
          + ".software_instance_membership" //
          + " sim on p.id = sim.prod_inv_id" //
          + "   join adm" //
          + ".branch" //
          + " br on br.id = p.branch_id" //
          + "   join sam" //
          + ".software_titles"
          + " st on st.id = br.product_id" //
          + " " + WHERE_CONDITION_PLACEHOLDER //
          + " and p.end_time >= ?" //
          + "  and p.start_time <= ?" //
          + "  and p.start_time" //
          + " < p.end_time" //
          + " and sim.computer_group_id = ?" //
          + "  and st.is_ibm = 1 ) tmp ";
          
  /**
   * Both variants are fixed once at class load from the template, so a change to the template
   * reaches both.
   */
  private static final String SQL_GET_NO_CONFIRMED_INSTALLATIONS =
      SQL_GET_NO_INSTALLATIONS.replace(WHERE_CONDITION_PLACEHOLDER,
          WHERE_EQ_100);
  private static final String SQL_GET_NO_UNCONFIRMED_INSTALLATIONS =
      SQL_GET_NO_INSTALLATIONS.replace(WHERE_CONDITION_PLACEHOLDER,
          WHERE_LT_100);
  
  /**
   * Keyed by computer group id and static, so every instance of this DAO shares the cached counts
   * until clearCache runs.
   */
  private static Map<Long, Long> unconfirmedCache = new HashMap<Long, Long>();
  private static Map<Long, Long> confirmedCache = new HashMap<Long, Long>();
  
  /**
   * Replaces both maps instead of clearing them, so the next lookup for any group reruns its
   * query.
   */
  public static void clearCache() {
    unconfirmedCache = new HashMap<Long, Long>();
    confirmedCache = new HashMap<Long, Long>();
  }
  
  public long getConfirmed(Long computerGroupId) throws SlmException {
    final String CLASSNAME = BundlingStatusDAO.CLASSNAME;
    final String METHOD = "getConfirmed";
    LT.enter(CLASSNAME, METHOD);
    
    // A null lookup means not yet computed; the result, including 0, is then stored, so a zero
    // count is not queried again.
    Long result = confirmedCache.get(computerGroupId);
    if (result == null) {
      result = getBundlingStatus(computerGroupId, true);
      confirmedCache.put(computerGroupId, result);
    }
    LT.exit(CLASSNAME, METHOD);
    return result;
  }
  
  /**
   * Same as getConfirmed but with its own map, so the two counts of a group are cached and
   * refreshed independently.
   */
  public long getUnconfirmed(Long computerGroupId) throws SlmException {
    final String CLASSNAME = BundlingStatusDAO.CLASSNAME;
    final String METHOD = "getUnconfirmed";
    LT.enter(CLASSNAME, METHOD);
    
    Long result = unconfirmedCache.get(computerGroupId);
    if (result == null) {
      result = getBundlingStatus(computerGroupId, false);
      unconfirmedCache.put(computerGroupId, result);
    }
    LT.exit(CLASSNAME, METHOD);
    return result;
  }
  
  /**
   * Counts the distinct IBM product installations of the given computer group
   * that fall within the period from the first day to aggregate up to the
   * last successful import
   * 
   * @param computerGroupId the computer group
   * @param confirmed whether to count confirmed (status = 1) or unconfirmed
   *          (status = 0) installations
   * @return the number of installations
   * @throws SlmException when the query fails
   */
  private long getBundlingStatus(Long computerGroupId, boolean confirmed)
      throws SlmException {
    final String CLASSNAME = BundlingStatusDAO.CLASSNAME;
    final String METHOD = "getBundlingStatus";
    Connection connection = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    long result = 0;
    try {
      connection = getConnection();
      
      Date startDate =
          SlmSystem.getInstance().getFirstToAggregateDay(computerGroupId);
      LT.debug(METHOD + " startDate=" + startDate.toString());
      // Formatting as a day and reparsing with 00:00:00.000 drops the time of day, so a first day
      // stamped 14:30 becomes midnight of that day.
      startDate =
          DBUtility.parseTimestamp(DBUtility.formatDay(startDate)
              + " 00:00:00.000");
      LT.debug(METHOD + " formatted startDate=" + startDate.toString());
      // getEndDate gets the midnight start, so when the last import is earlier the end equals that
      // start and is then stretched to 23:59:59, giving a one-day window.
      Date endDate = getEndDate(startDate, computerGroupId);
      LT.debug(METHOD + " endDate=" + endDate.toString());
      endDate =
          DBUtility.parseTimestamp(DBUtility.formatDay(endDate)
              + " 23:59:59.000");
      LT.debug(METHOD + " formatted endDate=" + endDate.toString());
      
      stmt =
          connection
              .prepareStatement(confirmed ? SQL_GET_NO_CONFIRMED_INSTALLATIONS
                  : SQL_GET_NO_UNCONFIRMED_INSTALLATIONS);
      // Bind order must match the template: start, end, then group id.
      DBUtility.setGmtTimestamp(stmt, 1, startDate);
      DBUtility.setGmtTimestamp(stmt, 2, endDate);
      DBUtility.setOptLong(stmt, 3, computerGroupId);
      
      rs = stmt.executeQuery();
      // count(*) yields exactly one row, which is reached here before column 1 is read.
      DBUtility.forceNextResultSet(rs);
      result = DBUtility.getLong(rs, 1);
    } catch (SQLException e) {
      String msg =
          CLASSNAME + "::" + METHOD + " caught exception - "
              + e.getLocalizedMessage();
      LT.error(msg, e);
      // Logged, then rethrown as SlmException; the finally block still closes the result set and
      // statement.
      throw SqlUtility.sqlToSlmException(e);
    } finally {
      DBUtility.close(rs);
      DBUtility.close(stmt);
    }
    
    return result;
  }
  
  private static Date getEndDate(Date startDate, long reportGroupId)
      throws SlmException {
    Date endDate =
        ((ImportsDAO) DAOFactory.getOrCreate(ImportsDAO.class))
            .getLastSuccessfulImportDate(true);
    // the end date never lies before the start date
    if (startDate.compareTo(endDate) > 0) {
      endDate = startDate;
    }
    return endDate;
  }
}
