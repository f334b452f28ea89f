/*
 * Builds and maintains one full aggregated-metric view per computer group, named by appending the
 * group suffix to a fixed prefix. refreshFullView drops the view and then recreates it, selecting
 * from the same group's IBM full view when asked to. dropFullView only removes it. Both log an
 * SQLException and turn it into an SlmException. The class also supplies the index template that
 * AggregatedDAO subclasses expose through getCreateIndexSql.
 */
package com.ibm.license.mgmt.dao.aggregation;

import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedMetricDAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class AggregatedMetricDAO extends AggregatedDAO {      
  
    public static final String AGGR_FULL_VIEW_PLACEHOLDER = "%AGGR_FULL_VIEW_PLACEHOLDER%"; //$NON-NLS-1$
  
    private static final String AGGR_FULL_VIEW_PREFIX = "aggr.aggr_metric_full_v"; //$NON-NLS-1$
  
    
    /**
     * Opening of the create statement. refreshFullView swaps the placeholder for the view name and
     * appends the closing parenthesis afterwards.
     */
    private static final String CREATE_AGGR_FULL_VIEW_FOR_GROUP_START_PART =
        " create view " + AGGR_FULL_VIEW_PLACEHOLDER + " (product_id, metric_type_id, bundle_id, quantity, start_time, end_time)  as ( "; //$NON-NLS-1$ //$NON-NLS-2$
    private static final String CREATE_AGGR_FULL_VIEW_FOR_GROUP_SELECT_PART =
        "   select    product_id, metric_type_id, bundle_id, quantity, start_time, end_time    from "; //$NON-NLS-1$


  @Override
  public String getCreateIndexSql() {
    return CREATE_INDEX;
  }

  /**
   * Uses the %INDEX_NAME% and %TABLE_NAME% markers declared in AggregatedDAO, so both must be
   * substituted before the statement can run.
   */
  private static final String CREATE_INDEX =
    "create index %INDEX_NAME%_idx1 on %TABLE_NAME% " + //$NON-NLS-1$
    "(product_id, metric_type_id, bundle_id, end_time) ";            //$NON-NLS-1$     
    
    /**
     * Drop full aggregation view for given computer group
     *  
     * @param computerGroupId
     * @throws SlmException
     */
    public static void dropFullView(Long computerGroupId) throws SlmException {
      
        final String viewName = AGGR_FULL_VIEW_PREFIX + AggregatedDAO.getTableSuffix(computerGroupId);
        try {
          DBUtility.dropView(viewName,  getConnection(), true);
        } catch (SQLException e) {
            LT.error("dropFullView", e); //$NON-NLS-1$
            throw SqlUtility.sqlToSlmException(e);
        }
    }
      
  /**
   * Utility function to drop and create the full aggregation view of a computer group.
   * 
   * @param con the database connection needed to create views
   * @throws SlmException
   */
  public static void refreshFullView(Long computerGroupId, Connection con, boolean includeIBMView) throws SlmException {
   
      Statement stmt = null;
      try {

        // For group 5 this yields aggr.aggr_metric_full_v_gr_5, the same name that dropFullView
        // and getFullViewNameById build.
        final String viewName = AggregatedMetricDAO.AGGR_FULL_VIEW_PREFIX + AggregatedDAO.getTableSuffix(computerGroupId);

        // Dropping first lets the create below succeed when a view of that name already exists.
        DBUtility.dropView(viewName,  con, true);

        stmt = con.createStatement();
        StringBuilder b = new StringBuilder();
        b.append(CREATE_AGGR_FULL_VIEW_FOR_GROUP_START_PART.replaceAll(AGGR_FULL_VIEW_PLACEHOLDER, viewName));

        // The view body gets a select from the group's IBM full view only when includeIBMView is
        // true; otherwise the parentheses are closed with nothing between them.
        if (includeIBMView) {
          
          b.append(CREATE_AGGR_FULL_VIEW_FOR_GROUP_SELECT_PART + IBMAggregatedMetricDAO.getFullViewNameById(computerGroupId));
        }
        
        b.append(" ) "); //$NON-NLS-1$
        stmt.executeUpdate(b.toString());
      }
      catch (SQLException e) 
      {
        LT.error("createFullView", e); //$NON-NLS-1$
        throw SqlUtility.sqlToSlmException(e);
      } 
      finally 
      {
        DBUtility.close(stmt);
      }

  }

  public static String getFullViewNameById(Long computerGroupId) {
    
    return AGGR_FULL_VIEW_PREFIX + AggregatedDAO.getTableSuffix(computerGroupId);
    
  }
  
}
