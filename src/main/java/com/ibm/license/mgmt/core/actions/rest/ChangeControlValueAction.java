/*
 * Handles a REST request that changes one existing server control property and records the change
 * in the audit trail. doAction reads the name and value query parameters, checks through SlmSystem
 * that the property exists, writes the new value and inserts an audit entry for the given user.
 * Failures are not thrown; they become an error Response in the caller's locale, which getResponse
 * returns in place of the success response.
 */
package com.ibm.license.mgmt.core.actions.rest;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.dao.sam.ControlValuesDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.EntityNotFoundException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.util.Locale;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Change Control Value
 * 
 */
public class ChangeControlValueAction extends AbstractAction {
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = ChangeControlValueAction.class.getName();

	private MultivaluedMap<String, String> qParams;
	private Response response;
	private Locale locale;
	private long userId;
	
	public ChangeControlValueAction(MultivaluedMap<String, String> params, 
									long _userId, 
									Locale _locale) {
		
		qParams = params;
		response = null;
		userId = _userId;
		locale = _locale;
	}
	
	public Response getResponse() {
		return response;
	}
	
	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASS_NAME, "doAction");

		// Cleared first so that the response from an earlier run is never left behind.
		response = null;
		
		try {
			String name, value;
			
			name = qParams.getFirst("name");
			value = qParams.getFirst("value");
			
			// If either parameter is missing, the result is a bad-request error response. Only the
			// first value of each parameter is used, and trimming happens after the null check.
			if(name == null || value == null)
				throw new BadRequestException("CODIF2017E", null);
			
			// Remove trailing and ending spaces
			name = name.trim();
			value = value.trim();

			/// Verify control property exist
			ControlValuesDAO.ControlValuesVO vo = SlmSystem.getInstance().getControlProperty(name);
			if(vo == null)		/// If not, throw exception
				throw new EntityNotFoundException("CODDB2002E", new Object[]{"server property", name});

			/// Set the new value
			SlmSystem.getInstance().setProperty(name, value);
			
			/// Insert into audit trail
			DAOFactory
				.getOrCreate(AuditTrailsDAO.class)
				.insertCommon(userId, 
								-1L,	/// ID is unknown
								AuditTrailsDAO.TargetType.GLOBAL, 
								34,
								name,
								value,
								null, null, null );
			
			// Success returns 204 with no body.
			response = Response.noContent().build();
			
		} catch(SlmException se) {
			// Every SlmException raised above, including the bad-request and not-found cases, ends
			// up here.
			LT.error(CLASS_NAME, "doAction", se);
			
			response = RestUtils.buildErrorResponse(se, locale);
		}
	}
}
