/*
 * Fetches the all-instances audit snapshot report for one computer group, date range and report
 * filter from AuditSnapshotDAO and keeps it as an array. The constructor rejects a null start
 * date, end date or filter with NullPointerException, so doAction can pass all four values
 * straight to the DAO. getBeans returns null until doAction has run.
 */
package com.ibm.license.mgmt.core.actions.csv.audit;

import com.ibm.license.mgmt.beans.report.AllProductBean;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.reports.AuditSnapshotDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.ReportFilter;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.List;

/**
 * Action for retrieving all products' snapshots
 */
public class GetAllInstancesDetailsAction extends AbstractAction {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASS_NAME = GetAllInstancesDetailsAction.class.getName();
	
	private final long computerGroupId;
	private final Date startDate;
	private final Date endDate;
	private final ReportFilter reportFilter;

	
	private AllProductBean[] beans;
	
	public GetAllInstancesDetailsAction(long computerGroupId, Date startDate, Date endDate, ReportFilter reportFilter) {
		super();
		
		this.computerGroupId = computerGroupId;
		
		if (startDate == null) {
			throw new NullPointerException();
		}
		this.startDate = startDate;
		
		if (endDate == null) {
			throw new NullPointerException();
		}
		this.endDate = endDate;
		
		if (reportFilter == null) {
			throw new NullPointerException();
		}
		this.reportFilter = reportFilter;
	}

	protected void doAction() throws SlmException {

		LT.enter(CLASS_NAME, "doAction()");

		AuditSnapshotDAO dao = DAOFactory.getOrCreate(AuditSnapshotDAO.class);
		
		List<AllProductBean> result = dao.getAllInstancesReport(
				this.startDate, this.endDate, this.computerGroupId, this.reportFilter);
		
		// The target array is sized to the list, so toArray fills it in list order. An empty list
		// yields a zero-length array rather than null.
		this.beans = (AllProductBean[]) result.toArray(new AllProductBean[result.size()]);

		LT.exit(CLASS_NAME, "doAction()");
	}

	public AllProductBean[] getBeans() {
		return beans;
	}
}
