/*
 * Fetches the computer list of one datasource from its remote database into a list of
 * ComputerReconciliationVO records. It first looks up the IP address property of the general
 * action site for this datasource. It then runs GetEtlSettingsAction to read the scoped-ETL flag
 * and its filter values. Both results go to ComputerReconciliationDAO together with the datasource
 * connection details. Callers execute the action and then read the list through getComputers.
 */
package com.ibm.license.mgmt.etl.core.actions.bigfix.reconciliation;

import com.ibm.license.mgmt.bl.bigfix.DatasourceDatabaseBO;
import com.ibm.license.mgmt.bl.bigfix.DatasourcePropertyBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.bigfix.reconciliation.ComputerReconciliationDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.etl.core.actions.bigfix.GetEtlSettingsAction;
import com.ibm.license.mgmt.etl.util.BigFixProperties;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;

/**
 * This class is used NOT to import computer reconciliation data from BigFix to ILMT,
 * but to fetch relevant computer data from BigFix database into POJO objects.
 *
 */
public class ComputerReconciliationGetBigFixComputersAction extends AbstractAction {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    public static final String CLASSNAME = ComputerReconciliationGetBigFixComputersAction.class.getName();

    /**
     * Supplies both the datasource id used for the lookups and every connection detail (host,
     * database, credentials, type, port, Windows authentication) handed to the DAO.
     */
    private DatasourceDatabaseBO datasource;
    /**
     * Stays null until a run of doAction reaches the DAO call without an exception; each such run
     * replaces the previous list.
     */
    private List<ComputerReconciliationDAO.ComputerReconciliationVO> computers;

    public ComputerReconciliationGetBigFixComputersAction(DatasourceDatabaseBO datasource) {
        this.datasource = datasource;
    }

    @Override
    protected void doAction() throws SlmException {
        final String METHOD = "doAction";
        LT.enter(CLASSNAME, METHOD);

        try {
            LT.debug(new StringBuilder().append("Getting BigFix computers for datasource id = ").append(this.datasource.getDatasourceId()).append(". Getting IP Address property ids.").toString());
            // The site, analysis and property remote ids of this property are passed to the DAO
            // query ahead of the connection details.
            final DatasourcePropertyBO ipAddressProperty = DatasourcePropertyBO.findByDatasourceSiteAndPropertyName(this.datasource.getDatasourceId(), SlmSystem.getInstance().getGeneralActionSiteName(), BigFixProperties.IP_ADDRESS.getPropertyName());

            LT.debug("Getting potential  scoped ETL settings.");
            final GetEtlSettingsAction etlSettings = new GetEtlSettingsAction();
            etlSettings.setDatasourceId(this.datasource.getDatasourceId());
            // Must run before the query, because its scoped-ETL flag and its site, analysis,
            // property and text-match values are the last five query arguments.
            etlSettings.executeNoTransaction();

            LT.debug(new StringBuilder().append("Getting BigFix computers for datasource id = ").append(this.datasource.getDatasourceId()).append(". Getting BigFix computers.").toString());
            final ComputerReconciliationDAO dao = DAOFactory.getOrCreate(ComputerReconciliationDAO.class);
            this.computers = dao.getBigFixComputers(ipAddressProperty.getSiteRemoteId(), ipAddressProperty.getAnalysisRemoteId(), ipAddressProperty.getPropertyRemoteId(),
                    this.datasource.getHost(), this.datasource.getDatabase(), this.datasource.getUsername(), this.datasource.getPassword(), this.datasource.getDatabaseType(),
                    this.datasource.getPort(), this.datasource.isWindowsAuthenticated(),
                    etlSettings.isScopedEtlEnabled(), etlSettings.getSiteRemoteId(), etlSettings.getAnalysisRemoteId(), etlSettings.getAnalysisPropertyId(), etlSettings.getResultsTextMatch());
        } catch (Exception e) {
            // Every exception, SlmException included, is passed to LT.error and not rethrown, so
            // doAction returns normally and computers keeps its earlier value, null on a first
            // run.
            LT.error(new StringBuilder().append(CLASSNAME).append("::").append(METHOD).append(": Unexpected exception was thrown ").append(e.getMessage()).append(".").toString(), e);
        }
        LT.exit(CLASSNAME, METHOD);
    }

    /**
     * Returns the list as held, without a copy; null if no run has completed the query.
     */
    public List<ComputerReconciliationDAO.ComputerReconciliationVO> getComputers() {
        return computers;
    }

}
