/*
 * Maps a datasource's freshly fetched computers onto computers already stored locally, using a
 * temporary table and a fixed series of DAO calls. Duplicate computers are first looked up and
 * only reported. The temp table is created and filled with dsComputers, and old datasource and
 * remote ids are merged into it. Old datasource files of reconciled computers are deleted. For a
 * filesystem datasource, remote ids are created for standalone computers. Reconciliation relations
 * are then merged, replaced computers are updated and the table is dropped. Callers set the
 * computers, id and type before executing.
 */
package com.ibm.license.mgmt.etl.core.actions.bigfix.reconciliation;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.bigfix.DatasourceDatabaseType;
import com.ibm.license.mgmt.dao.bigfix.reconciliation.ComputerReconciliationDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;

/**
 * This class is used to change datasource and remote id in database
 * for new persistent computers coming from same datasource.
 *
 */
public class ComputerReconciliationMappingAction extends AbstractAction {

    public static final String CLASSNAME = ComputerReconciliationMappingAction.class.getName();

    private List<ComputerReconciliationDAO.ComputerReconciliationVO> dsComputers;
    private DatasourceDatabaseType datasourceType;
    private Long datasourceId;

    @Override
    protected void doAction() throws SlmException {
        final String METHOD = "doAction";

        // A null or empty list returns before the DAO is obtained, so no temp table is created and
        // none is dropped.
        if (this.dsComputers == null || this.dsComputers.isEmpty()) {
            LT.info(CLASSNAME, METHOD, "No computers to process.");
            return;
        }

        final ComputerReconciliationDAO dao = DAOFactory.getOrCreate(ComputerReconciliationDAO.class);

        LT.debug(new StringBuilder().append("Mapping new computers from datasource id = ").append(this.datasourceId).append(". Finding potential duplicates in computers in ILMT.").toString());
        // The duplicates are only reported here; the list is not passed to any later step.
        List<ComputerReconciliationDAO.DuplicatedComputer> duplicatedComputers = dao.getDuplicatedComputers();
        int duplicatedComputersSize = duplicatedComputers.size();
        if (duplicatedComputersSize > 0) {
            LT.warning(new StringBuilder().append(duplicatedComputersSize).append(" duplicate computers found. These computers will not be taken to reconciliation processs. More details on debug level.").toString());
            duplicatedComputers.forEach((computer) -> {
                LT.debug(new StringBuilder().append("Duplicated computer found: ").append(computer.toString()).toString());
            });
        }

        LT.debug(new StringBuilder().append("Mapping new computers from datasource id = ").append(this.datasourceId).append(". Creating temp table.").toString());
        // The table is created before it is filled and dropped as the last step; if a step in
        // between throws, dropTempTable is not reached.
        dao.createTempTable();

        LT.debug(new StringBuilder().append("Mapping new computers from datasource id = ").append(this.datasourceId).append(". Populating temp table.").toString());
        dao.populateTempTable(this.dsComputers);

        LT.debug(new StringBuilder().append("Mapping new computers from datasource id = ").append(this.datasourceId).append(". Merging old datasource and remote ids into temp table.").toString());
        // Runs after population and before file deletion and relation merging, matching the order
        // in the debug messages.
        dao.mergeTempTable(this.datasourceId);

        LT.debug(new StringBuilder().append("Mapping new computers from datasource id = ").append(this.datasourceId).append(". Delete some old datasource files for reconciled computers.").toString());
        dao.deleteOldDatasourceFiles(this.datasourceId);

        // Only filesystem datasources get this step; any other type, or a null type, skips it.
        if (this.datasourceType == DatasourceDatabaseType.filesystem) {
            LT.debug(new StringBuilder().append("Mapping new computers from datasource id = ").append(this.datasourceId).append(". Create remoteId for standalone computers.").toString());
            dao.insertNewStandaloneComputers(this.datasourceId);
        }

        LT.debug(new StringBuilder().append("Mapping new computers from datasource id = ").append(this.datasourceId).append(". Creating reconcilied computers relation.").toString());
        dao.mergeComputerReconciliations(this.datasourceId);

        LT.debug(new StringBuilder().append("Mapping new computers from datasource id = ").append(this.datasourceId).append(". Update persistent computers.").toString());
        dao.updateReplacedComputers(this.datasourceId);

        LT.debug(new StringBuilder().append("Mapping new computers from datasource id = ").append(this.datasourceId).append(". Drop temp table.").toString());
        dao.dropTempTable();
    }

    /**
     * Must be set before execute; a null or empty list makes doAction return at once.
     */
    public void setDsComputers(List<ComputerReconciliationDAO.ComputerReconciliationVO> dsComputers) {
        this.dsComputers = dsComputers;
    }

    /**
     * Passed unchanged to each DAO step and into the debug messages; nothing here checks it for
     * null.
     */
    public void setDatasourceId(Long datasourceId) {
        this.datasourceId = datasourceId;
    }

    public void setDatasourceType(DatasourceDatabaseType type) {
        this.datasourceType = type;
    }
}
