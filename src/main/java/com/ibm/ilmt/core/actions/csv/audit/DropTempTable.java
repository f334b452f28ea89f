/*
 * Drops a work table of an audit snapshot by the name it is given, such as the name that
 * CreateAuditTempTable or CreateHwmTempTable returns from getTableName. Run it only after every
 * action that reads that table has finished.
 */
package com.ibm.ilmt.core.actions.csv.audit;

import com.ibm.ilmt.core.dao.reports.IBMAuditSnapshotSupportDAO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

/**
 * Drops a work table of an audit snapshot (CreateAuditTempTable, CreateHwmTempTable).
 */
public class DropTempTable extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The name is passed to the DAO as given, with no check here.
	 */
	private final String tableName;

	public DropTempTable(String tableName) {
		this.tableName = tableName;
	}

	@Override
	protected void doAction() throws SlmException {
		DAOFactory.getOrCreate(IBMAuditSnapshotSupportDAO.class).dropTempTable(tableName);
	}
}
