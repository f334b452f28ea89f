package com.ibm.ilmt.core.actions.csv.audit;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.beans.csv.ProductBundleReportBean;
import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.ilmt.core.dao.reports.IBMAuditSnapshotDAO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Reads the rows of flexpoints.csv or cloud_paks.csv: the product bundles of the given type applied
 * in the snapshot and the products counted in them, with their license peaks.
 */
public class GetProductBundleDetailsAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = GetProductBundleDetailsAction.class.getName();

	private final long computerGroupId;

	private final Date startDate;

	private final Date endDate;

	/**
	 * Must not be null, because doAction reads its id.
	 */
	private final ProductBundleType bundleType;

	private final Set<Long> bundleProductIds;

	/**
	 * Null until doAction has run.
	 */
	private List<ProductBundleReportBean> beans;

	/**
	 * @param bundleProductIds
	 *            the products that stand for the bundles of the snapshot
	 */
	public GetProductBundleDetailsAction(long computerGroupId, Date startDate, Date endDate,
			ProductBundleType bundleType, Set<Long> bundleProductIds) {
		this.computerGroupId = computerGroupId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.bundleType = bundleType;
		this.bundleProductIds = bundleProductIds;
	}

	@Override
	protected void doAction() throws IBMSlmException, SlmException {
		LT.enter(CLASS_NAME, "doAction");
		// Unlike the other detail actions, this one passes no work table. The bundles are selected
		// by the type id and bundleProductIds, so this read does not depend on the audit or peak
		// tables existing.
		beans = DAOFactory.getOrCreate(IBMAuditSnapshotDAO.class).getLicenseUseForProductBundleReport(startDate, endDate,
				computerGroupId, bundleType.getId(), bundleProductIds);
		LT.exit(CLASS_NAME, "doAction");
	}

	public List<ProductBundleReportBean> getBeans() {
		return beans;
	}
}
