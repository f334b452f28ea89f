/*
 * Fills a list of product name and quantity beans for the dashboard's license utilization view of
 * one computer group. doAction first checks that the aggregation output table exists for the
 * group; if it does not, it returns at once and the list stays empty. Otherwise it passes the
 * filter and group id to the business object's find and converts each result.
 */
package com.ibm.license.mgmt.core.actions.dashboard;

import com.ibm.license.mgmt.beans.dashboard.LicenseUtilizationBean;
import com.ibm.license.mgmt.bl.dashboard.LicenseUtilizationBO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.LicenseUtilizationFilter;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.List;

public class GetLicenseUtilizationAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = GetLicenseUtilizationAction.class.getName();
	
	private Long computerGroupId;

	/**
	 * This stays null unless setFilters is called, and it is passed to find as it is.
	 */
	protected LicenseUtilizationFilter asf = null;

	public void setFilters(LicenseUtilizationFilter asf) {

		this.asf = asf;

	}

	/**
	 * Each doAction run appends to this list, and the getter hands back this same list.
	 */
	List<LicenseUtilizationBean> licenseUtilizationProducts = new ArrayList<>();

	public List<LicenseUtilizationBean> getLicenseUtilization() {
		return licenseUtilizationProducts;
	}

	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");

		SlmSystem slmSystem = SlmSystem.getInstance();

			if (!slmSystem.isAggregationOutputTableCreatedForComputerGroup(computerGroupId)) {
			LT.exit(CLASSNAME, "subcapDisabled doAction");
			return;
		}
			

		List<LicenseUtilizationBO> boList = LicenseUtilizationBO.find(asf, computerGroupId);

		for (LicenseUtilizationBO licenseUtilizationBO : boList) {
			LicenseUtilizationBean bean = createBeanFromBO(licenseUtilizationBO);
			licenseUtilizationProducts.add(bean);
		}

		LT.exit(CLASSNAME, "doAction");
	}

	/**
	 * Only the product name and quantity are copied into the bean.
	 */
	private LicenseUtilizationBean createBeanFromBO(LicenseUtilizationBO bo) {
		LicenseUtilizationBean bean = new LicenseUtilizationBean();
		bean.setName(bo.getProductName());
		bean.setQuantity(bo.getQuantity());
		return bean;

	}

	public void setComputerGroupId(Long computerGroupId) {
		this.computerGroupId = computerGroupId;		
	}
	
}
