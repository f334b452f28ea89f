package com.ibm.license.mgmt.rest.report.resources;

import com.ibm.license.mgmt.beans.csv.CustomFieldBean;
import com.ibm.license.mgmt.beans.report.ReportBean;
import com.ibm.license.mgmt.core.actions.report.AddOrDeleteCustomFieldAction;
import com.ibm.license.mgmt.core.actions.report.DeleteThresholdAction;
import com.ibm.license.mgmt.core.actions.report.GetAggrMetricCustomFieldsListAction;
import com.ibm.license.mgmt.core.actions.report.GetReportAction;
import com.ibm.license.mgmt.core.actions.report.GetReportCountAction;
import com.ibm.license.mgmt.core.actions.report.UpdateThresholdAction;
import com.ibm.license.mgmt.core.actions.rest.AuthenticationAction;
import com.ibm.license.mgmt.core.actions.rest.RestSUAUtils;
import com.ibm.license.mgmt.core.actions.rhmexport.RhmExportAction;
import com.ibm.license.mgmt.core.csv.CsvAuditReportService;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.sam.AggrMetricCustomFieldsDAO.AggrMetricCustomFieldsVO;
import com.ibm.license.mgmt.dao.sam.CustomFieldType;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.etl.core.actions.CheckReaggregationAction;
import com.ibm.license.mgmt.etl.core.actions.RunReaggregationAsynchAction;
import com.ibm.license.mgmt.rest.MultivaluedHashMap;
import com.ibm.license.mgmt.rest.report.ReportUtils;
import com.ibm.license.mgmt.rest.report.converters.ReportCSVConverter;
import com.ibm.license.mgmt.rest.report.converters.ReportJSONConverter;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.util.aggregation.ReaggregationProgress;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.InvalidSessionException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.filters.ArrayFilter;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.filters.ReportFilter;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.wink.common.model.multipart.InMultiPart;
import org.apache.wink.common.model.multipart.InPart;
import org.apache.xml.utils.LocaleUtility;

@Path("/reports/metrics")
public class PVUReportContainerResource {
	/**
	 * The copyright.
	 */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The name of this class
	 */
	public static final String CLASSNAME = PVUReportContainerResource.class.getName();

	@Context
	private UriInfo uriInfo;

	@Context
	private HttpHeaders _httpHeaders;

	@Context
	HttpServletResponse _response;

	@Context
	HttpServletRequest _request;

	Locale _locale = Locale.US;


	MultivaluedMap<String, String> qParams;

	/**
	 * Map of all available custom fields that can be used for filtering by ID (DB) and with detailed information about the filed
	 */
	public static Map<Long, AggrMetricCustomFieldsVO> availableCustomFields = new HashMap<Long, AggrMetricCustomFieldsVO>();

	/**
	 * set of columns that are allowed to be used for filtering (query criteria)
	 */
	@SuppressWarnings("rawtypes")
	private static HashSet<String> supportedFilteringCriteria =  new HashSet<String>(Arrays
			.asList(new String[] {
					"productid",
					"product",
					"bundle_type",
					"quantity",
					"bundle_metric_contribution",
					"bundle_guid",
					"metrictype",
					"bundle_name",
					"bundle_id",
					"imported_part_numbers" , 
					"threshold",
					"threshold_delta",
					"publisher",
					"peak_date",
					"hwm_peak_time",
					"product_bundle_ratio_divider",
					"product_bundle_ratio_factor"
	}));

	/**
	 * set of columns that are allowed to be used for filtering when for filtering get parameters are used for API
	 */
	@SuppressWarnings("rawtypes")
	private static HashSet<String> apiSupportedFilteringCriteria =  new HashSet<String>(Arrays.asList(
			new String[] {
					"product_id",
					"product_name",
					"product_family_guid",
					"hwm_quantity",
					"metric_id",
					"metric_name",
					"metric_code_name",
					"imported_part_numbers",
					"threshold",
					"threshold_delta",
					"product_publisher_name",
					"bundle_type",
					"bundle_name",
					"bundle_id",
					"bundle_guid",
					"hwm_peak_time",
					"bundle_metric_contribution",
					"product_bundle_ratio_divider",
					"product_bundle_ratio_factor"
					}));

	/**
	 * set of columns that in db are types as timestamp
	 */
	private static Set<String> supportedDateTimeCriteriaColumns = new HashSet<String>(Arrays.asList(
			new String[] {
					"htimes.hwm_time"
			}));

	ReportUtils reportUtils = new ReportUtils(supportedFilteringCriteria,
			ReportFilter.stringFilters, ReportFilter.numericFilters, ReportFilter.dateFilters);

	/**
	 * This converter is built while _locale is still Locale.US, because field initializers run in
	 * textual order; the constructors that take a locale replace it.
	 */
	private ReportJSONConverter converter = new ReportJSONConverter(_locale);

	/**
	 * Empty constructor.
	 */
	public PVUReportContainerResource() {
	}

	private static Boolean alreadyInitialized = false;

	private static final Object lock = new Object();

	/**
	 * Returns Custom Field to Header
	 * @param columnName name of the column in VO
	 * @return bean describing the custom field
	 */
	public static CustomFieldBean getCustomField(String columnName){
		// Strips the "amt.metric_custom_field_" prefix and parses the rest as the field id, e.g.
		// "amt.metric_custom_field_12" gives 12. A non-numeric suffix throws
		// NumberFormatException. An id missing from availableCustomFields leaves customField null,
		// and the next line then throws NullPointerException.
		AggrMetricCustomFieldsVO customField = availableCustomFields.get(Long.parseLong(columnName.substring("amt.metric_custom_field_".length())));
		// The first flag is true only for BOOLEAN and the second only for FLOAT; every other type
		// gets false for both.
		return new CustomFieldBean(customField.getName(), customField.getType() == CustomFieldType.BOOLEAN , customField.getType() == CustomFieldType.FLOAT);
	}


	/**
	 * Refreshes variables filled with custom metric's columns
	 */
	@SuppressWarnings("unchecked")
	public static boolean refreshSupportedFilteringCriteria(){
		// Replaces availableCustomFields and then registers each field's columns. Entries are only
		// added, never removed, so repeating this is harmless for the HashSets. Any exception is
		// logged at debug level and reported as false, possibly after the map was already
		// replaced.
		try{
			GetAggrMetricCustomFieldsListAction getFieldsAction = new GetAggrMetricCustomFieldsListAction();
			getFieldsAction.execute();
			availableCustomFields = getFieldsAction.getCustomFieldsList();
			if (availableCustomFields != null){
				for (AggrMetricCustomFieldsVO vo : availableCustomFields.values()) {
					// FLOAT, INTEGER and BOOLEAN fields are filtered as numbers and DATE fields as
					// dates; any other type falls back to string filtering.
					switch (vo.getType()){
					case FLOAT:
					case INTEGER:
					case BOOLEAN:
						ReportFilter.numericFilters.add(vo.getFilterColumnName());
						break;
					case DATE:
						ReportFilter.dateFilters.add(vo.getFilterColumnName());
						break;
					default:
						ReportFilter.stringFilters.add(vo.getFilterColumnName());
						break;
					}
					// The DB column name goes to the internal criteria and the API column name to
					// the API criteria, because the two ReportUtils set-ups check different sets.
					supportedFilteringCriteria.add(vo.getColumnName());
					apiSupportedFilteringCriteria.add(vo.getAPIColumnName());

				}
			}
			return true;
		}
		catch (Exception e) {
			LT.debug(CLASSNAME, "refreshReportUtils", e);
			return false;
		}
	}

	/**
	 * Full constructor.
	 * @param request HttpServletRequest object
	 * @param params Map of parameters
	 */
	public PVUReportContainerResource(HttpServletRequest request, MultivaluedMap<String, String> params) {
		// Only the first use of either parameterized constructor loads the custom fields. The flag
		// is set even when the refresh returns false, so a failed load is not retried. The no-arg
		// constructor never runs this step.
		synchronized (lock) {
			if (!alreadyInitialized){
				refreshSupportedFilteringCriteria();
				alreadyInitialized = true;
			}
		}
		this.qParams = params;
		this._request = request;
		// The field initializer for converter ran before this body, while _locale was still
		// Locale.US, so the converter is rebuilt here to use the request's locale.
		_locale = request.getLocale();
		converter = new ReportJSONConverter(_locale);
	}

	/**
	 * Full constructor.
	 *
	 * @param params
	 *            Map of parameters
	 * @param locale
	 *            Locale object
	 */
	public PVUReportContainerResource(MultivaluedMap<String, String> params, Locale locale) {
		synchronized (lock) {
			if (!alreadyInitialized){
				refreshSupportedFilteringCriteria();
				alreadyInitialized = true;
			}
		}
		this.qParams = params;
		_locale = locale;
		converter = new ReportJSONConverter(_locale);
	}
	/**
	 * Sets the HttpHeaders.
	 *
	 * @param httpHeaders http header
	 */
	public void setHttpHeaders(HttpHeaders httpHeaders) {
		this._httpHeaders = httpHeaders;
	}

	/**
	 * Remote interface get method.
	 *
	 * @return Response
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON, "text/csv"})
	public Response getMetricReports() {
		LT.enter(CLASSNAME, "getMetricReports");
		Response response = null;

		try {
			if (this.uriInfo != null) {
				// Injected query parameters take precedence. When the resource is built directly,
				// uriInfo is null and the parameters given to the constructor are used.
				this.qParams = this.uriInfo.getQueryParameters();
			}
			// If format is not set, return blank as there is no valid response.
			String format = qParams.getFirst("format");
			// A request without a format is not an error; it gets an empty JSON array plus the
			// recalculation headers.
			if (format == null) {
				response = buildEmptyResponse();
			}
			else {
				// If the format is not properly formatted, throw BadRequest Exception. Valid format is
				// 'json' or 'csv'.
				if (!format.toLowerCase(Locale.US).equals("json") && !format.toLowerCase(Locale.US).equals("csv")) {
					LT.error(CLASSNAME, "getpvuFullNodesReports",
							"Invalid format '" + format + "' was received.  Valid format is 'json')");

					throw new BadRequestException("CODIF2017E", new Object[] { "format", format });
				}
				// For support API, execute a different path.
				else if (qParams.getFirst("api_call") != null) {
					// A missing countSwitch becomes "0". In buildResponse, "2" returns only the
					// count, "1" leaves out the total header, and any non-null value selects the
					// API JSON shape.
					String countSwitch = qParams.getFirst("countSwitch");
					if (countSwitch == null) {
						countSwitch = "0";
					}
					//overwrite supported filtering criteria for API e.g. by support for time
					//so it is possible to use it from API which can differ from the attribute names in DB
					this.reportUtils = new ReportUtils(apiSupportedFilteringCriteria, ReportFilter.stringFilters, 
							ReportFilter.numericFilters, ReportFilter.dateFilters, supportedDateTimeCriteriaColumns);
					reportUtils.transformFromAPIParameters(this.qParams);
					this.converter.setAPICall(true);
					response = buildResponse(_httpHeaders
							, addWarmStandByMetricIfNeeded(reportUtils.getFilters(this.qParams)), countSwitch, format.toLowerCase(Locale.US).equals("csv"));
				}
				// For Internal calls.
				else {
					// Internal calls pass a null countSwitch, so they always get a plain JSON
					// array with a total header.
					response = buildResponse(_httpHeaders, addWarmStandByMetricIfNeeded(reportUtils.getFilters(this.qParams)), null, false);
				}
			}
		} catch (SlmException se) {
			LT.error(CLASSNAME, "getMetricReports", se);
			response = RestUtils.buildErrorResponse(se, _locale);
		}

		LT.debug(CLASSNAME, "getMetricReports", "Response = " + response);
		LT.exit(CLASSNAME, "getMetricReports");
		return response;
	}

	/**
	 * Returns Warm Stand By metrics if there is absolute metric
	 * @param filters filters to extend, may be null
	 * @return the same filters, with warm stand by metrics added to the metric type filter
	 */
	private AbstractFilter[] addWarmStandByMetricIfNeeded (AbstractFilter[] filters){
		if (filters != null){
			for (AbstractFilter f : filters){
				if (f.getColumnName() == "am.metric_type_id"){
					// The metric type filter is assumed to be an ArrayFilter; any other filter
					// type on this column throws ClassCastException.
					ArrayFilter af = (ArrayFilter)f;
					Long[] tab =  af.getArray();
					// The set drops duplicates, so adding a warm standby id that is already
					// selected has no effect. The array written back follows HashSet order, not
					// the input order.
					HashSet<Long> s = new HashSet<Long>(Arrays.asList(tab));
					//check if absolute metric was selected then add warm stand by metric
					if (s.contains((long) MetricType.PVU_SUB_CAP.getId())
							|| s.contains((long) MetricType.PVU_FULL_CAP.getId())
							|| s.contains((long) MetricType.INTERNAL_PVU.getId())){
						// Selecting any of sub-capacity, full-capacity or internal PVU also pulls
						// in PVU warm standby rows.
						s.add((long)MetricType.PVU_WARM_STANDBY.getId());

					}
					// VPC selection likewise pulls in VPC warm standby rows.
					if (s.contains((long) MetricType.VIRTUAL_PROCESSOR_CORE.getId())){
						s.add((long)MetricType.VPC_WARM_STANDBY.getId());
					}
					// The filter object is changed in place, so the caller's array already holds
					// the new ids; returning it is for chaining.
					af.setLongArrayValue((Long[]) s.toArray(new Long[s.size()]));
				}
			}
		}
		return filters;
	}

	/**
	 * Export data to RHM.
	 * <table border=1>
	 * <tr><td><B>Method</B></td><td>POST</td></tr>
	 * <tr><td><B>Path</B></td><td>/reports/metrics/rhm/export</td></tr>
	 * <tr><td><B>Parameters:</B></td><td></td></tr>
	 * <tr><td><B>startdate</B></td><td>the start date for export</td></tr>
	 * <tr><td><B>enddate</B></td><td>optional end date for export</td></tr>
	 * <tr><td><B>computerGroupId</B></td><td>the computer group Id</td></tr>
	 * <tr><td><B>Response:</B></td><td>status 204: OK</td></tr>
	 * </table>
	 */
	@POST
	@Path("/rhm/export")
	@Produces(MediaType.APPLICATION_JSON)
	public Response rhmExport () {
		LT.enter(CLASSNAME, "export");
		Response response = null;

		try {
			if (this.uriInfo != null) {
				this.qParams = this.uriInfo.getQueryParameters();
			}
			// This must run first: getComputerGroupId, getStartDate and getEndDate read what it
			// stores.
			reportUtils.validateCommonQParams(qParams, true);
			// Columns must be set before findReports, which reads reportUtils.getColumns().
			reportUtils.setColumns(ReportFilter.rhmExportColumns);
			Long computerGroupId = reportUtils.getComputerGroupId();
			//check if the computer group is still available
			if (computerGroupId == null || !SlmSystem.getInstance().isAggregationOutputTableCreatedForComputerGroup(computerGroupId))	{
				return Response.noContent().build();
			}

			boolean getHistoryForAll = SlmSystem.getInstance().getProperty("rhm_export_products_with_unknown_values", false);
			AbstractFilter[] filters = addWarmStandByMetricIfNeeded(reportUtils.getFilters(this.qParams));
			if (!getHistoryForAll) {
				// Unless the property is set, only rows whose quantity is at least 0 are exported,
				// with fpv.quantity preferred over am.quantity. A row where both are NULL fails
				// the SQL comparison and is left out.
				AbstractFilter filter = new Filter((" ( case when fpv.quantity is null then am.quantity else fpv.quantity end ) "), ">=", 0, "and");
				List<AbstractFilter> arrlist;
				// getFilters can return null when no criteria are given, so a fresh list is
				// started.
				if (filters == null){
					arrlist = new ArrayList<AbstractFilter>();
				}
				else {
					arrlist = new ArrayList<AbstractFilter>(Arrays.asList(filters));	
				}
				arrlist.add(filter);
				filters = (AbstractFilter[]) arrlist.toArray(new AbstractFilter[arrlist.size()]);
			}
			// The last argument asks for bundle subproducts, which the JSON listing does not
			// request.
			List<ReportBean> list = findReports(filters,computerGroupId, getHistoryForAll, true);
			// An empty result skips the export but still answers 204.
			if(list.size()>0) {
				RhmExportAction exportAction = new RhmExportAction(computerGroupId, list, reportUtils.getStartDate(), reportUtils.getEndDate());
				exportAction.execute();
			}
			response = Response.noContent().build();
		} catch (SlmException slmE) {
			response = RestUtils.buildErrorResponse(slmE, _locale);
		}
		LT.exit(CLASSNAME, "export");
		return response;
	}

	/**
	 * Recalculates data.
	 * <table border=1>
	 * <tr><td><B>Method</B></td><td>POST</td></tr>
	 * <tr><td><B>Path</B></td><td>/reports/metrics/recalculate</td></tr>
	 * <tr><td><B>Parameters:</B></td><td></td></tr>
	 * <tr><td><B>startdate</B></td><td>the start date for recalculation</td></tr>
	 * <tr><td><B>computerGroupId</B></td><td>the computer group Id</td></tr>
	 * <tr><td><B>Response:</B></td><td>status 200: OK</td></tr>
	 * </table>
	 */	
	@POST
	@Path("recalculate")
	public Response recalculate()
	{
		LT.enter(CLASSNAME, "recalculate");
		Response response;
		try
		{
			if (this.uriInfo != null) {
				this.qParams = this.uriInfo.getQueryParameters();
			}
			Date recalcStartDate = (Date) reportUtils.validateInputParameters(qParams, "startdate");
			Long computerGroupId = RestUtils.getAndValidateIdValue(qParams.getFirst("computerGroupId"), false, "computerGroupId");
			// A missing or unavailable group answers 200 without starting anything,
			// indistinguishable from a started recalculation.
			if (computerGroupId == null || !SlmSystem.getInstance().isAggregationOutputTableCreatedForComputerGroup(computerGroupId))	{
				return Response.ok().build();
			}
			AggregationGroup group = new AggregationGroup(computerGroupId, true);
			RunReaggregationAsynchAction reAggrAction = new RunReaggregationAsynchAction(recalcStartDate, group);
			// Progress of this run is read back through recalcprogress for the same group id.
			reAggrAction.execute();

			
			ResponseBuilder builder = Response.ok();

			response = builder.build();
		}
		catch(SlmException se)
		{
			LT.error(CLASSNAME, "recalculate", se);

			response = RestUtils.buildErrorResponse(se, _locale);
		}
		LT.debug(CLASSNAME, "recalculate", "Response = " + response);
		LT.exit(CLASSNAME, "recalculate");
		return response;
	}

	@GET
	@Path("recalcprogress")
	public Response getRecalculateProgress()
	{
		LT.enter(CLASSNAME, "getRecalculateProgress");
		if (this.uriInfo != null) {
			this.qParams = this.uriInfo.getQueryParameters();
		}
		String sReportGroup = qParams.getFirst("computerGroupId");
		long computerGroupId;
	
		// A missing or empty id falls back to the default group.
		if(sReportGroup == null || sReportGroup.equals("")){
			computerGroupId = AggregationGroup.getDefaultGroup().getComputerGroupId();
		} else {
			// A non-numeric id throws NumberFormatException, which this method does not catch.
			computerGroupId = Long.valueOf(sReportGroup);
		}		
		int progress = ReaggregationProgress.getProgress(computerGroupId);
		ResponseBuilder builder = Response.ok();
		// The percentage travels only in a header; the body is empty.
		builder.header("percentComplete", String.valueOf(progress));
		LT.debug(CLASSNAME, "getRecalculateProgress", "percentComplete = " + progress);
		Response response =  builder.build();
		LT.exit(CLASSNAME, "getRecalculateProgress");
		return response;
	}

	/**
	 * 
	 * Generates CSV report with audit information.
	 * <table border=1>
	 * <tr><td><B>Method</B></td><td>POST</td></tr>
	 * <tr><td><B>Path</B></td><td>/reports/metrics/csvreport.zip</td></tr>
	 * <tr><td><B>Parameters:</B></td><td>post</td></tr>
	 * <tr><td><B>startdate</B></td><td>start date for report</td></tr>
	 * <tr><td><B>enddate</B></td><td>end date for report</td></tr>
	 * <tr><td><B>criteria</B></td><td>criteria of report</td></tr>
	 * <tr><td><B>comment</B></td><td>comment of report</td></tr>
	 * <tr><td><B>timezone</B></td><td>time zone of user</td></tr>
	 * <tr><td><B>locale</B></td><td>locale of user</td></tr>
	 * <tr><td><B>token</B></td><td>token of current sua session</td></tr>
	 * <tr><td><B>attachment</B></td><td>so-called attachement of the report</td></tr>
	 * <tr><td><B>computerGroupId</B></td><td>the computer group Id</td></tr>
	 * <tr><td><B>Response:</B></td><td>status 200: OK, the zip with the report</td></tr>
	 * </table>
	 * @param imp form
	 */	
	@POST
	@Path("csvreport.zip")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({"application/octet-stream", MediaType.TEXT_HTML})

	public Response getCSVReport (InMultiPart imp)
	{
		LT.enter(CLASSNAME, "getCSVReport");
		Response response = null;

		byte[] attachmentParam = null;
		String attachementFileName = null;
		// Create a map from the form fields
		MultivaluedMap<String, String> params = new MultivaluedHashMap<String, String>();
		try
		{
			while(imp.hasNext())
			{
				InPart part = imp.next();
				//special handling for attachent
				if (part.getHeaders().getFirst("Content-Disposition").replaceFirst("(?is)^.*?;\\s*name=\"?([^\";]*)\"?.*$", "$1").equals("attachment"))
				{
					attachmentParam = RestUtils.getBytesFromInputStream(part.getInputStream());
					//extract filename
					//example: form-data; name="attachment"; filename="java.txt"
					for (String headerParam :  (part.getHeaders().getFirst("Content-Disposition")).split(";"))
					{
						if (headerParam.contains("filename"))
						{
							// Takes the text between the first and second '=' and strips quotes,
							// e.g. filename="java.txt" gives java.txt.
							attachementFileName = headerParam.split("=")[1].replaceAll("\"", "").replaceAll("'", "");
							
							String userAgent = new String(_request.getHeader("User-Agent").getBytes());
							if(userAgent.contains("MSIE") || userAgent.contains("Windows")){
								// Windows browsers may send a full path such as C:\dir\a.txt; only
								// the last segment, a.txt, is kept.
								String[] attachementFileNameArray = attachementFileName.split("\\\\");
								attachementFileName = attachementFileNameArray[attachementFileNameArray.length - 1];
							}
						
							// Turns the name's bytes in the platform encoding back into text read
							// as UTF-8.
							attachementFileName = new String(attachementFileName.getBytes(System.getProperty("file.encoding")), "UTF-8");
						}	
					}

					//skip processing of this one
					continue;
				}

				//the normal params
				if (part.getContentType().equals("text/plain"))
				{
					// Only text/plain parts become parameters; putSingle keeps the last value when
					// a name repeats.
					params.putSingle(part.getHeaders().getFirst("Content-Disposition").replaceFirst("(?is)^.*?;\\s*name=\"?([^\";]*)\"?.*$", "$1"), part.getBody(String.class, String.class));
				}
			}
			String userName = null;
			Long userId = null;
			//first check if token is provided
			String token = (String) params.getFirst("token");
			if (_request.getUserPrincipal() != null)
			{
				userName = _request.getUserPrincipal().getName();
			}
			byte[] session = RestSUAUtils.decryptSession(_request.getCookies());
			Date lastActive = RestSUAUtils.getLastVisitFromSession(session);
			// The session user id is used only when there is neither a token nor a container
			// principal.
			if ((token == null || token.isEmpty()) && userName == null)
			{				
				userId = RestSUAUtils.getUserIdFromSession(session);
			}
			AuthenticationAction.AuthenticationInfo authInfo = RestSUAUtils.authenticate( params, _request.getUserPrincipal(), userId, lastActive);
			if (!authInfo.isValidSession())	{
				// An invalid session answers 200 with an HTML page that refreshes the parent page,
				// not an error status.
				return Response.ok(RestSUAUtils.getCodeForRefreshParentPage(true), MediaType.TEXT_HTML).build();
			}

			Date startDate = RestSUAUtils.validateDateTimeValue(URLDecoder.decode((String)params.getFirst("startdate"),"UTF-8"), "startdate");
			Date endDate =  RestSUAUtils.validateDateTimeValue(URLDecoder.decode((String)params.getFirst("enddate"),"UTF-8"), "enddate");
			//important - dates passed are in local time - convert to transfer dates
			if (startDate == null) {
				LT.error(CLASSNAME, "validateCommonParamsDates", "Validate requires a start date. None were specified");
				throw new BadRequestException("CODIF2017E", new Object[] { "startdate", " " });
			}
			if (endDate == null) {
				LT.error(CLASSNAME, "validateCommonParamsDates", "Validate requires an end date. None were specified");
				throw new BadRequestException("CODIF2017E", new Object[] { "enddate", " " });
			}
			// Start and end are compared while still in local time, before the GMT conversion
			// below.
			reportUtils.validateStartDate(startDate, endDate);

			startDate = DateUtil.copyLocalDateToGMTDate(startDate);
			endDate =	DateUtil.copyLocalDateToGMTDate(endDate);

			String timeZoneParam = (String)params.getFirst("timezone");
			String timeZoneStr = (timeZoneParam==null ? null : URLDecoder.decode(timeZoneParam,"UTF-8"));
			// Without a timezone parameter GMT is used; TimeZone.getTimeZone also returns GMT for
			// an unknown id.
			TimeZone timeZone = (timeZoneStr==null ? DateUtil.gmtTimeZone() : TimeZone.getTimeZone(timeZoneStr));

			ReportFilter currentFilter = new ReportFilter();
			// Row start 0 and count Integer.MAX_VALUE export every matching row.
			currentFilter.setRowStart(0);
			currentFilter.setRowCount(Integer.MAX_VALUE);

			String criteria = (String) params.getFirst("criteria");
			if (null != criteria) {
				LT.debug(CLASSNAME, "getCSVReport()", "criteria specified is " + criteria);
				AbstractFilter[] filters = addWarmStandByMetricIfNeeded(reportUtils.parseCriteria(criteria));
				if (null != filters) {
					currentFilter.setFilters(filters);
				}
			}

			if (reportUtils.getSortedColumn() != null) {
				String tColumn = reportUtils.translateColumnWithValidation(reportUtils.getSortedColumn(), "", null);
				currentFilter.addSortedColumn(tColumn, reportUtils.ifAscendingOrder());

			}

			boolean isWindows = false;
			String encoding ;
			// Without injected context, charset and platform come straight from the raw request
			// headers.
			if (this.uriInfo != null) {
				encoding = RestUtils.getCharset(_httpHeaders);
				isWindows = RestUtils.isWindows(_httpHeaders);
			}
			else {
				encoding = _request.getHeader("Accept-Charset");
				isWindows = false;
				if((_request.getHeader("User-Agent") != null) && (_request.getHeader("User-Agent").contains("Windows"))) {
					isWindows = true;
				}
			}

			String auditComment = (String) params.getFirst("comment"); 

			// The form's locale replaces the request locale, and is also used for any error
			// response after this point.
			_locale = LocaleUtility.langToLocale((String)params.getFirst("locale"));
			Long computerGroupId = RestUtils.getAndValidateIdValue((String)params.getFirst("computerGroupId"), true, "computerGroupId");

			//check if the computer group is still available
			if (computerGroupId == null || !SlmSystem.getInstance().isAggregationOutputTableCreatedForComputerGroup(computerGroupId))
			{
				// An unavailable group answers 200 with an empty body instead of a zip.
				return Response.ok().build();
			}
			Map<String, CustomFieldBean> customFields = new HashMap<String, CustomFieldBean>();
			if (currentFilter.getFilters() != null) {
				for (AbstractFilter f: currentFilter.getFilters()){
					String cn = f.getColumnName();
					// One bean per custom field column, even when several filters use it.
					if (cn.startsWith("amt.metric_custom_field_") && !customFields.containsKey(cn)){
						customFields.put(cn, PVUReportContainerResource.getCustomField(cn));
					}
					//we need to treat 'quantity' as 'am.quantity'
					if (cn.equals(" ( case when fpv.quantity is null then am.quantity else fpv.quantity end ) ")){
						f.setColumnName("am.quantity");
						
					}
					// The all-metrics threshold delta column is exported under the per-metric
					// threshold delta column.
					if (cn.equals(ReportFilter.ALL_METRIC_THRESHOLD_DELTA)){
						f.setColumnName(ReportFilter.METRIC_THRESHOLD_DELTA);
					}
				}
			}

			//call some action that generates the CSV file
			byte[] zipFile = CsvAuditReportService.exportToCSV(computerGroupId, startDate, endDate, currentFilter, customFields, _locale, encoding, isWindows, timeZone
					, auditComment, attachmentParam, attachementFileName, authInfo
					, true); //currently csv - so treat as csv export
			//now create file
			String fileName = "audit_snapshot_" + DBDateUtility.formatDate(new Date()).replace(":", "-").replace(" ", "_") +  ".zip";
			ResponseBuilder builder = Response.ok(
					zipFile
					,"application/octet-stream");
			response = builder
					.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"")
					.build();
			//browser should handle it
		}
		catch(InvalidSessionException e)
		{
			//no point to pass additional info nobody will see it
			LT.error(CLASSNAME, "getCSVReport", e);
			// Same HTML page-refresh answer as the session check above.
			return Response.ok(RestSUAUtils.getCodeForRefreshParentPage(true), MediaType.TEXT_HTML).build();
		}
		catch(SlmException se)
		{
			LT.error(CLASSNAME, "getCSVReport", se);
			response = RestUtils.buildErrorResponse(se, _locale);
		}
		catch (UnsupportedEncodingException e) {
			LT.error(CLASSNAME, "getCSVReport", e);
			response = RestUtils.buildErrorResponse(new SlmException(e.getMessage()), _locale);
		}
		catch (IOException e) {
			LT.error(CLASSNAME, "getCSVReport", e);
			response = RestUtils.buildErrorResponse(new SlmException(e.getMessage()), _locale);
		}

		LT.exit(CLASSNAME, "getCSVReport");
		return response;
	}

	/**
	 * Helper method to decide if to return json or csv
	 *
	 * @param httpHeaders Http headers
	 * @param filters filters to apply
	 * @param countSwitch flag to request count 
	 * @param csv true if response should be in csv format
	 * @return Response built
	 * @throws BadRequestException in case there is an invalid parameter
	 */
	protected Response buildResponse(HttpHeaders httpHeaders, AbstractFilter[] filters, String countSwitch, boolean csv) throws BadRequestException {
		LT.enter(CLASSNAME, "buildResponse");
		Response response;

		try {
			reportUtils.validateCommonQParams(qParams, true);
			final int start = reportUtils.getOffset();
			Long computerGroupId = reportUtils.getComputerGroupId();

			//check if the computer group is still available
			if (computerGroupId == null || !SlmSystem.getInstance().isAggregationOutputTableCreatedForComputerGroup(computerGroupId))
			{
				return buildEmptyResponse();
			}

			List<ReportBean> reportBeans = null;

			int count = 0;
			//countswitch == 2 means only count
			count = findReportsCount(filters,computerGroupId);
			// An offset past the last row only logs a warning; the response is still 200 with an
			// empty list and the total.
			if (start > count) {
				final String msg =
						"The end range field with the provided value: " + start +
						" is bigger than the number of entities in the database: " + count + ".";
				LT.warning(CLASSNAME, msg);
			}
			else {
				// Rows are fetched only when something matches and countSwitch is not "2".
				if (count > 0){
					if (countSwitch == null || !countSwitch.equals("2")){
						reportBeans = findReports(filters,computerGroupId, false, false);	
					}
				}
			}

			if (reportBeans == null) {
				reportBeans = new ArrayList<ReportBean>();
			}
			ResponseBuilder builder;
			if (csv) {
				boolean isWindows = false;
				if (this.uriInfo != null) {
					isWindows = RestUtils.isWindows(_httpHeaders);
				}
				else {
					isWindows = false;
					if((_request.getHeader("User-Agent") != null) && (_request.getHeader("User-Agent").contains("Windows"))) {
						isWindows = true;
					}
				}
				// CSV output uses its own converter built from the current locale; JSON uses the
				// shared field converter.
				ReportCSVConverter conv = new ReportCSVConverter(_locale, isWindows);
				builder = Response.ok(conv.listToCSVString(reportUtils.getColumns(), reportBeans))
						.header("Content-Disposition", "attachment; filename=api-license_usage-"+ DBUtility.formatCSVDate(new Date()) + ".csv");
			}
			else {
				converter.setColumns(reportUtils.getColumns());
				if (countSwitch != null){
					builder = Response.ok(converter.getAPIJSONObject(reportBeans, count, countSwitch));
				}
				else {
					builder = Response.ok(converter.listToJSONArray(reportBeans));
				}
			}
			//add header about total number of elements
			if (countSwitch != null){
				if (!countSwitch.equals("1")){
					addTotalHeader(builder, count);
				}
				builder.header("computerGroupId", computerGroupId);
				builder.header("startdate", DBDateUtility.formatDay(reportUtils.getStartDate()));
				builder.header("enddate", DBDateUtility.formatDay(reportUtils.getEndDate()));
			}
			else {
				addTotalHeader(builder, count);
			}
			response = builder.build();

		} catch (SlmException se) {
			LT.error(CLASSNAME, "buildResponse", se);
			response = RestUtils.buildErrorResponse(se, _locale);
		}

		LT.exit(CLASSNAME, "buildResponse");
		return response;
	}

	/**
	 * Helper method to get count of reports.
	 *
	 * @param filters filters to apply
	 * @param computerGroupId computer group Id
	 * @return count of reports.
	 * @throws SlmException in case of exceptions
	 */
	private int findReportsCount(AbstractFilter[] filters, Long computerGroupId)
			throws SlmException {
		LT.enter(CLASSNAME, "findReportsCount");
		int amCount = 0;

		GetReportCountAction countAction = new GetReportCountAction();
		// Count and fetch apply the same filter replacement and isolation level, so the total
		// agrees with the rows returned.
		reportUtils.fillCommonActionParams(countAction, reportUtils.replaceFilterFromAllIBMSavedReport(filters), computerGroupId);
		countAction.executeWithChosenIsolationLevel(1);
		amCount = countAction.getCount();

		LT.debug(CLASSNAME, "findReportsCount", "reportCount = "
				+ amCount);
		LT.exit(CLASSNAME, "findReportsCount");
		return amCount;
	}

	/**
	 * Helper method to execute action for finding reports
	 *
	 * @param filters Filters to apply
	 * @param computerGroupId computer group Id
	 * @return List of ReportBean
	 *
	 * @throws SlmException in case of exceptions
	 */
	private List<ReportBean> findReports(AbstractFilter[] filters, Long computerGroupId, boolean getHistoryForAll, boolean includeBundleSubproducts)
			throws SlmException {
		LT.enter(CLASSNAME, "findReports(int start, int end)");

		List<ReportBean> list = null;

		GetReportAction action = new GetReportAction();
		reportUtils.fillCommonActionParams(action, reportUtils.replaceFilterFromAllIBMSavedReport(filters), computerGroupId);
		action.setGetHistoryForAll(getHistoryForAll);
		action.setColumns(reportUtils.getColumns());
		action.setIncludeBundleSubproducts(includeBundleSubproducts);
		// Custom field definitions go with the query so their columns can be read into the beans.
		action.setAvailableCustomFields(availableCustomFields.values());
		action.executeWithChosenIsolationLevel(1);
		list = action.getBeans();

		LT.exit(CLASSNAME, "findReports(int start, int end)");
		return list;
	}

	/**
	 * Helper method to set header.
	 *
	 * @param builder Response.ResponseBuilder object to add total to header
	 * @param count total
	 */
	private void addTotalHeader(ResponseBuilder builder, long count) {
		builder.header("total", String.valueOf(count));
	}

	/**
	 * Helper method to build getMetricReports()'s blank return value Response.
	 *
	 * @return Response
	 */
	private Response buildEmptyResponse() {
		List<ReportBean> reportBeans = new ArrayList<ReportBean>();
		ResponseBuilder builder = Response.ok(converter.listToJSONArray(reportBeans));
		String sStartTime = qParams.getFirst("startdate");
		String sReportGroup = qParams.getFirst("computerGroupId");
		long computerGroupId;

		if (sReportGroup != null)
			computerGroupId = Long.valueOf(sReportGroup);
		else
			computerGroupId = AggregationGroup.getDefaultGroup().getComputerGroupId();
		String etlRunningParam = qParams.getFirst("etlRunning");
		boolean etlRunning = false;
		// Only "true", in any case, counts as running.
		if (etlRunningParam != null && etlRunningParam.equalsIgnoreCase("true"))
			etlRunning = true;
		CheckReaggregationAction cra = new CheckReaggregationAction();
		try {
			Date startTime = null;
			// A value exactly as long as "yyyy-MM-dd" (10 characters) is parsed as a plain date,
			// anything else as a date-time. A missing startdate throws here and lands in the
			// catch.
			if (sStartTime.length() != "yyyy-MM-dd".length()){
				startTime = RestSUAUtils.validateDateTimeValue(sStartTime, "startdate");
			}
			else {
				startTime = RestSUAUtils.validateDateValue(sStartTime, "startdate");
			}			
			cra.setStartDate(startTime);
			cra.setComputerGroupId(computerGroupId);
			cra.execute();
			reportUtils.addRecalculationHeader(builder, cra.isReaggregationNeeded());
			reportUtils.addIsRecalculationRunningHeader(builder, etlRunning || ReaggregationProgress.isRunning(computerGroupId));
		}
		catch (Exception e) {
			LT.info(CLASSNAME, "BuildEmptyResponse", "CheckReaggregationAction failed, setting to false");
			reportUtils.addRecalculationHeader(builder, false);
			reportUtils.addIsRecalculationRunningHeader(builder, false);
		}
		return builder.build();
	}

	/**
	 * Updates or adds new threshold.
	 *
	 * @param computerGroupId computer group for which thresholds are defined
	 * @param productId product id
	 * @param metricTypeId metric type
	 * @param bundleId bundle id
	 * @param threshold threshold value
	 * @return true if operation succeeded
	 */
	public static boolean updateThresholdeValue(long computerGroupId, long productId, short metricTypeId,
			long bundleId, int threshold) {
		// Only SlmException is turned into false; other exceptions reach the caller.
		try{
			UpdateThresholdAction action = new UpdateThresholdAction();
			action.setComputerGroupId(computerGroupId);
			action.setProductId(productId);
			action.setMetricTypeId(metricTypeId);
			action.setBundleId(bundleId);
			action.setThreshold(threshold);
			action.execute();
			return true;
		}
		catch(SlmException e)
		{
			LT.error(CLASSNAME, "updateThresholdeValue", e);
			return false;
		}	
	}

	/**
	 * Deletes threshold.
	 *
	 * @param computerGroupId computer group for which thresholds are defined
	 * @param productId product id
	 * @param metricTypeId metric type
	 * @param bundleId bundle id
	 * @return true if operation succeeded
	 */
	public static boolean deleteThresholdeValue(long computerGroupId, long productId, short metricTypeId,
			long bundleId)	{
		try {
			DeleteThresholdAction action = new DeleteThresholdAction(computerGroupId, productId, metricTypeId, bundleId);
			action.execute();
			return true;
		}
		catch (SlmException e)
		{
			LT.error(CLASSNAME, "deleteThresholdeValue", e);
			return false;
		}	
	}

	/**
	 * Deletes custom metric 
	 *
	 * @param fieldId id of the custom field
	 * @return true if operation succeeded
	 */
	public static boolean deleteMetricCustomField(long fieldId) {
		//some operations are done in multiple steps and needs to be made synchronized
		synchronized (PVUReportContainerResource.class){
			try{
				AddOrDeleteCustomFieldAction action = new AddOrDeleteCustomFieldAction();
				action.setId(fieldId);
				action.setToDelete(true);
				// The in-memory sets change only after the action succeeds; on failure they stay
				// as they were.
				action.execute();

				supportedFilteringCriteria.remove("metric_custom_field_" + fieldId);
				apiSupportedFilteringCriteria.remove("custom_field_" + fieldId);
				ReportFilter.stringFilters.remove("metric_custom_field_" + fieldId);
				ReportFilter.numericFilters.remove("metric_custom_field_" + fieldId);
				ReportFilter.dateFilters.remove("metric_custom_field_" + fieldId);
				availableCustomFields.remove(fieldId);
				return true;

			}
			catch(SlmException e)
			{
				LT.error(CLASSNAME, "deleteMetricCustomField", e);
				return false;
			}
		}	
	}



	/**
	 * Adds custom metric 
	 *
	 * @param name name of the custom field
	 * @param type type of the custom field
	 * @return true if operation succeeded
	 */
	@SuppressWarnings("unchecked")
	public static boolean createMetricCustomField(String name, String type) {
		//some operations are done in multiple steps and needs to be made synchronized
		synchronized (PVUReportContainerResource.class){
			try{
				AddOrDeleteCustomFieldAction action = new AddOrDeleteCustomFieldAction();
				action.setName(name);
				action.setType(CustomFieldType.getInstanceByValue(type));
				action.execute();
				// Without an id nothing is registered in memory, yet true is still returned.
				if (action.getId() != null){
					// For id 7 this registers "metric_custom_field_7" internally, "custom_field_7"
					// for the API and "amt.metric_custom_field_7" as the filter column.
					supportedFilteringCriteria.add("metric_custom_field_" + action.getId());
					apiSupportedFilteringCriteria.add("custom_field_" + action.getId());
					switch (CustomFieldType.getInstanceByValue(type)){
					case FLOAT:
					case INTEGER:
					case BOOLEAN:
						ReportFilter.numericFilters.add("amt.metric_custom_field_" + action.getId());
						break;
					case DATE:
						ReportFilter.dateFilters.add("amt.metric_custom_field_" + action.getId());
						break;
					default:
						ReportFilter.stringFilters.add("amt.metric_custom_field_" + action.getId());
						break;
					}
					// Adding the field here lets getCustomField resolve the new column without a
					// full refresh.
					availableCustomFields.put(action.getId(),new AggrMetricCustomFieldsVO(action.getId(), name, type));
				}
				return true;
			}
			catch(SlmException e)
			{
				LT.error(CLASSNAME, "createMetricCustomField", e);
				return false;
			}
			
		}	
	}

}
