package com.ibm.license.mgmt.rule.engine;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.dao.autobundling.RuleColocationExcludeDAO;
import com.ibm.license.mgmt.dao.autobundling.RuleColocationExcludeDAO.ColocationExcludeRuleType;
import com.ibm.license.mgmt.dao.autobundling.RuleColocationExcludeDAO.ColocationExcludeVO;
import com.ibm.license.mgmt.util.EqualsUtil;
import com.ibm.license.mgmt.util.HashCodeUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.List;

/**
 *	Abstract colocation rule.
 */
abstract class AbstractColocationRule extends AbstractRule {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Starts empty so insertResult can loop over it before initialize runs; initialize replaces it
	 * on every execution.
	 */
	List<ColocationExcludeVO> excludes = new ArrayList<ColocationExcludeVO>();
	ColocationExcludeRuleType excludeRuleType;

	/**	
	 * Constructs the rule by rule id and exclude rule type.
	 */
	AbstractColocationRule(String ruleId, ColocationExcludeRuleType excludeRuleType) {
		super(ruleId);
		this.excludeRuleType = excludeRuleType;
	}

	/**	
	 * @see com.ibm.license.mgmt.rule.engine.AbstractRule#initialize(List).
	 */
	@Override
	protected void initialize(List<LimitedInventoryInstanceBean> inventoryBeanList) throws SlmException {
		// Excludes are loaded before initializeColocation so that any result it inserts is already
		// filtered.
		RuleColocationExcludeDAO exclDAO = DAOFactory.getOrCreate(RuleColocationExcludeDAO.class);
		excludes = exclDAO.getExcludesForRule(excludeRuleType);
		
		initializeColocation(inventoryBeanList);
	}

	protected abstract void initializeColocation(List<LimitedInventoryInstanceBean> inventoryBeanList) throws SlmException;
	
	/**
	 * Inserts data into the catalog result only if {@code componentName} does not match any colocation exclude
	 * @param catalogResult for the result
	 * @param componentId main component's id
	 * @param productInventoryId product inventory id
	 * @param newReleaseId the new release id
	 * @param componentName the name of component
	 * @return {@code true} if the result was added
	 */
	protected boolean insertResult(CatalogResult catalogResult, long componentId, long productInventoryId, long newReleaseId, String componentName) {
		// A null or empty component name is never excluded, so the result is always inserted in
		// that case.
		boolean insert = true;
		
		if (componentName != null && componentName.length() > 0) {
			// The first matching exclude decides the outcome; the remaining excludes are not
			// checked.
			for (ColocationExcludeVO exclude : excludes) {
				if (exclude.isExcludeApplicableToComponentName(componentName)) {
					insert = false;
					LT.debug(this.getClass().getName(), "insertResult", "Colocation exclude: " + exclude + " prevents adding releaseId:" + newReleaseId
							+ " to results for prod_inv_id:" + productInventoryId + " and component name:" + componentName);
					break;
				}
			}
		}

		if (insert) {
			insertResult(catalogResult, componentId, productInventoryId, newReleaseId);
		}
		return insert;
	}
	
	
	/**
	 * Two components are equal only when both the id and the name match, and hashCode uses the
	 * same pair.
	 */
	protected static class ColocationComponent {
		private final long id;
		private final String name;

		public ColocationComponent(long id, String name) {
			super();
			this.id = id;
			this.name = name;
		}
		@Override
		public int hashCode() {
			int seed = 23;
			seed = HashCodeUtil.hash(seed, id);
			seed = HashCodeUtil.hash(seed, name);
			return seed;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj){
				return true;
			}
			if ( !(obj instanceof ColocationComponent) ) return false;
			final ColocationComponent other = (ColocationComponent) obj;
			return id == other.id && EqualsUtil.areEqual(this.name, other.name );
		}

		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}
}
