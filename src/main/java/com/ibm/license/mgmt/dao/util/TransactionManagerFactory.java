package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Provides the transaction manager, a lazily created
 * {@link DatabaseTransactionManager}.
 */
public class TransactionManagerFactory {
    
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static ITransactionManager transactionManager = null;

    /**
     * Returns the transaction manager, creating a
     * {@link DatabaseTransactionManager} on first use.
     */
    @SuppressWarnings("deprecation")
    public static ITransactionManager getTransactionManager() {
        
        // Created on the first call and reused afterwards. The check is not synchronized.
        if (transactionManager == null) {
            transactionManager = new DatabaseTransactionManager();
        }

        return transactionManager;
    }
}
