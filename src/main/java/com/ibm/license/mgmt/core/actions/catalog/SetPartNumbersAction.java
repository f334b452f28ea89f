package com.ibm.license.mgmt.core.actions.catalog;

import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.PartNumberDAO;
import com.ibm.license.mgmt.dao.sam.PartNumbersMatchedDAO;
import com.ibm.license.mgmt.dao.sam.ProductMetricDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets product's metric custom part numbers
 */
public class SetPartNumbersAction extends AbstractAction {

	/**
	 * Automation tools
	 */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = SetPartNumbersAction.class.getName();

	private final long productId;
	private final short metricId;
	private final long computerGroupId;
	private String customPartNumbers;

	private String allPartNumbers;
	private String matchedPartNumbers;

	/**
	 * Constructor
	 * @param productId - product ID
	 * @param metricId - metric ID
	 * @param computerGroupId - computer group ID
	 * @param customPartNumbers - part numbers to set
	 */
	public SetPartNumbersAction(long productId, short metricId, long computerGroupId, String customPartNumbers) {
		this.productId = productId;
		this.metricId = metricId;
		this.computerGroupId = computerGroupId;
		this.customPartNumbers = customPartNumbers;
	}

	public String getResponseAllPartNumbers() {
		return allPartNumbers;
	}

	public String getResponseMatchedPartNumbers() {
		return matchedPartNumbers;
	}

	@Override
	protected void doAction() throws SlmException {

		LT.enter(CLASSNAME, "doAction");

		ProductMetricDAO productMetricDao = DAOFactory.getOrCreate(ProductMetricDAO.class);		
		
		// Select secondary metric ID, if any
		
		Short secondaryMetricId = null;
		if (metricId == MetricType.INTERNAL_PVU.getId()) {
			secondaryMetricId = MetricType.PVU_WARM_STANDBY.getId();
		} else if (metricId == MetricType.VIRTUAL_PROCESSOR_CORE.getId()) {
			secondaryMetricId = MetricType.VPC_WARM_STANDBY.getId();
		} else if (metricId == MetricType.VPC_WARM_STANDBY.getId()) {
			secondaryMetricId = MetricType.VIRTUAL_PROCESSOR_CORE.getId();
		} else if (metricId == MetricType.PVU_WARM_STANDBY.getId()) {
			secondaryMetricId = MetricType.INTERNAL_PVU.getId();
		}

		// If secondary metric is not eligible for the product
		// ignore setting part numbers for it.

		if (secondaryMetricId != null && !productMetricDao.checkExistence(productId, secondaryMetricId)) {
			secondaryMetricId = null;
		}
		
		PartNumberDAO dao = DAOFactory.getOrCreate(PartNumberDAO.class);

		// Always delete part numbers for both primary and secondary metric, if secondary metric is used with the product.
		dao.deletePartNumbersForProductMetric(productId, metricId, true);
		if (secondaryMetricId != null) {
			dao.deletePartNumbersForProductMetric(productId, secondaryMetricId, true);
		}

		// Insert new part numbers
		if (customPartNumbers != null && customPartNumbers.trim().length() > 0) {

			List<DAO.PersistentVO> list = new ArrayList<>();

			for (String partNumber : customPartNumbers.split(",")) {
				// Check if the part number really is custom (is not present in the catalog)
				if (dao.exists(partNumber.trim())) {
					throw new SlmException("CODIF8165E", new String[] { partNumber.trim() });
				}
				// Insert custom part number for both metrics
				list.add(new PartNumberDAO.PartNumberRawVO(productId, metricId, partNumber.trim(), true));
				if (secondaryMetricId != null) {
					list.add(new PartNumberDAO.PartNumberRawVO(productId, secondaryMetricId, partNumber.trim(), true));
				}
			}

			dao.insertAll(list);
		}

		// Check if the combined length of all part numbers is greater than 2048
		if (dao.getAllPartNumbersLength(productId, metricId) > 2048) {
			throw new SlmException("CODIF8166E");
		}

		// Update custom part numbers short info.
		// Always update part numbers for both primary and secondary metric, if secondary metric is used with the product.
		productMetricDao.updatePartNumbersOnly(productId, metricId);
		if (secondaryMetricId != null) {
			productMetricDao.updatePartNumbersOnly(productId, secondaryMetricId);
		}

		// Also update part numbers in listing by computer group (PartNumbersMatched)
		PartNumbersMatchedDAO partNumbersMatchedDao = DAOFactory.getOrCreate(PartNumbersMatchedDAO.class); 
		partNumbersMatchedDao.updatePartNumbersOnly(productId, metricId);
		if (secondaryMetricId != null) {
			partNumbersMatchedDao.updatePartNumbersOnly(productId, secondaryMetricId);
		}

		// Mark custom part numbers as updated
		ControlBO.setValue("CUSTOM_PN_UPDATED", "true");

		// Prepare part numbers string for action's response
		String[] pns = partNumbersMatchedDao.getPartNumbersForProductMetricGroup(productId, metricId, computerGroupId);
		if (pns != null) {
			allPartNumbers = pns[0];
			matchedPartNumbers = pns[1];
		}

		LT.exit(CLASSNAME, "doAction");
	}
}
