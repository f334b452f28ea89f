/*
 * Holds a process-wide static map of computer properties loaded through DisconnectedComputerDAO,
 * filled by initCache and dropped by cleanupCache. getComputerProperties returns null before the
 * first load and after cleanup.
 */
package com.ibm.license.mgmt.etl.core.actions.disconnected.task;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.disconnected.DisconnectedComputerDAO;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Map;

public class DisconnectedImportCache {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static Map<String, Long> computerProperties;
    
    
    public static void initCache() throws SlmException {
        LT.entry(DisconnectedImportCache.class.getSimpleName(), "initCache");
        ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
        ITransaction tr = null;
        try {
            tr = tx_mgr.getTransaction();
            // Joins a transaction that is already open on the manager. Only when none is open does
            // this method begin, commit, roll back and end one itself.
            if (tr == null) {
                tx_mgr.begin();
            }
            computerProperties = DAOFactory.getOrCreate(DisconnectedComputerDAO.class).findAllComputerProperties();
            if (tr == null) {
                tx_mgr.commit();
            }
        } catch (TransactionException e) {
            if (tr == null) {
                tx_mgr.rollback();
            }
            LT.error("initCache", e);
            // Only TransactionException is translated, into an SlmException carrying the message
            // code; other exceptions propagate unchanged.
            throw new SlmException("CODDB2005E");
        } finally {
            if (tr == null) {
                tx_mgr.end();
            }
        }
        

        
    }

    public static Map<String, Long> getComputerProperties() {
        return computerProperties;
    }

    
    public static void cleanupCache() {
        computerProperties = null;
    }

    
}
