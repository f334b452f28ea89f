/*
 * Reads, through IBMAuditSnapshotDAO, the servers and computers behind the RVU full capacity peak
 * of each snapshot product. The query uses the peaks table built by CreateHwmTempTable and the
 * product table built by CreateAuditTempTable. Both tables must exist when doAction runs, and
 * DropTempTable should come only after it. The rows are then read with getBeans.
 */
package com.ibm.ilmt.core.actions.csv.audit;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.beans.csv.RvuFullCapacityCsvBean;
import com.ibm.ilmt.core.dao.reports.IBMAuditSnapshotDAO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.List;

/**
 * Reads the rows of rvu_full_capacity.csv: the servers and computers that made up the RVU full
 * capacity peak of each product of the snapshot.
 */
public class GetRvuFullCapacityDetailsAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = GetRvuFullCapacityDetailsAction.class.getName();

	/**
	 * This is the table returned by CreateHwmTempTable.getTableName.
	 */
	private final String hwmTableName;

	private final long computerGroupId;

	private final Date startDate;

	private final Date endDate;

	/**
	 * This is the table returned by CreateAuditTempTable.getTableName, and it limits the rows to
	 * snapshot products.
	 */
	private final String auditTempTableName;

	/**
	 * Stays null until doAction has run, and each run replaces it.
	 */
	private List<RvuFullCapacityCsvBean> beans;

	public GetRvuFullCapacityDetailsAction(String hwmTableName, long computerGroupId, Date startDate, Date endDate,
			String auditTempTableName) {
		this.hwmTableName = hwmTableName;
		this.computerGroupId = computerGroupId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.auditTempTableName = auditTempTableName;
	}

	@Override
	protected void doAction() throws IBMSlmException, SlmException {
		LT.enter(CLASS_NAME, "doAction");
		beans = DAOFactory.getOrCreate(IBMAuditSnapshotDAO.class).getLicenseUseForRVUFullReport(hwmTableName, startDate, endDate,
				computerGroupId, auditTempTableName);
		LT.exit(CLASS_NAME, "doAction");
	}

	/**
	 * Returns null before doAction, otherwise the DAO's list unchanged.
	 */
	public List<RvuFullCapacityCsvBean> getBeans() {
		return beans;
	}
}
