/*
 * Loads every custom field definition through AggrMetricCustomFieldsDAO.findAll into a map keyed
 * by Long, which getCustomFieldsList hands back once the action has run.
 */
package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.AggrMetricCustomFieldsDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractReportAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.Map;

public class GetAggrMetricCustomFieldsListAction extends AbstractReportAction {

	Map<Long, AggrMetricCustomFieldsDAO.AggrMetricCustomFieldsVO> customFiledsList = null;

	@Override
	protected void doAction() throws SlmException {
		AggrMetricCustomFieldsDAO dao = DAOFactory
				.getOrCreate(AggrMetricCustomFieldsDAO.class);

		customFiledsList = dao.findAll();
	}

	/**
	 * Returns null until doAction has executed, and whatever map findAll produced after that.
	 */
	public Map<Long, AggrMetricCustomFieldsDAO.AggrMetricCustomFieldsVO> getCustomFieldsList() {
		return customFiledsList;
	}

}
