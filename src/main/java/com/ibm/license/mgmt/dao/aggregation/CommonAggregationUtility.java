package com.ibm.license.mgmt.dao.aggregation;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.aggregation.IBMCommonAggregationUtility;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.TransactionUtil;
import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class with operations common to IBM and non-IBM aggregation.
 *
 */
public class CommonAggregationUtility extends DBTransformUtility {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASS_NAME = CommonAggregationUtility.class.getName();


    
    /**
     * Remove a list of products from all aggregation outputs.
     * 
     * @param productsWithMetrics
     *            a collection of lists of product id's with their metric id's (lists of
     *            the form [productId, metricId]) ex: [[productId1, metricId1],
     *            [productId2, metricId2]...]
     * 
     * @throws SlmException
     *             when the IBM part of the removal fails
     */
  public static void removeProductsFromAggregationOutput(Connection connection, Collection<List<Long>> productsWithMetrics)
      throws SlmException {
    // Pending changes are committed before the IBM removal runs, so they stay committed even when
    // the removal fails.
    LT.enter(CLASS_NAME, "removeProductsFromAggregationOutput");

    // force commit of pending changes
    TransactionUtil.commitData();

    try {
      
      IBMCommonAggregationUtility.removeProductsFromAggregationOutput(productsWithMetrics);
      
    } catch (IBMSlmException e) {
      LT.error("removeProductsFromAggregationOutput", e); //$NON-NLS-1$
      // The IBM exception is attached as the cause of the new one.
      throw new SlmException("Some error occured while executing IBM part of removeProductsFromAggregationOutput", e);
    }
    
    LT.exit(CLASS_NAME, "removeProductsFromAggregationOutput");

  }

    



    /**
     * Reads the ids of the aggregation views. With newTransaction true it runs its own begin,
     * commit and end, and rolls back on failure. With false it uses the caller's transaction and
     * neither commits nor rolls back.
     */
    public static Set<Long> fetchSetOfAggrViewsIds(boolean newTransaction) throws SlmException {

		final String METHOD = "fetchSetOfAggrViewsIds"; //$NON-NLS-1$
		
        LT.enter(CLASS_NAME, "fetchSetOfAggrViewsIds");    //$NON-NLS-1$

        ITransactionManager tm = TransactionManagerFactory.getTransactionManager();
        
        Set<Long> list = new HashSet<Long>();
        
        try {

			if (newTransaction) {
				tm.begin();
			}
            
            // Fetch the ids of the aggregation views
            list = DAOFactory.getOrCreate(ComputerGroupDAO.class).fetchSetOfAggrViewsIds();

            // Here commit the data
            if (newTransaction) {
                tm.commit();
            }
            
        }
        catch (SlmException slme) 
        {
            if (newTransaction) {
                tm.rollback();
            }
            
            // A DAO failure is rethrown unchanged after the rollback.
            throw slme;
        }
        catch (TransactionException te)
        {
            // Rollback in case of exception
            if (newTransaction) {
                // The transaction error itself is not passed on; callers only receive the
                // CODDB2005E message code.
                tm.rollback();
            }

            // and throw exception upstream
            throw new SlmException("CODDB2005E"); //$NON-NLS-1$
            
        }
        finally {
            if (newTransaction) {
                tm.end();
            }
        }
        
        LT.exit(CLASS_NAME, "fetchSetOfAggrViewsIds");    //$NON-NLS-1$
        return list;
        
    }

	
	
    /**
     * Follows the same transaction rules as fetchSetOfAggrViewsIds and returns the groups that
     * have aggregation turned on.
     */
    public static Set<AggregationGroup> fetchAggregationEnabledGroups(boolean newTransaction) throws SlmException {

		final String METHOD = "fetchAggregationEnabledGroups"; //$NON-NLS-1$
		
        LT.enter(CLASS_NAME, "fetchAggregationEnabledGroups");  //$NON-NLS-1$
        ITransactionManager tm = TransactionManagerFactory.getTransactionManager();
        
        Set<AggregationGroup> list = new HashSet<AggregationGroup>();
        
        try {

			if (newTransaction) {
				tm.begin();
			}
            
            // This will select all computer groups available that has aggregation on.
            list = DAOFactory.getOrCreate(ComputerGroupDAO.class).getAggregationEnabledGroups();

            // Here commit the data
            if (newTransaction) {
                tm.commit();
            }
            
        }
        catch (SlmException slme) 
        {
            if (newTransaction) {
                tm.rollback();
            }
            
            throw slme;
        }
        catch (TransactionException te)
        {
            // Rollback in case of exception
            if (newTransaction) {
                tm.rollback();
            }

            // and throw exception upstream
            throw new SlmException("CODDB2005E"); //$NON-NLS-1$
            
        }
        finally {
            if (newTransaction) {
                tm.end();
            }
        }
        
        LT.exit(CLASS_NAME, "fetchAggregationEnabledGroups");  //$NON-NLS-1$
        return list;
        
    }

}
