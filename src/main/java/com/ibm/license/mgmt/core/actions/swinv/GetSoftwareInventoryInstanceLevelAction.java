/*
 * Loads one page of the software instances under a single catalog release and turns them into
 * panel beans. doAction first checks that the release exists, throws SlmException CODDB2002E if it
 * does not, and then defers to the parent's doAction. doValidatedAction, the parent's overridden
 * hook, may add the free-component exclusion to the filters and queries the business objects with
 * the parent's start, end and userId. It then maps each object to a bean, using a rule engine
 * created for that run. setReleaseId, and setFilters if filtering is wanted, must be called before
 * the action runs.
 */
package com.ibm.license.mgmt.core.actions.swinv;

import com.ibm.license.mgmt.beans.swinv.SoftwareInventoryInstanceLevelPanelBean;
import com.ibm.license.mgmt.bl.swinv.SoftwareInventoryInstanceLevelBO;
import com.ibm.license.mgmt.core.actions.bundle.AbstractSoftwareInventoryAction;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.rule.RuleEngineFacade;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Gets software inventory instance level data (software instances).
 *
 */
public class GetSoftwareInventoryInstanceLevelAction extends AbstractSoftwareInventoryAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Class name (used for logging purposes).
	 */
	private static final String CLASS_NAME = GetSoftwareInventoryInstanceLevelAction.class.getName();

	/**
	 * Id of release for which software instances are requested.
	 */
	private long releaseId;

	/**
	 * Filters.
	 */
	private SoftwareInventoryDetailsFilters filters;

	/**
	 * Result of this operation.
	 */
	private SoftwareInventoryInstanceLevelPanelBean[] beans;
	
	/**
	 * Rule engine facade object.
	 */
	private RuleEngineFacade ruleEngine;

	/**
	 * Release ID setter.
	 * @param releaseId New release ID.
	 */
	public void setReleaseId(long releaseId) {
		// The id defaults to 0 when this setter is never called, and doAction checks that id
		// against the release table.
		this.releaseId = releaseId;
	}

	/**
	 * Sets filters for software components/instances.
	 * @param filters New list of filters.
	 */
	public void setFilters(SoftwareInventoryDetailsFilters filters) {
		// The object passed in is later mutated, because doValidatedAction may add an exclusion
		// filter to it.
		this.filters = filters;
	}

	/**
	 * Getter for data (software instances).
	 * @return List of beans.
	 */
	public SoftwareInventoryInstanceLevelPanelBean[] getBeans() {
		// Stays null until doValidatedAction completes, and is an empty array when the query finds
		// no instances.
		return beans;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.license.mgmt.core.actions.bundle.AbstractSoftwareInventoryAction#doAction()
	 */
	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASS_NAME, "doAction");

		// A SQLException from the existence check is logged and rethrown as the same CODDB2002E
		// error as a missing release, so callers get one error for both cases.
		try {
			if (!DBUtility.checkIfRecordsExists("SAM.SOFTWARE_TITLE_RELEASES_PERSISTENT", releaseId)) {
				LT.info("Release with id " + releaseId + " was not found in software catalog in database.");
				throw new SlmException("CODDB2002E", new Object[] {"release", Long.toString(releaseId)});
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "doAction()", "An error occured while loading release with ID = " + releaseId + ", exception message: " + e.getMessage());
			throw new SlmException("CODDB2002E", new Object[] {"release", Long.toString(releaseId)});
		}

		// Reached only once the release row is known to exist.
		super.doAction();

		LT.exit(CLASS_NAME, "doAction");
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.license.mgmt.core.actions.bundle.AbstractSoftwareInventoryAction#doValidatedAction()
	 */
	@Override
	protected void doValidatedAction() throws SlmException {
		LT.enter("GetSoftwareInventoryInstanceLevelAction", "doValidatedAction");


		// The exclusion filter is added only when the property "excludeFreeComponentsOnISC" is
		// "true" in any letter case. Otherwise filters stay as the caller set them, possibly null.
		String name = SlmSystem.getInstance().getProperty("excludeFreeComponentsOnISC");
		if (name != null && name.toLowerCase(Locale.US).equals("true")) {
			// Creating the filters object here lets the exclusion apply even when the caller set
			// no filters.
			if (filters == null) {
				filters = new SoftwareInventoryDetailsFilters();
			}
			filters.addFilter("exclude_free_filter", "true");
		}

		// A new facade is created for each run, and it must exist before translation because
		// translateBoToBean decodes bundle rules with it.
		ruleEngine = RuleEngineFacade.newInstance();
		List<SoftwareInventoryInstanceLevelBO> list;
		// The paging bounds and userId come from the parent class, while releaseId selects which
		// release's instances are returned.
		list = SoftwareInventoryInstanceLevelBO.findInstances(getStart(), getEnd(), releaseId, filters, userId);
		beans = translateBoListToBeans(list);

		LT.exit("GetSoftwareInventoryInstanceLevelAction", "doValidatedAction");
	}

	/**
	 * Translates list of BO objects to bean objects.
	 * @param list List of objects to translate.
	 * @return Array of beans.
	 */
	private SoftwareInventoryInstanceLevelPanelBean[] translateBoListToBeans(List<SoftwareInventoryInstanceLevelBO> list) {
		List<SoftwareInventoryInstanceLevelPanelBean> beanList = new ArrayList<>();

		// Beans are added in the order the query returned the business objects, so the array keeps
		// that order.
		for (SoftwareInventoryInstanceLevelBO softwareInventoryBO : list) {
			beanList.add(translateBoToBean(softwareInventoryBO));
		}

		// Passing a zero-length array lets toArray allocate an array of the right size, and an
		// empty list gives an empty array rather than null.
		return beanList.toArray(new SoftwareInventoryInstanceLevelPanelBean[0]);
	}

	/**
	 * Translates BO object to bean.
	 * @param bo BO object to be translated.
	 * @return Bean.
	 */
	private SoftwareInventoryInstanceLevelPanelBean translateBoToBean(SoftwareInventoryInstanceLevelBO bo) {
		SoftwareInventoryInstanceLevelPanelBean bean = new SoftwareInventoryInstanceLevelPanelBean();

		bean.setSoftwareName(bo.getSoftwareName());
		bean.setHostName(bo.getHostName());
		bean.setConfidence(bo.getConfidence());
		// The combined bundle-rules value from the business object becomes a map of ids, decoded
		// by this run's rule engine.
		Map<String, String> rules = ruleEngine.decodeCombinedRulesIntoIds(bo.getBundleRules());
		bean.setBundleRules(rules);
		bean.setServerName(bo.getServerName());
		bean.setPath(bo.getPath());
		bean.setExclusionReason(bo.getExclusionReason());
		bean.setExclusionComment(bo.getExclusionComment());
		bean.setUpdateTime(bo.getUpdateTime());
		bean.setConfirmed(bo.isConfirmed());
		bean.setSimple(bo.isSimple());
		// The business object's deleted flag is exposed on the bean as agentDeleted.
		bean.setAgentDeleted(bo.isDeleted());
		bean.setPvuPerCore(bo.getPvuPerCore());
		bean.setProcessorFullName(bo.getProcessorFullName());
		bean.setCharged(bo.isCharged());
		bean.setProdInvId(bo.getProdInvId());
		bean.setOsVersion(bo.getOsVersion());
		// The row count is copied from each business object, not taken from the size of this page.
		bean.setNmbOfAllRows(bo.getNmbOfAllRows());
		bean.setDuplicatedAgent(bo.isDuplicatedAgent());
		bean.setStartDate(bo.getStartDate());
		bean.setEndDate(bo.getEndDate());

		return bean;
	}
}
