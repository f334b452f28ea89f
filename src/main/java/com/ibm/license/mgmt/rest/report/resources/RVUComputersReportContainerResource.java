/*
 * Serves the RVU computers report at /reports/rvucomputers on top of the shared computers-report
 * base class. It turns the metrictype request value into a MetricType, accepting full-capacity
 * RVU, sub-capacity RVU, or virtual processor cores, and rejects anything else with a bad-request
 * error. It adds nothing to the HWM response after the common part.
 */
package com.ibm.license.mgmt.rest.report.resources;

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
 * Resource for RVU Full/Sub Capacity Computers Report
 *
 */
@Path("/reports/rvucomputers")
public class RVUComputersReportContainerResource extends
AbstractComputersReportContainerResource {
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/** Class name needed by logger */
	public static final String CLASSNAME = RVUComputersReportContainerResource.class
	.getName();

	public RVUComputersReportContainerResource() {
	}

	/**
	 * Constructor with given query parameters and locale.
	 *
	 * @param queryParams
	 * @param locale
	 */
	public RVUComputersReportContainerResource(MultivaluedMap<String, String> queryParams,
			Locale locale) {
		// Here the implicit no-argument superclass constructor runs first, and the inherited
		// query-parameter and locale fields are then set directly.
		qParams = queryParams;
		_locale = locale;
	}

	/**
	 * Constructor needed for rest service with given HttpReq, and given query
	 * parameters (filters, groupings,...)
	 *
	 * @param httpreq
	 * @param queryParams
	 */
	public RVUComputersReportContainerResource(final HttpServletRequest httpreq, final MultivaluedMap<String, String> queryParams)
	{
		super(httpreq, queryParams);
	}

	@Override
	protected MetricType getMetricTypeFromString(String sMetricType) throws BadRequestException {
		MetricType metricType = null;
		// The comparison is exact and case-sensitive, so "7" gives RVU_FULL_CAP and "8" gives
		// RVU_SUB_CAP, while "08" or " 8" fall through to the error. A null argument fails at
		// equals.
		if (sMetricType.equals(String.valueOf(7))) {
			metricType =  MetricType.RVU_FULL_CAP;
		} else if (sMetricType.equals(String.valueOf(8))) {
			metricType =  MetricType.RVU_SUB_CAP;
		} else if (sMetricType.equals(String.valueOf(MetricType.VIRTUAL_PROCESSOR_CORE.getId()))) {
			metricType =  MetricType.VIRTUAL_PROCESSOR_CORE;			
		} else {
			LT.error(CLASSNAME, "buildResponse", "Valid Metric Type values are "
					+ "7 (RVU Full Cap) and "
					+ "8 (RVU Sub Cap). " + sMetricType + " was specified.");
			// Error code CODIF2017E carries the parameter name and the rejected value, so the
			// message can name both.
			throw new BadRequestException("CODIF2017E",
					new Object[] { "metrictype",
			sMetricType});

		}
		return metricType;
	}

	/**
	 * The body is left empty, so this report adds no extra headers or content to the response
	 * builder.
	 */
	@Override
	protected void afterBuildHWMResponseSpecificPart(long grpID,
			Response.ResponseBuilder respBuilder) throws SlmException {

	}

}
