/*
 * Serves a node report for one fixed metric as a JAX-RS GET that returns JSON. Each constructor
 * calls the subclass's initUtils, which must create the ReportUtils and converter used throughout.
 * getNodesReports dispatches on "format": without one it returns a placeholder row with an HWM
 * header; with "json" it validates product, bundle and quantity into fields, counts rows, fetches
 * them when the offset lies within the count and adds a total header. The count and list actions
 * both take getMetric() and the same fields, so their results match.
 */
package com.ibm.license.mgmt.rest.report.resources;

import com.ibm.license.mgmt.beans.report.ReportNodeBeanAbstract;
import com.ibm.license.mgmt.core.actions.report.GetNodeReportForMetricAction;
import com.ibm.license.mgmt.core.actions.report.GetNodeReportForMetricCountAction;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.rest.report.ReportUtils;
import com.ibm.license.mgmt.rest.report.converters.AbstractNodeReportJSONConverter;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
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
 *  Abstract resource for generating node reports for a single metric.
 */
public abstract class AbstractNodeReportContainerResource {
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = AbstractNodeReportContainerResource.class.getName();
	
	@Context
	protected UriInfo uriInfo;

	/**
	 * Not injected; only setHttpHeaders assigns it.
	 */
	protected HttpHeaders _httpHeaders;
	
	@Context 
	HttpServletResponse _response;

	MultivaluedMap<String, String> qParams;
	int productId = 0;
	int bundleId = 0;
	int quantity=0;
	
	Locale _locale = Locale.US;
	
	/**
	 * Null until initUtils runs; every constructor calls initUtils, so subclasses must assign this
	 * and converter there.
	 */
	protected ReportUtils reportUtils = null;
	
	protected AbstractNodeReportJSONConverter converter = null;

	
	public AbstractNodeReportContainerResource() {
	    initUtils();
	}
	
	public AbstractNodeReportContainerResource(HttpServletRequest request, MultivaluedMap<String, String> params) {
	    this.qParams = params;
	    this._locale = request.getLocale();
	    initUtils();
	}

	public AbstractNodeReportContainerResource(
			MultivaluedMap<String, String> params,
			Locale locale) {
		this.qParams = params;
	    this._locale = locale;
	    initUtils();
	}
	
	/**
	 * Runs inside the base constructor, before any subclass field initializers, so it should only
	 * assign the inherited fields.
	 */
	protected abstract void initUtils();


    public void setHttpHeaders(HttpHeaders httpHeaders) {
        this._httpHeaders = httpHeaders;
    }
	
    /**
     * Returns the report as JSON, or only the HWM header when no format is given.
     * The format parameter is compared case insensitively.
     */
    @GET
    @Produces("application/json")
	public Response getNodesReports() {	
    	LT.enter(CLASSNAME, "getNodesReports");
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
	    			LT.error(CLASSNAME, "getNodesReports", 
	    					"Invalid format '" + format + "' was received.  "+
	    					"Valid format is 'json')");
	    			throw new BadRequestException(
							"CODIF2017E",
							new Object[] {"format", format}
					);
	    		}
    		}
	    } catch (SlmException se) {
			LT.error(CLASSNAME, "getNodesReports", se);
			response = RestUtils.buildErrorResponse(se, _locale);
		}
    	
    	
    	// Logs the final response, including error responses built in the catch above.
    	LT.debug(CLASSNAME, "getNodesReports", "Response = " + response);
    	LT.exit(CLASSNAME, "getNodesReports");
    	return response;
    }

    
	/**
	 * Validates common parameters before reading offset, limit and computer group from
	 * reportUtils, which depend on that call.
	 */
	protected Response buildResponse(HttpHeaders httpHeaders) throws BadRequestException {
		LT.enter(CLASSNAME, "buildResponse");
		Response response;
		try {
			
			reportUtils.validateCommonQParams(qParams,true);
			productId = (Integer) reportUtils.validateInputParameters(
					qParams, "productid");
			bundleId = (Integer) reportUtils.validateInputParameters(
					qParams, "bundle_id");
			quantity = (Integer) reportUtils.validateInputParameters(
					qParams, "quantity");
	

			int start = reportUtils.getOffset();
			// Example: offset 0 and limit 100 give start 0 and end 100.
			int end = start + reportUtils.getLimit();
			int count = 0;
			
			List<ReportNodeBeanAbstract> nodeBeans = null;
			// A negative group id or a group without an aggregation output table skips both
			// queries, leaving an empty array and total 0.
			if ((reportUtils.getComputerGroupId() >= 0) && SlmSystem.getInstance() .
					isAggregationOutputTableCreatedForComputerGroup(reportUtils.getComputerGroupId())) {
				
				count = findNodeReportCount(start, end);
				
				// Example: count 5 and start 10 log a warning and return an empty list with total
				// 5; count 0 makes no list query.
				if (start <= count) {
					if (count > 0) {
						nodeBeans = findNodeReport(start, end);
					}
				} else LT.warning(CLASSNAME, "The end range field with the provided value: " + start + " is bigger than the number of entities in the database: " + count + ".");			
			}																
		
			if (nodeBeans == null) nodeBeans = new ArrayList<ReportNodeBeanAbstract>();

			ResponseBuilder builder = Response.ok(converter.listToJSONArray(nodeBeans));
			// Here the total header is written by ReportUtils rather than by a local helper.
			reportUtils.addTotalHeader(builder, count);
			
			response = builder.build();
		} catch (SlmException se) {
			LT.error(CLASSNAME, "buildResponse", se);
			response = RestUtils.buildErrorResponse(se, _locale);
		}
		LT.exit(CLASSNAME,"buildResponse");
		return response;		
	}
	
	/**
	 * Package-private, so subclasses must sit in this package to implement it.
	 */
	abstract MetricType getMetric();
		
	/**
	 * Runs the count action with the common parameters from qParams, the validated fields and the
	 * subclass metric, at isolation level argument 1.
	 */
	private int findNodeReportCount(int start, int end) throws SlmException 
    {
    	LT.enter(CLASSNAME, "findNodeReportCount");
    	int amCount = 0;    	
					
		GetNodeReportForMetricCountAction countAction = new GetNodeReportForMetricCountAction();
		reportUtils.fillCommonActionParams(countAction, qParams);
		countAction.setProductId(productId);
		countAction.setBundleId(bundleId);
		countAction.setQuantity(quantity);
		countAction.setMetric(getMetric());
		countAction.executeWithChosenIsolationLevel(1);
		amCount = countAction.getCount();
		
		LT.debug(CLASSNAME, "findNodeReportCount", "nodesReportCount = " + amCount);
		LT.exit(CLASSNAME, "findNodeReportCount");
		return amCount;	
    }

	/**
	 * Uses the same inputs as findNodeReportCount, so the page and the total describe the same
	 * rows.
	 */
	private List<ReportNodeBeanAbstract> findNodeReport(int start,int end) throws SlmException 
	{	
		LT.enter(CLASSNAME, "findNodeReport(int start, int end)");
		List<ReportNodeBeanAbstract> list = null;

		
		GetNodeReportForMetricAction action = new GetNodeReportForMetricAction();
		reportUtils.fillCommonActionParams(action, qParams);
		action.setProductId(productId);
		action.setBundleId(bundleId);
		action.setQuantity(quantity);
		action.setMetric(getMetric());
		action.executeWithChosenIsolationLevel(1);
		list = action.getBeans();
		
		LT.exit(CLASSNAME, "findNodeReport(int start, int end)");
		return list;
	}

	
	
	/**
	 * Supplies the single placeholder row returned when no format is given.
	 */
	protected abstract ReportNodeBeanAbstract emptyNodeBean();



	/**
	 * The body is always one placeholder bean; only the HWM header depends on the request.
	 */
	private Response buildHWMResponse(HttpHeaders _httpHeaders) throws SlmException 
	{
		List<ReportNodeBeanAbstract> nodeBeans = new ArrayList<ReportNodeBeanAbstract>();;
        ReportNodeBeanAbstract bean = emptyNodeBean();
        nodeBeans.add(bean);
        ResponseBuilder builder = Response.ok(converter.listToJSONArray(nodeBeans));
 		
 		try
 		{
 			productId = (Integer) reportUtils.validateInputParameters(qParams, "productid");
			bundleId = (Integer) reportUtils.validateInputParameters(qParams, "bundle_id");
			quantity = (Integer) reportUtils.validateInputParameters(qParams, "quantity");
					 		 			
 			Date startDate = (Date) reportUtils.validateInputParameters(qParams, "startdate");
 			Date endDate = (Date) reportUtils.validateInputParameters(qParams, "enddate");
 					
 			// The group id is optional here: a null result leaves out the HWM header, as does a
 			// group without an output table.
 			Long computerGroupId = RestUtils.getAndValidateIdValue(qParams.getFirst("computerGroupId"), false, "computerGroupId");
 			if(computerGroupId != null) {
 				if (SlmSystem.getInstance().isAggregationOutputTableCreatedForComputerGroup(computerGroupId)) {
 					Timestamp hwm = reportUtils.findHWMTimestamp(startDate, endDate, computerGroupId, productId, getMetric(), bundleId, quantity);
 					reportUtils.addHWMHeader(builder, hwm);
 				}
 			}
 					
 		} catch (SlmException se) {
			LT.error(CLASSNAME, "buildResponse", se);
			// Rethrown so getNodesReports converts it into an error response.
			throw se;
		}
 		return builder.build();
 	}
	
}
