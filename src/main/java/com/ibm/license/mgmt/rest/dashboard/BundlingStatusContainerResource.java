package com.ibm.license.mgmt.rest.dashboard;

import com.ibm.license.mgmt.beans.dashboard.BundlingStatusBean;
import com.ibm.license.mgmt.core.actions.dashboard.GetBundlingStatusAction;
import com.ibm.license.mgmt.ui.util.JsonFormatter;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.sql.Connection;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Read-only JSON view of the bundling status for one computer group.
 */
@Path("/dashboard/bundlingstatus")
public class BundlingStatusContainerResource {

	/** Copyright statement */
	public final static String COPYRIGHT = Copyright.COPYRIGHT;

	/** Class Name used for logging */
	public final static String CLASSNAME = BundlingStatusContainerResource.class.getName();

	/**
	 * Null when built through a non-default constructor; the constructor's query map is then used.
	 */
	@Context
	private UriInfo _uriInfo;

	@SuppressWarnings("unused")
	@Context
	HttpServletResponse _response;
	
	MultivaluedMap<String, String> qParams;
	
	/** Default locale */
	Locale _locale = Locale.US;
	
	/**
	 * Alternate constructor
	 * @param request
	 * @param params
	 */
	public BundlingStatusContainerResource(HttpServletRequest request, MultivaluedMap<String, String> params) {
		// The request must be non-null because its locale is read here.
		qParams = params;
		_locale = request.getLocale();
	}
	
	/**
	 * Alternate constructor
	 * @param params
	 * @param myLocale
	 */
	public BundlingStatusContainerResource(MultivaluedMap<String, String> params, Locale myLocale) {
		qParams = params;
		_locale = myLocale;
	}
	
	/**
	 * Empty constructor
	 * This is needed for @Context to work right.  If another constructor is used both that and this one is needed
	 */
	public BundlingStatusContainerResource() {
	}
	
	/**
	 * HTTP GET method for Bundling Status entity
	 * 
	 * @return Response object containing the struct data for the Bundling Status,
	 * or an error response if the request is not valid.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getBundlingStatus() {
		final String methodName = "getBundlingStatus";
		LT.enter(CLASSNAME, methodName);

		Response response=null;
		
		try {
			// If uriInfo is set, get qParams from it
			if (_uriInfo!=null) {
				// When injected, the request's query parameters replace any map given to a
				// constructor.
				qParams = _uriInfo.getQueryParameters();
			}
						
            // format is optional and absent means JSON. Any other value fails the case-insensitive
            // "json" check, so "JSON" passes but "xml" gets a bad-request error.
            String format = qParams.getFirst("format");

            // Reject the request if format parameter is not valid
			if (format != null && !format.equalsIgnoreCase("json")) {
				LT.error(CLASSNAME, methodName, "Invalid format '" + format
						+ "' was received." +
						" Valid format is '" + "json" + "')");
				throw new BadRequestException("CODIF2017E", new Object[] {"format", format});
			}

			response = buildResponse();
		} catch (SlmException e) {
			LT.error(CLASSNAME, methodName, e);
			response = RestUtils.buildErrorResponse(e,_locale);
		}

		LT.exit(CLASSNAME, methodName);
		return response;
	}

	/**
	 * Build response containing bundling status as Json
	 * 
	 * @return Response object for REST request of Bundling Status Resource.
	 * @throws SlmException
	 */
	private Response buildResponse() throws SlmException {
		
		Long computerGroupId = RestUtils.getAndValidateIdValue(qParams.getFirst("computerGroupId"), true, "computerGroupId");
		Boolean clearCache = RestUtils.getAndValidateBooleanValue(qParams.getFirst("clearCache"), false, "clearCache");
		
		// A missing clearCache comes back null and is treated as false.
		if (clearCache == null)
			clearCache = false;
		
		BundlingStatusBean bundlingStatus;
		GetBundlingStatusAction getBundlingStatusAction = new GetBundlingStatusAction();
		getBundlingStatusAction.setComputerGroupId(computerGroupId);
		getBundlingStatusAction.setClearCache(clearCache);
		// Uncommitted reads let the query see rows other transactions have not yet committed,
		// trading consistency for not waiting on their locks.
		getBundlingStatusAction.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
		
		bundlingStatus = getBundlingStatusAction.getBundlingStatusBean();
		
		String json = JsonFormatter.toJson(_locale, bundlingStatus.toJsonReadyMap(null));

		Response.ResponseBuilder builder = Response.ok(json);
        return builder.build();
	}
}
