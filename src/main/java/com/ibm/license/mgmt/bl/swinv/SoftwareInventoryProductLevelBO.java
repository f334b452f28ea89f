/*
 * Builds product-level software inventory business objects and attaches their current part
 * numbers. findProducts gets VOs from the DAO and keeps one BO per product id. It then asks
 * CurrentPartNumbersDAO for each product's part numbers within the computer group and stores them
 * on that BO. The other getters read the wrapped VO.
 */
package com.ibm.license.mgmt.bl.swinv;

import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.CurrentPartNumbersDAO;
import com.ibm.license.mgmt.dao.swinv.SoftwareInventoryProductLevelDAO;
import com.ibm.license.mgmt.dao.swinv.SoftwareInventoryProductLevelDAO.SoftwareInventoryProductLevelVO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Business Object for Software Inventory for product level.
 *
 */
public class SoftwareInventoryProductLevelBO extends BO {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	private SoftwareInventoryProductLevelVO vo;
	/**
	 * Null until setPartNumbers runs; findProducts fills it for every BO it returns.
	 */
	private String partNumbers;

	/**
	 * Constructor.
	 *
	 * @param vo
	 *            value object
	 */
	public SoftwareInventoryProductLevelBO(SoftwareInventoryProductLevelVO vo) {
		this.vo = vo;
	}

	public static List<SoftwareInventoryProductLevelBO> findProducts(Date start, Date end, 
			SoftwareInventoryDetailsFilters filters, Long computerGroupId) throws SlmException {
		// create list of BOs
		SoftwareInventoryProductLevelDAO swinvDao = DAOFactory.getOrCreate(SoftwareInventoryProductLevelDAO.class);
		List<SoftwareInventoryProductLevelVO> products = swinvDao.findProducts(start, end, 
				filters, computerGroupId);
		List<SoftwareInventoryProductLevelBO> result = new ArrayList<>();
		// LinkedHashMap keeps first-seen order while collapsing repeats: ids 5, 7, 5 give BOs for
		// 5 and 7 in that order, and the BO for 5 holds the last VO.
		Map<Long, SoftwareInventoryProductLevelBO> mapOfBO = new LinkedHashMap<>();
		for (SoftwareInventoryProductLevelVO product : products) {
			SoftwareInventoryProductLevelBO temp = new SoftwareInventoryProductLevelBO(product);
			mapOfBO.put(product.getProductId(), temp);
		}
		CurrentPartNumbersDAO currDAO = DAOFactory.getOrCreate(CurrentPartNumbersDAO.class);
		// Runs one part-number query per distinct product, using the same computer group as the
		// product query.
		for (Long productId : mapOfBO.keySet()) {
			mapOfBO.get(productId).setPartNumbers(currDAO.findCurrentPartNumbersInstances(
					computerGroupId, productId));
		}
		for (SoftwareInventoryProductLevelBO bo : mapOfBO.values()) {
			result.add(bo);
		}
		return result;
	}


	public long getProductId() {
		return vo.getProductId();
	}
	
	public void setPartNumbers(String partNumbers) {
		this.partNumbers = partNumbers;
	}

	/**
	 * Returns the string stored by setPartNumbers, not a value from the VO.
	 */
	public String getPartNumber() {
		return this.partNumbers;
	}

	public Boolean isConfirmed() {
		return vo.isConfirmed();
	}

	public String getDisplayName() {
		return vo.getDisplayName();
	}
	
	public Boolean isHasInstances() {
		return vo.isHasInstances();
	}

	public Integer getConfidence() {
		return vo.getConfidence();
	}

	/**
	 * Writes through to the wrapped VO, so the change is visible through any other reference to
	 * that VO.
	 */
	public void setConfidence(Integer confidence) {
		vo.setConfidence(confidence);
	}

	public String getVendor() {
		return vo.getVendor();
	}

	public int getNmbOfAllRows() {
		return vo.getNmbOfAllRows();
	}
	
	public String getLicenseType() {
		return vo.getLicenseType();
	}
}
