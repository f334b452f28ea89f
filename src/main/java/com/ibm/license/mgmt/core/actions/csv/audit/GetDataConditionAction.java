/*
 * Collects the facts behind the data condition report: the last aggregated day for each requested
 * metric, the last imported catalog version and its modification time, the outcome and time of the
 * last import, the computer group's name, and computer health statistics over a date range.
 * Callers set the group ID, metric set and start and end dates through the setters, run doAction,
 * then read the results through the getters. A date parse failure is rethrown as SlmException;
 * other SlmExceptions from the DAOs pass through unchanged.
 */
package com.ibm.license.mgmt.core.actions.csv.audit;

import com.ibm.license.mgmt.bl.catalog.CatalogBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.LastDatesDAO;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.dbo.ImportsDAO;
import com.ibm.license.mgmt.dao.hwinventory.ComputerHealthHistoryDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Action for Data Condition report.
 */
public class GetDataConditionAction extends AbstractAction {
	
	/**
	 * Automation tools
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = GetDataConditionAction.class.getName();

	/**
	 * Keyed by metric ID. A value is null when no last-date record exists for that metric and
	 * group.
	 */
	private Map<Short, Date> aggregationStatus = new HashMap<>();
	private Date startDate;
	private Date endDate;

	private ComputerHealthHistoryDAO.ComputerHealthHistoryStatistics computerHealth = null;
	
	private String catalogVersion = null;
	private Date catalogLastModification = null;

	private Date pvuTableVersion = null;

	/**
	 * Stays -1 unless setComputerGroupId is called, and that value then goes to every group-scoped
	 * DAO query in doAction.
	 */
	private long computerGroupId = -1;

	/** Name of the computer group for which data is to be retrieved */
	private String computerGroupName;

	/** Metric for which data is to be retrieved */
	private Set<MetricType> metricTypes = new HashSet<>();

	/** Status of the last import */
	private Boolean lastImportSuccess;
	
	/**	Date of last import */
	private Date lastImportDate;
	
	public void setComputerGroupId(long computerGroupId) {
		this.computerGroupId = computerGroupId;
	}

	public void setMetricTypes(Set<MetricType> metricTypes) {
		this.metricTypes = metricTypes;
	}
	
	public Map<Short, Date> getAggregationStatus() {
		return aggregationStatus;
	}

	public String getCatalogVersion() {
		return catalogVersion;
	}

	public Date getPvuTableVersion() {
		return pvuTableVersion;
	}

	/**
	 * doAction never assigns pvuTableVersion, so it holds only what this setter stored.
	 */
	public void setPvuTableVersion(Date pvuTableVersion) {
		this.pvuTableVersion = pvuTableVersion;
	}	
		
	public Boolean isLastImportSuccess() {
		return lastImportSuccess;
	}

	public Date getLastImportDate() {
		return lastImportDate;
	}
	
	public String getComputerGroupName() {
		return computerGroupName;
	}
	
	@Override
	protected void doAction() throws SlmException {

		LT.enter(CLASSNAME, "doAction");

		try {
			// Each metric in the set is queried once, and an empty set leaves the map empty.
			for (MetricType metric : metricTypes) {
				aggregationStatus.put(metric.getId(), getAggregationStatus(metric));
			}

			catalogVersion = CatalogBO.getLastImportedCatalogVersion().getVersion();
			String catalogDate = CatalogBO.getLastImportedCatalogVersion().getLastModification();

			// A missing modification time becomes the epoch, Date(0), instead of null. Otherwise
			// the text must match year-month-day, a literal T, then hours, minutes, seconds and
			// milliseconds, read in the JVM's default time zone.
			if (catalogDate == null) {	
				catalogLastModification = new Date(0);
			} else {
				catalogLastModification = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(
				CatalogBO.getLastImportedCatalogVersion().getLastModification());
			}
			
			ImportsDAO importsDAO = DAOFactory.getOrCreate(ImportsDAO.class);
			ImportsDAO.ImportsVO vo = importsDAO.loadLast();
			
			// With no import record both import fields stay null, and a record without a creation
			// time leaves only the date null.
			if (vo != null) {
				lastImportSuccess = vo.isFullySuccess();
				if (vo.getCreatedAt() != null) {
				lastImportDate = new Date(vo.getCreatedAt().getTime());
				}
			}
			
			ComputerGroupDAO computerGroupDAO = DAOFactory.getOrCreate(ComputerGroupDAO.class);
			computerGroupName = computerGroupDAO.checkGroupExists(computerGroupId);
			
			ComputerHealthHistoryDAO computerHealthHistoryDAO = DAOFactory.getOrCreate(ComputerHealthHistoryDAO.class);
		    // startDate and endDate are passed as set, so they are null if their setters were not
		    // called.
		    computerHealth = computerHealthHistoryDAO.getHistoryStatistics(startDate, endDate, computerGroupId);
			
		} catch (ParseException e) {
			LT.error("Exception while parsing catalog last modified date", e);
			throw new SlmException(e.getMessage());
		}

		LT.exit(CLASSNAME, "doAction");
	}

	public Date getCatalogLastModification() {
		return catalogLastModification;
	}

	private Date getAggregationStatus(MetricType metricType) throws SlmException {

		LastDatesDAO lastDatesDAO = DAOFactory.getOrCreate(LastDatesDAO.class);
		LastDatesDAO.LastDateVO vo = lastDatesDAO.findLastDateForMetric(computerGroupId, metricType.getId());
			
		return vo == null ? null : vo.getLastAggregatedDay();
	}
	
	public ComputerHealthHistoryDAO.ComputerHealthHistoryStatistics getComputerHealthHistory() {
		return computerHealth;
	}
	
	/**
	 * The start date of the computer health history report.
	 * 
	 * @param startDate
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * The end date of the computer health history report.
	 * 
	 * @param endDate
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
