package com.ibm.license.mgmt.core.actions.csv.audit;

import com.ibm.license.mgmt.beans.csv.AuditTrailsBean;
import com.ibm.license.mgmt.bl.sam.AuditTrailsBO;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AuditTrailsFilters;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;

/**
 * Action for Audit Trails report.<br><br>
 *
 * The class retrieves the Audit Trails records found in the database by asking {@link AuditTrailsBO#find}.
 */
public class GetAuditTrailsAction extends AbstractAction {

	/**
	 * Automation tools
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = GetAuditTrailsAction.class.getName();

	/**
	 * Audit Trails filters holder
	 */
	protected AuditTrailsFilters asf = null;

	/**
	 * Computer Group ID
	 */
	private Long computerGroupId = null;

	// - OUTPUT -
	/**
	 * The requested Audit Trails beans
	 */
	private AuditTrailsBean[] auditTrailsBeans = new AuditTrailsBean[0];

	/**
	 * Default Constructor.
	 */
	public GetAuditTrailsAction() {
		super();
	}

	/**
	 * Sets the Audit Trails filters
	 * 
	 * @param asf the new filters
	 */
	public void setFilters(AuditTrailsFilters asf) {
		this.asf = asf;
	}

	/**
	 * Gets the Audit Trails records
	 * 
	 * @return Audit Trails beans
	 */
	public AuditTrailsBean[] getAuditTrailsBeans() {
		return auditTrailsBeans;
	}

	/**
	 * Sets the Computer Group ID
	 * 
	 * @param computerGroupId
	 */
	public void setComputerGroupId(Long computerGroupId) {
		this.computerGroupId = computerGroupId;
	}

	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");

		List<AuditTrailsDAO.AuditTrailsVO> voList = AuditTrailsBO.find(asf, computerGroupId);
		auditTrailsBeans = createBeansFromVOs(voList);

		LT.exit(CLASSNAME, "doAction");
	}

	/**
	 * Builds a beans array based on a list of value objects.
	 * 
	 * @param voList the value objects list of the requested audit trails
	 * @return a beans array built from the value objects
	 */
	private AuditTrailsBean[] createBeansFromVOs(List<AuditTrailsDAO.AuditTrailsVO> voList) {
		AuditTrailsBean[] beans = new AuditTrailsBean[voList.size()];
		int counter = 0;

		for (AuditTrailsDAO.AuditTrailsVO vo : voList) {
			AuditTrailsBean bean = new AuditTrailsBean();
			
			bean.setUsername(vo.getUsername());
			bean.setUserDeleted(vo.isUserDeleted());
			bean.setActionTime(vo.getActionTime());
			bean.setActionType(vo.getActionType());
			bean.setParam1(vo.getParam1());
			bean.setParam2(vo.getParam2());
			bean.setParam3(vo.getParam3());
			bean.setParam4(vo.getParam4());
			bean.setParam5(vo.getParam5());
			bean.setParam6(vo.getParam6());
			bean.setParam7(vo.getParam7());
			bean.setParam8(vo.getParam8());
			
			beans[counter++] = bean;
		}
		
		return beans;
	}
}
