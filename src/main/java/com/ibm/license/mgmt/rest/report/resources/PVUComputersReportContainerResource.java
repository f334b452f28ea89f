/*
 * Binds the computers capacity report to /reports/pvucomputers. The metric type is read as a
 * numeric id, and the HWM response also carries a PVU-per-core header for the requested node.
 */
package com.ibm.license.mgmt.rest.report.resources;

import com.ibm.license.mgmt.core.actions.report.GetPVUsPerCoreAction;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Resource for generating PVU metrics Computers Capacity Report.
 * The metric type is given as a numeric id and the HWM response
 * additionally contains the PVU per core header.
 */
@Path("/reports/pvucomputers")
public class PVUComputersReportContainerResource extends AbstractComputersReportContainerResource 
{
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = PVUComputersReportContainerResource.class.getName();
	
    public PVUComputersReportContainerResource()
    {
    }
    
	public PVUComputersReportContainerResource(HttpServletRequest request, MultivaluedMap<String, String> params)
	{
        super(request, params);
	}
	
	public PVUComputersReportContainerResource(
			MultivaluedMap<String, String> params,
			Locale locale) {
		// This constructor implicitly runs the no-argument base constructor, so _request stays
		// unset and the locale comes from the argument.
		_locale = locale;
		qParams = params;
		
	}

	
	@Override
	protected MetricType getMetricTypeFromString(String value) throws BadRequestException 
	{
		MetricType result = null;
		// Any failure while parsing, such as a null or non-numeric value, is swallowed and leaves
		// result null.
		try
		{
			result = MetricType.getInstanceByValue(Long.valueOf(value));
		} catch (Exception e)
		{
			// IGNORE
		}
		
		// Example: "abc" fails in Long.valueOf, result stays null, and a CODIF2017E bad request
		// names metrictype and "abc".
		if (result == null)
		{
			LT.error(CLASSNAME, "buildResponse", "Metric type " + value +" is not a valid  metric id.");
			throw new BadRequestException(
					"CODIF2017E",
					new Object[] {"metrictype", value});				
		}
		
		return result;
	}
	
	/**
	 * Add PVU per core header
	 */
	@Override
	protected void afterBuildHWMResponseSpecificPart(long nodeId, Response.ResponseBuilder builder) throws SlmException 
	{
		LT.enter(CLASSNAME, "setPVUsPerCore");
		
		// nodeId is the value validated from the query in buildHWMResponse.
		GetPVUsPerCoreAction action = new GetPVUsPerCoreAction();
		action.setNodeId(nodeId);
		action.execute();
		
		long pvusPerCore = action.getPVUsPerCore(); 
		boolean customPvuPerCore = action.isCustom();
		
		// Passes both the value and whether it is custom, so the header can distinguish a custom
		// PVU-per-core setting.
		reportUtils.addPVUsPerCoreHeader(builder, pvusPerCore, customPvuPerCore);
		LT.exit(CLASSNAME, "setPVUsPerCore");
	}
}
