/*
 * Serves the /vmmanagers REST resource, which lists and bulk-updates VM manager records. A GET
 * reads a COMPUTER_GROUP_ID value from the headers and runs a lookup action. It then returns the
 * list either as a JSON array or wrapped in a VMManagerCollection, depending on what RestUtils
 * decides from the same headers. A PUT accepts either an XML collection or a JSON array and hands
 * the list to update, which fills a Status through an update action. generateResponseForUpdate
 * then turns that Status into a 204 or a 200 body. Any SlmException is logged and converted into
 * an error response localized with the fixed locale.
 */
package com.ibm.license.mgmt.rest.vmmanagers;

import com.ibm.json.java.JSONArray;
import com.ibm.license.mgmt.core.actions.vm.GetVMManagersAction;
import com.ibm.license.mgmt.core.actions.vm.UpdateVMManagersAction;
import com.ibm.license.mgmt.entities.Status;
import com.ibm.license.mgmt.entities.VMManager;
import com.ibm.license.mgmt.entities.VMManagerCollection;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.JAXBElement;

@Path("/vmmanagers")
public class VMManagersContainerResource {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String CLASS_NAME = VMManagersContainerResource.class.getName();
	
	@Context
	private UriInfo uriInfo;

	@Context
	private HttpServletRequest request;

	@Context
	private HttpServletResponse response;

	@Context
	private HttpHeaders headers;

	/**
	 * Nothing in this class changes the locale, so every error response built here uses US
	 * English.
	 */
	private Locale locale = Locale.US;

	MultivaluedMap<String, String> qParams = null;
	
	private VMManagerJSONConverter converter = new VMManagerJSONConverter();
	
	private StatusJSONConverter statusConverter = new StatusJSONConverter();
	
	public VMManagersContainerResource() {
		
	}
	
	/**
	 * Lets code create the resource directly, with no JAX-RS injection; the parameter map then
	 * acts as the headers, while uriInfo and response stay null.
	 */
	public VMManagersContainerResource(HttpServletRequest req,
			MultivaluedMap<String, String> params) {
		this.request = req;
		headers = new HttpHeaderFromMultivaluedMap(params);
	}
	
	/**
	 * An implementation of HttpHeader that is initialized with a user Map
	 * provided values
	 * 
	 */
	private class HttpHeaderFromMultivaluedMap implements HttpHeaders {

		/**
		 * Holds the caller's map, which stands in for the whole set of request headers.
		 */
		MultivaluedMap<String, String> params = null;

		HttpHeaderFromMultivaluedMap(MultivaluedMap<String, String> params) {
			this.params = params;
		}

		@Override
		public List<Locale> getAcceptableLanguages() {
			return null;
		}

		@Override
		public List<MediaType> getAcceptableMediaTypes() {
			return null;
		}

		@Override
		public Map<String, Cookie> getCookies() {
			return null;
		}

		@Override
		public Locale getLanguage() {
			return null;
		}

		@Override
		public MediaType getMediaType() {
			// Reports JSON as the media type whatever the map holds.
			return new MediaType("application/json", "application/json");
		}

		@Override
		public List<String> getRequestHeader(String arg0) {
			return null;
		}

		@Override
		public MultivaluedMap<String, String> getRequestHeaders() {
			// Exposes the map as the header set, so RestUtils.extractLongValue can read keys such
			// as USER_ID or COMPUTER_GROUP_ID from it.
			return this.params;
		}
	}
	
	@GET
	@Produces({ "application/xml", "application/json" })
	public Response getVMManagers() {
		// With the map constructor, this value comes from a map entry rather than a real HTTP
		// header.
		Long computerGroupId = RestUtils.extractLongValue(headers,
				"COMPUTER_GROUP_ID");
		return getVMManagersGeneric(computerGroupId);
	}

	protected Response getVMManagersGeneric(Long computerGroupId) {
		final String methodName = "getVMManagersGeneric";

		Response response;
		try {
			Response.ResponseBuilder builder = Response.ok();
			// Both branches run the same query; only the representation of the result differs.
			if (RestUtils.ifGenerateJsonResponse(headers)) {
				List<VMManager> vmmans = null;
				vmmans = findVMManagers(computerGroupId);
				builder = Response.ok(converter.listToJSONArray(vmmans));
			} else {
				List<VMManager> vmmans = null;
				vmmans = findVMManagers(computerGroupId);
				VMManagerCollection coll = new VMManagerCollection();
				coll.setVMManagers(vmmans);
				builder = Response.ok(coll);
			}

			response = builder.build();
			LT.debug(response.toString());
		} catch (SlmException se) {
			LT.error(methodName, se);
			response = RestUtils.buildErrorResponse(se, this.locale);

		}

		return response;
	}
	
	@PUT
	@Produces({ MediaType.APPLICATION_XML })
	@Consumes({ MediaType.APPLICATION_XML })
	public Response updateVMManagers(JAXBElement<VMManagerCollection> sic) {
		final String methodName = "updateVMManagers";

		Response response = null;

		try {
			// The XML variant passes no user id, unlike the JSON variant below.
			Status res = update(sic.getValue().getVMManagers(), false, null);
			response = generateResponseForUpdate(res);
		} catch (SlmException se) {
			LT.error(methodName, se);
			response = RestUtils.buildErrorResponse(se, this.locale);
		}
		return response;
	}
	
	@PUT
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	public Response updateVMManagers(JSONArray jsonArray) {
		final String methodName = "updateVMManagers";

		Response response = null;
		// The user id for the update is taken from a USER_ID header or map entry.
		Long userId = RestUtils.extractLongValue(headers, "USER_ID");
		try {
			Status res = update(converter.jsonArrayToList(jsonArray), false,
					userId);
			response = generateResponseForUpdate(res);
		} catch (SlmException se) {
			LT.error(methodName, se);
			response = RestUtils.buildErrorResponse(se, this.locale);
		}
		return response;
	}
	
	public Response updateVMManagersRubyInput(String json) throws SlmException{
		final String methodName = "updateVMManagersRubyInput";

		Response response;
		// Null or whitespace-only input short-circuits to a 200 with the body "[]", and no update
		// runs.
		if ((json != null) && (json.trim().length() > 0)) {

			try {
				// A parse failure raises IOException, which is wrapped in an SlmException with
				// code CODIF1501E so the caller gets the usual error response.
				JSONArray jsonArray = JSONArray.parse(json);
				// This reuses the JSON PUT handler, so its USER_ID lookup applies here too.
				response = updateVMManagers(jsonArray);
			} catch (IOException e) {
				LT.error(methodName, e);
				SlmException se = new SlmException("CODIF1501E", e);
				response = RestUtils.buildErrorResponse(se, this.locale);
			}
		} else {

			response = Response.ok("[]").build();
		}
		return response;
	}
	
	private static List<VMManager> findVMManagers(Long computerGroupId)
			throws SlmException {
		GetVMManagersAction action = new GetVMManagersAction();
		action.setComputerGroupId(computerGroupId);
		// read uncommitted isolation level
		action.executeWithChosenIsolationLevel(1);
		return action.getVMManagers();
	}
	
	private Status update(List<VMManager> vmmans, boolean overwriteAll,
			Long userId) throws SlmException {
		LT.enter(CLASS_NAME, "update");
		Status status = new Status();

		// A null or empty list returns a Status with no update performed;
		// generateResponseForUpdate then answers 204.
		if (vmmans == null || vmmans.isEmpty()) {
			LT.warning("No content in the request");
			return status;
		}

		UpdateVMManagersAction action = new UpdateVMManagersAction(vmmans,
				status, userId);
		action.setUserId(userId);
		// The action records its per-item results into the shared status object, which is returned
		// after execution.
		action.execute();

		LT.exit(CLASS_NAME, "update");
		return status;
	}
	
	private Response generateResponseForUpdate(Status status) {
		Response response;
		// if there is nothing returned for update, return a different status
		// code.
		if (status.getResources().size() == 0) {
			response = Response.noContent().build();
		} else {
			Response.ResponseBuilder builder;
			// In the JSON branch the converted array is sent as a string, while the XML branch
			// sends the Status entity itself.
			if (RestUtils.ifGenerateJsonResponse(headers)) {
				builder = Response.ok(statusConverter.listToJSONArray(
						status.getResources()).toString());
			} else {
				builder = Response.ok(status);
			}
			response = builder.build();
		}
		return response;
	}
}
