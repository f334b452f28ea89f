package com.ibm.ilmt.core.aggregation.reaggregation;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.aggregation.IBMAggregationHandler;
import com.ibm.ilmt.core.aggregation.utils.IBMAggregationRunner;
import com.ibm.ilmt.core.aggregation.utils.IBMAggregationStatistics;
import com.ibm.ilmt.core.dao.aggregation.IBMAggregationGroup;
import com.ibm.ilmt.core.dao.aggregation.IBMReaggregationRequestsDAO;
import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.ilmt.core.util.aggregation.MetricType;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggrPendingDAO.AggrPendingVO;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.DateValue;
import com.ibm.license.mgmt.util.aggregation.RaggrProgressStatus;
import com.ibm.license.mgmt.util.aggregation.ReaggregationProgress;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The reaggregation: calculates again the days of the products that the requests to reaggregate
 * (adm.aggr_pending) name, per computer group and aggregation type, from the earliest day
 * requested up to the day the group is aggregated up to (the days after it are left to the
 * aggregation), not before the group's first day to aggregate.
 * <p>
 * The scheduled reaggregation takes the requests of all groups; a reaggregation started by a user
 * takes those of its groups for the days from the given start on, and shows its progress.
 * {@link #prepareReaggregation()} takes the requests and plans the work,
 * {@link #runReaggregation()} does it; no other aggregation or reaggregation runs from the one
 * to the end of the other.
 */
public class IBMReaggregationHandler {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = IBMReaggregationHandler.class.getName();

	private final Date startTime;

	private final Set<Long> groupIds;

	private final boolean onDemand;

	private final IBMAggregationStatistics stats = new IBMAggregationStatistics();

	/** the work: group -> type -> its days and products */
	private final Map<IBMAggregationGroup, Map<AggregationType, Work>> plan = new TreeMap<IBMAggregationGroup, Map<AggregationType, Work>>(
			(a, b) -> Long.compare(a.getComputerGroupId(), b.getComputerGroupId()));

	private final Map<Long, RaggrProgressStatus> progress = new HashMap<Long, RaggrProgressStatus>();

	/** whether prepareReaggregation() holds the calculations until runReaggregation() ends */
	private boolean locked = false;

	/** the days and the products (with their metrics) of an aggregation type to calculate again */
	private static final class Work {
		private Date from;
		private Date to;
		private final Set<List<Long>> productsWithMetrics = new LinkedHashSet<List<Long>>();
	}

	/**
	 * @param startTime
	 *            the first day to reaggregate, null for all days requested
	 * @param groups
	 *            the computer groups to reaggregate, null for all
	 * @param onDemand
	 *            whether a user started the reaggregation
	 */
	public IBMReaggregationHandler(Date startTime, Set<IBMAggregationGroup> groups, boolean onDemand) {
		// Cut to the GMT midnight, so it compares with the request days, which day() cuts the same
		// way.
		this.startTime = startTime == null ? null : new DateValue(startTime.getTime()).getGmtLastMidNightDate();
		// A null set stays null, so that takeRequests and removeRunningRequests act on the
		// requests of all groups.
		if (groups == null) {
			this.groupIds = null;
		} else {
			this.groupIds = new TreeSet<Long>();
			for (IBMAggregationGroup group : groups) {
				this.groupIds.add(group.getComputerGroupId());
			}
		}
		this.onDemand = onDemand;
	}

	/**
	 * Takes the requests of the reaggregation and plans its work. From here on no other
	 * aggregation or reaggregation runs until {@link #runReaggregation()} has ended.
	 * 
	 * @return the progress of the reaggregation of each computer group that has work, by group id
	 */
	public Map<Long, RaggrProgressStatus> prepareReaggregation() throws IBMSlmException {
		final String METHOD = "prepareReaggregation";
		LT.enter(CLASS_NAME, METHOD);
		// The on-demand start is signalled before the lock, and release() ends the two in the
		// reverse order.
		if (onDemand) {
			IBMAggregationHandler.reaggregationOnDemandStarted();
		}
		IBMAggregationHandler.lockCalculations();
		// Set right after locking, so that the finally below can release the lock when anything
		// after this point fails.
		locked = true;

		ITransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
		ITransaction tr = txMgr.getTransaction();
		boolean success = false;
		try {
			// A transaction is begun, committed and ended here only when none is current; a
			// caller's transaction is left to the caller.
			if (tr == null) {
				txMgr.begin();
			}
			Map<Long, IBMAggregationGroup> groups = IBMAggregationRunner.findGroupsToAggregate();
			List<AggrPendingVO> requests = DAOFactory.getOrCreate(IBMReaggregationRequestsDAO.class).takeRequests(groupIds,
					startTime);
			if (tr == null) {
				txMgr.commit();
			}

			// Group id -> type -> last aggregated day, so findLastDate is read once per group and
			// type, not once per request.
			Map<Long, Map<AggregationType, Date>> lastDates = new HashMap<Long, Map<AggregationType, Date>>();
			for (AggrPendingVO request : requests) {
				IBMAggregationGroup group = groups.get(request.getGroupId());
				if (group == null) {
					// the group is not aggregated (any more)
					continue;
				}
				// Metrics of types not known to allTypes are planned under OTHER.
				AggregationType type = getAggregationType(request.getMetricId());
				Map<AggregationType, Date> groupLastDates = lastDates.computeIfAbsent(group.getComputerGroupId(),
						k -> new EnumMap<AggregationType, Date>(AggregationType.class));
				if (!groupLastDates.containsKey(type)) {
					groupLastDates.put(type, IBMAggregationRunner.findLastDate(group.getComputerGroupId(), type));
				}
				Date lastDate = groupLastDates.get(type);
				if (lastDate == null) {
					// not aggregated yet: the aggregation will calculate all days
					continue;
				}
				// Null values do not count. Example: a request from 3 Jan, a first day of 5 Jan
				// and no startTime give 5 Jan.
				Date from = latest(day(request.getStartDate()), IBMAggregationRunner.getFirstDay(group.getComputerGroupId()),
						startTime);
				// The days after the last aggregated day are left to the aggregation. Example: a
				// request up to 20 Jan with 12 Jan as last date ends at 12 Jan.
				Date to = day(request.getEndDate()).before(lastDate) ? day(request.getEndDate()) : lastDate;
				// Nothing to do, e.g. a request that lies wholly before the group's first day.
				if (from.after(to)) {
					continue;
				}
				// The plan is ordered by group id, and each type map by enum order, so the run
				// goes group after group and type after type.
				Work work = plan.computeIfAbsent(group, k -> new EnumMap<AggregationType, Work>(AggregationType.class))
						.computeIfAbsent(type, k -> new Work());
				// The ranges of all requests of a type merge into one span. Requests for 1-3 Jan
				// and 10-12 Jan give 1-12 Jan, and every product in the set is calculated for the
				// whole span.
				work.from = work.from == null || from.before(work.from) ? from : work.from;
				work.to = work.to == null || to.after(work.to) ? to : work.to;
				// Lists compare by value, so a repeated (product, metric) pair is kept once.
				work.productsWithMetrics.add(Arrays.asList(request.getProductId(), Long.valueOf(request.getMetricId())));
			}

			for (Map.Entry<IBMAggregationGroup, Map<AggregationType, Work>> group : plan.entrySet()) {
				Date from = null;
				Date to = null;
				for (Work work : group.getValue().values()) {
					// work.from and work.to are never null here, because a Work only enters the
					// plan after both are set.
					from = from == null || work.from.before(from) ? work.from : from;
					to = to == null || work.to.after(to) ? work.to : to;
				}
				// EnumSet.copyOf rejects an empty collection; a group only enters the plan
				// together with at least one type, so its type set is never empty.
				progress.put(group.getKey().getComputerGroupId(), new RaggrProgressStatus(new DateValue(from.getTime()),
						new DateValue(to.getTime()), EnumSet.copyOf(group.getValue().keySet())));
			}
			LT.info(CLASS_NAME, METHOD, requests.size() + " reaggregation requests taken; computer groups to reaggregate: "
					+ progress.keySet());
			success = true;
		} catch (SlmException e) {
			LT.error(CLASS_NAME, METHOD, e);
			throw IBMAggregationRunner.toIBMSlmException(e);
		} catch (TransactionException e) {
			LT.error(CLASS_NAME, METHOD, e);
			throw new IBMSlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} finally {
			if (tr == null) {
				if (!success) {
					txMgr.rollback();
				}
				txMgr.end();
			}
			// On failure the lock is released at once; runReaggregation then sees locked false and
			// does nothing.
			if (!success) {
				release();
			}
		}
		LT.exit(CLASS_NAME, METHOD);
		// This is the handler's own map; its statuses change while runReaggregation runs.
		return progress;
	}

	/**
	 * Does the work planned by {@link #prepareReaggregation()}: calculates the days again, each
	 * committed on its own, and removes the requests taken. Runs in the current transaction, or in
	 * one of its own when none is started.
	 */
	public void runReaggregation() throws IBMSlmException {
		final String METHOD = "runReaggregation";
		LT.enter(CLASS_NAME, METHOD);
		// Nothing is locked, so there is nothing to release either.
		if (!locked) {
			// not prepared, or the preparation failed: there is nothing to do
			return;
		}
		ITransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
		ITransaction tr = txMgr.getTransaction();
		boolean success = false;
		try {
			if (tr == null) {
				txMgr.begin();
			}
			IBMReaggregationRequestsDAO requestsDao = DAOFactory.getOrCreate(IBMReaggregationRequestsDAO.class);
			// One runner for all groups, so the statistics sum the whole reaggregation.
			IBMAggregationRunner runner = new IBMAggregationRunner(stats);
			for (Map.Entry<IBMAggregationGroup, Map<AggregationType, Work>> group : plan.entrySet()) {
				RaggrProgressStatus status = progress.get(group.getKey().getComputerGroupId());
				for (Map.Entry<AggregationType, Work> type : group.getValue().entrySet()) {
					Work work = type.getValue();
					String productsTable = requestsDao.createProductsTable(work.productsWithMetrics);
					try {
						// run commits after the cut and after each day, so the days already done
						// stay even when a later day fails.
						runner.run(group.getKey(), type.getKey(), work.from, work.to, productsTable, status);
					} finally {
						// Dropped even when the run fails.
						requestsDao.dropProductsTable(productsTable);
					}
					synchronized (ReaggregationProgress.class) {
						// Under the same lock as the runner's progress updates.
						status.removeProgressForType(type.getKey());
					}
				}
			}
			// Reached only when every group and type succeeded; after a failure the taken requests
			// are not removed here.
			requestsDao.removeRunningRequests(groupIds);
			if (tr == null) {
				txMgr.commit();
			}
			success = true;
		} catch (SlmException e) {
			LT.error(CLASS_NAME, METHOD, e);
			throw IBMAggregationRunner.toIBMSlmException(e);
		} catch (TransactionException e) {
			LT.error(CLASS_NAME, METHOD, e);
			throw new IBMSlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} finally {
			if (tr == null) {
				if (!success) {
					txMgr.rollback();
				}
				txMgr.end();
			}
			// a failed reaggregation is not running any more either
			synchronized (ReaggregationProgress.class) {
				for (Map.Entry<IBMAggregationGroup, Map<AggregationType, Work>> group : plan.entrySet()) {
					for (AggregationType type : group.getValue().keySet()) {
						progress.get(group.getKey().getComputerGroupId()).removeProgressForType(type);
					}
				}
			}
			// Always called, whether the run succeeded or failed; it does nothing when the lock is
			// already released.
			release();
		}
		LT.exit(CLASS_NAME, METHOD);
	}

	public IBMAggregationStatistics getReaggregationStats() {
		return stats;
	}

	/**
	 * Runs at most once per lock, because it clears locked before unlocking.
	 */
	private void release() {
		if (locked) {
			locked = false;
			IBMAggregationHandler.unlockCalculations();
			if (onDemand) {
				IBMAggregationHandler.reaggregationOnDemandEnded();
			}
		}
	}

	/**
	 * @return the aggregation type that calculates the metric of a request; the metrics of no
	 *         other type are calculated as OTHER
	 */
	private static AggregationType getAggregationType(short metricId) {
		AggregationType type = MetricType.getInstanceByValue(metricId).getAggregationType();
		return type != null && AggregationType.allTypes.contains(type) ? type : AggregationType.OTHER;
	}

	private static Date day(Date date) {
		// date must not be null.
		return new DateValue(date.getTime()).getGmtLastMidNightDate();
	}

	/** @return the latest of the days (null days do not count) */
	private static Date latest(Date... days) {
		Date result = null;
		for (Date day : days) {
			if (day != null && (result == null || day.after(result))) {
				result = day;
			}
		}
		return result;
	}
}
