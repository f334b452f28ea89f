/*
 * Serves a computers capacity report as a JAX-RS GET that returns JSON. getComputersReports takes
 * the query parameters from the injected UriInfo when there is one, otherwise from the
 * constructor, and dispatches on "format". With no format it calls buildHWMResponse, which returns
 * one placeholder bean plus an HWM header and a subclass-specific header. With "json" it calls
 * buildResponse, which validates parameters into instance fields, runs a count action and, when
 * rows exist, a list action, then adds a total header. The find methods read those fields, so
 * validation must run first; subclasses supply metric-type parsing and the extra HWM step.
 */
package com.ibm.license.mgmt.rest.report.resources;

import com.ibm.license.mgmt.beans.report.ReportComputerBean;
import com.ibm.license.mgmt.core.actions.report.GetComputersReportAction;
import com.ibm.license.mgmt.core.actions.report.GetComputersReportCountAction;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.rest.report.ReportUtils;
import com.ibm.license.mgmt.rest.report.converters.ComputersReportJSONConverter;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.ReportFilter;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Abstract resource for generating Computers Capacity Report.
 */
public abstract class AbstractComputersReportContainerResource {
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = AbstractComputersReportContainerResource.class.getName();
	
	/**
	 * Injected per request; when non-null its query parameters replace any qParams given to the
	 * constructor.
	 */
	@Context
	protected UriInfo uriInfo;
	
	@Context
	protected HttpHeaders _httpHeaders;
	
	@Context 
	HttpServletResponse _response;
	
	/**
	 * Not injected; only the two-argument constructor sets it.
	 */
	HttpServletRequest _request;

	/**
	 * Stays US unless a constructor sets it; error responses are localized with it.
	 */
	Locale _locale = Locale.US;
	
	MultivaluedMap<String, String> qParams;
	
	/**
	 * Request state filled by buildResponse or buildHWMResponse and read later by the find
	 * methods, so those must not run before validation.
	 */
	long productId = 0;
	long bundleId = 0;
	int quantity = 0;
	long nodeId = 0;
	MetricType metricType;
	
			
    public AbstractComputersReportContainerResource()
    {
    }
    
	public AbstractComputersReportContainerResource(HttpServletRequest request, MultivaluedMap<String, String> params)
	{
		this.qParams = params;
		_request = request;
		_locale = request.getLocale();
	}
	
	
	/**
	 * Must either return a metric type or throw BadRequestException; buildResponse relies on it
	 * never yielding an unusable value silently.
	 */
	protected abstract MetricType getMetricTypeFromString(String value) throws BadRequestException;
	
	
	public void setHttpHeaders(HttpHeaders httpHeaders) {
        this._httpHeaders = httpHeaders;
    }
	    
	/**
	 * Holds the computer report's column names and the shared string, numeric and date filters;
	 * after validateCommonQParams it also carries offset, limit and computer group between calls.
	 */
	ReportUtils reportUtils = new ReportUtils(new HashSet<String>(Arrays.asList(
			"computername",
			"lastseen",
			"firstseen",
			"operatingsystem",
			"ip",
			"installedsoftware",
			"component",
			"path",
			"vcpu")), 
    		ReportFilter.stringFilters,
    		ReportFilter.numericFilters,
    		ReportFilter.dateFilters);
    
	protected ComputersReportJSONConverter converter = new ComputersReportJSONConverter();
	
    /**
     * Returns the report as JSON, or only the HWM headers when no format is given.
     * The format parameter is compared case insensitively.
     */
    @GET
    @Produces("application/json")
	public Response getComputersReports() {	
    	LT.enter(CLASSNAME, "getComputersReports");
    	
    	Response response = null;
    	try {
    		if (uriInfo != null) {
				qParams = uriInfo.getQueryParameters();
			}
    		
    		String format = qParams.getFirst("format");
    		
    		if (format == null) {
    			response = buildHWMResponse(_httpHeaders);		
    		} else {
	    		if (format.toLowerCase(Locale.US).equals("json")) {
	    			response = buildResponse(_httpHeaders);
	    		} else {
	    			LT.error(CLASSNAME, "getRVUComputersReports", 
	    					"Invalid format '" + format + "' was received.  "+
	    					"Valid format is 'json')");
	    			// The exception is caught just below and becomes a localized error response,
	    			// so callers receive a Response rather than an exception.
	    			throw new BadRequestException(
							"CODIF2017E",
							new Object[] {"format", format}
					);
	    		}
    		}
	    } catch (SlmException se) {
			LT.error(CLASSNAME, "getComputersReports", se);
			response = RestUtils.buildErrorResponse(se, _locale);
		}
    	LT.exit(CLASSNAME, "getComputersReports");
    	return response;
    }

    
	/**
	 * Common parameters are validated first because getOffset, getLimit and getComputerGroupId
	 * only return values after that call.
	 */
	protected Response buildResponse(HttpHeaders httpHeaders) throws BadRequestException {
		LT.enter(CLASSNAME, "buildResponse");
		Response response;
		try {
			reportUtils.validateCommonQParams(qParams,true);
			reportUtils.validateInputParameters(qParams, "metrictype");

			String sMetricType = qParams.getFirst("metrictype");
			// The metric type is validated as present, then its raw string is parsed by the
			// subclass.
			metricType =  getMetricTypeFromString(sMetricType);
			
			// validateInputParameters returns Integer values here, which are widened into the long
			// fields.
			productId = (Integer) reportUtils.validateInputParameters(qParams, "productid");
			bundleId = (Integer) reportUtils.validateInputParameters(qParams, "bundle_id");
			nodeId = (Integer) reportUtils.validateInputParameters(qParams, "nodeid");
			quantity = (Integer) reportUtils.validateInputParameters(qParams, "quantity");
			
			int start = reportUtils.getOffset();
			// Example: offset 20 and limit 50 give start 20 and end 70.
			int end = start + reportUtils.getLimit();
			int count = 0;
			
			List<ReportComputerBean> reportBeans = null;
			// Queries run only for a non-negative group whose aggregation output table exists;
			// otherwise count stays 0 and the body is an empty array with total 0.
			if ((reportUtils.getComputerGroupId() >= 0) && SlmSystem.getInstance() .
					isAggregationOutputTableCreatedForComputerGroup(reportUtils.getComputerGroupId())) {
			
				count = findComputersReportCount(start, end);
								
				// Example: with count 30 and start 40 only a warning is logged and an empty list
				// is returned with total 30; with start 30 and count 30 the list action still
				// runs; with count 0 no list query is made.
				if (start <= count) {
					if (count > 0) {
						reportBeans = findComputerReports(start, end);
					}
				} else LT.warning(CLASSNAME, "The end range field with the provided value: " + start + " is bigger than the number of entities in the database: " + count + ".");
			}
			
			// Every path gives the converter a non-null list, so the body is at least an empty
			// JSON array.
			if (reportBeans == null) reportBeans = new ArrayList<ReportComputerBean>();

			ResponseBuilder builder = Response.ok(converter.listToJSONArray(reportBeans));
			// The header carries the full count, not the number of beans on this page.
			addTotalHeader(builder, count);
			
			response = builder.build();
		} catch (SlmException se) {
			LT.error(CLASSNAME, "buildResponse", se);
			response = RestUtils.buildErrorResponse(se, _locale);
		}
		LT.exit(CLASSNAME,"buildResponse");
		return response;		
	}
		
	/**
	 * The body is a single placeholder bean of blanks, zeros and nulls, so the response always
	 * holds a one-element array; the HWM and subclass headers are added only when the group's
	 * output table exists.
	 */
	protected Response buildHWMResponse(HttpHeaders _httpHeaders) throws SlmException 
	{
		List<ReportComputerBean> rvuComputerBeans = new ArrayList<ReportComputerBean>();;
        ReportComputerBean bean = new ReportComputerBean(" ", " ", 0, " ", null, null, " ", " ", " ",(short) 0," ", null, false,0);
        rvuComputerBeans.add(bean);
        ResponseBuilder builder = Response.ok(converter.listToJSONArray(rvuComputerBeans));
 		
 		try
 		{
 			productId = (Integer) reportUtils.validateInputParameters(qParams, "productid");
			bundleId = (Integer) reportUtils.validateInputParameters(qParams, "bundle_id");
			nodeId = (Integer) reportUtils.validateInputParameters(qParams, "nodeid");
			quantity = (Integer) reportUtils.validateInputParameters(qParams, "quantity");
 			
 		
 			String sMetricType = (String) reportUtils.validateInputParameters(qParams, "metrictype");
 			// Unlike buildResponse, this path converts the metric string itself as an integer id
 			// instead of calling getMetricTypeFromString.
 			metricType = MetricType.getInstanceByValue(Integer.valueOf(sMetricType));
 			
 			Date startDate = (Date) reportUtils.validateInputParameters(qParams, "startdate");
 			Date endDate = (Date) reportUtils.validateInputParameters(qParams, "enddate");
 			
 			String sReportGroup = qParams.getFirst("computerGroupId");
 			// Without a computerGroupId parameter the default aggregation group's id is used; a
 			// value given is parsed with Long.parseLong.
 			long computerGroupId = AggregationGroup.getDefaultGroup().getComputerGroupId();
 			if(sReportGroup != null) {
 				computerGroupId = Long.parseLong(sReportGroup);
 			}
 			
 	
 			if (SlmSystem.getInstance().isAggregationOutputTableCreatedForComputerGroup(computerGroupId)) {
 				Timestamp hwm = reportUtils.findHWMTimestamp(startDate, endDate, computerGroupId,
 						productId, metricType, bundleId, quantity);
 				reportUtils.addHWMHeader(builder, hwm);
 				
 				// The subclass hook runs only after the HWM header has been added and only when
 				// the output table exists.
 				afterBuildHWMResponseSpecificPart(nodeId, builder);
 			}
 		
 		} catch (SlmException se) {
			LT.error(CLASSNAME, "buildHWMResponse", se);
			// Rethrown so getComputersReports turns it into an error response.
			throw se;
		}
 		return builder.build();
 	}
	
	abstract protected void afterBuildHWMResponseSpecificPart(long nodeId, ResponseBuilder builder) throws SlmException;

	
	/**
	 * Find total number of output (reports) found
	 * @param start
	 * @return count int
	 * @throws SlmException
	 */
	protected int findComputersReportCount(int start, int end) throws SlmException 
    {
		LT.enter(CLASSNAME, "findComputersReportCount");
    	int reportCount = 0;    	
					
		GetComputersReportCountAction countAction = new GetComputersReportCountAction();
		reportUtils.fillCommonActionParams(countAction, qParams);
		countAction.setProductId(productId);
		countAction.setBundleId(bundleId);
		countAction.setNodeId(nodeId);
		countAction.setQuantity(quantity);
		
		countAction.setMetricType(metricType);
		
		countAction.executeWithChosenIsolationLevel(1);
		reportCount = countAction.getCount();
		
		LT.debug(CLASSNAME, "findComputersReportCount", "computersReportCount = " + reportCount);
		LT.exit(CLASSNAME, "findComputersReportCount");
		return reportCount;	
    }

	/**
	 * Find list of beans corresponding to the query conditions.
	 * @param start
	 * @return list
	 * @throws SlmException
	 */
	protected List<ReportComputerBean> findComputerReports(int start,int end) throws SlmException 
	{	
		LT.enter(CLASSNAME, "findComputerReports(int start, int end)");
		List<ReportComputerBean> list = null;
		
		GetComputersReportAction action = new GetComputersReportAction();
		reportUtils.fillCommonActionParams(action, qParams);
		action.setProductId(productId);
		action.setBundleId(bundleId);
		action.setNodeId(nodeId);
		action.setQuantity(quantity);
		action.setMetricType(metricType);
		action.executeWithChosenIsolationLevel(1);
		list = action.getBeans();
		LT.exit(CLASSNAME, "findComputerReports(int start, int end)");
		return list;
	}

	/**
	 * Adds the total number of report entries as a response header.
	 */
	protected void addTotalHeader(ResponseBuilder builder, long count) 
	{
		// The count is sent as a decimal string, for example 30 becomes "30".
		builder.header("total", String.valueOf(count));
	}
}
