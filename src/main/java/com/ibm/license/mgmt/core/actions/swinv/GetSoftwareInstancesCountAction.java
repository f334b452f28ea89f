/*
 * Counts the software instances that match the request parameters, using the same
 * SoftwareInstancesDAO as the paged fetch. The count field stays 0 until doAction has run, so
 * getCount returns 0 before that.
 */
package com.ibm.license.mgmt.core.actions.swinv;

import com.ibm.license.mgmt.beans.rest.RequestParametersBean;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.swinv.SoftwareInstancesDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class GetSoftwareInstancesCountAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private final RequestParametersBean parameters;

	private int count;
	
	public GetSoftwareInstancesCountAction(RequestParametersBean paramaters) {
		this.parameters = paramaters;
	}

	@Override
	protected void doAction() throws SlmException {
		SoftwareInstancesDAO dao = DAOFactory.getOrCreate(SoftwareInstancesDAO.class);
		count = dao.countAll(parameters);		
	}

	public int getCount() {
		return count;
	}


}
