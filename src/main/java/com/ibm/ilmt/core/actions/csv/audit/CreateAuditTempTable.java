package com.ibm.ilmt.core.actions.csv.audit;

import com.ibm.ilmt.core.dao.reports.IBMAuditSnapshotSupportDAO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Map;
import java.util.Set;

/**
 * Creates the work table of an audit snapshot with the products it reports, per metric and bundle.
 */
public class CreateAuditTempTable extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = CreateAuditTempTable.class.getName();

	private final Map<Integer, Map<Long, Set<Long>>> productsUnderBundlesPerMetric;

	private final String tableNameSuffix;

	/**
	 * Null until doAction has run. Then it holds the name the DAO gave the table, which the detail
	 * actions take as auditTempTableName and DropTempTable takes to remove it.
	 */
	private String tableName;

	/**
	 * @param productsUnderBundlesPerMetric
	 *            metric id -> bundle id (0: no bundle) -> ids of the products reported with it
	 * @param tableNameSuffix
	 *            the part of the table name that identifies the snapshot
	 */
	public CreateAuditTempTable(Map<Integer, Map<Long, Set<Long>>> productsUnderBundlesPerMetric, String tableNameSuffix) {
		this.productsUnderBundlesPerMetric = productsUnderBundlesPerMetric;
		this.tableNameSuffix = tableNameSuffix;
	}

	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASS_NAME, "doAction");
		// The name is whatever the DAO returns, so callers read it from getTableName rather than
		// build it again from the suffix.
		tableName = DAOFactory.getOrCreate(IBMAuditSnapshotSupportDAO.class).createAuditTempTable(tableNameSuffix,
				productsUnderBundlesPerMetric);
		LT.exit(CLASS_NAME, "doAction");
	}

	/** @return the name of the created table */
	public String getTableName() {
		return tableName;
	}
}
