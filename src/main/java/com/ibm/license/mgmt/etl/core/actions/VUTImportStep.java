/*
 * Runs a pending PVU (metric) table import from the fixed metric_table.xml file, but only when the
 * metrics-imports DAO reports pending import records. On success the pending records are closed as
 * successful and one audit entry is written per pending version. On failure the import work is
 * rolled back, the records are closed as failed, failure audit entries are written and committed,
 * and the error is rethrown. The aggressiveCommits flag decides both how the import action is
 * executed and whether commitData and rollbackData touch the transaction manager at all.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.etl.core.actions.VUTImportAction;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ImportsDAO;
import com.ibm.license.mgmt.dao.hwinventory.MetricsImportsDAO;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.util.Map;

/**
 * Imports PVU table from data/sam/metric_table.xml.
 * AuditTrails object is inserted - type =12 on success, 13 on failure, table val = imported version.
 */

public class VUTImportStep extends  
                     AbstractEtlReadUncommitedAction
{
    
    private static final long serialVersionUID = 7111022449486897009L;

    static final String COPYRIGHT  = Copyright.COPYRIGHT; 
    private static final String CLASSNAME = VUTImportStep.class.getSimpleName();
    
    /**
     * Resolved from the JVM working directory once, when the class loads, so later changes to
     * user.dir do not affect it.
     */
    public static final String PVU_TABLE_FILE = System.getProperty("user.dir") 
             + File.separator + "data" + File.separator 
             + "sam"  + File.separator + "metric_table.xml";
    
    /**
     * Defaults to true, so commits and rollbacks happen unless a caller turns them off before
     * doAction.
     */
    private boolean aggressiveCommits = true;

    public void setAggressiveCommits(boolean aggressiveCommits) {
        this.aggressiveCommits = aggressiveCommits;
    }

    @Override
    public void doAction() throws SlmException
    {
        
        LT.entry(CLASSNAME, "doAction");
        
        
        MetricsImportsDAO dao  = DAOFactory.getOrCreate(MetricsImportsDAO.class);
        ImportsDAO impDao = DAOFactory.getOrCreate(ImportsDAO.class);
        
        // Maps each pending import id to its table version; the ids are closed later and the
        // versions become audit values.
        Map<Long, String> toImport = dao.findListOfPendingImportsIds();
        Long userId = impDao.getCurrentETLUserId();
        
        if (toImport.size() > 0) 
        {
            try {
                // Commits work done so far before the import starts, so the later rollback on
                // failure only discards the import's own changes.
                commitData();
                
                VUTImportAction ibmAction = new VUTImportAction(PVU_TABLE_FILE, aggressiveCommits);
                
                if (aggressiveCommits) { 
                    ibmAction.execute();         
                } else { 
                    ibmAction.executeNoTransaction();
                }
                
                dao.closePendingRecords(toImport.keySet(), true);
                
                for (String version : toImport.values()) {
                    DAOFactory.getOrCreate(AuditTrailsDAO.class).insertCommon(
                            userId, Long.valueOf(-1L), AuditTrailsDAO.TargetType.GLOBAL, 
                            12, version, null, null, null, null);
                }
                
            } catch (Exception e) {
                
                // Rollback happens before the failure bookkeeping, so the closed records and audit
                // rows below are not discarded with the partial import.
                rollbackData();
                
                dao.closePendingRecords(toImport.keySet(), false);
                
                for (String version : toImport.values()) {
                    DAOFactory.getOrCreate(AuditTrailsDAO.class).insertCommon(
                            userId, Long.valueOf(-1L), AuditTrailsDAO.TargetType.GLOBAL, 
                            13, version, null, null, null, null);
                }
                
                // Persists the failure state before the exception leaves the method; this commit
                // happens only when aggressiveCommits is true.
                commitData();
                
                // An IBMSlmException or any non-SlmException, such as a RuntimeException, is
                // wrapped with a generic message; any other SlmException propagates unchanged.
                if (e instanceof IBMSlmException || !(e instanceof SlmException)) {
                    throw new SlmException("Some problem occured during PVU table import", e);
                }
                throw (SlmException) e;
            }
            
        } else {
            
            LT.debug("doAction", "There is no PVU table to import");
            
        }
            
        
        LT.exit(CLASSNAME, "doAction");
    }
    
    /**
     * A TransactionException is converted into an SlmException carrying the same error code and
     * text parameters.
     */
    protected void commitData()  throws SlmException   {
        if (aggressiveCommits)    {
            try  {
                TransactionManagerFactory.getTransactionManager().commit();
            }   catch (TransactionException exc)   {
                throw new SlmException(exc.getErrorCode(), 
                        exc.getImplementation().getTextParameters());
            }   
        }
    }

    protected void rollbackData()  {
        if (aggressiveCommits)   {
            TransactionManagerFactory.getTransactionManager().rollback();
        }
    }
}
