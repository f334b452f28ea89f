package com.ibm.ilmt.core.actions.csv.audit;

import com.ibm.ilmt.core.dao.reports.IBMAuditSnapshotSupportDAO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;

/**
 * Creates the work table of an audit snapshot with the license peaks (high water marks) of the
 * capacity metrics in the report period; the capacity CSV files list the servers and computers
 * that made up each peak.
 */
public class CreateHwmTempTable extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = CreateHwmTempTable.class.getName();

	private final long computerGroupId;

	private final Date startDate;

	private final Date endDate;

	private final String tableNameSuffix;

	/**
	 * Null until doAction has run. Then it holds the name of the peak table, which the capacity
	 * detail actions take as hwmTableName and DropTempTable takes to remove it.
	 */
	private String tableName;

	public CreateHwmTempTable(long computerGroupId, Date startDate, Date endDate, String tableNameSuffix) {
		this.computerGroupId = computerGroupId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.tableNameSuffix = tableNameSuffix;
	}

	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASS_NAME, "doAction");
		// The peaks are those of this group and period, and the capacity detail actions reading
		// this table take the group and period again.
		tableName = DAOFactory.getOrCreate(IBMAuditSnapshotSupportDAO.class).createHwmTempTable(tableNameSuffix,
				computerGroupId, startDate, endDate);
		LT.exit(CLASS_NAME, "doAction");
	}

	/** @return the name of the created table */
	public String getTableName() {
		return tableName;
	}
}
