/*
 * Binds the PVU full-capacity node report to /reports/pvufullcapnodes. It fixes the metric to
 * PVU_FULL_CAP and supplies the base class with a ReportUtils for node columns, a matching JSON
 * converter and the placeholder row.
 */
package com.ibm.license.mgmt.rest.report.resources;

import com.ibm.ilmt.core.dao.hwinventory.NodeDAO;
import com.ibm.license.mgmt.beans.report.PVUFullReportNodeBean;
import com.ibm.license.mgmt.beans.report.ReportNodeBeanAbstract;
import com.ibm.license.mgmt.rest.report.ReportUtils;
import com.ibm.license.mgmt.rest.report.converters.PVUFullNodeReportJSONConverter;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.util.filters.ReportFilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.MultivaluedMap;

/**
 *  Resource for generating the PVU full capacity node report.
 */
@Path("/reports/pvufullcapnodes")
public class PVUFullNodeReportContainerResource extends AbstractNodeReportContainerResource {
	
	/**
	 * The base constructor still runs initUtils, so reportUtils and converter are ready.
	 */
	public PVUFullNodeReportContainerResource() {
	}

	public PVUFullNodeReportContainerResource(HttpServletRequest request, MultivaluedMap<String, String> params) {
		super(request,params);	    
	}
	

	public PVUFullNodeReportContainerResource(
			MultivaluedMap<String, String> params, Locale locale) {
		super(params,locale);
		
	}


	@Override
	MetricType getMetric() {
		return MetricType.PVU_FULL_CAP;
	}


	@Override
	protected void initUtils() {
		// The column names include computerGroupId alongside the node fields, with the shared
		// string, numeric and date filters.
		reportUtils = new ReportUtils(new HashSet<String>(Arrays.asList("nodeid",
				"nodename",
				"processor",
				"cores",
				"pvus",
				"computerGroupId")),
				ReportFilter.stringFilters,
				ReportFilter.numericFilters,
				ReportFilter.dateFilters);
		
		converter = new PVUFullNodeReportJSONConverter();		
	}
	    	
	@Override
	protected ReportNodeBeanAbstract emptyNodeBean() {
		// The placeholder uses the virtualization server node type id and blank names, so the HWM
		// response still converts one complete row.
		return new PVUFullReportNodeBean(0, NodeDAO.NodeType.VIRTUALIZATION_SERVER.getId(), " ", " ", 0, 0,1);
	}

}
