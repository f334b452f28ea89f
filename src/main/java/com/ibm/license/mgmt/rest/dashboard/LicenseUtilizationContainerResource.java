package com.ibm.license.mgmt.rest.dashboard;

import com.ibm.license.mgmt.beans.dashboard.LicenseUtilizationBean;
import com.ibm.license.mgmt.core.actions.dashboard.GetLicenseUtilizationAction;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.ui.util.JsonFormatter;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.sql.Connection;
import java.util.ArrayList;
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
 * Read-only JSON list of aggregated license utilization for one computer group.
 */
@Path("/dashboard/license")
public class LicenseUtilizationContainerResource {

	/** Copyright statement */
	public final static String COPYRIGHT = Copyright.COPYRIGHT;

	/** Class Name used for logging */
	public final static String CLASSNAME = LicenseUtilizationContainerResource.class.getName();

	private static final String NAME = "license_utilization";

	@Context
	private UriInfo _uriInfo;
	
	@Context
	private HttpHeaders _httpHeaders;

	/**
	 * Lets callers that construct the resource directly supply headers, since injection only
	 * happens for container-created instances.
	 */
	public void setHttpHeaders(HttpHeaders httpHeaders) {
		this._httpHeaders = httpHeaders;
	}


	@SuppressWarnings("unused")
	@Context
	HttpServletResponse _response;
	
	/** Default locale */
	private Locale _locale = Locale.US;
	
	MultivaluedMap<String, String> qParams;
	
	/**
	 * Set by getLicenseUtilization and read by buildResponse, so it must be assigned before
	 * buildResponse runs.
	 */
	Long computerGroupId;
	
	/**
	 * Validates the common query parameters and turns them into the action's filter.
	 */
	LicenseUtilizationUtils licenseUtilizationUtils = new LicenseUtilizationUtils();
		
	/**
	 * Alternate constructor
	 * @param request
	 * @param params
	 */
	public LicenseUtilizationContainerResource(HttpServletRequest request, MultivaluedMap<String, String> params) {
		// The request must be non-null because its locale is read here.
		qParams = params;
		_locale = request.getLocale();
	}
	
	/**
	 * Empty constructor
	 * This is needed for @Context to work right
	 */
	public LicenseUtilizationContainerResource() {
	
	}
	
	/**
	 * Alternate constructor
	 * @param params
	 * @param myLocale
	 */
	public LicenseUtilizationContainerResource(MultivaluedMap<String, String> params, Locale myLocale) {
		qParams = params;
		_locale = myLocale;
	}
	
	/**
	 * GET with aggregated fields
	 * response: List <LicenseUtilizationBean>
	 * 		        validate qParams
	 *  			apply default values for optional parameters
	 * 
	 * @return Response object containing the struct data for the aggregated list of license utilization,
	 * an empty response when no data is available, or an error response if the request is not valid.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLicenseUtilization() {
		final String methodName = "getLicenseUtilization";
		LT.enter(CLASSNAME, methodName);

		Response response=null;
		
		try {
			// If uriInfo is set, get qParams from it
			if (_uriInfo!=null) {
				// When injected, the request's query parameters replace any map given to a
				// constructor.
				qParams = _uriInfo.getQueryParameters();
			}
						
            String format = qParams.getFirst("format");

			// A missing id is not an error here. Unlike the other dashboard resources, a missing
			// format also does not default to JSON; both lead to the empty response below.
			computerGroupId = RestUtils.getAndValidateIdValue(qParams.getFirst("computerGroupId"), false, "computerGroupId");

// if format or computer group is missing, or no aggregated data exists for the group, then response = empty JSON body
			if (format != null && computerGroupId != null && SlmSystem.getInstance().isAggregationOutputTableCreatedForComputerGroup(computerGroupId)) {
// Reject the request if format parameter is not valid
				if(!format.equalsIgnoreCase("json")) {
					// An invalid format is rejected only after the group id is present and its
					// aggregation table exists. Otherwise even an invalid format gets the empty
					// response.
					LT.error(CLASSNAME, methodName, "Invalid format '" + format
							+ "' was received." +
							"  Valid format is '" + "json" + "')");
					throw new BadRequestException("CODIF2017E", new Object[] {"format", format});
				}
				response = buildResponse(_httpHeaders);
			} else {
				response = buildEmptyResponse();
			}
		} catch (SlmException e) {
			LT.error(CLASSNAME, methodName, e);
			response = RestUtils.buildErrorResponse(e,_locale);
		}

		LT.exit(CLASSNAME, methodName);
		return response;
	}

	
	/**
	 * Build response containing empty Json data
	 * 
	 * @return Response object for REST request of License Utilization Resource.
	 */
	private Response buildEmptyResponse() {
		List<LicenseUtilizationBean> licenseUtilizationBeans = new ArrayList<LicenseUtilizationBean>();
        
        // Empty list with all counts 0, and null locale and name.
        String json = JsonFormatter.toJson(null, null, 0,
        		0, licenseUtilizationBeans.toArray(new LicenseUtilizationBean[0]), 0, null);
        Response.ResponseBuilder builder = Response.ok(json);
        return builder.build();
	}

	/**
	 * Build response containing Json data
	 * @param headers 
	 * 
	 * @return Response object for REST request of License Utilization Resource.
	 * @throws BadRequestException 
	 */
	private Response buildResponse(HttpHeaders headers) throws BadRequestException {
		final String methodName = "buildResponse";
		LT.enter(CLASSNAME, methodName);
		
		Response response = null;
		try {
			// Common parameters are validated before any database work starts.
			licenseUtilizationUtils.validateCommonQParams(qParams, false);
			List<LicenseUtilizationBean> licenseUtilizationBeans = findLicenseUtilization(computerGroupId);
	        
	        String json = JsonFormatter.toJson(null, _locale, 0,
	        		licenseUtilizationBeans.size(), licenseUtilizationBeans.toArray(new LicenseUtilizationBean[0]), licenseUtilizationBeans.size(), NAME, null);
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
	 * Method to find license utilization, include filtering and computer group handling.
	 * 
	 * @param computerGroupId
	 * @return aggregated list of license utilization.
	 */
	private List<LicenseUtilizationBean> findLicenseUtilization(Long computerGroupId) throws SlmException {
		final String methodName = "findLicenseUtilization";
		LT.enter(CLASSNAME, methodName);

		List<LicenseUtilizationBean> licenseUtilizationList = null;

		GetLicenseUtilizationAction getLicenseUtilizationAction = new GetLicenseUtilizationAction();
		// Filters must be set on the action before execute so the query applies them.
		licenseUtilizationUtils.fillCommonActionParams(getLicenseUtilizationAction, qParams);
		getLicenseUtilizationAction.setComputerGroupId(computerGroupId);
		// Uncommitted reads avoid waiting on writers' locks but may include data that is later
		// rolled back.
		getLicenseUtilizationAction.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
		licenseUtilizationList = getLicenseUtilizationAction.getLicenseUtilization();
				
		LT.exit(CLASSNAME, methodName);
		return licenseUtilizationList;
	}
}
