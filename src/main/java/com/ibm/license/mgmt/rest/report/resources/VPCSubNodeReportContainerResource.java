/*
 * Serves the VPC sub-capacity physical nodes report at /reports/vpcsubcapnodes through the
 * node-report base class hooks. It differs from the RVU sub-capacity node report only in its
 * metric type. It reuses that report's six columns, its JSON converter and its node bean class, so
 * the two produce rows of the same shape.
 */
package com.ibm.license.mgmt.rest.report.resources;

import com.ibm.ilmt.core.dao.hwinventory.NodeDAO;
import com.ibm.license.mgmt.beans.report.RVUSubReportNodeBean;
import com.ibm.license.mgmt.beans.report.ReportNodeBeanAbstract;
import com.ibm.license.mgmt.rest.report.ReportUtils;
import com.ibm.license.mgmt.rest.report.converters.RVUSubNodeReportJSONConverter;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.util.filters.ReportFilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.MultivaluedMap;

/**
 * VPC Sub Capacity Physical Nodes Report
 * 
 */
@Path("/reports/vpcsubcapnodes")
public class VPCSubNodeReportContainerResource extends
		AbstractNodeReportContainerResource {

	public VPCSubNodeReportContainerResource() {
	}

	/**
	 * Constructor needed for rest service with given HttpReq, and given query
	 * parameters (filters, groupings,...)
	 * 
	 * @param httpreq
	 * @param qparam
	 */
	public VPCSubNodeReportContainerResource(final HttpServletRequest httpreq,
			MultivaluedMap<String, String> qparam) {
		super(httpreq, qparam);
	}

	/**
	 * Constructor with given query parameters and locale.
	 * 
	 * @param qparam
	 * @param locale
	 */
	public VPCSubNodeReportContainerResource(MultivaluedMap<String, String> qparam,
			Locale locale) {
		super(qparam, locale);
	}

	@Override
	MetricType getMetric(){
		// Only this metric differs from the RVU sub-capacity node resource; everything else here
		// mirrors it.
		return MetricType.VIRTUAL_PROCESSOR_CORE;		
	}
	
	@Override
	protected void initUtils() {
		// These are the same six columns as the RVU sub-capacity node report, so any column change
		// there should be checked here too.
		reportUtils = new ReportUtils(new HashSet(Arrays.asList(
				"nodeid", "nodename",
				"processor",
				"cores", "coreslimit", "computerGroupId")),
				ReportFilter.stringFilters, ReportFilter.numericFilters,
				ReportFilter.dateFilters);
		// The RVU sub-capacity converter is reused because the rows are built with the RVU
		// sub-capacity bean.
		this.converter = new RVUSubNodeReportJSONConverter();
	}

	@Override
	protected ReportNodeBeanAbstract emptyNodeBean() {
		// The placeholder is an RVU sub-capacity bean with id 0, the virtualization-server type,
		// single-space text, two zero counts and 1L.
		return new RVUSubReportNodeBean(0L,
				NodeDAO.NodeType.VIRTUALIZATION_SERVER.getId(),
				 " ", " ", 0, 0, 1L);
	}

}
