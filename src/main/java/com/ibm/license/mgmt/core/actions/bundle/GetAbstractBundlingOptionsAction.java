/*
 * Base for the bundling-option actions: subclasses fill the shared bundlingOptions array, then
 * call fillLicenseValue to give each option a license type derived from the default metric of its
 * release.
 */
package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.beans.BundlingOptionBean;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.ProductMetricDAO;
import com.ibm.license.mgmt.dao.swinv.SoftwareInventoryAbstractDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.Map;
import java.util.Set;

abstract class GetAbstractBundlingOptionsAction extends AbstractAction {

	protected BundlingOptionBean[] bundlingOptions;

	/**
	 * Precondition: every option's release id must be a key in the returned map, because the
	 * looked-up Short is unboxed with shortValue.
	 */
	public void fillLicenseValue(Set<Long> resultOptionsReleaseIds) throws SlmException {
		// Filling license type to collection of bundles
		ProductMetricDAO apdDAO = (ProductMetricDAO) DAOFactory.getOrCreate(ProductMetricDAO.class);
		Map<Long, Short> releaseIdWithDefaultMetricId = apdDAO
		    .getDefaultMetricsForReleases(resultOptionsReleaseIds);
		for (BundlingOptionBean optionBean : bundlingOptions) {
			// The metric id is turned into a metric type id and joined to an empty string so it is
			// stored as text.
			optionBean.setLicenseType(""
			    + SoftwareInventoryAbstractDAO.getMetricTypeIdForMSI(
			        releaseIdWithDefaultMetricId.get(Long.valueOf(optionBean.getReleaseId())).shortValue()));
		}
	}
}
