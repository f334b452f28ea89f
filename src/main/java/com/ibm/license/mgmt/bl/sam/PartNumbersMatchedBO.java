/*
 * Static wrappers over PartNumbersMatchedDAO: each call fetches the DAO from DAOFactory and
 * forwards its arguments unchanged. The entitlement methods share a session key, which ties
 * setting or clearing product entitlements to the audit trails created for that same key along
 * with a user id and op code.
 */
package com.ibm.license.mgmt.bl.sam;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.PartNumbersMatchedDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class PartNumbersMatchedBO {

	public static void updateTable() throws SlmException {
		PartNumbersMatchedDAO dao = DAOFactory.getOrCreate(PartNumbersMatchedDAO.class);
		
		dao.updateTable();
	}

	public static void deleteByComputerGroup(long computerGroupId) throws SlmException {
		PartNumbersMatchedDAO dao = DAOFactory.getOrCreate(PartNumbersMatchedDAO.class);
		
		dao.deleteByComputerGroup(computerGroupId);
	}
	
	public static boolean isUpdateRequired() throws SlmException {
		PartNumbersMatchedDAO dao = DAOFactory.getOrCreate(PartNumbersMatchedDAO.class);
		
		// Returns the DAO's answer unchanged, letting callers check it before calling updateTable.
		return dao.isUpdateRequired();
	}
	
	public static void setEntitlementForProduct(long sessionKey) throws SlmException {
		PartNumbersMatchedDAO dao = DAOFactory.getOrCreate(PartNumbersMatchedDAO.class);

		dao.entitleProducts(sessionKey);
	}
	
	public static void clearEntitlementForProduct(long sessionKey) throws SlmException {
		PartNumbersMatchedDAO dao = DAOFactory.getOrCreate(PartNumbersMatchedDAO.class);

		dao.clearEntitlementForProducts(sessionKey);
	}

	/**
	 * userId is a primitive long here, so unlike AuditTrailsBO there is no null check and every
	 * call reaches the DAO.
	 */
	public static void createAuditTrailsForEntitlements(long sessionKey, long userId, int opcode) throws SlmException {
		PartNumbersMatchedDAO dao = DAOFactory.getOrCreate(PartNumbersMatchedDAO.class);

		dao.createAuditTrails(sessionKey, userId, opcode);
	}
}
