/*
 * Drives the product inventory batch steps on the adm.prod_inv table and its derived tables.
 * Static methods fetch a ProductInventoryDAO, ProductInventoryDAOFixes or AggrPendingDAO from
 * DAOFactory and call it in a fixed order. Bulk changes to adm.prod_inv first call
 * DBUtility.lockTableTryMultipleTimes on the current DbAccess connection. commitData commits
 * through the shared transaction manager between steps that must be kept apart. Instances wrap one
 * ProductInventoryVO and pass every getter and setter through to it, so a BO built from a VO reads
 * and changes that same VO object.
 */
package com.ibm.license.mgmt.bl.swinventory;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.aggregation.AggrPendingDAO;
import com.ibm.license.mgmt.dao.swinventory.ProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.ProductInventoryDAO.ProductInventoryVO;
import com.ibm.license.mgmt.dao.swinventory.ProductInventoryDAOFixes;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ProductInventoryBO {

	private static final String CLASSNAME = ProductInventoryBO.class.getName();

	/**
	 * Backing record for every accessor below; it must be non-null before any getter or setter is
	 * called, or that call throws NullPointerException.
	 */
	private ProductInventoryVO vo;

	public ProductInventoryBO() {
		vo = new ProductInventoryVO();
	}

	/**
	 * Stores the given reference as is, so the caller and this BO share one VO and later changes
	 * through either are seen by both.
	 */
	public ProductInventoryBO(ProductInventoryVO vo) {
		this.vo = vo;
	}

	/**
	 * Replaces the wrapped VO with whatever the DAO returns for oid, dropping any values set on
	 * this instance before the call.
	 */
	public void load(long oid) throws SlmException {
		ProductInventoryDAO productInventoryDAO = DAOFactory.getOrCreate(ProductInventoryDAO.class);
		vo = productInventoryDAO.load(oid);
	}
	
	/**
	 * Locks adm.prod_inv and closes uninstalled components as of etlTime. Only when
	 * processScanTemplates reports a count above zero does it commit and then update scan template
	 * ids. With a count of zero or less, nothing is committed here and updateScanTemplateId is
	 * skipped.
	 */
	public static void closeUninstalledRecordsAndUpdateScanTemplateIdIfNeeded(Timestamp etlTime) throws SlmException {
		LT.enter(CLASSNAME, "closeUninstalledRecords");
		ProductInventoryDAO prodInvDAO = DAOFactory.getOrCreate(ProductInventoryDAO.class);
		
		// The lock is requested on the current connection before either DAO step changes the
		// table.
		DBUtility.lockTableTryMultipleTimes(DbAccess.getConnection(), " adm.prod_inv ", 3, true);
		LT.performanceInfo("ProductInventoryBO->closeUninstalledRecordsAndUpdateScanTemplateIdIfNeeded: about to closeUninstalledComponents");
		prodInvDAO.closeUninstalledComponents(etlTime);
		
		if (prodInvDAO.processScanTemplates() > 0) {
			// Commits the closing step before updateScanTemplateId runs, so the closed records are
			// kept even if that later update throws.
			commitData();
			LT.performanceInfo("ProductInventoryBO->closeUninstalledRecordsAndUpdateScanTemplateIdIfNeeded: about to updateScanTemplateId");
			prodInvDAO.updateScanTemplateId();
		}
		LT.exit(CLASSNAME, "closeUninstalledRecords");
	}
	
	/**
	 * Commits the shared transaction. A TransactionException is rethrown as an SlmException
	 * carrying the same error code and the text parameters of its implementation.
	 */
	private static void commitData() throws SlmException {
		try {
			TransactionManagerFactory.getTransactionManager().commit();
		} catch (TransactionException exc) {
			throw new SlmException(exc.getErrorCode(), exc.getImplementation().getTextParameters());
		}
	}
	
	/**
	 * Takes the same adm.prod_inv lock as the other bulk steps, then inserts or updates components
	 * for etlTime. This method makes no commit of its own.
	 */
	public static void insertOrUpdateRecords(Timestamp etlTime) throws SlmException{
		LT.enter(CLASSNAME, "insertOrUpdateRecords");
		ProductInventoryDAO prodInvDAO = DAOFactory.getOrCreate(ProductInventoryDAO.class);
		
		DBUtility.lockTableTryMultipleTimes(DbAccess.getConnection(), " adm.prod_inv ", 3, true);
		
		LT.performanceInfo("ProductInventoryBO: before insertOrUpdateRecords -> insertOrUpdateComponents");
		prodInvDAO.insertOrUpdateComponents(etlTime);
		
		LT.exit(CLASSNAME, "insertOrUpdateRecords");		
	}
	
	/**
	 * Passes beforeMerges straight to the DAO; unlike the steps that change inventory, it takes no
	 * table lock here.
	 */
	public static void refreashTablesAndIndexesStatistics(boolean beforeMerges) throws SlmException {
		LT.enter(CLASSNAME, "refreashTablesAndIndexesStatistics");
		ProductInventoryDAO prodInvDAO = DAOFactory.getOrCreate(ProductInventoryDAO.class);
		
		prodInvDAO.refreashTablesAndIndexesStatistics(beforeMerges);
		
		LT.exit(CLASSNAME, "refreashTablesAndIndexesStatistics");		
	}	
	
	/**
	 * Locks adm.prod_inv before the DAO processes reinstallations since lastInventoryExecTime, and
	 * returns the DAO's flag unchanged.
	 */
	public static boolean processReinstallations(Timestamp lastInventoryExecTime) throws SlmException{
		LT.enter(CLASSNAME, "processReinstallations");
		ProductInventoryDAO prodInvDAO = DAOFactory.getOrCreate(ProductInventoryDAO.class);
		
		DBUtility.lockTableTryMultipleTimes(DbAccess.getConnection(), " adm.prod_inv ", 3, true);
		boolean res = prodInvDAO.processReinstallations(lastInventoryExecTime);


		LT.exit(CLASSNAME, "processReinstallations");
		
		return res;
	}

	/**
	 * Runs ProductInventoryDAOFixes.runFixAfterCoconut between two info messages. If the fix
	 * throws, the completion message is never written.
	 */
	public static void runFixAfterCoconut() throws SlmException {
		String METHOD = "runFixAfterCoconut";

		LT.info(CLASSNAME, METHOD, "Starting fixing procedure for installaion paths.");
		ProductInventoryDAOFixes prodInvDAO = DAOFactory.getOrCreate(ProductInventoryDAOFixes.class);
		prodInvDAO.runFixAfterCoconut();
		LT.info(CLASSNAME, METHOD, "Fixing procedure for installaion paths completed successfully.");
	}

	/**
	 * Aggregation requests are created first, so if creating them throws, the
	 * ProductInventoryDAOFixes suppress fix never runs.
	 */
	public static void runFixForSuppressAfterHobbit() throws SlmException {
		String METHOD = "runFixForSuppressAfterHobbit";

		LT.info(CLASSNAME, METHOD, "Starting fixing procedure for suppresses.");
		AggrPendingDAO aggrPendingDAO = DAOFactory.getOrCreate(AggrPendingDAO.class);
		aggrPendingDAO.createRequestsForSuppressAfterHobbit();
		ProductInventoryDAOFixes prodInvDAO = DAOFactory.getOrCreate(ProductInventoryDAOFixes.class);
		prodInvDAO.runFixForSuppressAfterHobbit();
		LT.info(CLASSNAME, METHOD, "Fixing procedure for suppress data completed successfully.");
	}
	
	/**
	 * Does nothing on DB2. Otherwise it builds a temp table, fills it and removes duplicates from
	 * it, then fixes and deletes prod_inv rows, and finally drops the table. A commit follows
	 * every step, so each stage is durable before the next one reads it. A failure leaves the
	 * earlier stages committed and skips the drop at the end.
	 */
	public static void runFixForProdInvsPathHashesOnMSSQL() throws SlmException {
		String METHOD = "runFixForProdInvsPathHashesOnMSSQL";

		if (!DBTransformUtility.isDB2()) {
			LT.info(CLASSNAME, METHOD, "Starting fixing procedure for corrected prod_inv path hashes on MSSQL.");
			ProductInventoryDAOFixes prodInvDAO = DAOFactory.getOrCreate(ProductInventoryDAOFixes.class);
			
			prodInvDAO.createTempTableForFixMSSQLHashes();
			prodInvDAO.populateTempTableForFixMSSQLHashes();
			commitData();
			prodInvDAO.removeDuplicatesFromTempTableForFixMSSQLHashes();
			commitData();
			prodInvDAO.fixNewProdInvsForMSSQLHashes();
			commitData();
			prodInvDAO.deleteInvalidProdInvsForMSSQLHashes();
			commitData();
			prodInvDAO.dropTempTableForFixMSSQLHashes();
			commitData();
			
			LT.info(CLASSNAME, METHOD, "Fixing procedure for corrected prod_inv path hashes on MSSQL completed successfully.");
		}
	}
	
	/**
	 * As in runFixForSuppressAfterHobbit, aggregation requests for all products migrated from
	 * catalogless discovery are created before the DAO migration. If creating the requests throws,
	 * the migration does not start.
	 */
	public static void runCatatalogLessMigration() throws SlmException {
		String METHOD = "runCatatalogLessMigration";
		
		LT.info(CLASSNAME, METHOD, "Starting migration catalogless discovery.");
		AggrPendingDAO aggrPendingDAO = DAOFactory.getOrCreate(AggrPendingDAO.class);
		aggrPendingDAO.createRequestsForAllProductsMigratedFromCatalogless();

		ProductInventoryDAOFixes prodInvDAO = DAOFactory.getOrCreate(ProductInventoryDAOFixes.class);
		prodInvDAO.runCatatalogLessMigration();
		LT.info(CLASSNAME, METHOD, "Migration catalogless discovery completed successfully.");
}
	
	
	/**
	 * Delegates to the DAO with no table lock and no commit of its own.
	 */
	public static void updateBundleTypesAfterCatalogUpdate() throws SlmException {
		LT.enter(CLASSNAME, "updateBundleTypesAfterCatalogUpdate");
		ProductInventoryDAO prodInvDAO = DAOFactory.getOrCreate(ProductInventoryDAO.class);

		prodInvDAO.updateBundleTypesAfterCatalogUpdate();

		LT.exit(CLASSNAME, "updateBundleTypesAfterCatalogUpdate");		
	}

	
	/**
	 * Aggregation requests for rebundled inventories with deleted branches are created before the
	 * DAO processes closed branches at importTime.
	 */
	public static void processInventoryForClosedBranches(Timestamp importTime) throws SlmException {
		LT.enter(CLASSNAME, "processInventoryForClosedBranches");
		ProductInventoryDAO prodInvDAO = DAOFactory.getOrCreate(ProductInventoryDAO.class);
		
		AggrPendingBO.createRequestsForRebundledInvenoriesWithDeletedBranchesAfterCatalogUpdate();
		prodInvDAO.processInventoryForClosedBranches(importTime);
		
		LT.exit(CLASSNAME, "processInventoryForClosedBranches");		
	}

	/**
	 * Wraps each VO the DAO returns in a new BO that shares that VO, keeping the DAO's order. The
	 * list is presized to the result count, and an empty result gives an empty list. pathId is a
	 * Long, so null is passed through to the DAO unchanged.
	 */
	public static List<ProductInventoryBO> findByComputerComponentPathAndTime(long computerId, long componentId,
			Long pathId, Timestamp startTime, Timestamp endTime) throws SlmException {
		
		ProductInventoryDAO dao = DAOFactory.getOrCreate(ProductInventoryDAO.class);
		List<ProductInventoryVO> voList = dao.findByComputerComponentPathAndTime(computerId, componentId, pathId,
				startTime, endTime);
		List<ProductInventoryBO> boList = new ArrayList<ProductInventoryBO>(voList.size());
		
		for (ProductInventoryVO vo : voList) {
			boList.add(new ProductInventoryBO(vo));
		}
		
		return boList;
	}

	/**
	 * Delegates to the DAO and returns its id list unchanged.
	 */
	public static List<Long> confirmInstances(List<Long> prodInvsIdsToUpdate, Timestamp updateTime)
			throws SlmException {
		ProductInventoryDAO dao = DAOFactory.getOrCreate(ProductInventoryDAO.class);
		return dao.confirmInstances(prodInvsIdsToUpdate, updateTime);
	}

	/**
	 * Delegates to the DAO with no lock or commit of its own.
	 */
	public static void persistsTmpTableAndRefreshView() throws SlmException {
		ProductInventoryDAO dao = DAOFactory.getOrCreate(ProductInventoryDAO.class);
		dao.persistsTmpTableAndRefreshView();
	}
	
	/**
	 * Rebuilds the discovered software details table: drop, create, initial indexes, then update.
	 * Scan template propagation may follow. The last two steps filter out computers without an IP
	 * address or hostname and run the final update.
	 */
	public static void dropAndCreateDiscoveredSoftwareDetailsTable() throws SlmException {
		LT.performanceInfo("ProductInventoryBO: dropAndCreateDiscoveredSoftwareDetailsTable starting");
		ProductInventoryDAO dao = DAOFactory.getOrCreate(ProductInventoryDAO.class);
		// Clears the DAO's static processScanTemplatesCache before the rebuild, so no value cached
		// before this method is left in that field when processScanTemplates is called below.
		ProductInventoryDAO.processScanTemplatesCache = null;
		
		LT.performanceInfo("ProductInventoryBO: before dropAndCreateDiscoveredSoftwareDetailsTable -> dropDiscoveredSoftwareDetailsTable");
		dao.dropDiscoveredSoftwareDetailsTable();
		
		LT.performanceInfo("ProductInventoryBO: before dropAndCreateDiscoveredSoftwareDetailsTable -> createDiscoveredSoftwareDetailsTable");
		dao.createDiscoveredSoftwareDetailsTable();
		
		LT.performanceInfo("ProductInventoryBO: before dropAndCreateDiscoveredSoftwareDetailsTable -> createDiscoveredSoftwareDetailsTableInitialIndexes");
		dao.createDiscoveredSoftwareDetailsTableInitialIndexes();
		
		LT.performanceInfo("ProductInventoryBO: before dropAndCreateDiscoveredSoftwareDetailsTable -> updateDiscoveredSoftwareDetailsTable");
		dao.updateDiscoveredSoftwareDetailsTable();
		
		// Scan template tables are rebuilt and propagated into the details table only when
		// processScanTemplates returns a count above zero. Duplicates that the propagation can add
		// are removed as the last step of this branch.
		if (dao.processScanTemplates() > 0) {
			LT.performanceInfo("ProductInventoryBO: before dropAndCreateDiscoveredSoftwareDetailsTable -> dropScanTemplatesInventoryTable");
			dao.dropScanTemplatesInventoryTable();
			
			LT.performanceInfo("ProductInventoryBO: before dropAndCreateDiscoveredSoftwareDetailsTable -> createScanTemplatesInventoryTable");
			dao.createScanTemplatesInventoryTable();
			
			LT.performanceInfo("ProductInventoryBO: before dropAndCreateDiscoveredSoftwareDetailsTable -> createScanTemplatesInventoryTableIndex");
			dao.createScanTemplatesInventoryTableIndex();
			
			LT.performanceInfo("ProductInventoryBO: before dropAndCreateDiscoveredSoftwareDetailsTable -> updateScanTemplatesInventoryTable");
			dao.updateScanTemplatesInventoryTable();
			
			LT.performanceInfo("ProductInventoryBO: before dropAndCreateDiscoveredSoftwareDetailsTable -> populateDSDTableBasedOnScanTemplatesInventory");
			dao.populateDSDTableBasedOnScanTemplatesInventory();
			
			LT.performanceInfo("ProductInventoryBO: before dropAndCreateDiscoveredSoftwareDetailsTable -> removePotentialDuplicatesFromDSDTableAfterScanTemplatesPropagation");
			dao.removePotentialDuplicatesFromDSDTableAfterScanTemplatesPropagation();
		}
		
		// Runs in both branches and after any propagation, so rows added from scan templates are
		// filtered as well.
		LT.performanceInfo("ProductInventoryBO: before dropAndCreateDiscoveredSoftwareDetailsTable -> removeRecordsForComputersWithoutIPAddreesOrHostname");
		dao.removeRecordsForComputersWithoutIPAddreesOrHostname();
		
		LT.performanceInfo("ProductInventoryBO: before dropAndCreateDiscoveredSoftwareDetailsTable -> ultimateUpdateDiscoveredSoftwareDetailsTable");
		dao.ultimateUpdateDiscoveredSoftwareDetailsTable();
		
		LT.performanceInfo("ProductInventoryBO: dropAndCreateDiscoveredSoftwareDetailsTable() completed");
	}
	
	
	/**
	 * Returns the DAO's count of processed instances.
	 */
	public static long getNumberOfProcessedInstances() throws SlmException {
		LT.enter(CLASSNAME, "getNumberOfProcessedInstances");
		ProductInventoryDAO prodInvDAO = DAOFactory.getOrCreate(ProductInventoryDAO.class);
		
		LT.exit(CLASSNAME, "getNumberOfProcessedInstances");	
		return prodInvDAO.getNumberOfProcessedInstances();
	}
	
	
	/**
	 * These accessors pass straight through to the wrapped VO; the BO keeps no field values of its
	 * own.
	 */
	public long getId() {
		return vo.getId();
	}

	public long getComponentId() {
		return vo.getComponentId();
	}

	public void setComponentId(long componentId) {
		vo.setComponentId(componentId);
	}

	public long getBranchId() {
		return vo.getBranchId();
	}

	public void setBranchId(long branchId) {
		vo.setBranchId(branchId);
	}

	public Timestamp getStartTime() {
		return vo.getStartTime();
	}

	public void setStartTime(Timestamp startTime) {
		vo.setStartTime(startTime);
	}

	public Timestamp getEndTime() {
		return vo.getEndTime();
	}

	public void setEndTime(Timestamp endTime) {
		vo.setEndTime(endTime);
	}

	public short getBundleType() {
		return vo.getBundleType();
	}

	public void setBundleType(short bundleType) {
		vo.setBundleType(bundleType);
	}

	public long getPathId() {
		return vo.getPathId();
	}

	public void setPathId(long pathId) {
		vo.setPathId(pathId);
	}

	public long getVersionId() {
		return vo.getVersionId();
	}

	public void setVersionId(long versionId) {
		vo.setVersionId(versionId);
	}

	public Boolean getIsShared() {
		return vo.getIsShared();
	}

	public void setIsShared(Boolean isShared) {
		vo.setIsShared(isShared);
	}

	public short getConfidenceLevel() {
		return vo.getConfidenceLevel();
	}

	public void setConfidenceLevel(short confidenceLevel) {
		vo.setConfidenceLevel(confidenceLevel);
	}

	public String getBundleRules() {
		return vo.getBundleRules();
	}

	public void setBundleRules(String bundleRules) {
		vo.setBundleRules(bundleRules);
	}

	public Timestamp getLastModified() {
		return vo.getLastModified();
	}

	public void setLastModified(Timestamp lastModified) {
		vo.setLastModified(lastModified);
	}

	/**
	 * Embeds the wrapped VO's own string form.
	 */
	@Override
	public String toString() {
		return "ProductInventoryBO [vo=" + vo + "]";
	}

}
