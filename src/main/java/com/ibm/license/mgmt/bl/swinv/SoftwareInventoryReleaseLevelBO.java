/*
 * Wraps release-level software inventory rows for a product. findReleases resolves the user's
 * computer group through SlmSystem, fetches the VOs for the date range, product and filters, and
 * wraps each one. The getters read the wrapped VO.
 */
package com.ibm.license.mgmt.bl.swinv;

import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.swinv.SoftwareInventoryReleaseLevelDAO;
import com.ibm.license.mgmt.dao.swinv.SoftwareInventoryReleaseLevelDAO.SoftwareInventoryReleaseLevelVO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Business Object for Software Inventory for release level.
 *
 */

public class SoftwareInventoryReleaseLevelBO extends BO {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Set only in the constructor and never replaced.
	 */
	private SoftwareInventoryReleaseLevelVO vo;
	
	/**
	 * Constructor.
	 *
	 * @param sirlVO
	 *            value object
	 */
	public SoftwareInventoryReleaseLevelBO(SoftwareInventoryReleaseLevelVO sirlVO) {
		this.vo = sirlVO;
	}

	public static List<SoftwareInventoryReleaseLevelBO> findReleases (Date start, Date end, Long productId,
			SoftwareInventoryDetailsFilters filters, Long userId) throws SlmException {

		// Only the resolved group id reaches the DAO; userId is not passed on.
		Long computerGroupId = SlmSystem.getInstance().getComputerGroupId(userId);
		SoftwareInventoryReleaseLevelDAO swinvDao = DAOFactory.getOrCreate(SoftwareInventoryReleaseLevelDAO.class);
		List<SoftwareInventoryReleaseLevelVO> releases = swinvDao.findReleases(start, end, productId, filters,
				computerGroupId);
		// Presized to the VO count. Unlike the product level, rows are not merged by id, so each
		// VO gives exactly one BO, in DAO order.
		List<SoftwareInventoryReleaseLevelBO> result = new ArrayList<>(releases.size());

		for (SoftwareInventoryReleaseLevelVO vo : releases) {
			SoftwareInventoryReleaseLevelBO bo = new SoftwareInventoryReleaseLevelBO(vo);
			result.add(bo);
		}

		return result;
	}

	public String getDisplayName() {
		return vo.getDisplayName();
	}
	
	public Long getReleaseId() {
		return vo.getReleaseId();
	}
	
	public Boolean isConfirmed() {
		return vo.isConfirmed();
	}
	
	public Integer getConfidence() {
		return vo.getConfidence();
	}
	
	public Boolean isHasInstances() {
		return vo.isHasInstances();
	}
	
	/**
	 * getNumberOfAllInstances and getNmbOfAllRows read separate VO fields, and both are returned
	 * unchanged.
	 */
	public int getNumberOfAllInstances() {
		return vo.getNumberOfAllInstances();
	}

	public int getNmbOfAllRows() {
		return vo.getNmbOfAllRows();
	}

}
