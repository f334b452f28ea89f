/*
 * Reads the pruning options from system options. When pruning is enabled and a retention period is
 * set, it computes the earliest date to keep. Callers read that date through getMinType after
 * doAction runs, and get null otherwise. Before that, it switches on performance logging if the
 * control value asks for it.
 */
package com.ibm.license.mgmt.etl.core.actions.slmtag.pruner;

import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.slmtag.SystemOptionsDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class GetPruningConfigAction extends AbstractAction {

	/** minimal time until which data can be removed, null if pruning isn't configured */
	private Date minTime;
	
	@Override
	protected void doAction() throws SlmException {
	    // enable performance logs when configured; failures are ignored
        try {
            String performanceLogsEnabledString = ControlBO
                    .getValue("PERFORMANCE_LOGS_ENABLED");
            
            // Only a case-insensitive "true" turns logging on; null or any other value leaves
            // logging as it is.
            if (performanceLogsEnabledString != null
                    && performanceLogsEnabledString.equalsIgnoreCase("true")) {
                LT.enablePerformanceLogs();
            }
        } catch (Exception e) {
            
        }
        
		SystemOptionsDAO systemOptionsDAO = (SystemOptionsDAO) 
			DAOFactory.getOrCreate(SystemOptionsDAO.class);
		boolean enabled = systemOptionsDAO.getBooleanValue("server.slm_pruning_enabled");
		Integer daysToKeep = systemOptionsDAO.getIntegerValue("server.slm_days_to_keep");
		
		if (enabled && daysToKeep != null) {
			GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(System.currentTimeMillis());
			DateUtil.trimHours(c);
			// Example: with daysToKeep 30, the UTC calendar, after trimming by DateUtil.trimHours,
			// moves back 30 calendar days, crossing month or year boundaries as needed.
			c.add(Calendar.DAY_OF_YEAR, -daysToKeep);
			minTime = c.getTime();
		}
	}
	
	public Date getMinType() {
		return minTime;
	}

}
