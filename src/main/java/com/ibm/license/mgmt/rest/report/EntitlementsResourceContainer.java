package com.ibm.license.mgmt.rest.report;

import com.ibm.license.mgmt.etl.entitlements.ClearEntitlementAction;
import com.ibm.license.mgmt.etl.entitlements.SetEntitlementAction;
import com.ibm.license.mgmt.ui.web.ServletUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * REST container resource for entitlements
 */
public class EntitlementsResourceContainer {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    public static final String CLASSNAME = EntitlementsResourceContainer.class.getName();

    MultivaluedMap<String, String> _params;
    private UriInfo _uriInfo;

    HttpServletResponse _response;

    Locale _locale = Locale.US;

    /**
     * Default ReportUtils, used here only to parse and bound numeric parameters.
     */
    ReportUtils reportUtils = new ReportUtils();

    public static final String REQUEST_PARAM_USER_ID = "userId";
    public static final String REQUEST_PARAM_SESSION_KEY = "session_key";

    public EntitlementsResourceContainer() {}

    /**
     * With only a UriInfo, _locale stays Locale.US for error responses.
     */
    public EntitlementsResourceContainer(UriInfo uriInfo) {
        _uriInfo = uriInfo;
    }

    public EntitlementsResourceContainer(HttpServletRequest request, MultivaluedMap<String, String> params) {
        _params = params;
        _locale = ServletUtil.getLocale(request, params);
    }

    // Constructor for testing with Locale
    public EntitlementsResourceContainer(MultivaluedMap<String, String> params, Locale locale) {
        _params = params;
        _locale = locale;
    }

    /**
     * Set access of user to entitlement view, using the session_key and userId params.
     * 
     * @return - no content (204), or error response if an error occurred.
     */
    public Response setEntitlement() {
        final String METHOD = "setEntitlement";
        LT.enter(CLASSNAME, METHOD);
        Response response = null;
        try {
            // Query parameters from UriInfo, when present, replace any map given to a constructor.
            if (_uriInfo != null) {
                _params = _uriInfo.getQueryParameters();
            }
            response = buildSetResponse();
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
     * @return error responses in case of error
     * @throws BadRequestException if a bad parameter was found in the request
     */
    private Response buildSetResponse() throws BadRequestException {
        final String METHOD = "buildSetResponse";
        LT.enter(CLASSNAME, METHOD);
        Response response;
        try {
            InputParameters p = validateInputParameters(_params);
            // Session key comes first, then user id.
            SetEntitlementAction action = new SetEntitlementAction(p.sessionKey, p.userId);
            action.execute();
            // Success has no body and is reported as 204.
            response = Response.noContent().build();
        } catch (SlmException se) {
            LT.error(CLASSNAME, METHOD, se);
            response = RestUtils.buildErrorResponse(se, _locale);
        }
        LT.exit(CLASSNAME, METHOD);
        return response;
    }

    
    /**
     * Removes access of user to entitlement view, using the session_key and userId params.
     * 
     * @return no content (204), or error response if an error occurred.
     */
    public Response clearEntitlement() {
        final String METHOD = "clearEntitlement";
        LT.enter(CLASSNAME, METHOD);
        Response response = null;
        try {
            if (_uriInfo != null) {
                _params = _uriInfo.getQueryParameters();
            }
            response = buildClearEntitlement();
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
     * @return error responses in case of error
     * @throws BadRequestException if a bad parameter was found in the request
     */
    private Response buildClearEntitlement() throws BadRequestException {
        final String METHOD = "buildClearEntitlement";
        LT.enter(CLASSNAME, METHOD);
        Response response;
        try {
            InputParameters p = validateInputParameters(_params);
            // Same argument order as SetEntitlementAction: session key, then user id.
            ClearEntitlementAction action = new ClearEntitlementAction(p.sessionKey, p.userId);
            action.execute();
            response = Response.noContent().build();
        } catch (SlmException se) {
            LT.error(CLASSNAME, METHOD, se);
            response = RestUtils.buildErrorResponse(se, _locale);
        }
        LT.exit(CLASSNAME, METHOD);
        return response;
    }

    /**
     * Constructor order is sessionKey then userId. Swapping the arguments would compile and
     * silently exchange the values.
     */
    private static class InputParameters {
        final long sessionKey;
        final long userId;

        public InputParameters(long sessionKey, long userId) {
            this.userId = userId;
            this.sessionKey = sessionKey;
        }
    }

    /**
     * Validates input parameters and returns the result as an InputParameters instance.
     * 
     * Required parameters:
     * - session_key
     * - userId
     * 
     * @param params - the request parameters
     * @return an InputParameters instance.
     * @throws SlmException
     */
    private InputParameters validateInputParameters(MultivaluedMap<String, String> params) throws SlmException {
        // The full long range is allowed, so only presence and numeric form are checked. get()
        // makes session_key required, and an absent value throws NoSuchElementException rather
        // than SlmException.
        long sessionKey = reportUtils.validateNumberParameter(params, REQUEST_PARAM_SESSION_KEY, Long.MIN_VALUE, Long.MAX_VALUE).get();
        // Same rule for userId: any long is accepted, but the parameter must be present.
        long userId = reportUtils.validateNumberParameter(params, REQUEST_PARAM_USER_ID, Long.MIN_VALUE, Long.MAX_VALUE).get();
        return new InputParameters(sessionKey, userId);
    }

}
