package com.ibm.ilmt.core.aggregation.utils;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregatedMetricOtherDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregationGroup;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregationOutputDAO;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregationOutputDAO.LicenseUseVO;
import com.ibm.ilmt.core.dao.aggregation.IBMSubcapacityFactsDAO;
import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.aggregation.LastDatesDAO;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.DateValue;
import com.ibm.license.mgmt.util.aggregation.RaggrProgressStatus;
import com.ibm.license.mgmt.util.aggregation.ReaggregationProgress;
import com.ibm.license.mgmt.util.date.TimeManager;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Calculates the output of an aggregation type for a computer group over a period of days, one
 * day after the other, each day committed on its own: the processor related types (PVU, RVU, VPC)
 * from the instances and the hardware (IBMSubcapacityCalculator), the other types by the merges of
 * IBMAggregatedMetricOtherDAO. Runs in the current transaction.
 */
public class IBMAggregationRunner {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = IBMAggregationRunner.class.getName();

	/**
	 * The dates are stepped in GMT, where every day has exactly this length.
	 */
	private static final long MILLIS_PER_DAY = 86400000L;

	private final IBMAggregationStatistics stats;

	/**
	 * @param stats
	 *            receives the days calculated
	 */
	public IBMAggregationRunner(IBMAggregationStatistics stats) {
		this.stats = stats;
	}

	/**
	 * @return the groups whose license use is aggregated and whose output exists, by id
	 */
	public static Map<Long, IBMAggregationGroup> findGroupsToAggregate() throws IBMSlmException {
		Map<Long, IBMAggregationGroup> result = new TreeMap<Long, IBMAggregationGroup>();
		try {
			for (AggregationGroup group : DAOFactory.getOrCreate(ComputerGroupDAO.class).getAggregationEnabledGroups()) {
				// Groups whose output is not yet created are left out.
				if (group.isOutputCreated()) {
					result.put(group.getComputerGroupId(), new IBMAggregationGroup(group.getComputerGroupId(), true));
				}
			}
		} catch (SlmException e) {
			throw toIBMSlmException(e);
		}
		return result;
	}

	/**
	 * @return the first day the group is aggregated from: the group's number of days to aggregate
	 *         before today, not before the database was created
	 */
	public static Date getFirstDay(long computerGroupId) {
		return new DateValue(SlmSystem.getInstance().getFirstToAggregateDay(computerGroupId).getTime()).getGmtLastMidNightDate();
	}

	/**
	 * @return the start of the current day (GMT)
	 */
	public static Date getToday() {
		return new DateValue(TimeManager.getDate().getTime()).getGmtLastMidNightDate();
	}

	/**
	 * @return the last day the group is aggregated up to for the type, null when it was not yet
	 *         aggregated
	 */
	public static Date findLastDate(long computerGroupId, AggregationType type) throws IBMSlmException {
		try {
			LastDatesDAO.LastDateVO lastDate = DAOFactory.getOrCreate(LastDatesDAO.class).findLastDateForMetric(
					computerGroupId, type.getMetricType().getId());
			// No row, or a row without a day: the group is not aggregated yet for this type.
			if (lastDate == null || lastDate.getLastAggregatedDay() == null) {
				return null;
			}
			return new DateValue(lastDate.getLastAggregatedDay().getTime()).getGmtLastMidNightDate();
		} catch (SlmException e) {
			throw toIBMSlmException(e);
		}
	}

	/**
	 * Calculates the days from..to of the type for the group. The output of the days is removed
	 * first. Without a products table all products are aggregated: the output of all days from on
	 * is removed and the group's last date follows each day calculated. With a products table
	 * (reaggregation) only the products it holds (column id, and metric_id) are calculated again.
	 * 
	 * @param progress
	 *            when not null, told of each day done
	 */
	public void run(IBMAggregationGroup group, AggregationType type, Date from, Date to, String productsTable,
			RaggrProgressStatus progress) throws IBMSlmException {
		final String METHOD = "run";
		// Without a products table this is a full aggregation.
		boolean reaggregation = productsTable != null;
		long started = System.currentTimeMillis();
		long days = 0;
		LT.info(CLASS_NAME, METHOD, (reaggregation ? "Reaggregating " : "Aggregating ") + type + " of computer group "
				+ group.getComputerGroupId() + " from " + DateValue.formatDay(from) + " to " + DateValue.formatDay(to));
		try {
			IBMAggregationOutputDAO outputDao = DAOFactory.getOrCreate(IBMAggregationOutputDAO.class);
			// The aggregation passes no end, so all output from 'from' on is removed; the
			// reaggregation removes only from..to. This is committed before any day is calculated.
			outputDao.cutOutput(group, type, from, reaggregation ? to : null, productsTable);
			commit();

			// Both ends are included. Callers pass GMT midnights, so each step is one whole day: 1
			// Jan to 3 Jan are 3 days.
			for (long day = from.getTime(); day <= to.getTime(); day += MILLIS_PER_DAY) {
				DateValue dayValue = new DateValue(day);
				aggregateDay(group, type, dayValue, productsTable, outputDao);
				// The last date moves one day at a time, so an aggregation that stops keeps the
				// days committed so far. A reaggregation never moves it.
				if (!reaggregation) {
					outputDao.setLastDate(group.getComputerGroupId(), type.getMetricType().getId(), dayValue.getGmtLastMidNightDate());
				}
				// One commit per day: a failure loses at most the day in progress.
				commit();
				days++;
				if (progress != null) {
					// read by the requests for the progress (ReaggregationProgress, under its lock)
					synchronized (ReaggregationProgress.class) {
						// Points at the next day still to do. Example: after 4 Jan is done, the
						// start becomes 5 Jan 00:00.
						progress.updateStartDate(type, new DateValue(dayValue.getGmtNextMidNightMillis()));
					}
				}
			}
		} catch (SlmException e) {
			LT.error(CLASS_NAME, METHOD, e);
			throw toIBMSlmException(e);
		} finally {
			// Counted in finally, so the days committed before a failure are counted too.
			stats.addDays(group.getComputerGroupId(), type, days, System.currentTimeMillis() - started);
		}
	}

	private void aggregateDay(IBMAggregationGroup group, AggregationType type, DateValue day, String productsTable,
			IBMAggregationOutputDAO outputDao) throws IBMSlmException, SlmException {
		boolean reaggregation = productsTable != null;
		IBMAggregatedMetricOtherDAO otherDao = DAOFactory.getOrCreate(IBMAggregatedMetricOtherDAO.class);
		switch (type) {
		case PVU:
		case RVU:
		case VPC:
			IBMSubcapacityFactsDAO factsDao = DAOFactory.getOrCreate(IBMSubcapacityFactsDAO.class);
			List<LicenseUseVO> uses = IBMSubcapacityCalculator.calculate(type, day,
					factsDao.loadDayFacts(group, type.getMetricType().getId(), day, productsTable));
			outputDao.writeProcessorLicenseUse(group, type, day, uses);
			break;
		case INSTALL_INSTANCES:
		case PVU_WARM_STANDBY:
		case VPC_WARM_STANDBY:
			otherDao.mergeInstallInstancesMetrics(day, group, reaggregation, productsTable, type);
			break;
		case FLEXPOINT:
			otherDao.mergeBundleMetrics(day, group, reaggregation, productsTable);
			break;
		default:
			// Every type not named above, OTHER among them.
			otherDao.mergeOtherMetrics(day, group, reaggregation, productsTable);
			break;
		}
	}

	private static void commit() throws IBMSlmException {
		// Commits whatever transaction is current, the caller's one included.
		try {
			TransactionManagerFactory.getTransactionManager().commit();
		} catch (TransactionException e) {
			throw new IBMSlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		}
	}

	public static IBMSlmException toIBMSlmException(SlmException e) {
		return new IBMSlmException(e.getErrorCode(), e.getTextParameters());
	}
}
