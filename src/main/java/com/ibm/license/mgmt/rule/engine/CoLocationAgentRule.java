/*
 * Applies the same-agent colocation rule: for every inventory instance, it records as a result
 * each release of a different component confirmed on the same agent (computer id) that is also one
 * of this component's catalog branches. The inherited execute first loads the excludes, then calls
 * initializeColocation to load confirmed instances per agent, skips the rule if none were found,
 * runs each instance, and finally calls cleanUp. Results whose component name matches a colocation
 * exclude are dropped by the inherited insertResult.
 */
package com.ibm.license.mgmt.rule.engine;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.dao.autobundling.RuleColocationDAO;
import com.ibm.license.mgmt.dao.autobundling.RuleColocationDAO.RuleColocationVO;
import com.ibm.license.mgmt.dao.autobundling.RuleColocationExcludeDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Colocation on the same agent rule.
 */
class CoLocationAgentRule extends AbstractColocationRule {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	/**
	 * Caps how many agent ids go into one DAO query.
	 */
	private static final int BUCKET_SIZE = 1000;
	private Map<Long,List<RuleColocationVO>> confirmedInstancesPerAgent = new TreeMap<Long,List<RuleColocationVO>>();

	/**	
	 * Constructs the rule by rule id.
	 */
	CoLocationAgentRule() {
		super("COLOC_AGT_RULE",RuleColocationExcludeDAO.ColocationExcludeRuleType.COLOCATION_AGENT);
	}
	
	@Override
	protected void initializeColocation(List<LimitedInventoryInstanceBean> inventoryBeanList) throws SlmException {
		Set<Long> agentIds = new HashSet<Long>();
		for(LimitedInventoryInstanceBean ib : inventoryBeanList) {
			agentIds.add(ib.getComputerId());
		}
		ArrayList<Long> agentIdsList = new ArrayList<>(agentIds);
		RuleColocationDAO colocDAO = DAOFactory.getOrCreate(RuleColocationDAO.class);
		// Clears any map left from an earlier execution before the new buckets are added.
		cleanUp();
		// With 2500 distinct agents, the buckets cover indexes [0,1000), [1000,2000) and
		// [2000,2500); the end index is clamped to the size.
		for (int startIndex = 0; startIndex < agentIds.size(); startIndex+=BUCKET_SIZE) {
			int endIndex = (startIndex + BUCKET_SIZE) > (agentIds.size()) ? agentIds.size() : startIndex + BUCKET_SIZE;
			
			Map<Long, Set<RuleColocationVO>> entryMap = 
					colocDAO.getConfirmedInstancesPerAgent(new HashSet<>(agentIdsList.subList(startIndex, endIndex)));
			
			// Each set is copied into a list. The agent ids come from a set, so buckets never
			// share a key and putAll never overwrites an earlier bucket's entry.
			Map<Long, List<RuleColocationVO>> resultMap = entryMap.entrySet().stream()
					.collect(Collectors.toMap(e -> e.getKey(), e -> new ArrayList<>(e.getValue())));
			confirmedInstancesPerAgent.putAll(resultMap);
		}
	}
	
	/**	
	 * @see com.ibm.license.mgmt.rule.engine.AbstractRule#skipInContext().
	 */
	@Override
	protected boolean skipInContext() throws SlmException {
		// The rule is skipped when no agent in the inventory has any confirmed instances.
		if( confirmedInstancesPerAgent.values().isEmpty() ) {
			return true;
		}
		return false;
	}

	/**	
	 * @see com.ibm.license.mgmt.rule.engine.AbstractRule#run(LimitedInventoryInstanceBean, CatalogResult).
	 */
	@Override
	protected void run(LimitedInventoryInstanceBean inventoryBean, CatalogResult catalogResult) throws SlmException {
		Long agentId = inventoryBean.getComputerId();
		List<RuleColocationVO> list = confirmedInstancesPerAgent.get(agentId);
		if(list != null && list.size() > 0) {
			Set<Long> branches = catalogResult.getBranchesForComponent(inventoryBean.getComponentId());
			if(branches != null && branches.size() > 0) {
				for(RuleColocationVO rcvo : list) {
					// only instances of other components on the same agent are considered
					if(inventoryBean.getComponentId() != rcvo.getComponentId()) {
						Long releaseId = rcvo.getReleaseId();
						// A colocated release counts only if it is already a catalog branch of
						// this instance's own component.
						if(branches.contains(releaseId)) {
							// This five-argument overload checks the colocation excludes against
							// the other component's name before inserting.
							insertResult(catalogResult, inventoryBean.getComponentId(), inventoryBean.getProductInventoryId(), releaseId.longValue(), rcvo.getComponentName());
						}
					}
				}
			}
		}
	}

	/**	
	 * @see com.ibm.license.mgmt.rule.engine.AbstractRule#cleanUp().
	 */
	@Override
	protected void cleanUp() {
		// Swaps in a new empty map, so the per-agent data is released after each run and cannot
		// carry over into the next one.
		this.confirmedInstancesPerAgent = new TreeMap<Long,List<RuleColocationVO>>();
	}

}
