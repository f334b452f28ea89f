package com.ibm.license.mgmt.rest.config;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.core.actions.rest.ChangeControlValueAction;
import com.ibm.license.mgmt.core.actions.rest.RestSUAUtils;
import com.ibm.license.mgmt.dao.sam.ControlValuesDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.EntityNotFoundException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Class for implementing Jersey REST operation of Configuration container resource GET and PUT
 *
 */
@Path("/configs")
public class ConfigContainerResource {

	/** Copyright statement */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Class Name used for logging */
	public static final String CLASSNAME = ConfigContainerResource.class.getName();
	
	/**
	 * Injected only when the container creates the instance. With the other constructors it stays
	 * null, and the query map passed in is used instead.
	 */
	@Context
	private UriInfo uriInfo;
	
	@SuppressWarnings("unused")
	@Context
	HttpServletResponse _response;
	
	MultivaluedMap<String, String> qParams;
	
	/** Default locale */
	private Locale _locale = Locale.US;

	/**
	 * Empty constructor, needed for @context to work automatically.
	 */
	public ConfigContainerResource() {
		
	}
	
	/**
	 * Basic Constructor for GET
	 * @param request
	 * @param params
	 */
	public ConfigContainerResource(HttpServletRequest request, MultivaluedMap<String, String> params) {
		// For callers outside the container. The request must be non-null because its locale is
		// read here.
		qParams = params;
		_locale = request.getLocale();
	}
	
	/**
	 * Alternate constructor
	 * @param params
	 * @param myLocale
	 */
	public ConfigContainerResource(MultivaluedMap<String, String> params, Locale myLocale) {
		qParams = params;
		_locale = myLocale;
	}
	/**
	 * GET Operation
	 * 
	 * Example 1: https://lmc9.example:9444/servlet/rest/configs?name=mgcProcessId&format=json
	 * Will give the value of the mgcProcessId property
	 * If not found, an error response is returned.
	 * 
	 * Example 2: https://lmc9.example:9444/servlet/rest/configs
	 * Will give you all properties that are not hidden
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getConfig() {
		final String methodName = "getConfig";
		LT.enter(CLASSNAME, methodName);
		
		Response response=null;
		
		try {
			// If uriInfo is set, get qParams from it
			if (uriInfo!=null) {
				// When injected, the request's query parameters replace any map given to a
				// constructor.
				qParams = uriInfo.getQueryParameters();
			}
			
			// Only the first "name" value is used. Repeated values are ignored.
			String name = qParams.getFirst("name");
			
			// Any array of control properties
			JSONArray configArray = new JSONArray();

			if (name!=null) {
				// Trimmed so that spaces around the value in the query do not change the lookup
				// key.
				name = name.trim();
				
				// Get this single property by name
				ControlValuesDAO.ControlValuesVO csiv = SlmSystem.getInstance().getControlProperty(name);
				// Hidden properties are reported exactly like absent ones, so the caller cannot
				// tell the two apart.
				if (csiv==null || csiv.isHidden()) {
					Object[] params = {"server property",name};
					throw new EntityNotFoundException("CODDB2002E",params);
				}
				// Add JSON object to the array returned in the response
				configArray.add(generateJSONObjectFromControlValueProperty(csiv));
				
			} else {
				// Get all of the properties
				// Ensure properties visible to the user are added to the array
				Map<String, ControlValuesDAO.ControlValuesVO> properties = SlmSystem.getInstance().getProperties();
				// Output order follows the iteration order of the map returned by getProperties.
				for (ControlValuesDAO.ControlValuesVO controlProperty : properties.values()) {
					if (!controlProperty.isHidden()) {
						// Add JSON object to the array returned in the response
						configArray.add(generateJSONObjectFromControlValueProperty(controlProperty));
					}
				}
			}
			
	        Response.ResponseBuilder builder = Response.ok(configArray);
	        response = builder.build();

		} catch (SlmException e) {
			LT.error(CLASSNAME, methodName, e);
			response = RestUtils.buildErrorResponse(e,_locale);
		}
		
		LT.exit(CLASSNAME, methodName);
		return response;
	}
	
	/**
	 * Builds one entry with name, value and valueType. Only value type 0 also gets valueMin and
	 * valueMax; other types omit both keys.
	 */
	private JSONObject generateJSONObjectFromControlValueProperty(ControlValuesDAO.ControlValuesVO control) {
		JSONObject jObj = new JSONObject();
		jObj.put("name",control.getName());
		jObj.put("value",control.getValue());
		jObj.put("valueType",control.getTypeDesc());
		
		// There will be extra properties min and max value
		if (control.getValueType().intValue()==0) {
			jObj.put("valueMin",control.getValueMin());
			jObj.put("valueMax",control.getValueMax());
		}
		return jObj;
	}
	/**
	 * PUT Operation
	 */
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public Response setConfig() {
		final String methodName = "setConfig";
		LT.enter(CLASSNAME, methodName);
		
		ChangeControlValueAction action=null;
		Response response=null;
		
		try {
			// If uriInfo is set, get qParams from it
			if (uriInfo!=null) {
				qParams = uriInfo.getQueryParameters();
			}

			String tokenString = qParams.getFirst("token");
			// With no token, user id 1 is passed to the action.
			long token = 1L;
			if (tokenString != null) {
				token = RestSUAUtils.getUserId(tokenString.trim());
			}
			// The action is created before execute so that, if execute fails, the action's own
			// response can be returned.
			action = new ChangeControlValueAction(qParams, token, _locale);

			// commit Custom values
			action.execute();

			response = action.getResponse();
		} catch (SlmException se) {
			LT.error(CLASSNAME, se);
			// If the action exists, its response is returned even though execute threw. Otherwise
			// the failure came from resolving the token, and the exception becomes the error
			// response.
			if (action != null)
				response = action.getResponse();
			else
				response = RestUtils.buildErrorResponse(se, _locale);
		}
		
		LT.exit(CLASSNAME, methodName);
		return response;
	}
}
