package com.ibm.license.mgmt.util.synchronization;

import com.ibm.license.mgmt.core.actions.IsImportRunningAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;

/**
 * Tells the software inventory and part number requests whether the software catalog may be
 * changing: the catalog is imported by the data import, so it is while an import is in progress.
 */
public final class CatalogRunningChecker {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = CatalogRunningChecker.class.getName();

	private CatalogRunningChecker() {
	}

	/**
	 * Whether a data import, and with it the catalog import, is in progress. When that cannot be
	 * read, the request goes on (and meets the database error itself).
	 */
	public static boolean isCatalogImportRunning() {
		IsImportRunningAction action = new IsImportRunningAction(false);
		try {
			// Read uncommitted lets the check see an import's uncommitted state without waiting on
			// the locks its transactions hold.
			action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
		} catch (SlmException e) {
			LT.error(CLASSNAME, "isCatalogImportRunning", e);
			// When the state cannot be read, the answer is "not running", so the request is not
			// blocked.
			return false;
		}
		return action.isRunning();
	}
}
