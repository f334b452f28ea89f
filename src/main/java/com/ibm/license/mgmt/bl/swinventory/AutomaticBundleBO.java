/*
 * Static helpers that manage the temporary rebundle tables and move product instances to new
 * bundling through the DAO layer. There are two flows. reassignInstances fills the non-UI table,
 * updates branch info, creates aggregation requests and rebundles. The UI and software
 * classification wrappers all reach the private reassignInstancesWithoutConfidence. That method
 * fills in default metrics, inserts into a suffixed copy of the UI table, and stops if it finds
 * concurrent changes (unless forced). It then rebundles, updates excluded targets and the audit
 * trail, and creates aggregation requests. The suffix is appended to the trimmed base table name,
 * so create, reassign and drop calls must all use the same suffix.
 */
package com.ibm.license.mgmt.bl.swinventory;

import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.sam.ProductMetricDAO;
import com.ibm.license.mgmt.dao.swinventory.TempRebundleInfoDAO;
import com.ibm.license.mgmt.dao.swinventory.TempRebundleInfoDAO.TempRebundleInfoVO;
import com.ibm.license.mgmt.dao.swinventory.TempUIRebundleInfoDAO;
import com.ibm.license.mgmt.dao.swinventory.TempUIRebundleInfoDAO.TempUIRebundleInfoVO;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AutomaticBundleBO extends BO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Dropping before preparing means each run starts from an empty table. The new table is then
	 * locked through DBUtility with 3 as the retry count.
	 */
	public static void createTempRebundleInfoTable() throws SlmException {
		TempRebundleInfoDAO triDAO = DAOFactory.getOrCreate(TempRebundleInfoDAO.class);
		triDAO.dropTable();
		triDAO.prepareTable();
		DBUtility.lockTableTryMultipleTimes(DbAccess.getConnection(), TempRebundleInfoDAO.TABLE_NAME, 3, true);
	}
	
	/**
	 * Unlike the non-UI table, the base UI table is prepared without being dropped first.
	 */
	public static void createTempUIRebundleInfoTable() throws SlmException {
		TempUIRebundleInfoDAO triDAO = DAOFactory.getOrCreate(TempUIRebundleInfoDAO.class);
		triDAO.prepareTable();
	}
	
	public static void createTempUIRebundleInfoTable(String suffix) throws SlmException {
		TempUIRebundleInfoDAO triDAO = DAOFactory.getOrCreate(TempUIRebundleInfoDAO.class);
		triDAO.prepareTable(suffix);
	}

	public static void dropTempRebundleInfoTable() throws SlmException {
		TempRebundleInfoDAO triDAO = DAOFactory.getOrCreate(TempRebundleInfoDAO.class);
		triDAO.dropTable();
	}
	
	/**
	 * Builds the name the same way reassignInstancesWithoutConfidence does, as trimmed base name
	 * plus suffix. Only a suffix that was given to createTempUIRebundleInfoTable(String) matches a
	 * created table.
	 */
	public static void dropTempUIRebundleInfoTable(String suffix) throws SlmException {
		TempRebundleInfoDAO triDAO = DAOFactory.getOrCreate(TempRebundleInfoDAO.class);
		String tableName = TempUIRebundleInfoDAO.TABLE_NAME.trim() + suffix;
		triDAO.dropTable(tableName);
	}

	/**
	 * Aggregation requests are built from the filled temporary table before rebundle changes the
	 * instances.
	 */
	public static void reassignInstances(List<TempRebundleInfoVO> tempRebundleInfo) throws SlmException {
		TempRebundleInfoDAO triDAO = DAOFactory.getOrCreate(TempRebundleInfoDAO.class);
		triDAO.insertTempNewRecords(tempRebundleInfo);
		triDAO.updateBranchInfo();
		AggrPendingBO.createRequestsForRebundledProducts(triDAO.getTableName());
		triDAO.rebundle();
	}

	/**
	 * UI wrapper
	 */
	public static List<Long> reassignInstancesWithoutConfidence(List<TempUIRebundleInfoVO> tempRebundleInfo, Long userId) throws SlmException {
		// Not forced, so product instances changed concurrently are returned instead of rebundled;
		// confirm is true and the index is created here.
		return reassignInstancesWithoutConfidence(tempRebundleInfo, userId, false);
	}
	
	/**
	 * Software classification wrapper
	 */
	public static List<Long> reassignInstancesWithoutConfidenceForSoftwareClassification(Long userId, boolean confirm, boolean indexCreated,
	                                                                  String tempTableNameSuffix) throws SlmException {
		// Passes no list, so nothing is inserted: the suffixed table must already hold the rows,
		// and force skips the concurrency check.
		return reassignInstancesWithoutConfidence(null, userId, true, confirm, indexCreated, tempTableNameSuffix);
	}

	public static List<Long> reassignInstancesWithoutConfidence(List<TempUIRebundleInfoVO> tempRebundleInfo, Long userId, boolean force)
			throws SlmException {
		// An empty suffix leaves the base table name unchanged.
		return reassignInstancesWithoutConfidence(tempRebundleInfo, userId, force, true, false, "");
	}

	/**
	 * Returns the ids of product inventories that were changed concurrently; the list is empty
	 * once rebundling has run.
	 */
	private static List<Long> reassignInstancesWithoutConfidence(List<TempUIRebundleInfoVO> tempRebundleInfo, Long userId, boolean force,
	                                                             boolean confirm, boolean indexCreated, String tempTableNameSuffix)
			throws SlmException {
		
		TempUIRebundleInfoDAO triDAO = DAOFactory.getOrCreate(TempUIRebundleInfoDAO.class);

		// we can have situation the metric is not specified by the user
		// we have to set it to pre-selected value for the given release;
		// entries whose release has no default metric are dropped
		if (tempRebundleInfo != null) {
			ProductMetricDAO pDAO = DAOFactory.getOrCreate(ProductMetricDAO.class);
			Set<Long> releasesIds = new HashSet<Long>();
			for (TempUIRebundleInfoVO vo : tempRebundleInfo) {
				// A metric id of 0 marks an entry whose metric the user left unspecified; only
				// those releases are looked up.
				if (vo.getMetricId() == 0) {
					releasesIds.add(vo.getReleaseId());
				}
			}
			// Example: metric-0 entries for releases 5 and 9 with a map of {5→2} give the release
			// 5 entry metric 2 and put the release 9 entry on the remove list.
			Map<Long, Short> releaseIdWithDefaultMetricId = pDAO.getDefaultMetricsForReleases(releasesIds);
			List<TempUIRebundleInfoVO> toRemove = new LinkedList<TempUIRebundleInfoVO>();
			for (TempUIRebundleInfoVO vo : tempRebundleInfo) {
				if (vo.getMetricId() == 0) {
					if (releaseIdWithDefaultMetricId.containsKey(vo.getReleaseId())) {
						vo.setMetricId(releaseIdWithDefaultMetricId.get(vo.getReleaseId()));
					} else {
						toRemove.add(vo);
					}
				}
			}
			// Removing after the loop avoids changing the list while iterating it; note that the
			// caller's list itself is shortened.
			tempRebundleInfo.removeAll(toRemove);
		}

		// After filtering, the list may be empty, in which case nothing is inserted.
		if (tempRebundleInfo != null && !tempRebundleInfo.isEmpty()) {
			triDAO.insertTempNewRecords(tempRebundleInfo, tempTableNameSuffix);
		}

		// Callers that pass indexCreated true have already built the index on this suffixed table.
		if (!indexCreated) {
			triDAO.prepareIndex(tempTableNameSuffix);
		}
		triDAO.updateBranchInfo(tempTableNameSuffix);

		// Check for concurrent changes unless forced
		List<Long> notProcessedProdInvs = new ArrayList<Long>();
		// Returning early here means nothing is rebundled, excluded or audited for the whole
		// batch.
		if (!force) {
			notProcessedProdInvs = triDAO.getConcurrentlyUpdatedProdInvs(tempTableNameSuffix);
			if (notProcessedProdInvs.size() > 0) {
				return notProcessedProdInvs;
			}
		}

		String tableName = triDAO.getTableName().trim() + tempTableNameSuffix;
		
		// Flexpoint-related requests are created before rebundle runs, and the general requests
		// only after it.
		AggrPendingBO.createRequestsForRebundledProductsAssignedToFlexpoint(tableName);
		triDAO.rebundle(tempTableNameSuffix, confirm);
		triDAO.updateExcludedTargets(tempTableNameSuffix);
		// Audit rows are written only when a user id is known.
		if (userId != null) {
			triDAO.updateAuditTrail(userId, tempTableNameSuffix, confirm);
		}
        AggrPendingBO.createRequestsForRebundledProducts(tableName);

		return notProcessedProdInvs;
	}
	
}
