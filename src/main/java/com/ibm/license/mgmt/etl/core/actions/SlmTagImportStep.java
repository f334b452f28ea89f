/*
 * Runs the license-metric tag import as a chain of phases. It loads pending scan files grouped by
 * computer, processes them with a pool of worker tasks, and refreshes database statistics. It then
 * prunes and rebuilds charts and rollups, each in its own transaction. The per-computer file map
 * and the lookup maps on SlmTagsDAO are static, so they are set up before the workers start and
 * cleared afterwards; getNextFilesToProcess is the synchronized way to take entries from that map.
 * Counters in SlmStatictics are reset at the start and logged at the end.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.bl.slmtag.SlmTagsAggrPendingsHelper;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ImportsDAO;
import com.ibm.license.mgmt.dao.dbo.ScanFileDAO;
import com.ibm.license.mgmt.dao.slmtag.SlmTagsDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.DatabaseTransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.etl.core.actions.slmtag.SlmStatictics;
import com.ibm.license.mgmt.etl.core.actions.slmtag.SlmTagsComputerTask;
import com.ibm.license.mgmt.etl.core.actions.slmtag.UpdateChartsForSlmTagsAction;
import com.ibm.license.mgmt.etl.core.actions.slmtag.UpdateRollupForSlmTagsAction;
import com.ibm.license.mgmt.etl.core.actions.slmtag.pruner.GetPruningConfigAction;
import com.ibm.license.mgmt.etl.core.actions.slmtag.pruner.SLMPruningAction;
import com.ibm.license.mgmt.scheduler.SchedulerService;
import com.ibm.license.mgmt.scheduler.impl.SchedulerServiceImpl;
import com.ibm.license.mgmt.scheduler.parallel.ParallelUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlmTagImportStep extends AbstractNoTransactionEtlAction {

	public static final String CLASSNAME = SlmTagImportStep.class.getName();
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 5494218983227880791L;
	private SlmTagsDAO slmTagsDao = null;
	private ImportsDAO importsDao = null;
	/**
	 * Keyed by a Long id, each value being that entry's scan files; filled by setUpIdentifiers and
	 * drained one entry per call through getNextFilesToProcess, so it is empty once every entry
	 * has been handed out.
	 */
	private static Map<Long, List<ScanFileDAO.ScanFileVo>> slmFilesToProcess = null;
	/**
	 * Creation time of the most recent import record, loaded in setUpIdentifiers and passed to
	 * every worker task and to the rollup update.
	 */
	private Date importTime = null;
	/**
     * All info handling is done based on scheduler.
     */
	private SchedulerService sc = null;

	@Override
	public void execute() throws SlmException {
		final String METHOD = "execute";
		LT.enter(CLASSNAME, METHOD);
		// inProgress stays true across all phases and is reset in the finally block even when a
		// phase throws.
		inProgress = true;
		try {
			// Paired with createNewAggrPendingsIfNeeded in the finally block, which runs whether
			// or not the import succeeds.
			SlmTagsAggrPendingsHelper.prepare();

			SlmStatictics.resetStaticstics();
			GetPruningConfigAction pruningConfig = new GetPruningConfigAction();
			pruningConfig.execute();
			// The pruning configuration is read first so SlmTagsDAO.minValueDate is set before any
			// scan is processed.
			SlmTagsDAO.minValueDate = pruningConfig.getMinType();

			// Timings alternate between time1 and time2, so each phase's duration is the
			// difference of the last two readings; integer division truncates, so a 1999 ms phase
			// logs as 1 s.
			long time2 = System.currentTimeMillis();
			processSlmTagScans();
			long time1 = System.currentTimeMillis();
			LT.performanceInfo(CLASSNAME, METHOD, "STATISTICS: time of processing (s) = " + (time1 - time2) / 1000);
			// run runstats after import and before prune
			runstats();
			time2 = System.currentTimeMillis();
			LT.performanceInfo(CLASSNAME, METHOD, "STATISTICS: time of runstats (s) = " + (time2 - time1) / 1000);
			SLMPruningAction pruning = new SLMPruningAction();
			pruning.execute();
			time1 = System.currentTimeMillis();
			LT.performanceInfo(CLASSNAME, METHOD, "STATISTICS: time of pruning (s) = " + (time1 - time2) / 1000);
			updateCharts();
			time2 = System.currentTimeMillis();
			LT.performanceInfo(CLASSNAME, METHOD, "STATISTICS: time of updateCharts (s) = " + (time2 - time1) / 1000);
			updateRollup();
			time1 = System.currentTimeMillis();
			LT.performanceInfo(CLASSNAME, METHOD, "STATISTICS: time of updateRollup (s) = " + (time1 - time2) / 1000);

			printStatistics();

		} catch (SlmException e) {

			// The error goes to the log, the service's logging service and the service error list
			// before being rethrown; LT.exit is skipped on this path.
			final String msg = CLASSNAME + "::" + METHOD + " -- INTERNAL ERROR :" + identifier;
			LT.error(msg, e);
			myService.getLoggingService().error(msg);
			myService.getErrors().add(msg);
			throw e;
		} finally {
			// Cleared here as well because processSlmTagScans nulls these maps only on its success
			// path; if it throws, the maps would otherwise stay on the static fields.
			SlmTagsDAO.types = null;
			SlmTagsDAO.names = null;
			inProgress = false;
			SlmTagsAggrPendingsHelper.createNewAggrPendingsIfNeeded();
		}

		LT.exit(CLASSNAME, METHOD);
	}

	protected void processSlmTagScans() throws SlmException {
		final String METHOD = "processSlmTagScans";
		LT.enter(CLASSNAME, METHOD);

		// Must run first: it fills slmFilesToProcess and importTime, which the thread count and
		// the tasks below depend on.
		setUpIdentifiers();

		int numberOfThreads = ParallelUtils.getNumberOrMergerThreads(32);
		// No more threads than computers; with no pending computers the count becomes 0 and no
		// task is submitted.
		if (numberOfThreads > slmFilesToProcess.keySet().size()) {
			numberOfThreads = slmFilesToProcess.keySet().size();
		}

		SlmStatictics.setNumberOfComputers(slmFilesToProcess.keySet().size());
		SlmStatictics.setNumberOfThreads(numberOfThreads);

		sc = new SchedulerServiceImpl(numberOfThreads, "ImportSlmTags");
		sc.onlyRunOnceActions(true);

		// Fresh maps are installed on SlmTagsDAO before any task is submitted so all tasks see the
		// same instances.
		SlmTagsDAO.types = new HashMap<>();
		SlmTagsDAO.names = new HashMap<>();

		for (int i = 0; i < numberOfThreads; i++) {
			// One task per thread, and each task receives only importTime, not a computer or file
			// list.
			sc.submitTask(new SlmTagsComputerTask(importTime));
		}

		sc.waitForAllTasksToFinish();

		// Any failed task fails the whole step with CODDB3013E, which execute then logs and
		// rethrows.
		if (!sc.allTasksCompletedSucessfully()) {
			LT.error("Slm Tags Scans Import step failed due to unexpected internal error.");
			throw new SlmException("CODDB3013E");
		}

		sc.shutdown();

		// Dropping the maps and requesting garbage collection releases the references held during
		// processing before the database phases run.
		SlmTagsDAO.types = null;
		SlmTagsDAO.names = null;

		try {
			System.gc();
		} catch (Exception e) {
			// nothing to do
		}

		LT.exit(CLASSNAME, METHOD);
	}

	/**
	 * Rebuilds rollups for importTime in its own transaction and records how many were updated. A
	 * TransactionException rolls back and becomes CODDB2005E; an SlmException from the action is
	 * replaced by a new one carrying only the message text. end() runs in every case.
	 */
	private void updateRollup() throws SlmException {
		final String METHOD = "updateRollup";
		// UPDATING THE ROLLUP TABLES
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		try {
			tx_mgr.begin();
			UpdateRollupForSlmTagsAction action = new UpdateRollupForSlmTagsAction();
			action.setImportTime(importTime);
			action.doAction();
			SlmStatictics.setNumberOfUpdatedRollups(action.getUpdatedRollups());
			tx_mgr.commit();
		} catch (SlmException e) {
			final String msg = "SQL exception while updating rollup";
			LT.error(CLASSNAME, METHOD, msg);
			LT.error(CLASSNAME, METHOD, e);

			throw new SlmException(msg);
		} catch (TransactionException e) {
			tx_mgr.rollback();
			LT.error(METHOD, e);
			throw new SlmException("CODDB2005E");
		} finally {
			tx_mgr.end();
		}
	}

	/**
	 * Same transaction pattern as updateRollup, except the chart action takes no import time and
	 * the count recorded is of updated charts.
	 */
	private void updateCharts() throws SlmException {
		final String METHOD = "updateCharts";
		// UPDATING THE CHARTS
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		try {
			tx_mgr.begin();
			UpdateChartsForSlmTagsAction action = new UpdateChartsForSlmTagsAction();
			action.doAction();
			SlmStatictics.setNumberOfUpdatedCharts(action.getUpdatedCharts());
			tx_mgr.commit();
		} catch (SlmException e) {
			final String msg = "SQL exception while updating charts";
			LT.error(CLASSNAME, METHOD, msg);
			LT.error(CLASSNAME, METHOD, e);

			throw new SlmException(msg);
		} catch (TransactionException e) {
			tx_mgr.rollback();
			LT.error(METHOD, e);
			throw new SlmException("CODDB2005E");
		} finally {
			tx_mgr.end();
		}
	}

	/**
	 * Hands out one entry's file list per call and removes it from the map, so concurrent callers
	 * never receive the same entry; the static lock guards the shared map. Returns null once the
	 * map is empty, and the order follows the map's key iteration.
	 */
	public static synchronized List<ScanFileDAO.ScanFileVo> getNextFilesToProcess() {
		List<ScanFileDAO.ScanFileVo> vos = null;
		if (slmFilesToProcess.keySet().size() > 0) {
			Long computerId = slmFilesToProcess.keySet().iterator().next();
			vos = slmFilesToProcess.get(computerId);
			slmFilesToProcess.remove(computerId);
		}
		return vos;
	}

	/**
	 * Refreshes database statistics on the five expanded usage tables through the connection of a
	 * transaction begun here; the cast requires the manager's transaction to be a
	 * DatabaseTransaction.
	 */
	private void runstats() throws SlmException {
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		try {
			tx_mgr.begin();
			DatabaseTransaction tr = (DatabaseTransaction) tx_mgr.getTransaction();
			Connection con = tr.getConnection();
			DBUtility.runRunstatsOnTable(con, "sam.expanded_usage_types");
			DBUtility.runRunstatsOnTable(con, "sam.expanded_usage_links");
			DBUtility.runRunstatsOnTable(con, "sam.expanded_usage_names");
			DBUtility.runRunstatsOnTable(con, "sam.expanded_usage_facts");
			DBUtility.runRunstatsOnTable(con, "sam.expanded_usage_values");
			tx_mgr.commit();
		} catch (TransactionException e) {
			tx_mgr.rollback();
			final String methodName = "runstats";
			LT.error(methodName, e);
			throw new SlmException("CODDB2005E");
		} finally {
			tx_mgr.end();
		}
	}

	private void setUpIdentifiers() throws SlmException {

		final String METHOD = "setUpIdentifiers";
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		try {
			tx_mgr.begin();
			// Stays null when the property is missing or not an integer, and null is then passed
			// to getScanFiles as is.
			Integer numberOfFilesToProcessPerImport = null;
			try {
				numberOfFilesToProcessPerImport = Integer.parseInt(SlmSystem.getInstance()
						.getProperty("maximumNumberOfLicenseUseMetricFilesToProcessPerImport"));
			} catch (Exception e) {
				// Missing configuration, don't care
			}

			importsDao = (ImportsDAO) DAOFactory.getOrCreate(ImportsDAO.class);
			slmTagsDao = (SlmTagsDAO) DAOFactory.getOrCreate(SlmTagsDAO.class);
			// The last import's creation time becomes the timestamp used for this run's processing
			// and rollup.
			importTime = importsDao.loadLast().getCreatedAt();
			slmFilesToProcess = slmTagsDao.getScanFiles(numberOfFilesToProcessPerImport);

			tx_mgr.commit();
		} catch (TransactionException e) {
			tx_mgr.rollback();
			LT.error(METHOD, e);
			throw new SlmException("CODDB2005E");
		} finally {
			tx_mgr.end();
		}
	}

	private void printStatistics() {
		final String METHOD = "printStatistics";
		LT.info(CLASSNAME, METHOD, "STATISTICS: " + "Number of Slm import threads = "
				+ SlmStatictics.getNumberOfThreads() + ", Number of computers = "
				+ SlmStatictics.getNumberOfComputers() + ", Number of processed computers = "
				+ SlmStatictics.getNumberOfProcessedComputers() + ", Number of processed good Slm archives = "
				+ SlmStatictics.getNumberOfGoodArchives() + ", Number of processed broken Slm archives = "
				+ SlmStatictics.getNumberOfBadArchives() + ", Number of processed good Slm files = "
				+ SlmStatictics.getNumberOfGoodFiles() + ", Number of skipped (no valid metrics) Slm files = "
				+ SlmStatictics.getNumberOfSkippedFiles() + ", Number of processed broken Slm files = "
				+ SlmStatictics.getNumberOfBadFiles() + ", Number of updated first measured times = "
				+ SlmStatictics.getNumberOfUpdatedMetricFirstSeenTimes() + ", Number of updated last measured times = "
				+ SlmStatictics.getNumberOfUpdatedMetricLastSeenTimes() + ", Number of updated rollups = "
				+ SlmStatictics.getNumberOfUpdatedRollups());
	}
}
