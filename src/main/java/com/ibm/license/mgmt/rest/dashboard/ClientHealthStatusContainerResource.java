package com.ibm.license.mgmt.rest.dashboard;

import com.ibm.license.mgmt.beans.dashboard.ClientHealthStatusBean;
import com.ibm.license.mgmt.core.actions.dashboard.GetClientHealthStatusAction;
import com.ibm.license.mgmt.ui.util.JsonFormatter;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Read-only JSON list of client health status entries for one computer group.
 */
@Path("/dashboard/clienthealthstatus")
public class ClientHealthStatusContainerResource {

	/** Copyright statement */
	public final static String COPYRIGHT = Copyright.COPYRIGHT;

	/** Class Name used for logging */
	public final static String CLASSNAME = ClientHealthStatusContainerResource.class.getName();

	/**
	 * Passed to the JSON formatter as the name of the returned list.
	 */
	private static final String NAME = "client_health_status";

	/**
	 * Null when built through a non-default constructor; the constructor's query map is then used.
	 */
	@Context
	private UriInfo _uriInfo;
	@Context
	private HttpHeaders _httpHeaders;
	@SuppressWarnings("unused")
	@Context
	HttpServletResponse _response;
	
	/** Default locale */
	private Locale _locale = Locale.US;
	
	MultivaluedMap<String, String> qParams;
	
	/**
	 * Alternate constructor
	 * @param request
	 * @param params
	 */
	public ClientHealthStatusContainerResource(HttpServletRequest request, MultivaluedMap<String, String> params) {
		// The request must be non-null because its locale is read here.
		qParams = params;
		_locale = request.getLocale();
	}
	
	/**
	 * Alternate constructor
	 * @param params
	 * @param myLocale
	 */
	public ClientHealthStatusContainerResource(MultivaluedMap<String, String> params, Locale myLocale) {
		qParams = params;
		_locale = myLocale;
	}
	
	/**
	 * Empty constructor
	 * This is needed for @Context to work right
	 */
	public ClientHealthStatusContainerResource() {
		
	}
	
	/**
	 * qParams contains: 
	 *  - computerGroupId
	 * 
	 * @return Response object containing the struct data for the list of Client health status,
	 * or an error response if the request is not valid.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getClientHealthStatus() {
		final String methodName = "getClientHealthStatus";
		LT.enter(CLASSNAME, methodName);

		Response response=null;
		
		try {
			// If uriInfo is set, get qParams from it
			if (_uriInfo!=null) {
				qParams = _uriInfo.getQueryParameters();
			}
						
            // format is optional and absent means JSON. Any other value fails the case-insensitive
            // "json" check and gets a bad-request error.
            String format = qParams.getFirst("format");

            // Reject the request if format parameter is not valid
			if (format != null && !format.equalsIgnoreCase("json")) {
				LT.error(CLASSNAME, methodName, "Invalid format '" + format
						+ "' was received." +
						" Valid format is '" + "json" + "')");
				throw new BadRequestException("CODIF2017E", new Object[] {"format", format});
			}

			response = buildResponse(_httpHeaders);
		} catch (SlmException e) {
			LT.error(CLASSNAME, methodName, e);
			response = RestUtils.buildErrorResponse(e,_locale);
		}

		LT.exit(CLASSNAME, methodName);
		return response;
	}

	/**
	 * Build response containing List of Client health status and Json
	 * 
	 * @return Response object for REST request of Client Health Status Resource.
	 * @throws BadRequestException 
	 */
	private Response buildResponse(HttpHeaders headers) throws BadRequestException {
		final String methodName = "buildResponse";
		LT.enter(CLASSNAME, methodName);
		
		Response response = null;
		try {
			// Failures from this check or from the query are turned into an error response in this
			// method rather than passed back to the caller.
			Long computerGroupId = RestUtils.getAndValidateIdValue(qParams.getFirst("computerGroupId"), true, "computerGroupId");

			List<ClientHealthStatusBean> ClientHealthStatusBeans = findClientHealthStatus(computerGroupId);
	        
	        // No paging: offset 0, and both count and total equal the list size. The last argument
	        // is the first bean's clients count, or 0 for an empty list so nothing is indexed past
	        // the end. For example, 3 beans gives offset 0, count 3, total 3.
	        String json = JsonFormatter.toJson(null, _locale, 0,
	        		ClientHealthStatusBeans.size(), ClientHealthStatusBeans.toArray(new ClientHealthStatusBean[0]), ClientHealthStatusBeans.size(), NAME, Long.valueOf(ClientHealthStatusBeans.size() == 0 ? 0L : ClientHealthStatusBeans.get(0).getClientsCount()));
	        Response.ResponseBuilder builder = Response.ok(json);
	        response = builder.build();
		} catch (SlmException se) {
			LT.error(CLASSNAME, methodName, se);
			response = RestUtils.buildErrorResponse(se, _locale);
		}

		LT.exit(CLASSNAME, methodName);
		return response;
	}

	/**
	 * Method to find client health status for the given computer group.
	 * 
	 * @param computerGroupId
	 * @return client health status.
	 */
	private List<ClientHealthStatusBean> findClientHealthStatus(Long computerGroupId) throws SlmException {
		final String methodName = "findClientHealthStatus";
		LT.enter(CLASSNAME, methodName);

		GetClientHealthStatusAction getClientHealthStatusAction = new GetClientHealthStatusAction();
		getClientHealthStatusAction.setComputerGroupId(computerGroupId);
		// Uncommitted reads avoid waiting on writers' locks but may include data that is later
		// rolled back.
		getClientHealthStatusAction.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
		List<ClientHealthStatusBean> ClientHealthStatusBeans = getClientHealthStatusAction
				.getClientHealthStatus();
		
		LT.exit(CLASSNAME, methodName);
		return ClientHealthStatusBeans;
	}
}
