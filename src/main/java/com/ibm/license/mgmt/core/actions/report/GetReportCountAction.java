package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.bl.report.ReportBO;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * Gets report count for given filter
 */
public class GetReportCountAction extends GetBaseReportAbstractAction {

    private int count = 0;
    
    @Override
    protected void doValidatedAction() throws SlmException {
        LT.enter(CLASSNAME, "doAction");

        // Uses the same date, group and asf filter as GetReportAction, but bundle subproducts are
        // never counted. The count stays 0 until the action has run.
        count = ReportBO.getReportCount(startDate, endDate, computerGroupId, asf);

        LT.exit(CLASSNAME, "doAction");
    }

    /**
     * Returns count. Before calling this method - {@link #doAction()} should
     * be called.
     * 
     * @return report count
     */
    public int getCount() {
        return count;
    }
}
