package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;

/**
 * This class provides helper methods which are strictly related to transaction handling
 */
public class TransactionUtil {
    
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * commit data on database. 
     * 
     * @throws SlmException if commit data fails
     */
    public static void commitData() throws SlmException {
        try {
            // Commits through the shared manager from TransactionManagerFactory.
            TransactionManagerFactory.getTransactionManager().commit();
        } catch (TransactionException exc) {
            // Keeps the error code and text parameters, but the TransactionException is not
            // attached as cause.
            throw new SlmException(exc.getErrorCode(),
                                   exc.getImplementation().getTextParameters());
        }
    }
}
