package com.ibm.license.mgmt.bl.system;

import com.ibm.ilmt.core.ILMTCore;
import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.system.ControlDAO;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;

/**
 * Business class CONTROL - PERSISTENT
 * 
 */
public class ControlBO extends BO {
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public ControlBO() {
		super();
	}

	/**
	 * Enable performance logs if the PERFORMANCE_LOGS_ENABLED flag is set
	 */
	public static void enablePerformanceLogs() throws SlmException {
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();

		ITransaction tr = null;
		try {
			tr = tx_mgr.getTransaction();

			// Joins the caller's transaction when one is open. Begin, commit and end run only when
			// this method started its own transaction, so an enclosing transaction is never
			// committed or ended here.
			if (tr == null) {
				tx_mgr.begin();
			}

			try {

				String performanceLogsEnabledString = getValue("PERFORMANCE_LOGS_ENABLED");

				// Enable dumps only if explicitly set to 'true'
				if (performanceLogsEnabledString != null && performanceLogsEnabledString.equalsIgnoreCase("true")) {
					LT.enablePerformanceLogs();
					ILMTCore.enablePerformanceLogs();
				}

			} catch (Exception e) {
				// A failure while reading the flag is only logged. Logging stays as it was, and
				// the transaction is still committed.
				LT.error("enablePerformanceLogs", e);
			}

			if (tr == null) {
				tx_mgr.commit();
			}

		} catch (TransactionException e) {
			// Transaction failures are logged, not rethrown, so callers never receive them from
			// this method.
			LT.error("enablePerformanceLogs", e);
		} finally {
			// Runs even after a failed commit, so a transaction begun here is always ended.
			if (tr == null) {
				tx_mgr.end();
			}
		}

	}

	/**
	 * Get date value of key
	 * 
	 * @param name
	 *            key
	 * @return date value
	 */
	public static Date getDateValue(String name) throws SlmException {
		ControlDAO controlDAO = (ControlDAO) DAOFactory.getOrCreate(ControlDAO.class);
		String value = controlDAO.getValue(name);
		return DBUtility.parseDate(value);
	}

	/**
	 * Delete value of key
	 * 
	 * @param name
	 *            key
	 */
	public static void deleteValue(String name) throws SlmException {
		ControlDAO controlDAO = (ControlDAO) DAOFactory.getOrCreate(ControlDAO.class);
		controlDAO.deleteValue(name);
	}

	/**
	 * Set date value of key
	 * 
	 * @param name
	 *            key
	 * @param value
	 *            date value
	 * 
	 */
	public static void setDateTimeValue(String name, Date value) throws SlmException {
		// The date is stored as the string DBUtility produces, which getDateValue parses back.
		String strValue = DBUtility.formatDate(value);

		ControlDAO controlDAO = (ControlDAO) DAOFactory.getOrCreate(ControlDAO.class);
		controlDAO.setValue(name, strValue);
	}

	/**
	 * Get string value of key
	 * 
	 * @param name
	 *            key
	 * @return string value
	 */
	public static String getValue(String name) throws SlmException {
		ControlDAO controlHandlerDAO = (ControlDAO) DAOFactory.getOrCreate(ControlDAO.class);
		ControlDAO.ControlVO controlVO = (ControlDAO.ControlVO) controlHandlerDAO.load(name);
		return controlVO.getValue();
	}

	/**
	 * Check if a value is 'true'
	 * 
	 * @param name
	 *            key
	 * @return true if value is 'true', false otherwise
	 */
	public static boolean isEnabled(String name) throws SlmException {
		// A missing value, or any text other than 'true' in any letter case, counts as disabled.
		String value = getValue(name);
		return value != null && value.equalsIgnoreCase("true");
	}

	/**
	 * Set string value of key
	 * 
	 * @param name
	 *            key
	 * @param value
	 *            value
	 * 
	 */
	public static void setValue(String name, String value) throws SlmException {
		ControlDAO controlHandlerDAO = (ControlDAO) DAOFactory.getOrCreate(ControlDAO.class);
		controlHandlerDAO.setValue(name, value);
	}

}
