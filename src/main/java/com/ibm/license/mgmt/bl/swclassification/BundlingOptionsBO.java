/*
 * Finds bundling options for the instances selected under a session key. findCommonBranches walks
 * the DAO's row stream component by component, keeps the option keys found in every component and
 * gathers their branch ids. getBundlingOptionsForBranches puts those ids in a session temporary
 * table and queries the DAO by that table's name.
 */
package com.ibm.license.mgmt.bl.swclassification;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.swclassification.BundlingOptionsDAO;
import com.ibm.license.mgmt.dao.swclassification.BundlingOptionsDAO.BundlingOptionsVO;
import com.ibm.license.mgmt.dao.swclassification.BundlingOptionsDAO.SimpleBundlingOptionVO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class BundlingOptionsBO {

	private static final String CLASSNAME = BundlingOptionsBO.class.getName();

	static public List<BundlingOptionsVO> findAllBundlingOptions(Long entitledComputerGroupId) throws SlmException {
		BundlingOptionsDAO dao = DAOFactory.getOrCreate(BundlingOptionsDAO.class);
		return dao.findAllBundlingOptions(entitledComputerGroupId);
	}

	static public List<BundlingOptionsVO> findBundlingOptions(long sessionKey, 
			Long entitledComputerGroupId) 
			throws SlmException {

			final String METHOD =  "findBundlingOptions(long sessionKey)";
			
			Set<Long> branches = findCommonBranches(sessionKey);
			
			// Empty means no key matched every component, so no temporary table is created and no
			// query is run.
			if (branches.isEmpty()) {
				LT.debug(CLASSNAME, METHOD, "No bundling options was found for selected instances.");
				return new ArrayList<>();
			} else {
				return getBundlingOptionsForBranches(branches, entitledComputerGroupId);
			}
	}


	private static List<BundlingOptionsVO> getBundlingOptionsForBranches(Set<Long> branches, Long entitledComputerGroupId)
			throws SlmException {
		BundlingOptionsDAO dao = DAOFactory.getOrCreate(BundlingOptionsDAO.class);
		// Try-with-resources closes the table even if the query throws, and any SQLException is
		// turned into an SlmException.
		try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), branches)) {
			return dao.findBundlingOptionsForBranches(tmpTable.getTableName(),
					entitledComputerGroupId);
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	private static Set<Long> findCommonBranches(long sessionKey) 
			throws SlmException {
		
		BundlingOptionsDAO dao = DAOFactory.getOrCreate(BundlingOptionsDAO.class);
	
		// Holds one entry per option key, matched by the VO's equals/hashCode, mapping each
		// component id to the branch ids seen for that key.
		Map<SimpleBundlingOptionVO, Map<Long, Set<Long>>> cache = new HashMap<>();
		
		long currentComponent = -1;
		int numberOfComponents = 0;
		
		Iterator<SimpleBundlingOptionVO> iter = dao.simpleBundlingOptionsStream(sessionKey).iterator();
		
		while (iter.hasNext()) {
			var vo = iter.next();
			
			// Rows must arrive grouped by component; each change of id first prunes keys that
			// missed an earlier component, then counts one more component.
			if (vo.getComponentId() != currentComponent) {
				currentComponent = vo.getComponentId();
				
				// ignore branches for which not all component were matched in individual component
				removeNotFullyMatchedFromCache(cache, numberOfComponents);
				
				numberOfComponents++;
			}

			// After the first component, an empty cache means no key can be common to all
			// components, so the method returns early.
			boolean noCommonBranches = numberOfComponents > 1 && cache.isEmpty();
			
			// no common branches and some components already matched
			// conjunction can't be correct
			if (noCommonBranches) {
				return new HashSet<>();
			}

			Map<Long, Set<Long>> components = cache.getOrDefault(vo, new HashMap<>());

			// A key must already hold every earlier component to be kept; in the third component,
			// a key seen only in the first is skipped.
			if (components.size() < numberOfComponents - 1) {
				// branch can't be in every component, skip
				continue;
			} else {
				cache.putIfAbsent(vo, components);
				components.computeIfAbsent(currentComponent, branches -> new HashSet<>())
					.add(vo.getBranchId());
			}
		}
		return getCommonBranchesFromCache(cache, numberOfComponents);
	}

	/**
	 * Only entries covering every component count, and their branch ids are merged into one set.
	 * Example: component A gives k1 (branch 10) and k2 (branch 11), and B gives k1 (branch 20);
	 * only k1 spans both, so the result is {10, 20}.
	 */
	private static Set<Long> getCommonBranchesFromCache(Map<SimpleBundlingOptionVO, Map<Long, Set<Long>>> cache, int numberOfComponents) {
		return cache.values().stream()
				.filter(x -> x.size() == numberOfComponents)
				.map(x -> x.values())
				.flatMap(Collection::stream)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
		
	}
	
	/**
	 * Called before the count is bumped, so the first call, made with 0, removes nothing.
	 */
	private static void removeNotFullyMatchedFromCache(Map<SimpleBundlingOptionVO, Map<Long, Set<Long>>> cache, int numOfComponents) {
		cache.entrySet().removeIf(matches -> matches.getValue().size() < numOfComponents);
	}
}
