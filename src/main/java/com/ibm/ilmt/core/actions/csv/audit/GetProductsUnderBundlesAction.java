package com.ibm.ilmt.core.actions.csv.audit;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.reports.IBMAuditSnapshotDAO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Finds the products counted in the given product bundles (FlexPoint bundles, Cloud Paks) in the
 * report period, with the metric each is counted with.
 */
public class GetProductsUnderBundlesAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = GetProductsUnderBundlesAction.class.getName();

	/**
	 * Boxed, unlike the long of the other actions. It is passed to the DAO as it is, null
	 * included.
	 */
	private final Long computerGroupId;

	private final Set<Long> bundleProductIds;

	private final Date startDate;

	private final Date endDate;

	/**
	 * Null until doAction has run. It has the same shape as the map CreateAuditTempTable takes.
	 */
	private Map<Integer, Map<Long, Set<Long>>> metricProductMap;

	/**
	 * @param bundleProductIds
	 *            the products that stand for the bundles
	 */
	public GetProductsUnderBundlesAction(Long computerGroupId, Set<Long> bundleProductIds, Date startDate, Date endDate) {
		this.computerGroupId = computerGroupId;
		// The set is kept as given, not copied, so changes made to it before doAction runs reach
		// the query.
		this.bundleProductIds = bundleProductIds;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	@Override
	protected void doAction() throws IBMSlmException, SlmException {
		LT.enter(CLASS_NAME, "doAction");
		metricProductMap = DAOFactory.getOrCreate(IBMAuditSnapshotDAO.class).findProductsUnderBundles(computerGroupId,
				bundleProductIds, startDate, endDate);
		LT.exit(CLASS_NAME, "doAction");
	}

	/** @return metric id -> bundle id -> ids of the products counted in the bundle with that metric */
	public Map<Integer, Map<Long, Set<Long>>> getMetricProductMap() {
		return metricProductMap;
	}
}
