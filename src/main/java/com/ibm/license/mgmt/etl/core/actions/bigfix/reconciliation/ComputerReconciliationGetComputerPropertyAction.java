/*
 * Collects one property's value per computer from the question results of a datasource into a map
 * keyed by computer remote id. The property, datasource and site go to
 * ImportBigFixQuestionResultsAction. That parent class supplies the rows through
 * getQuestionResultsStream and decides which rows are kept through getComputer and validateRecord.
 * Callers read the map through getComputersProperty after execution.
 */
package com.ibm.license.mgmt.etl.core.actions.bigfix.reconciliation;

import com.ibm.license.mgmt.bl.bigfix.DatasourceDatabaseBO;
import com.ibm.license.mgmt.dao.bigfix.QuestionResultDAO;
import com.ibm.license.mgmt.etl.core.actions.bigfix.ImportBigFixQuestionResultsAction;
import com.ibm.license.mgmt.etl.util.BigFixProperties;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

public class ComputerReconciliationGetComputerPropertyAction extends ImportBigFixQuestionResultsAction {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    public static final String CLASSNAME = ComputerReconciliationGetComputerPropertyAction.class.getName();

    /**
     * Created empty in the constructor, so getComputersProperty never returns null, even when
     * doAction fails before any row is read.
     */
    private Map<Long, String> computersProperty;

    public ComputerReconciliationGetComputerPropertyAction(DatasourceDatabaseBO datasource, String siteName, BigFixProperties property) {
        super(property, datasource, siteName);
        this.computersProperty = new HashMap<>();
    }

    @Override
    protected void doAction() throws SlmException {
        final String METHOD = "doAction";
        LT.enter(CLASSNAME, METHOD);

        // The stream is closed on exit either way; an exception is only passed to LT.error, so the
        // map keeps the rows stored before the failure.
        try (Stream<QuestionResultDAO.QuestionResultVO> qrStream = getQuestionResultsStream()) {
            processProperty(qrStream);
        } catch (Exception e) {
            LT.error(new StringBuilder().append(CLASSNAME).append("::").append(METHOD).append(": Unexpected exception was thrown ").append(e.getMessage()).append(".").toString());
        }

        LT.exit(CLASSNAME, METHOD);
    }

    /**
     * Returns true only when the stream yields no rows; if rows exist but none pass validation it
     * returns false.
     */
    private boolean processProperty(Stream<QuestionResultDAO.QuestionResultVO> qrStream) throws SlmException {
        boolean empty = false;
        Iterator<QuestionResultDAO.QuestionResultVO> qr = qrStream.iterator();

        if (!qr.hasNext()) {
            empty = true;
        }

        for (; qr.hasNext(); ) {
            QuestionResultDAO.QuestionResultVO rel = qr.next();
            // Maps the remote id to a local computer id, which validateRecord checks; the map
            // itself is keyed by the remote id.
            Long computerId = getComputer(rel.getComputerRemoteId());
            if (!validateRecord(getDatasourceId(), computerId, rel)) {
                continue;
            }

            // A repeated remote id overwrites the earlier value, e.g. rows (42, "a") then (42,
            // "b") leave 42 mapped to "b".
            computersProperty.put(rel.getComputerRemoteId(), rel.getValue());
        }

        return empty;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Long, String> getComputersProperty() {
        return computersProperty;
    }
}
