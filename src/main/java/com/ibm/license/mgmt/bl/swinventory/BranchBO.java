package com.ibm.license.mgmt.bl.swinventory;

import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.catalog.ComponentDAO;
import com.ibm.license.mgmt.dao.swinventory.BranchDAO;
import com.ibm.license.mgmt.dao.swinventory.BranchFullDAO;
import com.ibm.license.mgmt.dao.swinventory.MovedComponentsDAO;
import com.ibm.license.mgmt.dao.swinventory.TempBranchDAO;
import com.ibm.license.mgmt.dao.swinventory.TempBranchWithMetricDAO;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Business object wrapping a single branch row. Its static methods maintain the branch and full
 * branch tables.
 */
public class BranchBO extends BO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private static final String CLASSNAME = BranchBO.class.getSimpleName();

	private BranchDAO.BranchVO vo = null;

	public BranchBO(BranchDAO.BranchVO vo) {
		this.vo = vo;
	}

	public static BranchBO findById(long id) throws SlmException {
		BranchDAO branchDAO = DAOFactory.getOrCreate(BranchDAO.class);
		return new BranchBO(branchDAO.findById(id));
	}

	public static List<BranchBO> findByIds(List<Long> ids) throws SlmException {
		BranchDAO branchDAO = DAOFactory.getOrCreate(BranchDAO.class);
		List<BranchBO> result = new ArrayList<BranchBO>();
		for (BranchDAO.BranchVO vo : branchDAO.findByIds(ids)) {
			result.add(new BranchBO(vo));
		}
		return result;
	}

	public static Map<Long, Set<Long>> findAllCustomReleasesPerComponent()
			throws SlmException {
		return DAOFactory.getOrCreate(BranchDAO.class)
				.findAllCustomReleasesPerComponent();
	}

	/**
	 * @throws SlmException
	 */
	public static void removeDeletedBranched() throws SlmException {
		DAOFactory.getOrCreate(BranchDAO.class).removeDeletedBranched();
	}
	
	/**
	 * Updates the branches of changed components, and optionally all branches
	 * in the full branch table.
	 * **/
	public static void updateBranches( Timestamp lastExecTime, Timestamp lastImportedCatalogTime, boolean allBranches) throws SlmException
	{
		LT.entry(CLASSNAME, "updateBranches");

		Set<Long> components = null;
		if (allBranches) {
			// update all branches; for this we need full branch table
			BranchFullDAO branchFullDAO = DAOFactory.getOrCreate(BranchFullDAO.class);
			branchFullDAO.prepareTable();

			components = getUpdatedComponents(lastExecTime, lastImportedCatalogTime, allBranches,
					    DAOFactory.getOrCreate(BranchFullDAO.class));
			updateBranchesInternal(lastImportedCatalogTime, allBranches, components);
			commitData();
		}

		// then update the known branches in the main branch table
		components = getUpdatedComponents(lastExecTime, lastImportedCatalogTime, false,
				DAOFactory.getOrCreate(BranchDAO.class));

		updateBranchesInternal(lastImportedCatalogTime, false, components);
		LT.exit(CLASSNAME, "updateBranches");
	}
	

	/**
	 * No catalog import time is passed, so discovered components are loaded as on a first run.
	 * Deleted branches are not marked, and custom branches of moved components are not imported.
	 */
	public static void updateBranches( Timestamp lastExecTime, Set<Long> components) throws SlmException
	{
		LT.entry(CLASSNAME, "updateBranches");
		Set<Long> allComponents = getUpdatedComponents(lastExecTime, null, false,
				DAOFactory.getOrCreate(BranchDAO.class));

		// add the additionally provided components
		allComponents.addAll(components);
		updateBranchesInternal(null, false, allComponents);
		LT.exit(CLASSNAME, "updateBranches");
	}

	/**
	 * Rebuilds the branches of the given components through temporary tables
	 * and merges them into either the main branch table or the full branch
	 * table (when allBranches is set).
	 **/
	private static void updateBranchesInternal(Timestamp lastImportedCatalogTime, boolean allBranches,
					Set<Long> components) throws SlmException {
		LT.entry(CLASSNAME, "updateBranchesInternal");

		TempBranchDAO tmpBranchDAO = DAOFactory.getOrCreate(TempBranchDAO.class);
		
		// update branch table or branch full one
		BranchDAO branchDAO = allBranches ? DAOFactory
				.getOrCreate(BranchFullDAO.class) : DAOFactory
				.getOrCreate(BranchDAO.class);		
		
		// The temp table starts empty on every call. The commit separates its re-creation from the
		// data moves that follow.
		tmpBranchDAO.dropTable();
		tmpBranchDAO.prepareTable(); 
		commitData();

		// move the branches of the given components into the temp table
		tmpBranchDAO.moveBranches(components);
		tmpBranchDAO.mergeLongBranches(components);

		tmpBranchDAO.moveCustomBranches();

		// If we have a valid last imported catalog time,
		// we look for components that were moved and we'll 
		// import the custom branches that have been saved before
		if (lastImportedCatalogTime != null) {
			MovedComponentsDAO movedComponentsDAO = 
					DAOFactory.getOrCreate(MovedComponentsDAO.class);
			movedComponentsDAO.moveCustomBranchesFromOldComponentsIntoTempBranch();
		}

		// will generate required temp indices
		tmpBranchDAO.createTempBranchIndexes();

		tmpBranchDAO.updateComplex();

		// default branches are based on release GUID or release ID depending on this control value
		String versionNeverBeforeIceberg = ControlBO.getValue("VERSION_NEVER_BEFORE_ICEBERG");
		// Any other value, or a missing control value, selects release ID.
		if (versionNeverBeforeIceberg != null && versionNeverBeforeIceberg.equalsIgnoreCase("true")) {
			LT.debug("Default branches created based on RELEASE GUID.");
			tmpBranchDAO.updateDefault(true);
		} else {
			LT.debug("Default branches created based on RELEASE ID.");
			tmpBranchDAO.updateDefault(false);
		}
		
		// make sure we have all temp tables populated before any
		// operations towards branch, branchfull, etc are executed
		commitData();

		// Update temp metric branch data
		TempBranchWithMetricDAO tmpBranchDAOWithMetrics = DAOFactory.getOrCreate(TempBranchWithMetricDAO.class);
		
		tmpBranchDAOWithMetrics.dropTable();
		tmpBranchDAOWithMetrics.prepareTable();
		commitData();
		tmpBranchDAOWithMetrics.moveBranches();
		
		tmpBranchDAOWithMetrics.updateComplex();
		
		commitData();			

		// First we drop the temp branch without metric, since we are done with it, 
		// then we lock the table that will be updated
		// and will execute the logic for importing components and branches
		tmpBranchDAO.dropTable();

		// This takes a share lock, with up to three attempts, on whichever table branchDAO
		// targets, the full or the main one.
		DBUtility.lockTableTryMultipleTimes(DbAccess.getConnection(), branchDAO.getTableName(), 3, true,
                                            DBUtility.LockMode.SHARE);

		// import components
		branchDAO.mergeNewDiscoveredComponents();
		// Branches are marked deleted only when a catalog import time is given.
		if (lastImportedCatalogTime != null)
		{
			branchDAO.markDeletedBranches();
		}

		Set<Long> simpleComponentIds = branchDAO.findSimpleComponentIdsForCustomBranches();
		for (Long compId: simpleComponentIds)
		{
			// Product inventories are converted only when the main table is updated. The
			// full-table pass changes branch flags only.
			changeSimpleComponentIntoComplexWithInstances(branchDAO, compId, !allBranches);
		}

		// The metric temp table is dropped only after the merge and the simple-to-complex
		// conversions are done.
		tmpBranchDAOWithMetrics.dropTable();
		commitData();

		branchDAO.populateIBMIDs();

		LT.exit(CLASSNAME, "updateBranchesInternal");
	}

	// adds components that were reported as discovered
	// adds components that have new custom branches
	// if the last catalog import date is specified we also add the current components
	private static Set<Long> getUpdatedComponents(Timestamp lastExecTime, Timestamp lastImportedCatalogTime,
			boolean allBranches, BranchDAO branchDAO) throws SlmException {
		Set<Long> components = null;
		if (allBranches) {
			// all components from catalog
			ComponentDAO componentDAO = DAOFactory.getOrCreate(ComponentDAO.class);
			components = componentDAO.getIdsOfAllComponents();
		} else {
			// in case last import date is null we need to load discovered_components
			// as we consider that the ETL is run the first time
			components = branchDAO.getDiscoveredComponents(lastExecTime, lastImportedCatalogTime == null);

			// get components with new custom branches
			components.addAll(branchDAO.getComponentsWithNewCustomBranches(lastExecTime));

			// get current components
			if (lastImportedCatalogTime != null) {
				Set<Long> currentComponents = branchDAO.getCurrentComponents();
				components.addAll(currentComponents);
			}
		}

		return components;
	}

	/**
	 * Branches are marked complex first. Instances are moved only when updateProdInv is set, in
	 * two steps, the second covering catalog-less ones.
	 */
	public static void changeSimpleComponentIntoComplexWithInstances(BranchDAO branchDAO,
			Long compId, boolean updateProdInv) throws SlmException
	{
		
		branchDAO.markBranchesComplex(compId);
		if (updateProdInv)
		{
			branchDAO.updateProdInvsFromSimpleToComplex(compId);
			branchDAO.updateProdInvsFromSimpleToComplexCatalogLess(compId);
		}
		
	}

	public long getOid() {
		return vo.getOid();
	}

	public long getComponentId() {
		return vo.getComponentId();
	}

	public long getReleaseId() {
		return vo.getReleaseId();
	}

	public long getProductId() {
		return vo.getProductId();
	}

}
