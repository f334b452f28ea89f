/*
 * Reads, through IBMAuditSnapshotDAO, the rows of one per-installation metric for a computer group
 * and report period, keeping only the products listed in the audit work table. The constructor
 * fixes every input, doAction runs the single query, and getBeans hands over the result. The work
 * table must be created by CreateAuditTempTable before doAction runs and must not be dropped until
 * afterwards.
 */
package com.ibm.ilmt.core.actions.csv.audit;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.beans.csv.OtherMetricCsvBean;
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
 * Reads the rows of the CSV file of a metric counted per installation (INSTALL, PVU_WARM_STANDBY,
 * VPC_WARM_STANDBY): the instances of each product of the snapshot at its license peak.
 */
public class GetOtherMetricDetailsAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = GetOtherMetricDetailsAction.class.getName();

	private final long computerGroupId;

	private final Date startDate;

	private final Date endDate;

	/**
	 * This is the name returned by CreateAuditTempTable.getTableName, and it limits the rows to
	 * the products of the snapshot.
	 */
	private final String auditTempTableName;

	/**
	 * Passed to the DAO unchanged, and the DAO decides which rows belong to this metric.
	 */
	private final MetricType metric;

	/**
	 * Stays null until doAction has run, and each run replaces the list instead of adding to it.
	 */
	private List<OtherMetricCsvBean> beans;

	public GetOtherMetricDetailsAction(long computerGroupId, Date startDate, Date endDate, String auditTempTableName,
			MetricType metric) {
		this.computerGroupId = computerGroupId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.auditTempTableName = auditTempTableName;
		this.metric = metric;
	}

	@Override
	protected void doAction() throws IBMSlmException, SlmException {
		LT.enter(CLASS_NAME, "doAction");
		beans = DAOFactory.getOrCreate(IBMAuditSnapshotDAO.class).getLicenseUseForOtherMetricReport(startDate, endDate,
				computerGroupId, auditTempTableName, metric);
		LT.exit(CLASS_NAME, "doAction");
	}

	/**
	 * Returns the list exactly as the DAO built it, or null if doAction has not run.
	 */
	public List<OtherMetricCsvBean> getBeans() {
		return beans;
	}
}
