/*
 * Fetches one page of software instances through the SoftwareInstancesDAO, bounded by start and
 * end and narrowed by the request parameters, and keeps the list for the caller. The instances
 * field stays null until doAction has run, so getInstances has to be read afterwards.
 */
package com.ibm.license.mgmt.core.actions.swinv;

import com.ibm.license.mgmt.beans.rest.RequestParametersBean;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.swinv.SoftwareInstancesDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.entities.SoftwareInstance;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.List;

public class GetSoftwareInstancesAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private final int start;
	private final int end;
	private final RequestParametersBean parameters;

	private List<SoftwareInstance> instances;
	
	public GetSoftwareInstancesAction(int start, int end, RequestParametersBean paramaters) {
		this.start = start;
		this.end = end;
		this.parameters = paramaters;
	}

	@Override
	protected void doAction() throws SlmException {
		SoftwareInstancesDAO dao = DAOFactory.getOrCreate(SoftwareInstancesDAO.class);
		// new_mode becomes true only when the system property "new_migration_mode_enabled" equals
		// "true" in any letter case. A missing property or any other value leaves it false.
		boolean new_mode = false;
		String value = SlmSystem.getInstance().getProperty("new_migration_mode_enabled");
		if (value != null && value.equalsIgnoreCase("true")) {
			new_mode = true;
		}
		instances = dao.findAll(start, end, parameters, new_mode);		
	}

	public List<SoftwareInstance> getInstances() {
		return instances;
	}

}
