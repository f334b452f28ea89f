/*
 * Static entry points that read and write audit-trail records, each fetching AuditTrailsDAO from
 * DAOFactory on every call and handing its arguments straight to it. The update methods that take
 * a boxed user id write nothing when that id is null, so calls without a known user are skipped
 * rather than failing. The deleted-inventory update has no such check, and the VM manager addition
 * builds its own global entry through insertCommon.
 */
package com.ibm.license.mgmt.bl.sam;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO.AuditTrailsVO;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO.TargetType;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AuditTrailsFilters;

import java.util.List;
import java.util.Set;

public class AuditTrailsBO {
	
	public static List<AuditTrailsVO> findAll() throws SlmException {
		// Passes null filters and computer group id 0, so the result is whatever the DAO returns
		// for no filter and that group value.
		return AuditTrailsBO.find(null, 0l);
	}
	
	public static List<AuditTrailsVO> find(AuditTrailsFilters fc, Long computerGroupId) throws SlmException {
		AuditTrailsDAO dao = DAOFactory.getOrCreate(AuditTrailsDAO.class);
		
		return dao.find(fc, computerGroupId);
	}

	public static void updateAuditTrailForMSIConfirmAndShare(Long userId, int opcode, Set<Long> prodInvIds) throws SlmException {
		// A null userId makes this a silent no-op; prodInvIds goes to the DAO as given.
		if(userId != null) {
			AuditTrailsDAO dao = DAOFactory.getOrCreate(AuditTrailsDAO.class);
			
			dao.updateAuditTrailForMSIConfirmAndShare(userId, opcode, prodInvIds);
		}
	}
	
	/**
	 * Takes the name of a temporary table instead of a list of ids and has no user-id guard, so
	 * every call reaches the DAO.
	 */
	public static void updateAuditTrailForDeletedProdInvs(String aTempTableName) throws SlmException {
		AuditTrailsDAO dao = DAOFactory.getOrCreate(AuditTrailsDAO.class);
		
		dao.updateAuditTrailForDeletedProdInvs(aTempTableName);
	}
	
	public static void updateAuditTrailForCustomBundling(Long userId, int opcode, long bundleId) throws SlmException {
		if (userId != null) {
			AuditTrailsDAO dao = DAOFactory.getOrCreate(AuditTrailsDAO.class);
			
			dao.updateAuditTrailForCustomBundling(userId, opcode, bundleId);
		}
	}

	/**
	 * Same null-user rule as the single-id overload, but all bundle ids go to the DAO in one call.
	 */
	public static void updateAuditTrailForCustomBundling(Long userId, int opcode, List<Long> bundleIds) throws SlmException {
		if (userId != null) {
			AuditTrailsDAO dao = DAOFactory.getOrCreate(AuditTrailsDAO.class);
			
			dao.updateAuditTrailForCustomBundling(userId, opcode, bundleIds);
		}
	}
	
	public static void updateAuditTrailForVMMAddition(Long userId, int nbrOfVMMs, String vmmIp) throws SlmException {
		if (userId != null) {
			// The entry is global, so -1 is passed as target id; the VM manager address goes in as
			// text and the count is turned into a string, so 3 becomes "3".
			AuditTrailsDAO dao = DAOFactory.getOrCreate(AuditTrailsDAO.class);
			
			// 7 is the op code recorded for a newly added VM manager
			dao.insertCommon(userId, -1L, TargetType.GLOBAL, 7, vmmIp, String.valueOf(nbrOfVMMs), null, null, null);
		}
	}

}
