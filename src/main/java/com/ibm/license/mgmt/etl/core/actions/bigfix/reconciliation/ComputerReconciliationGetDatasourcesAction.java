/*
 * Asks ComputerReconciliationDAO for the ids of the datasources to reconcile and keeps them for
 * getDatasources.
 */
package com.ibm.license.mgmt.etl.core.actions.bigfix.reconciliation;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.bigfix.reconciliation.ComputerReconciliationDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is used to get datasources to process.
 *
 */
public class ComputerReconciliationGetDatasourcesAction extends AbstractAction {

    public static final String CLASSNAME = ComputerReconciliationGetDatasourcesAction.class.getName();

    /**
     * Starts as an empty list so getDatasources never returns null before doAction; doAction
     * replaces it with whatever list the DAO returns.
     */
    private List<Long> datasources = new LinkedList<>();

    @Override
    protected void doAction() throws SlmException {
        final ComputerReconciliationDAO dao = DAOFactory.getOrCreate(ComputerReconciliationDAO.class);
        LT.debug("Getting datasources for Computer Reconciliation.");
        this.datasources = dao.getDatasourcesToProcess();
    }

    public List<Long> getDatasources() {
        return datasources;
    }

}
