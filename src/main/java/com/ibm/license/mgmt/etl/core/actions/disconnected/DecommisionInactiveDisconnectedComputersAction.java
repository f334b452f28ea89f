/*
 * Removes disconnected computers of one datasource whose last-seen time is older than a configured
 * number of days before the import time. It acts only when decommission_inactive_computers is true
 * and max_data_visibility_for_inactive_computers is above 0; otherwise it logs at debug level and
 * returns. setDatasourceId and setImportTime must be called before execution, since doAction reads
 * both fields.
 */
package com.ibm.license.mgmt.etl.core.actions.disconnected;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.disconnected.DisconnectedComputerDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.date.TimeManager;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Calendar;
import java.util.Date;

public class DecommisionInactiveDisconnectedComputersAction extends AbstractAction {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private Long datasourceId;

    private Date importTime;

    @Override
    protected void doAction() throws SlmException {
        if (SlmSystem.getInstance().getProperty("decommission_inactive_computers", false)) {
            int maxWaitingDays = SlmSystem.getInstance().getProperty("max_data_visibility_for_inactive_computers", 0);
            if (maxWaitingDays > 0) {
                // The cutoff is computed on a GMT calendar: the import time minus the configured
                // days, then passed through DateUtil.trimHours. Example: with 30 days and an
                // import on day 100 of the year, the cutoff falls on day 70; Calendar.add carries
                // across year boundaries.
                Calendar lastCalendar = TimeManager.getGmtCalendar();
                lastCalendar.setTimeInMillis(importTime.getTime());
                lastCalendar.add(Calendar.DAY_OF_YEAR, -maxWaitingDays);
                DateUtil.trimHours(lastCalendar);
                Date maxLastSeen = lastCalendar.getTime();
                LT.info("Decommision of inactive computers is enabled. All datasource computers with last seen older then " + maxLastSeen
                        + " are being deleted.");
                DisconnectedComputerDAO dao = DAOFactory.getOrCreate(DisconnectedComputerDAO.class);
                // Besides the cutoff, the import time itself is handed to the DAO.
                dao.removeWithLastSeenOlderThen(datasourceId, maxLastSeen, importTime);
            } else {
                LT.debug(DecommisionInactiveDisconnectedComputersAction.class.getSimpleName(),
                        "Decommision of inactive computers is enabled, but the max_data_visibility_for_inactive_computers is not grather then 0 - skipping the step.");
            }
        } else {
            LT.debug(DecommisionInactiveDisconnectedComputersAction.class.getSimpleName(),
                    "Decommision of inactive computers is not enabled - skipping the step.");
        }
    }

    public void setDatasourceId(Long datasourceId) {
        this.datasourceId = datasourceId;
    }

    public void setImportTime(Date importTime) {
        this.importTime = importTime;
    }

}
