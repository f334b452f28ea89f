package com.ibm.license.mgmt.rule.engine;

import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;
import java.util.Set;

/**
 *	Base class of the rules applied to inventory component instances.
 */
public abstract class AbstractRule {

	/**
	 * Subclasses fill in initialize, skipInContext, run and cleanUp; execute calls them in that
	 * order.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private static final String CLASS_NAME = AbstractRule.class.getName();
	
	protected final String ruleId;
	
	/**
	 * Construct Rule with rule id.
	 * @param ruleId rule id.
	 */
	protected AbstractRule(String ruleId) {
		this.ruleId = ruleId;
	}
	
	/**
	 * Main method of the rule.
	 * For each {@link LimitedInventoryInstanceBean} from the inventoryBeanList {@link #run(LimitedInventoryInstanceBean, CatalogResult)} method is called.  
	 * @param inventoryBeanList inventory instance list from which rule should take components instances.
	 * @param catalogResult for rule result.
	 * @throws SlmException in case of any problem during execution.
	 */
	public void execute(List<LimitedInventoryInstanceBean> inventoryBeanList, CatalogResult catalogResult) throws SlmException {
		LT.debug(CLASS_NAME, "execute", "RE: [" + ruleId + "] Starting initialization.");
		// Total time is measured from this point, so the final log line includes initialization.
		long ist = System.currentTimeMillis();
		// Initialization must come before skipInContext, because subclasses decide whether to skip
		// from the data loaded here.
		initialize(inventoryBeanList);
		LT.debug(CLASS_NAME, "execute", "RE: [" + ruleId + "] Initialization finished. Execution time: " +  (System.currentTimeMillis() - ist) + " ms.");
		// A skipped rule returns before cleanUp, so whatever initialize loaded stays held until
		// the next initialize replaces it.
		if ( skipInContext() ){
			return;
		}
		LT.debug(CLASS_NAME, "execute", "RE: [" + ruleId + "] Rule not skipped in current context.");
		LT.debug(CLASS_NAME, "execute", "RE: [" + ruleId + "] Started processing inventory instances.");
		long est = System.currentTimeMillis();
		// Each instance is handled on its own. An exception thrown by run also skips cleanUp.
		for(LimitedInventoryInstanceBean inventoryBean : inventoryBeanList) {
			run(inventoryBean, catalogResult);
		}
		cleanUp();
		long eet = System.currentTimeMillis();
		LT.debug(CLASS_NAME, "execute", "RE: [" + ruleId + "] Finished processing inventory instances. Execution time: " + (eet - est) + " ms.");
		LT.debug(CLASS_NAME, "execute", "RE: [" + ruleId + "] Total execution time: " + (eet - ist) + " ms.");
	}
	
	/**
	 * Inserts rule result to the catalog
	 * @param catalogResult - catalog
	 * @param ruleId - rule ID
	 * @param componentId - component ID
	 * @param productInventoryId - product inventory ID
	 * @param newReleaseId - new release ID
	 * @param metricId - metric ID
	 * @param groups - set of computers groups ID
	 */
	protected void insertResult(CatalogResult catalogResult, String ruleId, long componentId, long productInventoryId, long newReleaseId, short metricId, Set<Long> groups) {
		// With null groups, no per-group metric is recorded, and reads later fall back to the
		// default metric.
		catalogResult.insertResult(componentId, productInventoryId, newReleaseId, ruleId, metricId, groups);
		LT.trace(this.getClass().getName(), "insertResult", "RE: [" + this.ruleId + "] Insert result ruleId=" + ruleId + " prodInvId=" + productInventoryId + " newReleaseId=" + newReleaseId);
	}
	
	/**
	 * Inserts rule result to the catalog using {@link MetricType#AUTOMATIC_BUNDLING_RESERVED_ID}
	 * @param catalogResult
	 * @param componentId
	 * @param productInventoryId
	 * @param newReleaseId
	 */
	protected void insertResult(CatalogResult catalogResult, long componentId, long productInventoryId, long newReleaseId) {
		// Passes null groups, so only the rule bit is recorded and the metric stays the default.
		insertResult(catalogResult, ruleId, componentId, productInventoryId, newReleaseId, MetricType.AUTOMATIC_BUNDLING_RESERVED_ID.getId(), null);
	}
	
	/**
	 * Inserts rule result to the catalog using specific metric
	 * @param catalogResult
	 * @param componentId
	 * @param productInventoryId
	 * @param newReleaseId
	 * @param metricId
	 * @param groups
	 */
	protected void insertResult(CatalogResult catalogResult, long componentId, long productInventoryId, long newReleaseId, short metricId, Set<Long> groups) {
		insertResult(catalogResult, ruleId, componentId, productInventoryId, newReleaseId, metricId,groups );
	}
	
	/**
	 * 	Runs the single inventory instance rule.
	 * @param inventoryBean one instance of the component
	 * @param catalogResult catalog containing all other component instances with theirs possible releases.
	 * @throws SlmException in case of any problem during execution.
	 */
	protected abstract void run(LimitedInventoryInstanceBean inventoryBean, CatalogResult catalogResult) throws SlmException;
	
	/**
	 * Decides if rule should be skipped in current context.
	 * @return true if rule should be skipped.
	 */
	protected abstract boolean skipInContext() throws SlmException;

	/**
	 * Initializes the rule before execution.
	 * @param inventoryBeanList inventory instance list from which rule should take components instances.
	 * @throws SlmException in case of any problem during initialization.
	 */
	protected abstract void initialize(List<LimitedInventoryInstanceBean> inventoryBeanList) throws SlmException, SlmException;

	/**
	 * Frees the memory occupied while executing the rule for whole inventory instance list.
	 */
	protected abstract void cleanUp();

}
