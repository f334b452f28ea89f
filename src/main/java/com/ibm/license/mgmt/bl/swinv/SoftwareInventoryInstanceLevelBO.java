/*
 * Wraps instance-level software inventory rows in read-only business objects. findInstances
 * resolves the user's computer group through SlmSystem and fetches the matching VOs from the DAO
 * for a release, date range and filters. It wraps each VO in order, and the getters then read
 * straight from the wrapped VO. findInstancesIdsToConfirm instead sends the DAO a report group id
 * given by the caller, rather than one derived from a user.
 */
package com.ibm.license.mgmt.bl.swinv;

import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.swinv.SoftwareInventoryInstanceLevelDAO;
import com.ibm.license.mgmt.dao.swinv.SoftwareInventoryInstanceLevelDAO.SoftwareInventoryDetailsVO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.util.ExclusionReason;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Business Object for Software Inventory for instance level.
 *
 */
public class SoftwareInventoryInstanceLevelBO extends BO {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	/**
	 * Set once in the constructor; every getter delegates to it, so a null VO makes each getter
	 * throw NullPointerException.
	 */
	private SoftwareInventoryDetailsVO vo;
	/**
	 * Constructor.
	 *
	 * @param vo
	 *            value object
	 */
	public SoftwareInventoryInstanceLevelBO(SoftwareInventoryDetailsVO vo) {
		this.vo = vo;
	}
	/**
	 * Creates one BO per VO, in the DAO's order, with no deduplication and no extra queries.
	 */
	public static List<SoftwareInventoryInstanceLevelBO> findInstances(Date start, Date end,
			long releaseId, SoftwareInventoryDetailsFilters filters, Long userId) throws SlmException {
		// create list of BOs
		Long computerGroupId = SlmSystem.getInstance().getComputerGroupId(userId);
		// Only the group id resolved from userId reaches the DAO; userId itself is not passed on.
		SoftwareInventoryInstanceLevelDAO swinvDao = DAOFactory.getOrCreate(SoftwareInventoryInstanceLevelDAO.class);
		List<SoftwareInventoryDetailsVO> list = swinvDao.findInstances(start, end, releaseId, filters, computerGroupId);
		List<SoftwareInventoryInstanceLevelBO> boList = new ArrayList<>();
		for (SoftwareInventoryDetailsVO softwareInventoryVO : list) {
			SoftwareInventoryInstanceLevelBO bo = new SoftwareInventoryInstanceLevelBO(softwareInventoryVO);
			boList.add(bo);
		}
		return boList;
	}

	/**
	 * Returns bare ids without wrapping them, scoped by reportGroupId rather than by a user's
	 * computer group.
	 */
	public static List<Long> findInstancesIdsToConfirm(Date start, Date end,
			long releaseId, long reportGroupId, SoftwareInventoryDetailsFilters filters) throws SlmException {
		SoftwareInventoryInstanceLevelDAO dao = DAOFactory.getOrCreate(SoftwareInventoryInstanceLevelDAO.class);
		return dao.findInstancesIdsToConfirm(start, end, releaseId, reportGroupId, filters);
	}

	public String getSoftwareName() {
		return vo.getSoftwareName();
	}

	public String getHostName() {
		return vo.getHostName();
	}

	public Integer getConfidence() {
		return vo.getConfidence();
	}

	public String getBundleRules() {
		return vo.getBundleRules();
	}

	public String getServerName() {
		return vo.getServerName();
	}

	public String getPath() {
		return vo.getPath();
	}

	public String getExclusionComment() {
		return vo.getExclusionComment();
	}

	public ExclusionReason getExclusionReason() {
		return vo.getExclusionReason();
	}

	public Date getUpdateTime() {
		return vo.getUpdateTime();
	}

	public Integer getPvuPerCore() {
		return vo.getPvuPerCore();
	}

	public String getProcessorFullName() {
		return vo.getProcessorFullName();
	}

	/**
	 * The boolean flags are boxed and passed through as they are, so they are null whenever the VO
	 * holds null.
	 */
	public Boolean isCharged() {
		return vo.isCharged();
	}

	public Boolean isConfirmed() {
		return vo.isConfirmed();
	}

	public Boolean isSimple() {
		return vo.isSimple();
	}

	public Boolean isDeleted() {
		return vo.isDeleted();
	}

	public Long getProdInvId() {
		return vo.getProdInvId();
	}

	public String getOsVersion() {
		return vo.getOsVersion();
	}

	/**
	 * Read from the VO like every other field; this class never computes it.
	 */
	public int getNmbOfAllRows() {
		return vo.getNmbOfAllRows();
	}

	public Boolean isDuplicatedAgent() {
		return vo.isDuplicatedAgent();
	}

	public Date getStartDate() {
		return vo.getStartDate();
	}

	public Date getEndDate() {
		return vo.getEndDate();
	}

}
