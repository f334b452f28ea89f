/*
 * Refreshes computer health data in three fixed steps. It copies each BigFix-based datasource's
 * last hardware scan dates into the health status table, then recomputes current statuses against
 * an oldest accepted version for connected and disconnected scanners. Finally it fills the daily
 * health history for every aggregation-enabled computer group plus id 0. Both version lists are
 * ordered newest first, so a configured count of releases back maps straight to an index.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.bl.bigfix.DatasourceDatabaseBO;
import com.ibm.license.mgmt.bl.bigfix.DatasourcePropertyBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.bigfix.DatasourceDAO;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.hwinventory.ComputerHealthHistoryDAO;
import com.ibm.license.mgmt.dao.hwinventory.ComputerHealthStatusDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.util.BigFixProperties;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * 
 * Action for updating corresponding tables.
 */
public class UpdateComputerHealthStatusAction extends AbstractEtlReadUncommitedAction{

	private static final long serialVersionUID = 4530162017155131316L;

	public static final String CLASSNAME = UpdateComputerHealthStatusAction.class.getName();
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Newest first: index n is the release n steps behind the newest, e.g. index 4 is 9.2.24.0000;
	 * valid indices run from 0 to 15.
	 */
	private static final ArrayList<String> RELEASED_CIT_SCANNER_VERSIONS = new ArrayList<String>() {
			{
	        add("9.2.28.0000");
	        add("9.2.27.0000");
	        add("9.2.26.0000");
	        add("9.2.25.0000");
			add("9.2.24.0000");
			add("9.2.23.0000");
			add("9.2.22.0000");
			add("9.2.21.0000");
			add("9.2.20.0000");
			add("9.2.19.0000");
			add("9.2.18.0000");
			add("9.2.17.0000");
			add("9.2.16.0000");	
			add("9.2.15.0000");
	        add("2.8.1.0000");
	        add("2.8.0.9000");
	    }
	};

	private static final ArrayList<String> RELEASED_DISCONNECTED_SCANNER_VERSIONS = new ArrayList<String>() {
		{
			add("9.2.28.0");
			add("9.2.27.0");
			add("9.2.26.0");
			add("9.2.25.0");
			add("9.2.24.0");
			add("9.2.23.0");
			add("9.2.22.0");
			add("9.2.21.0");
			add("9.2.20.0");
			add("9.2.19.0");
			add("9.2.18.0");
			add("9.2.17.0");
			add("9.2.16.0");	
			add("9.2.15.0");
			add("9.2.14.0");
			add("9.2.13.0");
		}
	};

	
	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";
		LT.enter(CLASSNAME, METHOD);
		
		long time1, time2;
		time1 = System.currentTimeMillis();
		updateLastHwScanSuccess();
		time2 = System.currentTimeMillis();
		LT.performanceInfo(CLASSNAME, METHOD, "STATISTICS: time of updating last hw scan success (s) = " + (time2 - time1) / 1000);
		updateCurrentStatus();
		time1 = System.currentTimeMillis();
		LT.performanceInfo(CLASSNAME, METHOD, "STATISTICS: time of updating current status (s) = " + (time1 - time2) / 1000);
		updateHistory();
		time2 = System.currentTimeMillis();
		LT.performanceInfo(CLASSNAME, METHOD, "STATISTICS: time of updating history for audit snapshot (s) = " + (time2 - time1) / 1000);
		
		LT.exit(CLASSNAME, METHOD);
	}

	private void updateLastHwScanSuccess() throws SlmException {
		DatasourceDAO datasourceDAO = (DatasourceDAO) DAOFactory.getOrCreate(DatasourceDAO.class);

		for(Long datasourceId : datasourceDAO.getAllBigFixBasedDatasourceIDs()) {
			DatasourceDatabaseBO datasourceDatabase = DatasourceDatabaseBO.loadForDatasource(datasourceId);
			DatasourcePropertyBO lastHwScanProperty = DatasourcePropertyBO.findByDatasourceSiteAndPropertyName(datasourceId,
					SlmSystem.getInstance().getApplicationSiteName(),
					BigFixProperties.LAST_HW_SCAN.getPropertyName());

			// Datasources lacking either a database record or the last hardware scan property for
			// the application site are skipped.
			if(datasourceDatabase == null || lastHwScanProperty == null) {
	    		continue;
	    	}

			ComputerHealthStatusDAO dao = (ComputerHealthStatusDAO) DAOFactory.getOrCreate(ComputerHealthStatusDAO.class);
			// Reads the scan dates directly from the datasource's own database using its stored
			// connection settings, returned as a map of Long ids to dates.
			Map<Long, Date> computersWithLastHw = dao.getBigFixComputersLastHwScan(lastHwScanProperty.getSiteRemoteId(),
					lastHwScanProperty.getAnalysisRemoteId(), lastHwScanProperty.getPropertyRemoteId(),
					datasourceDatabase.getHost(), datasourceDatabase.getDatabase(),
					datasourceDatabase.getUsername(), datasourceDatabase.getPassword(),
					datasourceDatabase.getDatabaseType(), datasourceDatabase.getPort(),
					datasourceDatabase.isWindowsAuthenticated());

			dao.updateLastHwForDatasource(datasourceId, computersWithLastHw);
		}
	}

	private void updateCurrentStatus() throws SlmException {
		// Both properties default to 4, i.e. four releases behind the newest; a value outside 0 to
		// 15 makes the list lookup throw IndexOutOfBoundsException, and a non-numeric value throws
		// NumberFormatException.
		final Integer citVersionsBack = Integer.parseInt(SlmSystem.getInstance().getProperty("computer_health_obsolete_scanner_config", "4"));
		final Integer disconnectedVersionsBack = Integer.parseInt(SlmSystem.getInstance().getProperty("computer_health_obsolete_scanner_config_disconnected", "4"));

		final ComputerHealthStatusDAO computerHealthStatusDAO = (ComputerHealthStatusDAO) DAOFactory.getOrCreate(ComputerHealthStatusDAO.class);
		computerHealthStatusDAO.updateComputerHealthStatuses(RELEASED_CIT_SCANNER_VERSIONS.get(citVersionsBack),
			RELEASED_DISCONNECTED_SCANNER_VERSIONS.get(disconnectedVersionsBack));
	}
	
	public void updateHistory() throws SlmException {
		final ComputerGroupDAO groupDAO = (ComputerGroupDAO) DAOFactory.getOrCreate(ComputerGroupDAO.class);
		Set<AggregationGroup> list = groupDAO.getAggregationEnabledGroups();
		// Id 0 is added to the enabled groups so its history is filled too; being a set, a 0
		// already present is not duplicated.
		Set<Long> cgIds = list.stream().map(id -> id.getComputerGroupId()).collect(Collectors.toSet());
		cgIds.add(0L);

		final ComputerHealthStatusDAO computerHealthStatusDAO = (ComputerHealthStatusDAO) DAOFactory.getOrCreate(ComputerHealthStatusDAO.class);
		final ComputerHealthHistoryDAO historyDAO = (ComputerHealthHistoryDAO) DAOFactory.getOrCreate(ComputerHealthHistoryDAO.class);
		// History for deleted groups is removed before any new rows are written.
		historyDAO.removeForDeletedComputerGroups();

		for (final Long computerGroupId : cgIds) {
			final ComputerHealthStatusDAO.ComputerHealthStatusStatistics currentStat = computerHealthStatusDAO.getStatistics(computerGroupId);
			// Today as a UTC date trimmed to midnight, recomputed for each group.
			final GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			final Date currentDate = c.getTime();
			DateUtil.trimHoursGMTCalendar(currentDate);
			final ComputerHealthHistoryDAO.ComputerHealthHistoryVO lastRecord = historyDAO.getLastRecordForGroup(computerGroupId);
			Date lastDate = null;
			// With no earlier record, lastDate starts at today, so the loop below runs once and
			// writes current statistics; lastRecord.getStats() is then never reached.
			if (lastRecord == null) {
				lastDate = new Date(currentDate.getTime());
			} else {
				lastDate = lastRecord.getDay();
			}
			DateUtil.trimHoursGMTCalendar(lastDate);

			/*
			 * Records are inserted for every day from lastDate till today for the computer group.
			 * The record of the first day is deleted before it is inserted again.
			 */
			boolean firstDay = true;
			// Example: last record on the 3rd, today the 5th; the 3rd is deleted and rewritten
			// with the old stats, the 4th gets the old stats, the 5th gets current stats, then
			// lastDate passes today and the loop ends.
			while(!currentDate.before(lastDate)) {
			  if (firstDay) {
				  historyDAO.deleteForDay(lastDate, computerGroupId);
			  }
			  historyDAO.insertForDay(lastDate, computerGroupId, currentDate.equals(lastDate) ? currentStat : lastRecord.getStats());
			  // The loop's only exit depends on this call moving lastDate forward one day.
			  DateUtil.addDaysGMT(lastDate, 1);
			  firstDay=false;
			}
		}
	}
}
