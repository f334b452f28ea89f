/*
 * Reads and updates the custom quantity of an aggregated metric for a product and metric type,
 * with optional bundle, computer group and date range. Each public entry point first refreshes
 * _params from UriInfo when one was given, then delegates to a build method. That method validates
 * the parameters into an InputParameters holder and builds a Get or SetCustomAggrMetricAction
 * through its Builder, adding optional values only when present, then runs it. A read returns the
 * beans as a JSON array in the resource locale, and an update returns 204. An SlmException is
 * logged and turned into a localized error Response at both levels, so a caller receives a
 * Response instead of an exception.
 */
package com.ibm.license.mgmt.rest.report;

import com.ibm.license.mgmt.beans.report.AggrMetricBean;
import com.ibm.license.mgmt.core.actions.report.GetCustomAggrMetricAction;
import com.ibm.license.mgmt.core.actions.report.SetCustomAggrMetricAction;
import com.ibm.license.mgmt.core.actions.rest.RestSUAUtils;
import com.ibm.license.mgmt.rest.report.converters.AggrMetricJSONConverter;
import com.ibm.license.mgmt.rest.softwareinventory.SwInvRestUtil;
import com.ibm.license.mgmt.ui.web.ServletUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.ReportFilter;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * REST container used to 
 * 1. Update quantity of custom aggregated metric
 * 2. get quantity of custom aggregated metric.
 */
public class CustomMetricQuantityResourceContainer {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    public static final String CLASSNAME = CustomMetricQuantityResourceContainer.class.getName();

    /**
     * Bounds passed to validateNumberParameter for the "quantity" parameter in buildSetResponse.
     */
    private static final long MIN_QUANTITY = 0;
    private static final long MAX_QUANTITY = 1000000000;

    /**
     * Set by constructors or replaced from _uriInfo by each public method; all parameter
     * validation reads this map.
     */
    MultivaluedMap<String, String> _params;
    private UriInfo _uriInfo;

    HttpServletResponse _response;

    Locale _locale = Locale.US;

    /**
     * Configured with report column names and ReportFilter groups; this class uses only its number
     * and date parameter validation.
     */
    ReportUtils reportUtils = new ReportUtils(
            new HashSet<String>(Arrays.asList("computername", "lastseen", "firstseen", "operatingsystem", "ip",
                    "installedsoftware", "component", "path", "vcpu")),
            ReportFilter.stringFilters, ReportFilter.numericFilters, ReportFilter.dateFilters);
    /**
     * The field initializer sees the default US locale; the constructors that set a locale rebuild
     * the converter, while the no-arg and UriInfo constructors keep US output.
     */
    private AggrMetricJSONConverter converter = new AggrMetricJSONConverter(_locale);

    public static final String REQUEST_PARAM_USER_ID = "userId";

    public CustomMetricQuantityResourceContainer() {}

    /**
     * Parameters come only from uriInfo when a public method is called; the locale stays US.
     */
    public CustomMetricQuantityResourceContainer(UriInfo uriInfo) {
        _uriInfo = uriInfo;
    }

    /**
     * The converter is rebuilt after the locale is resolved, so JSON output uses the locale that
     * ServletUtil derives from the request and parameters.
     */
    public CustomMetricQuantityResourceContainer(HttpServletRequest request, MultivaluedMap<String, String> params) {
        _params = params;
        _locale = ServletUtil.getLocale(request, params);
        converter = new AggrMetricJSONConverter(_locale);
    }

    // Constructor for testing with Locale
    public CustomMetricQuantityResourceContainer(MultivaluedMap<String, String> params, Locale locale) {
        _params = params;
        _locale = locale;
        converter = new AggrMetricJSONConverter(_locale);
    }

    /**
     * Get quantity of custom aggregated metric for given parameters.
     * 
     * The quantities are returned in a JSON-formatted array.
     * 
     * @return response with JSON-formatted quantities, or error response if an error occurred.
     */
    public Response getCustomQuantity() {
        final String METHOD = "getCustomQuantity";
        LT.enter(CLASSNAME, METHOD);
        Response response = null;
        try {
            if (_uriInfo != null) {
                _params = _uriInfo.getQueryParameters();
            }

            String format = _params.getFirst("format");
            // Lowercasing with Locale.US keeps the comparison independent of the server's default
            // locale: "JSON" becomes "json" and passes, while "csv" triggers a BadRequestException
            // with code CODIF2017E.
            if ((format != null) && (format.toLowerCase(Locale.US).equals("json") == false)) {
                LT.error(CLASSNAME, METHOD, "Invalid format '" + format + "' was received. Valid format is 'json')");
                throw new BadRequestException("CODIF2017E", new Object[]{"format", format});
            }
            response = buildGetResponse();
        } catch (SlmException se) {
            LT.error(CLASSNAME, METHOD, se);
            response = RestUtils.buildErrorResponse(se, _locale);
        }
        LT.exit(CLASSNAME, METHOD);
        return response;
    }

    /**
     * Update quantity of custom aggregated metrics.
     * 
     * @return no content, or error response if an error occurred.
     */
    public Response setCustomQuantity() {
        final String METHOD = "setz";
        LT.enter(CLASSNAME, METHOD);
        Response response = null;
        try {
            if (_uriInfo != null) {
                _params = _uriInfo.getQueryParameters();
            }
            // Unlike getCustomQuantity, this path does not check the "format" parameter.
            response = buildSetResponse();
        } catch (SlmException se) {
            LT.error(CLASSNAME, METHOD, se);
            response = RestUtils.buildErrorResponse(se, _locale);
        }
        LT.exit(CLASSNAME, METHOD);
        return response;
    }

    /**
     * Processes and answers the GET request (using JSON format)
     * 
     * @return JSON-formatted representation of the quantity, or error response if an error occurred.
     * @throws BadRequestException if a bad parameter was found in the request
     */
    private Response buildGetResponse() throws BadRequestException {
        final String METHOD = "buildGetResponse";
        LT.enter(CLASSNAME, METHOD);
        Response response;
        try {
            // Validation failures thrown here are caught below and become an error Response.
            InputParameters p = validateInputParameters(_params);
            List<AggrMetricBean> beans =
                    getCustomQuantity(p.userId, p.startDate, p.endDate, p.computerGroupId, p.productId, p.metricId, p.bundleId);
            // The converter holds the resource locale, so the JSON array is formatted for it.
            Response.ResponseBuilder builder = Response.ok(converter.listToJSONArray(beans));
            response = builder.build();
        } catch (SlmException se) {
            LT.error(CLASSNAME, METHOD, se);
            response = RestUtils.buildErrorResponse(se, _locale);
        }
        LT.exit(CLASSNAME, METHOD);
        return response;
    }

   
    /**
     * Processes and answers the POST request.
     * 
     * @return no content (204)
     * @throws BadRequestException if a bad parameter was found in the request
     */
    private Response buildSetResponse() throws BadRequestException {
        final String METHOD = "buildSetResponse";
        LT.enter(CLASSNAME, METHOD);
        Response response;
        try {
            InputParameters p = validateInputParameters(_params);
            // The quantity is not unwrapped with get(), so a missing value is passed on as an
            // empty Optional.
            Optional<Long> quantity =
                    reportUtils.validateNumberParameter(_params, "quantity", MIN_QUANTITY, MAX_QUANTITY);
            setCustomQuantity(p.userId, p.startDate, p.endDate, p.computerGroupId, p.productId, p.metricId, p.bundleId, quantity);
            // A successful update answers 204 with no body.
            response = Response.noContent().build();
        } catch (SlmException se) {
            LT.error(CLASSNAME, METHOD, se);
            response = RestUtils.buildErrorResponse(se, _locale);
        }
        LT.exit(CLASSNAME, METHOD);
        return response;
    }

    /**
     * Returns a list of aggregated metric
     * @param startDate, endDate, reportGroupId and bundleId are optional
     * @return the custom aggregated metrics
     * @throws SlmException
     */
    private List<AggrMetricBean> getCustomQuantity(long userId, Optional<Date> startDate, Optional<Date> endDate,
            Optional<Long> reportGroupId, long productId, int metricId, Optional<Long> bundleId) throws SlmException {
        final String METHOD = "getCustomQuantity";
        LT.enter(CLASSNAME, METHOD);

        // User, product and metric are required by the Builder; the optional filters are added
        // only when present, so absent parameters leave the Builder's own defaults in place.
        GetCustomAggrMetricAction.Builder builder = new GetCustomAggrMetricAction.Builder(userId, productId, metricId);
        reportGroupId.ifPresent(id -> {
            builder.computerGroupId(id);
        });
        bundleId.ifPresent(id -> {
            builder.bundleId(id);
        });
        startDate.ifPresent(time -> {
            builder.startTime(time);
        });
        endDate.ifPresent(time -> {
            builder.endTime(time);
        });

        GetCustomAggrMetricAction action = builder.build();
        action.execute();
        LT.exit(CLASSNAME, METHOD);
        // The metrics are read only after execute has run the action.
        return action.getCustomMetrics();
    }


    /**
     * Sets custom quantity for given custom aggregated metrics.
     * 
     * @param userId
     * @param startDate
     * @param endDate
     * @param reportGroupId
     * @param productId
     * @param metricId
     * @param bundleId
     * @param quantity
     * @throws SlmException
     */
    private void setCustomQuantity(long userId, Optional<Date> startDate, Optional<Date> endDate,
            Optional<Long> reportGroupId, long productId, int metricId, Optional<Long> bundleId, Optional<Long> quantity)
            throws SlmException {
        final String METHOD = "setCustomQuantity";
        LT.enter(CLASSNAME, METHOD);

        SetCustomAggrMetricAction.Builder builder = new SetCustomAggrMetricAction.Builder(userId, productId, metricId);
        reportGroupId.ifPresent(id -> {
            builder.computerGroupId(id);
        });
        bundleId.ifPresent(id -> {
            builder.bundleId(id);
        });
        startDate.ifPresent(time -> {
            builder.startTime(time);
        });
        endDate.ifPresent(time -> {
            builder.endTime(time);
        });
        // Unlike the optional filters, the quantity is handed over as an Optional even when empty,
        // so the action decides how to treat a missing quantity.
        builder.quantity(quantity);

        SetCustomAggrMetricAction action = builder.build();
        action.execute();
        LT.exit(CLASSNAME, METHOD);
    }

    /**
     * Immutable holder for validated request values shared by the read and update paths; the
     * constructor takes metricId before productId, which differs from the field order, so
     * arguments must be passed in constructor order.
     */
    private static class InputParameters {
        final long userId;
        final long productId;
        final int metricId;
        final Optional<Long> bundleId;
        final Optional<Long> computerGroupId;
        final Optional<Date> startDate;
        final Optional<Date> endDate;

        public InputParameters(long userId, int metricId, long productId, Optional<Long> bundleId,
                Optional<Long> computerGroupId, Optional<Date> startDate, Optional<Date> endDate) {
            this.userId = userId;
            this.metricId = metricId;
            this.productId = productId;
            this.bundleId = bundleId;
            this.computerGroupId = computerGroupId;
            this.startDate = startDate;
            this.endDate = endDate;
        }
    }

    /**
     * A "token" parameter takes precedence: it is resolved through RestSUAUtils, and only without
     * a token is the userId parameter used. For example, a request that has both a token and
     * userId=5 uses the token's user.
     */
    private static Long getUserIdFromParams(MultivaluedMap<String, String> params) throws SlmException {
        Long userId = null;
        String token = params.getFirst("token");
        if (token != null) {
            userId = RestSUAUtils.getUserId(token);
        } else {
            userId = SwInvRestUtil.getUserId(params.getFirst(REQUEST_PARAM_USER_ID));
        }
        return userId;
    }

    /**
     * Validates input parameters and returns the result as an InputParameters instance.
     * Required parameters:
     * - productid
     * - metrictype
     * 
     * Optional parameters:
     * - startdate
     * - enddate
     * - computerGroupId
     * - bundle_id
     * 
     * @param params - the request parameters
     * @return an InputParameters instance.
     * @throws SlmException
     */
    private InputParameters validateInputParameters(MultivaluedMap<String, String> params) throws SlmException {
        // Calling get() treats productid as required; its range stops at Integer.MAX_VALUE
        // although it is stored as a long.
        long productId =
                reportUtils.validateNumberParameter(params, "productid", 0, Integer.MAX_VALUE).get();
        // The metric type is limited to the short range, -32768 to 32767, so narrowing it to int
        // cannot overflow.
        int metricId = reportUtils.validateNumberParameter(params, "metrictype", Short.MIN_VALUE,
                Short.MAX_VALUE).get().intValue();
        Optional<Long> bundleId = reportUtils.validateNumberParameter(params, "bundle_id", 0, Integer.MAX_VALUE);
        // The computer group id may use the full non-negative long range, while bundle_id stops at
        // Integer.MAX_VALUE.
        Optional<Long> computerGroupId =
                reportUtils.validateNumberParameter(params, "computerGroupId", 0, Long.MAX_VALUE);
        Optional<Date> startDate = reportUtils.validateDateParameter(params, "startdate");
        Optional<Date> endDate = reportUtils.validateDateParameter(params, "enddate");
        // Reads the field rather than the argument; both callers pass _params, so this is the same
        // map.
        long userId = getUserIdFromParams(_params);
        return new InputParameters(userId, metricId, productId, bundleId, computerGroupId, startDate, endDate);
    }

}
