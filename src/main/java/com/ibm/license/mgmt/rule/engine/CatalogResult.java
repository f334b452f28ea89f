package com.ibm.license.mgmt.rule.engine;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.dao.swinventory.BranchDAO;
import com.ibm.license.mgmt.dao.swinventory.BranchDAO.ShortenedBranchVO;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 	Part of catalog responsible for storing global and specific for component result data.
 * 
 */
public class CatalogResult {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	/**
	 * Maps component id to release id to result. A null inner value means the release is known but
	 * no rule has hit it yet.
	 */
	private Map<Long,Map<Long,ResultBranch>> branchesForComponentMap = new HashMap<Long,Map<Long,ResultBranch>>();
	private Map<Long,Long> defaultBranchMap = new HashMap<Long,Long>();
	
	private static Map<String,Integer> ruleMapping;
	private static Map<Integer,String> ruleMappingReverse;
	
	static {
		initializeMappings();
	}
	
	/**
	 * Loads catalog with proper branches for each inventory component instance.
	 * @param inventoryInstances components to be in the catalog.
	 * @throws SlmException if cannot get branches for components.
	 */
	public void loadCatalog(List<LimitedInventoryInstanceBean> inventoryInstances) throws SlmException {
		LT.trace(this.getClass().getName(), "loadCatalog", "Loading of catalog has started.");
		long st = System.currentTimeMillis();
		Set<Long> componentIds = new HashSet<Long>(inventoryInstances.size());
		for(LimitedInventoryInstanceBean iib : inventoryInstances) {
			componentIds.add(iib.getComponentId());
		}
		LT.debug(this.getClass().getName(), "loadCatalog", "Trying to load branches for inventory component instances.");		
		Map<Long,Set<ShortenedBranchVO>> branches = getDBBranches(componentIds);
		// The catalog holds only components the DAO returned branches for; inserts for any other
		// component are dropped.
		for(Long componentId : branches.keySet()) {
			Set<ShortenedBranchVO> set = branches.get(componentId);
			if(set != null) {
				Map<Long, ResultBranch> map = branchesForComponentMap.get(componentId);
				if( map == null ) {
					map = new HashMap<Long, ResultBranch>(set.size());
					branchesForComponentMap.put(componentId, map);
				}
				for(ShortenedBranchVO sbvo : set) {
					Long releaseId = sbvo.getReleaseId();
					// If several branches are marked default, the last one in set iteration order
					// wins.
					if(sbvo.isDefault()) {
						defaultBranchMap.put(componentId, releaseId);
					}
					// The value stays null until insertResult creates the ResultBranch on first
					// use.
					map.put(releaseId, null);
				}
			}
		}
		LT.trace(this.getClass().getName(), "loadCatalog", "Loading of catalog has ended sucessfully. (" + (System.currentTimeMillis() - st) + " ms)");
	}
	
	/**
	 * Gets release ids for specific component.
	 * @param componentId component id
	 * @return set of release ids for specific component
	 */
	public Set<Long> getBranchesForComponent(Long componentId) {
		Map<Long, ResultBranch> map = branchesForComponentMap.get(componentId);
		if( map != null ) {
			// Returns the live key set of the catalog map, not a copy. Returns null for an unknown
			// or cleaned component.
			return map.keySet();
		}
		return null;
	}
	public Map<Long,ResultBranch> getResultBranchesForComponent(Long componentId) {
		return branchesForComponentMap.get(componentId);
	}

	/**
	 * Get default product branch for component
	 * @param componentId -component ID
	 * @return default product release ID
	 */
	public Long getDefaultProductForComponent(Long componentId) {
		return defaultBranchMap.get(componentId);
	}
	
	/**
	 * Cleans catalog data of the component.
	 */
	public void cleanComponentData(Long componentId) {
		// Stores null rather than removing the entry, so later lookups and inserts for this
		// component see no branches and do nothing.
		branchesForComponentMap.put(componentId, null);
	}
	
	/**
	 * Inserts rule result to the catalog
	 * @param componentId
	 * @param productInventoryId
	 * @param newProductId
	 * @param ruleId
	 * @param metricId
	 * @param getComputerGroupsIds
	 */
	void insertResult(Long componentId, Long productInventoryId, Long newProductId, String ruleId, short metricId, Set<Long> getComputerGroupsIds) {
		Map<Long,ResultBranch> map = branchesForComponentMap.get(componentId);
		// Inserts for a component that is not loaded or has been cleaned are ignored without
		// notice.
		if(map != null) {
			ResultBranch resultBranch = map.get(newProductId);
			// A new ResultBranch is created only when a rule first records a result for this
			// release.
			if(resultBranch == null) {
				resultBranch = new ResultBranch();
				map.put(newProductId, resultBranch);
			}
			if (getComputerGroupsIds != null){
				resultBranch.setMetricIdForGroups(metricId, getComputerGroupsIds);
			}
			resultBranch.addRuleId(productInventoryId, ruleId);
		}
	}

	/**
	 * Inits rules mapping when the class is initialized
	 */
	private static void initializeMappings( ) {
		ruleMapping = new HashMap<String,Integer>(8);
		ruleMappingReverse = new HashMap<Integer,String>(8);
		// Numbering starts at 1, so bit 0 is never used: PN_RULE=1, COLOC_AGT_RULE=2,
		// COLOC_SYS_RULE=3, MIN_PATH_RULE=4, CATALOG_RULE=5, CB_RULE=6.
		int index = 1;
		ruleMapping.put("PN_RULE", index);
		ruleMappingReverse.put(index++, "PN_RULE");
		ruleMapping.put("COLOC_AGT_RULE", index);
		ruleMappingReverse.put(index++, "COLOC_AGT_RULE");
		ruleMapping.put("COLOC_SYS_RULE", index);
		ruleMappingReverse.put(index++, "COLOC_SYS_RULE");
		ruleMapping.put("MIN_PATH_RULE", index);
		ruleMappingReverse.put(index++, "MIN_PATH_RULE");
		ruleMapping.put("CATALOG_RULE", index);
		ruleMappingReverse.put(index++, "CATALOG_RULE");
		ruleMapping.put("CB_RULE", index);
		ruleMappingReverse.put(index++, "CB_RULE");
	}
	
	/**
	 * Get branches for specified components from DB
	 * @param componentIds
	 * @return Map of components ID with set of associated branches 
	 * @throws SlmException
	 */
	private static Map<Long,Set<ShortenedBranchVO>> getDBBranches(Set<Long> componentIds) throws SlmException {
		BranchDAO branchDAO = DAOFactory.getOrCreate(BranchDAO.class);

		return branchDAO.loadAllBranchesForComponents(componentIds);
	}

	/**
	 * Class containing results for component branch
	 * 
	 */
	public static class ResultBranch {
		// rule bits set per product inventory id
		private Map<Long,BitSet> resultMap = null;
		
		// map for metric id's for specific groups
		private Map<Long,Short> metricIdsForGroups = null;
		
		/**
		 * Method for setting group id to metric
		 * @param metric_id
		 * @param groupIds
		 */
		public void setMetricIdForGroups(short metric_id, Set<Long> groupIds) {
			if (metricIdsForGroups == null){
				metricIdsForGroups = new HashMap<Long,Short>();
			}
			// A later call overwrites the metric for any group that was already set.
			for (Long groupId : groupIds){
				metricIdsForGroups.put(groupId, metric_id);
			}
		}
		
		/**
		 * Get metricId for computer groups Ids. By default the {@link MetricType#AUTOMATIC_BUNDLING_RESERVED_ID} is used
		 * @param getComputerGroupsIds
		 * @return metricId
		 */
		public short getMetricIdForComputerGroups(long[] getComputerGroupsIds) {
			if (metricIdsForGroups != null){
				// Groups are checked in array order, and the first group with a recorded metric
				// decides the result.
				for (Long groupId: getComputerGroupsIds){
					if (metricIdsForGroups.containsKey(groupId)){
						return metricIdsForGroups.get(groupId);
					}
				}
			}
			
			return MetricType.AUTOMATIC_BUNDLING_RESERVED_ID.getId(); // default metric
		}

		/**
		 * Adds rule id to the result.
		 * @param productInventoryId component instance id
		 * @param ruleId new ruleId
		 */
		public void addRuleId(Long productInventoryId, String ruleId) {
			if(this.resultMap == null) {
				this.resultMap = new HashMap<Long,BitSet>();
			}
			BitSet set = this.resultMap.get(productInventoryId);
			if(set == null) {
				// The size is only an initial capacity; the real bit positions run from 1 to 6.
				set = new BitSet(ruleMapping.size());
				this.resultMap.put(productInventoryId,set);
			}
			// ruleId must be one of the mapped names. An unknown id gives null here, and unboxing
			// null in set() throws.
			Integer position = ruleMapping.get(ruleId);
			set.set(position);
		}

		/**
		 * Gets list of rule ids applied for specific component instance.
		 * @param productInventoryId component instance id. 
		 * @return All rule ids applied for specific component instance.
		 */
		public List<String> getRuleIds(Long productInventoryId) {
			// Returns null when no rule has been recorded for this instance, not an empty list.
			ArrayList<String> res = null;
			if(resultMap != null && resultMap.get(productInventoryId) != null ) {
				BitSet set = resultMap.get(productInventoryId);
				res = new ArrayList<String>();
				// Starts at 1 to match the mapping. For example, bits {2,5} give length 6, so i
				// runs 1..5 and the result is [COLOC_AGT_RULE, CATALOG_RULE].
				for ( int i=1; i<set.length(); i++ ) {
					if(set.get(i)) {
						res.add(ruleMappingReverse.get(i));
					}
				}
			}
			return res;
		}
	}

}
