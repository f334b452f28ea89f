/*
 * Reads, through IBMAuditSnapshotDAO, the servers and computers behind the subcapacity peak of
 * each snapshot product, for either RVU_SUB_CAP or VIRTUAL_PROCESSOR_CORE. The constructor accepts
 * only those two metrics, and doAction picks the matching query. Both queries read the peaks table
 * from CreateHwmTempTable and the product table from CreateAuditTempTable, so both tables must
 * exist while doAction runs.
 */
package com.ibm.ilmt.core.actions.csv.audit;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.beans.csv.RvuSubCapacityCsvBean;
import com.ibm.ilmt.core.dao.reports.IBMAuditSnapshotDAO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.ilmt.core.util.aggregation.MetricType;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.List;

/**
 * Reads the rows of rvu_sub_capacity.csv (metric RVU_SUB_CAP) or vpc_sub_capacity.csv (metric
 * VIRTUAL_PROCESSOR_CORE): the servers and computers that made up the subcapacity peak of each
 * product of the snapshot.
 */
public class GetRvuSubCapacityDetailsAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = GetRvuSubCapacityDetailsAction.class.getName();

	private final String hwmTableName;

	private final long computerGroupId;

	private final Date startDate;

	private final Date endDate;

	private final String auditTempTableName;

	private final MetricType metric;

	private List<RvuSubCapacityCsvBean> beans;

	public GetRvuSubCapacityDetailsAction(String hwmTableName, long computerGroupId, Date startDate, Date endDate,
			String auditTempTableName, MetricType metric) {
		// Any other metric fails here, at construction. For example, null gives true for both
		// comparisons and throws with the message ending in "null".
		if (metric != MetricType.RVU_SUB_CAP && metric != MetricType.VIRTUAL_PROCESSOR_CORE) {
			throw new IllegalArgumentException("No subcapacity details for the metric " + metric);
		}
		this.hwmTableName = hwmTableName;
		this.computerGroupId = computerGroupId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.auditTempTableName = auditTempTableName;
		// This is always one of the two accepted metrics, because of the check above.
		this.metric = metric;
	}

	@Override
	protected void doAction() throws IBMSlmException, SlmException {
		LT.enter(CLASS_NAME, "doAction");
		IBMAuditSnapshotDAO dao = DAOFactory.getOrCreate(IBMAuditSnapshotDAO.class);
		// The check in the constructor ensures that anything other than RVU_SUB_CAP here is
		// VIRTUAL_PROCESSOR_CORE, so the else branch is the VPC query.
		beans = metric == MetricType.RVU_SUB_CAP
				? dao.getLicenseUseForRVUSubReport(hwmTableName, startDate, endDate, computerGroupId, auditTempTableName)
				: dao.getLicenseUseForVPCSubReport(hwmTableName, startDate, endDate, computerGroupId, auditTempTableName);
		LT.exit(CLASS_NAME, "doAction");
	}

	/**
	 * Both queries return RvuSubCapacityCsvBean rows, so one list type serves both metrics. It is
	 * null before doAction.
	 */
	public List<RvuSubCapacityCsvBean> getBeans() {
		return beans;
	}
}
