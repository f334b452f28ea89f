/*
 * Makes an ETL step run its work in a read-uncommitted transaction, so its reads can see rows
 * other transactions have not yet committed.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.etl.IEtlProcessor;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;

public abstract class AbstractEtlReadUncommitedAction extends AbstractTransactionEtlAction implements IEtlProcessor {

	private static final long serialVersionUID = 6210113741022443897L;
	static final String COPYRIGHT = Copyright.COPYRIGHT;	// Do not make this private

	@Override
	protected void runActionWithChoosenIsolation() throws SlmException {
		// The previous isolation level is saved first and restored in the finally block, whether
		// the action succeeds or fails.
		executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
	}
}
