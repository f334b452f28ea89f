/*
 * Prunes SLM tag data. When SlmTagsDAO.minValueDate is set, it deletes software users, users per
 * facts, usage values and facts older than that date. When the system property
 * remove_user_information is true, it deletes all user data and sets the property back to false.
 * Database statistics are refreshed through runstats only if at least one of these deletes
 * reported removed rows, and runstats commits on the current transaction's connection.
 */
package com.ibm.license.mgmt.etl.core.actions.slmtag.pruner;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.slmtag.SlmTagsDAO;
import com.ibm.license.mgmt.dao.slmtag.SoftwareUsersDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.DatabaseTransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.SQLException;

public class SLMPruningAction extends AbstractAction {

	/** 
	 * Flag passed to the value pruning that controls pruning of ICP SLM tag data.
	 */
	private static final boolean PRUNE_ICP_SLM_TAGS_DATA = false;
	
	@Override
	protected void doAction() throws SlmException {
		 SoftwareUsersDAO swDao = (SoftwareUsersDAO)
				DAOFactory.getOrCreate(SoftwareUsersDAO.class);
		boolean allUsersRemoved = false;
		boolean someUsersRemoved = false;
		boolean someUsersPerFactsRemoved = false;
		boolean someValuesRemoved = false;
		boolean someFactsRemoved = false;
		
		// A null date skips all four date-based deletes, leaving their flags false.
		if (SlmTagsDAO.minValueDate != null) {
			SlmTagsDAO dao = (SlmTagsDAO) DAOFactory.getOrCreate(SlmTagsDAO.class);
			someUsersRemoved = swDao.deleteUsersOlderThen(SlmTagsDAO.minValueDate);
			someUsersPerFactsRemoved = swDao.deleteUsersPerFactsOlderThen(SlmTagsDAO.minValueDate);
			someValuesRemoved = dao.deleteValuesOlderThen(SlmTagsDAO.minValueDate, 
					PRUNE_ICP_SLM_TAGS_DATA);
			someFactsRemoved = dao.deleteFactsOlderThen(SlmTagsDAO.minValueDate);
		}
		// The property defaults to false when absent, so user data is removed only on an explicit
		// request.
		if (SlmSystem.getInstance().getProperty("remove_user_information", false)) {
			allUsersRemoved = swDao.deleteAllUserData();
			// reset the request flag once the user data is removed
			SlmSystem.getInstance().setProperty("remove_user_information", "false");
		}	
		
		if (someValuesRemoved || someFactsRemoved || someUsersPerFactsRemoved || 
				someUsersRemoved || allUsersRemoved) {
			// run runstats if rows were removed
			runstats();
		}
	}
	
	private void runstats() throws SlmException {
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		try {
			DatabaseTransaction tr = (DatabaseTransaction) tx_mgr.getTransaction();
			Connection con = tr.getConnection();
			
			DBUtility.runRunstatsOnTable(con, "sam.expanded_usage_facts");
			DBUtility.runRunstatsOnTable(con, "sam.expanded_usage_values");
			// SW Users tables
			DBUtility.runRunstatsOnTable(con, "sam.software_user_details");
			DBUtility.runRunstatsOnTable(con, "sam.software_users_per_facts");
			
			// The commit ends the statistics work on the shared transaction connection. An
			// SQLException here or in the runstats calls above is logged and rethrown as an
			// SlmException with a message code.
			con.commit();
		} catch (SQLException e) {
			LT.error("runstats", e);
			throw new SlmException("CODDB3013E");
		}
	}
}
