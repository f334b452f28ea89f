/*
 * Computes the bundling options common to several product inventory instances. doAction loads the
 * requested instances, throws if any id is missing, and removes and counts the instances flagged
 * as shared. It then either reads common bundlings from BranchDAO, when
 * blockUiBundlingComputations is "true", or runs the rule engine over all instances. In the rule
 * engine case it intersects the options of each result by release id and widens a min/max
 * confidence interval per release. The surviving releases become beans with catalog name, version
 * and license type, sorted by BUNDLING_OPTION_COMPARATOR.
 */
package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.beans.BundlingOptionBean;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.autobundling.InventoryInstanceBean;
import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitleReleasesDAO;
import com.ibm.license.mgmt.dao.swinventory.BranchDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.rule.RuleConfidenceBean;
import com.ibm.license.mgmt.rule.RuleEngineFacade;
import com.ibm.license.mgmt.rule.RuleEngineResult;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetBundlingOptionsForMultipleComponentsAction extends GetAbstractBundlingOptionsAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = GetBundlingOptionsForMultipleComponentsAction.class
			.getName();

	/**
	 * Orders by max confidence descending, then min confidence descending, then release name and
	 * version ascending. For example, (max 90, min 40) sorts before (max 90, min 20), which sorts
	 * before (max 80, min 80).
	 */
	private static final Comparator<BundlingOptionBean> BUNDLING_OPTION_COMPARATOR = new Comparator<BundlingOptionBean>() {
		public int compare(BundlingOptionBean bean1, BundlingOptionBean bean2) {
			int result = 0;
			result = Short.valueOf(bean2.getMaxConfidenceLevel()).compareTo(
			    bean1.getMaxConfidenceLevel());
			if (0 == result) {
				result = Short.valueOf(bean2.getMinConfidenceLevel()).compareTo(
				    bean1.getMinConfidenceLevel());
			}
			if (0 == result) {
				result = bean1.getReleaseName().compareTo(bean2.getReleaseName());
			}
			if (0 == result) {
				result = bean1.getReleaseVersion().compareTo(bean2.getReleaseVersion());
			}
			return result;
		}
	};

	private long[] prodInvId;
	
	private long reportGroupId;
	
	/**
	 * Assigned only when validation finds missing ids; it then holds those ids in request order.
	 */
	private long[] notProcessedRecords = null;
	
	/**
	 * Holds the number of instances removed as shared in the last doAction. Any positive count
	 * marks every produced option as shared.
	 */
	private int numberOfSharedInstances = 0;
	
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");
		SoftwareTitleReleasesDAO strDAO = (SoftwareTitleReleasesDAO) DAOFactory
				.getOrCreate(SoftwareTitleReleasesDAO.class);
		List<LimitedInventoryInstanceBean> inventory = new ArrayList<LimitedInventoryInstanceBean>();
		ExtendedProductInventoryDAO prodInvDAO = (ExtendedProductInventoryDAO) DAOFactory
				.getOrCreate(ExtendedProductInventoryDAO.class);
		List<ExtendedProductInventoryDAO.ExtendedProductInventoryVO> prodInvs = prodInvDAO.loadAll(CollectionUtils
				.toSet(prodInvId));
		
		// Runs before shared instances are removed. Removing them first would drop their oids from
		// the loaded list, and they would be reported as missing.
		validateProdInvExistence(prodInvs);
		
		// prodInvs is pruned in place, so shared instances reach neither the BranchDAO query nor
		// the rule engine.
		numberOfSharedInstances = removeSharedInstancesFromList(prodInvs);
		boolean isShared = numberOfSharedInstances > 0;
		
		if (SlmSystem.getInstance().getProperty("blockUiBundlingComputations", "false").equalsIgnoreCase("true")) {
			Set<Long> releaseIds = new HashSet<Long>();
			Set<Long> componentIds = new HashSet<Long>();
			for (ExtendedProductInventoryDAO.ExtendedProductInventoryVO vo : prodInvs) {
				releaseIds.add(vo.getReleaseId());
				componentIds.add(vo.getComponentId());
			}
			BranchDAO branchDAO = (BranchDAO) DAOFactory.getOrCreate(BranchDAO.class);
			List<BundlingOptionBean> bundlingsForComponents = branchDAO
			    .findAllCommonBundlingsForComponents(componentIds, releaseIds, isShared, null);
			bundlingOptions = bundlingsForComponents.toArray(new BundlingOptionBean[bundlingsForComponents
			    .size()]);
		} 
		else {
			for (ExtendedProductInventoryDAO.ExtendedProductInventoryVO prodInvVO : prodInvs) {
				InventoryInstanceBean bean = new InventoryInstanceBean(prodInvVO.getOid(),
				    prodInvVO.getComponentId(), prodInvVO.getComputerId(), prodInvVO.getReleaseId(),
				    prodInvVO.getBranchId(), prodInvVO.getLastModified(), prodInvVO.getConfidenceLevel(),
				    prodInvVO.getPath(), prodInvVO.getHostname(), reportGroupId, prodInvVO
				        .getFlexpointBundleId());

				inventory.add(bean);
			}

			RuleEngineFacade ruleEngineFacade = RuleEngineFacade.newInstance();
			List<RuleEngineResult> confidenceLevels = ruleEngineFacade
					.computeTargetProductsForInstances(inventory);

			if (confidenceLevels != null && confidenceLevels.size() > 0) {
				Map<Long, ConfidenceLevelInterval> options = null;
				for (RuleEngineResult result : confidenceLevels) {
					List<RuleConfidenceBean> optionBeans = result.getBundligOptionsWithConfidence();
					// Prunes the engine's list in place against the current releases of all
					// instances, not just the one this result belongs to.
					removeAlreadyUsedProducts(optionBeans, inventory);
					// The first result seeds the map; each later result can only keep or remove
					// its keys.
					if (options == null) {
						options = getConfLevelsFromBundlingOptionsBeans(optionBeans);
					} else {
						Map<Long, ConfidenceLevelInterval> currentOptions = getConfLevelsFromBundlingOptionsBeans(optionBeans);
						Iterator<Long> iter = options.keySet().iterator();
						while (iter.hasNext()) {
							Long prodId = iter.next();
							// A release missing from the current result is dropped, so only
							// releases offered for every instance survive. For a kept release, a
							// lower current min replaces the stored min; otherwise a higher
							// current max replaces the stored max. For example, stored [50,50]
							// with current 30 becomes [30,50], and a later current 70 makes it
							// [30,70].
							ConfidenceLevelInterval cli = currentOptions.get(prodId);
							if (null == cli) {
								iter.remove();
								continue;
							} else if (options.get(prodId).getMinLevel() > cli.getMinLevel()) {
								options.get(prodId).setMinLevel(cli.getMinLevel());
							} else if (options.get(prodId).getMaxLevel() < cli.getMaxLevel()) {
								options.get(prodId).setMaxLevel(cli.getMaxLevel());
							}
						}
					}

					// Stopping early is safe because later results can only remove keys, never add
					// them.
					if (options.isEmpty()) {
						LT.info("There are no common bundling options for given instances");
						break;
					}
				}

				// options is never null here, since the first loop pass always assigns a map.
				List<BundlingOptionBean> list = new LinkedList<BundlingOptionBean>();
				Set<Long> resultOptionsReleaseIds = new HashSet<Long>();
				for (Long prodId : options.keySet()) {
					SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO strVO = (SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO) strDAO
							.load(prodId);
					BundlingOptionBean boBean = new BundlingOptionBean();
					boBean.setReleaseId(prodId);
					boBean.setReleaseVersion(strVO.getRelease());
					boBean.setReleaseName(strVO.getName());
					boBean.setMinConfidenceLevel(options.get(prodId).getMinLevel());
					boBean.setMaxConfidenceLevel(options.get(prodId).getMaxLevel());
					boBean.setShared(isShared);
					resultOptionsReleaseIds.add(prodId);
					list.add(boBean);
				}
				bundlingOptions = list.toArray(new BundlingOptionBean[list.size()]);
				// License types are filled before sorting; fillLicenseValue works per bean and
				// does not depend on order.
				fillLicenseValue(resultOptionsReleaseIds);
				Arrays.sort(bundlingOptions, BUNDLING_OPTION_COMPARATOR);

			} else {
				// A null or empty engine result gives an empty array rather than leaving
				// bundlingOptions unassigned.
				bundlingOptions = new BundlingOptionBean[0];
			}
		}
		LT.exit(CLASSNAME, "doAction");
	}

	/**
	 * Collects the oids that were loaded and checks each requested id, so duplicate ids in the
	 * request are each checked and logged. Missing ids are stored in notProcessedRecords and
	 * reported in an SlmException with code CODDB2002E.
	 */
	private void validateProdInvExistence(
			List<ExtendedProductInventoryDAO.ExtendedProductInventoryVO> foundVOList)
			throws SlmException {
		Set<Long> foundIds = new HashSet<Long>();
		for (ExtendedProductInventoryDAO.ExtendedProductInventoryVO vo : foundVOList) {
			foundIds.add(vo.getOid());
		}
		List<Long> notProcessedProdInvs = new ArrayList<Long>();
		for (int i = 0; i < prodInvId.length; i++) {
			if (!foundIds.contains(prodInvId[i])) {
				LT.error("Instance with ID=" + prodInvId[i] + " does not exist in DB.");
				notProcessedProdInvs.add(prodInvId[i]);
			}
		}
		if (notProcessedProdInvs.size() > 0) {
			setNotProcessedRecordsArray(notProcessedProdInvs);
			throw new SlmException("CODDB2002E",
					new Object[] { "prodInv", Arrays.toString(notProcessedRecords) });
		}
	}

	private void setNotProcessedRecordsArray(List<Long> notProcessedProdInvs) {
		notProcessedRecords = new long[notProcessedProdInvs.size()];
		for (int i = 0; i < notProcessedProdInvs.size(); i++) {
			notProcessedRecords[i] = notProcessedProdInvs.get(i);
		}
	}

	/**
	 * Removes any option whose new release equals the current release of any instance. For
	 * example, instances at releases 10 and 20 with options 10 and 30 leave only 30.
	 */
	private void removeAlreadyUsedProducts(List<RuleConfidenceBean> optionBeans,
			List<LimitedInventoryInstanceBean> inventory) {
		for (LimitedInventoryInstanceBean inventoryInstanceBean : inventory) {
			Iterator<RuleConfidenceBean> iterator = optionBeans.iterator();
			while (iterator.hasNext()) {
				RuleConfidenceBean ruleConfidenceBean = iterator.next();
				if (inventoryInstanceBean.getOldReleaseId() == ruleConfidenceBean.getNewReleaseId()) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Each option becomes an interval [c,c] keyed by release. A duplicate release keeps the last
	 * option's level, and a null or empty list gives an empty map.
	 */
	private Map<Long, ConfidenceLevelInterval> getConfLevelsFromBundlingOptionsBeans(
			List<RuleConfidenceBean> bundlingOptions) {
		Map<Long, ConfidenceLevelInterval> confForProduct = new HashMap<Long, ConfidenceLevelInterval>();
		if(bundlingOptions != null && bundlingOptions.size() > 0) {
		for (RuleConfidenceBean rcb : bundlingOptions) {
			ConfidenceLevelInterval cli = new ConfidenceLevelInterval(rcb.getConfidenceLevel(), rcb
					.getConfidenceLevel());
			confForProduct.put(rcb.getNewReleaseId(), cli);
		}
		}
		return confForProduct;
	}

	/**
	 * Removes, through the iterator, every instance whose shared flag is set, and returns how many
	 * were removed.
	 */
	private int removeSharedInstancesFromList(
			List<ExtendedProductInventoryDAO.ExtendedProductInventoryVO> prodInvs) {
		int sharedInstances = 0;
		Iterator<ExtendedProductInventoryDAO.ExtendedProductInventoryVO> iter = prodInvs.iterator();
		while (iter.hasNext()) {
			ExtendedProductInventoryDAO.ExtendedProductInventoryVO inst = iter.next();
			if (inst.getIsShared()) {
				LT.info("Shared instance " + inst + " cannot be reassing."); //$NON-NLS-1$
				iter.remove();
				sharedInstances++;
			}
		}
		return sharedInstances;
	}

	public BundlingOptionBean[] getBundlingOptions() {
		return bundlingOptions;
	}

	public void setProdInvId(long[] prodInvId) {
		this.prodInvId = prodInvId;
	}
	
	public void setReportGroupId(long reportGroupId) {
		this.reportGroupId = reportGroupId;
	}

	public int getNumberOfSharedInstances() {
		return numberOfSharedInstances;
	}

	/**
	 * Mutable min/max confidence pair for one release, updated in place while results are
	 * intersected.
	 */
	private static class ConfidenceLevelInterval {

		private short minLevel;

		private short maxLevel;

		public ConfidenceLevelInterval(short minConfidenceLevel, short maxConfidenceLevel) {
			this.minLevel = minConfidenceLevel;
			this.maxLevel = maxConfidenceLevel;
		}

		public short getMinLevel() {
			return minLevel;
		}

		public void setMinLevel(short minConfidenceLevel) {
			this.minLevel = minConfidenceLevel;
		}

		public short getMaxLevel() {
			return maxLevel;
		}

		public void setMaxLevel(short maxConfidenceLevel) {
			this.maxLevel = maxConfidenceLevel;
		}
	}
}
