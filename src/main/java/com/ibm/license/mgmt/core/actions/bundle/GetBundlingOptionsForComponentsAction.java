/*
 * Computes the bundling options for one product inventory instance. doAction loads the instance
 * and gathers the releases of all instances on the same computer, component, file path and time
 * window. It then either reads precomputed common bundlings from BranchDAO, when the
 * blockUiBundlingComputations system property is "true", or runs the rule engine on the instance.
 * On the rule engine path it drops options whose release is already among the shared releases,
 * adds catalog name and version, and fills license types. prodInvId and reportGroupId must be set
 * before doAction, and getBundlingOptions reads the result afterwards.
 */
package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.beans.BundlingOptionBean;
import com.ibm.license.mgmt.bl.swinventory.ProductInventoryBO;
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
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetBundlingOptionsForComponentsAction extends GetAbstractBundlingOptionsAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = GetBundlingOptionsForComponentsAction.class.getName();

	private long prodInvId;
	
	private long reportGroupId;

	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");
		SoftwareTitleReleasesDAO strDAO = (SoftwareTitleReleasesDAO) DAOFactory
		    .getOrCreate(SoftwareTitleReleasesDAO.class);
		ExtendedProductInventoryDAO prodInvDAO = (ExtendedProductInventoryDAO) DAOFactory
		    .getOrCreate(ExtendedProductInventoryDAO.class);
		ExtendedProductInventoryDAO.ExtendedProductInventoryVO prodInvVO = (ExtendedProductInventoryDAO.ExtendedProductInventoryVO) prodInvDAO.load(prodInvId);

		// finding all components of given instance (in case when instance is shared by multiple bundles)
		Set<Long> sharedReleases = getAllSharedReleasesForProdInv(prodInvDAO, prodInvVO);
		// An instance counts as shared only when the lookup yields more than one distinct release.
		// For example, rows with releases 10 and 20 give {10,20} and true, while two rows both at
		// release 10 give {10} and false.
		boolean isShared = false;
		if (sharedReleases.size() > 1) {
			isShared = true;
		}
		
		// The single instance is wrapped in a list because computeTargetProductsForInstances takes
		// a list of instances.
		InventoryInstanceBean bean = new InventoryInstanceBean(prodInvId, prodInvVO.getComponentId(),
		    prodInvVO.getComputerId(), prodInvVO.getReleaseId(), prodInvVO.getBranchId(), 
		    prodInvVO.getLastModified(), prodInvVO.getConfidenceLevel(), prodInvVO.getPath(),
		    prodInvVO.getHostname(), reportGroupId, prodInvVO.getFlexpointBundleId());
		List<LimitedInventoryInstanceBean> inventory = new ArrayList<LimitedInventoryInstanceBean>();
		inventory.add(bean);

		// The property is compared case-insensitively and defaults to "false", so the rule engine
		// path is used unless the property is set to true.
		if (SlmSystem.getInstance().getProperty("blockUiBundlingComputations", "false").equalsIgnoreCase(
		    "true")) {
			Set<Long> releaseIds = new HashSet<Long>();
			Set<Long> componentIds = new HashSet<Long>();
			releaseIds.add(prodInvVO.getReleaseId());
			componentIds.add(prodInvVO.getComponentId());
			BranchDAO branchDAO = (BranchDAO) DAOFactory.getOrCreate(BranchDAO.class);
			List<BundlingOptionBean> bundlingsForComponents = branchDAO
			    .findAllCommonBundlingsForComponents(componentIds, releaseIds, isShared, prodInvId);
			bundlingOptions = bundlingsForComponents.toArray(new BundlingOptionBean[bundlingsForComponents
			    .size()]);
		} 
		else {
			RuleEngineFacade ruleEngineFacade = RuleEngineFacade.newInstance();
			List<RuleEngineResult> confidenceLevels = ruleEngineFacade
			    .computeTargetProductsForInstances(inventory);

			Set<Long> resultOptionsReleaseIds = new HashSet<Long>();
			
			// Only a result list of exactly one entry is used. For null, empty or larger lists,
			// bundlingOptions is not assigned and keeps its previous value, which is null on a
			// fresh action.
			if (confidenceLevels != null && confidenceLevels.size() == 1) {
				List<RuleConfidenceBean> options = confidenceLevels.get(0).getBundligOptionsWithConfidence();
				if (options != null && options.size() > 0) {
					ArrayList<BundlingOptionBean> resultOptions = new ArrayList<BundlingOptionBean>(options.size());
					for (RuleConfidenceBean rcb : options) {
						// Skips releases the instance or its sharing instances already have. For
						// example, shared {10,20} with engine options 10, 20 and 30 leaves only
						// 30.
						if (sharedReleases.contains(rcb.getNewReleaseId())) {
							continue;
						}
						SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO strVO = (SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO) strDAO
						    .load(rcb.getNewReleaseId());
						Map<String, String> rules = ruleEngineFacade.decodeCombinedRulesIntoIds(rcb
						    .getCombinedRules());
						BundlingOptionBean boBean = new BundlingOptionBean();
						boBean.setReleaseId(rcb.getNewReleaseId());
						boBean.setConfidenceLevel(rcb.getConfidenceLevel());
						boBean.setAppliedRules(rules);
						boBean.setProductInventoryId(prodInvId);
						boBean.setReleaseVersion(strVO.getRelease());
						boBean.setReleaseName(strVO.getName());
						boBean.setShared(isShared);
						// The collected ids feed fillLicenseValue, which needs a default metric
						// for each of them.
						resultOptionsReleaseIds.add(rcb.getNewReleaseId());
						resultOptions.add(boBean);
					}
					bundlingOptions = resultOptions
							.toArray(new BundlingOptionBean[resultOptions.size()]);
					// Must come after bundlingOptions is assigned, because fillLicenseValue
					// iterates that array.
					fillLicenseValue(resultOptionsReleaseIds);
				} 
				else {
					bundlingOptions = new BundlingOptionBean[0];
				}
			}
		}
		LT.exit(CLASSNAME, "doAction");
	}

	public BundlingOptionBean[] getBundlingOptions() {
		return bundlingOptions;
	}

	public void setProdInvId(long prodInvId) {
		this.prodInvId = prodInvId;
	}
	
	public void setReportGroupId(long reportGroupId) {
		this.reportGroupId = reportGroupId;
	}

	/**
	 * Finds the product inventory rows with the same computer, component, file path, start time
	 * and end time. With more than one match, it loads them all and collects their release ids
	 * into a set, so duplicates collapse. With one match or none, the set holds only this
	 * instance's release.
	 */
	private Set<Long> getAllSharedReleasesForProdInv(ExtendedProductInventoryDAO prodInvDAO, 
			ExtendedProductInventoryDAO.ExtendedProductInventoryVO prodInvVO) throws SlmException {
		
		List<ProductInventoryBO> list = ProductInventoryBO.findByComputerComponentPathAndTime(
		    prodInvVO.getComputerId(), prodInvVO.getComponentId(), prodInvVO.getFilePathId(),
		    prodInvVO.getStartTime(), prodInvVO.getEndTime());
		Set<Long> sharedReleases = new HashSet<Long>();
		if (list.size() > 1) {
			Set<Long> ids = new HashSet<Long>();
			for (ProductInventoryBO pibo : list) {
				ids.add(pibo.getId());
			}
			List<ExtendedProductInventoryDAO.ExtendedProductInventoryVO> loadAll = prodInvDAO.loadAll(ids);
			for (ExtendedProductInventoryDAO.ExtendedProductInventoryVO vo : loadAll) {
				sharedReleases.add(vo.getReleaseId());
			}
		} 
		else {
			sharedReleases.add(prodInvVO.getReleaseId());
		}
		return sharedReleases;
	}
}
