/*
 * Reads, through IBMAuditSnapshotDAO, the day-by-day license use of the products in the audit work
 * table for one computer group between the start and end dates. The query runs once in doAction
 * and its result is kept for getBeans. The work table named in the constructor must already exist,
 * so CreateAuditTempTable must run first.
 */
package com.ibm.ilmt.core.actions.csv.audit;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.beans.csv.ProductDailyBean;
import com.ibm.ilmt.core.dao.reports.IBMAuditSnapshotDAO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.List;

/**
 * Reads the rows of products_daily.csv: the day by day license use of each product of the snapshot
 * in the report period.
 */
public class GetProductsDailyAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = GetProductsDailyAction.class.getName();

	private final long computerGroupId;

	private final Date startDate;

	private final Date endDate;

	/**
	 * This is the table created by CreateAuditTempTable, and it selects which products get daily
	 * rows.
	 */
	private final String auditTempTableName;

	/**
	 * Stays null until doAction has run, and a second run replaces it.
	 */
	private List<ProductDailyBean> beans;

	public GetProductsDailyAction(long computerGroupId, Date startDate, Date endDate, String auditTempTableName) {
		this.computerGroupId = computerGroupId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.auditTempTableName = auditTempTableName;
	}

	@Override
	protected void doAction() throws IBMSlmException, SlmException {
		LT.enter(CLASS_NAME, "doAction");
		beans = DAOFactory.getOrCreate(IBMAuditSnapshotDAO.class).getProducvtsDailyReport(startDate, endDate,
				computerGroupId, auditTempTableName);
		LT.exit(CLASS_NAME, "doAction");
	}

	/**
	 * Returns null before doAction, otherwise the DAO's list unchanged.
	 */
	public List<ProductDailyBean> getBeans() {
		return beans;
	}
}
