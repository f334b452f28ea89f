package com.ibm.license.mgmt.rest.softwareinventory;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.beans.BundlingOptionBean;
import com.ibm.license.mgmt.beans.BundlingOptionForReleaseBean;
import com.ibm.license.mgmt.beans.ExcludeBean;
import com.ibm.license.mgmt.beans.swclassification.BundlingOptionForInstanceBean;
import com.ibm.license.mgmt.beans.swclassification.FlexpointBundlingOptionBean;
import com.ibm.license.mgmt.beans.swclassification.TagBean;
import com.ibm.license.mgmt.beans.swinv.SoftwareInventoryInstanceLevelPanelBean;
import com.ibm.license.mgmt.beans.swinv.SoftwareInventoryProductLevelBean;
import com.ibm.license.mgmt.beans.swinv.SoftwareInventoryReleaseLevelBean;
import com.ibm.license.mgmt.core.actions.bundle.GetAllComponentsToBeExcluded;
import com.ibm.license.mgmt.core.actions.bundle.GetBundlingOptionsForComponentsAction;
import com.ibm.license.mgmt.core.actions.bundle.GetBundlingOptionsForMultipleComponentsAction;
import com.ibm.license.mgmt.core.actions.bundle.GetBundlingOptionsForReleaseAction;
import com.ibm.license.mgmt.core.actions.bundle.GetBundlingOptionsForSharingAction;
import com.ibm.license.mgmt.core.actions.bundle.GetCustomReleasesAction;
import com.ibm.license.mgmt.core.actions.swclassification.GetBundlingOptionsAction;
import com.ibm.license.mgmt.core.actions.swclassification.GetDiscoveryTagsAction;
import com.ibm.license.mgmt.core.actions.swclassification.GetFlexpointBundlingOptionsAction;
import com.ibm.license.mgmt.core.actions.swinv.GetSoftwareInventoryInstanceLevelAction;
import com.ibm.license.mgmt.core.actions.swinv.GetSoftwareInventoryProductLevelAction;
import com.ibm.license.mgmt.core.actions.swinv.GetSoftwareInventoryReleaseLevelAction;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.ui.util.WebUiFilterHelper;
import com.ibm.license.mgmt.ui.web.ServletUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.EntityNotFoundException;
import com.ibm.license.mgmt.util.exceptions.RequestedRangeTooLargeException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.message.SlmMessage;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Class to return software inventory details
 */
public class SwInvDataReturn extends SwInvRestUtil {
    /** Copyright notice */
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    /**
     * Used as the class tag in every trace and log call.
     */
    public static final String CLASSNAME = SwInvDataReturn.class.getName();

    /**
     * Parameters of the HTTP request
     */
    private MultivaluedMap<String, String> qParams;

    /**
     * Session
     */
    private HttpSession session;

    /**
     * Locale
     */
    private Locale locale;
    private HttpServletRequest request;
    /**
     * Default row count when the request gives none. It is also the count always passed to the
     * JSON converter.
     */
    private int maxRowCount = Integer.MAX_VALUE;

    /**
     * Prepares data object.
     *
     * @param uriInfo - request's URI
     * @param request - request
     */
    public SwInvDataReturn(UriInfo uriInfo, HttpServletRequest request, HttpHeaders headers) {
        // The headers argument is not stored. Only the query parameters and the request are kept.
        this.qParams = uriInfo.getQueryParameters();
        this.request = request;

        // UI's light session 
        session = request.getSession();
        // for localization 
        this.locale = ServletUtil.getLocale(request);
    }

    /**
     * Takes parameters directly instead of from the URI. start and count are still read from the
     * servlet request, not from these params.
     */
    public SwInvDataReturn(HttpServletRequest request, MultivaluedMap<String, String> params) {
        this.qParams = params;
        this.request = request;

        // UI's light session 
        session = request.getSession();
        // for localization 
        this.locale = ServletUtil.getLocale(request);
    }

    /**
     * Returns the Software Inventory data for Product, Releases or Instances in JSON format.
     *
     * @param parentId - use "P<id of Product>" to
     * return releases for that product or "R<id of Release>" to return instances
     * for that release or null to return products
     *
     * @return the response object that contains JSON with the data,
     * in case of error will contain a JSON with error description with proper status code
     */
    @SuppressWarnings("null")
    public Response fetchJsonSoftwareInventory(final String parentId) throws SlmException {
        LT.enter(CLASSNAME, "fetchJsonSoftwareInventory");

        Response response = null;
        String target = qParams.getFirst("target");
        // May be null. This method keeps it boxed and passes it on as is.
        Long userId = getUserIdFromParams(qParams);
        // if userId is null then return the result of logic below
        if ((null != userId) && (null != target) && target.equalsIgnoreCase("empty")) {
            response = generateResponse(new SoftwareInventoryProductLevelBean[0], 0);
        } else {
            // Used to validate the start date against the selected report group.
            long reportGroupId = getReportGroupId(qParams, session);
            // start date
            Date startDate = getAndValidateStartDate(qParams.getFirst("startDate"), reportGroupId);
            // finalDate
            Date endDate = getAndValidateEndDate(qParams.getFirst("endDate"));

            // get "sort" parameter
            String sort = qParams.getFirst("sort");
            Boolean descendingSort = null;
            if (sort != null && sort.trim().length() != 0) {
                // Descending only when the raw value starts with "-". A missing or blank sort
                // leaves this null, so populateFilters gets no direction at all.
                descendingSort = Boolean.valueOf(sort.startsWith("-"));
            }
            SoftwareInventoryDetailsFilters.OrderColumn col = SoftwareInventoryDetailsFilters.OrderColumn.NAME;
            try {
                // Any numeric sort whose absolute value is above 1 orders by CONFIDENCE. Examples:
                // "2" and "-2" select CONFIDENCE, while "1" and "-1" keep NAME. A non-numeric
                // value keeps NAME through the catch below. Math.abs(Integer.MIN_VALUE) stays
                // negative, so that value also keeps NAME.
                if (sort != null && Math.abs(Integer.valueOf(sort)) > 1) {
                    col = SoftwareInventoryDetailsFilters.OrderColumn.CONFIDENCE;
                }
            } catch (NumberFormatException e) {
                LT.debug(CLASSNAME, "fetchJsonSoftwareInventory",
                         "Setting order column to NAME because of incorrect value passed");
            }

            // get "start/count" parameter
            int start = getValidateIsInt(request.getParameter("start"), 0, "start");
            // A missing count means no limit, bounded only by maxRowCount.
            int count = getValidateIsInt(request.getParameter("count"), maxRowCount, "count");

            // create and FILL FILTERS BEAN by the values from parameters
            SoftwareInventoryDetailsFilters filters = new SoftwareInventoryDetailsFilters();
            Map<String, String> filterCriteria = WebUiFilterHelper.extractFilterCriteria(qParams);
            WebUiFilterHelper.populateFilters(filters, filterCriteria, descendingSort, col);
            // Paging is pushed into the filters so the level query itself limits the rows.
            filters.setRowStart(start);
            filters.setRowCount(count);

            int nmbOfAllRows = 0;
            Object[] os = null;

            try {
                // for products
                if (parentId == null) {
                    os = getProducts(startDate, endDate, reportGroupId, filters, userId);
                    if (null != os && 0 != os.length) {
                        // The total row count for paging is read from the first bean. A null or
                        // empty result leaves it at 0.
                        nmbOfAllRows = ((SoftwareInventoryProductLevelBean) os[0]).getNmbOfAllRows();
                    }
                } else {
                    // parentId carries a one-letter prefix before the numeric id. params[0] must
                    // parse as a Long, or the request is rejected.
                    String[] params = AbstractJsonBean.parseId(parentId);
                    Long lParentId;
                    try {
                        lParentId = Long.valueOf(params[0]);
                    } catch (NumberFormatException ne) {
                        LT.error(CLASSNAME, "fetchJsonSoftwareInventory", "Error parsing parentId");
                        // The error reports the id text without its prefix letter.
                        throw new BadRequestException("CODIF2017E", new Object[] { "Id", parentId.substring(1) });
                    }

                    // for releases
                    if (parentId.charAt(0) == 'P') {
                        os = getReleases(startDate, endDate, lParentId, reportGroupId, filters, userId);
                        if (null != os && 0 != os.length) {
                            nmbOfAllRows = ((SoftwareInventoryReleaseLevelBean) os[0]).getNmbOfAllRows();
                        }
                        // for instances
                    } else if (parentId.charAt(0) == 'R') {
                        os = getInstances(startDate, endDate, lParentId, reportGroupId, filters, userId);
                        if (null != os && 0 != os.length) {
                            nmbOfAllRows = ((SoftwareInventoryInstanceLevelPanelBean) os[0]).getNmbOfAllRows();
                        }
                    }
                }

                // os holds the action's typed bean array, so the cast succeeds through array
                // covariance. A null os is passed on as null.
                response = generateResponse((AbstractJsonBean[]) os, nmbOfAllRows);

            } catch (SlmException e) {
                LT.error(CLASSNAME, "fetchJsonSoftwareInventory", e);
                // Maps backend error codes to HTTP-specific exceptions. CODDB2002E becomes not
                // found, the three CODIF815x codes become bad request, and anything else is
                // rethrown unchanged.
                if ("CODDB2002E".equals(e.getErrorCode())) { // entity not found
                    throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
                } else if ("CODIF8156E".equals(e.getErrorCode())
                           || "CODIF8157E".equals(e.getErrorCode())
                           || "CODIF8158E".equals(e.getErrorCode())) {
                    throw new BadRequestException(e.getErrorCode(), e.getTextParameters());
                } else {
                    throw e;
                }
            }
        }
        LT.exit(CLASSNAME, "fetchJsonSoftwareInventory");

        return response;
    }

    /**
     * Returns list of potential bundle target instances for the specified release
     *
     * @return the response object that contains JSON with the data,
     * in case of error will contain a JSON with error description with proper status code
     */
    public Response fetchJsonTargetInstances() throws SlmException {
        LT.enter(CLASSNAME, "fetchJsonTargetInstances");

        long releaseId = validateIdIsLong(qParams.getFirst("releaseId"), "releaseId");

        // The user id is required here: the Long is unboxed, so a missing value throws
        // NullPointerException before any lookup.
        long userId = getUserIdFromParams(qParams);
        long reportGroupId = SlmSystem.getInstance().getComputerGroupId(userId);

        GetBundlingOptionsForReleaseAction action = new GetBundlingOptionsForReleaseAction();
        action.setReleaseId(releaseId);
        action.setReportGroupId(reportGroupId);

        BundlingOptionForReleaseBean[] bundlingOptionsForRelease = null;
        try {
            action.execute();
            bundlingOptionsForRelease = action.getBundlingOptionsForRelease();
        } catch (SlmException e) {
            LT.error(CLASSNAME, "fetchJsonTargetInstances", e);
            if ("CODDB2002E".equals(e.getErrorCode())) { // entity not found
                throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
            } else {
                throw e;
            }
        }

        Response response = generateResponse(bundlingOptionsForRelease, bundlingOptionsForRelease.length);
        LT.exit(CLASSNAME, "fetchJsonTargetInstances");
        return response;
    }

    /**
     * Returns list of potential bundle bundle instances for the specified instances
     *
     * @return the response object that contains JSON with the data,
     * in case of error will contain a JSON with error description with proper status code
     */
    public Response fetchJsonTargetBundles() throws SlmException {
        LT.enter(CLASSNAME, "fetchJsonTargetBundles");
        Response response = null;

        long[] prodInvIds = extractIds(qParams.getFirst("productInventoryId"), "productInventoryId");

        Long userId = getUserIdFromParams(qParams);
        // Kept boxed here and passed straight to getComputerGroupId.
        long reportGroupId = SlmSystem.getInstance().getComputerGroupId(userId);

        // Every id counts towards allCount and none are simple. A single id therefore takes the
        // single-component path.
        response = getBundlingOptionsForComponents(prodInvIds, reportGroupId, 0, prodInvIds.length);
        LT.exit(CLASSNAME, "fetchJsonTargetBundles");
        return response;
    }

    /**
     * Returns bundle options for all products installed
     *
     * @return the response object that contains JSON with the data,
     * in case of error will contain a JSON with error description with proper status code
     */
    public Response fetchJsonTargetBundleOptionsForAll(boolean includingNotRelatedInCatalog) throws SlmException {
        LT.enter(CLASSNAME, "fetchJsonTargetBundleOptionsForAll");

        Response response = null;
        // Both ids are mandatory and must parse as longs. validateIdIsLong rejects anything else
        // before the action runs.
        long sessionKey = validateIdIsLong(qParams.getFirst("sessionKey"), "sessionKey");
        Long entitledComputerGroupId = validateIdIsLong(qParams.getFirst("reportGroup"), "reportGroup");

        response = getBundlingOptionsForInstances(sessionKey, includingNotRelatedInCatalog, entitledComputerGroupId);

        LT.exit(CLASSNAME, "fetchJsonTargetBundleOptionsForAll");
        return response;
    }

    /**
     * Returns bundle options for all products installed
     *
     * @return the response object that contains JSON with the data,
     * in case of error will contain a JSON with error description with proper status code
     */
    public Response fetchJsonTargetFlexpointBundleOptions() throws SlmException {
        LT.enter(CLASSNAME, "fetchJsonTargetFlexpointBundleOptions");

        Response response = null;
        List<Long> productMetricIds = extractListOfIds(qParams.getFirst("productMetricIds"), "productMetricIds");

        response = getFlexpointBundlingOptionsForInstances(productMetricIds);

        LT.exit(CLASSNAME, "fetchJsonTargetFlexpointBundleOptions");
        return response;
    }

    public Response fetchJsonDiscoveryTags() throws SlmException {
        LT.enter(CLASSNAME, "fetchJsonDiscoveryTags");

        List<Long> prodInvIds = extractListOfIds(qParams.getFirst("prodInvIds"), "prodInvIds");
        // term is passed as given and may be null when the parameter is absent.
        String term = qParams.getFirst("term");

        Response response = getDiscoveryTags(prodInvIds, term);

        LT.exit(CLASSNAME, "fetchJsonDiscoveryTags");
        return response;
    }

    /**
     * Returns list of potential bundle bundle instances for selected releases
     *
     * @return the response object that contains JSON with the data,
     * in case of error will contain a JSON with error description with proper status code
     */
    public Response fetchJsonTargetBundlesOfReleases() throws SlmException {
        final String METHOD = "fetchJsonTargetBundlesOfReleases";
        LT.enter(CLASSNAME, METHOD);

        // Instances of the releases named in the "releases" parameter, after the request's date
        // and filter criteria are applied.
        List<SoftwareInventoryInstanceLevelPanelBean> allInstances = getFilteredProductInstancesOfReleases();
        // we need to count the simple instances from the allInstances list
        // and skip them from getting their bundle options
        int simpleCount = 0;
        // Sized for the worst case where no instance is simple.
        List<SoftwareInventoryInstanceLevelPanelBean> instanceList = new ArrayList<SoftwareInventoryInstanceLevelPanelBean>(
                allInstances.size());
        for (SoftwareInventoryInstanceLevelPanelBean b : allInstances) {
            if (b.isSimple()) {
                simpleCount++;
            } else {
                instanceList.add(b);
            }
        }
        // Only non-simple instances are sent for bundle options. Simple ones are counted but never
        // looked up.
        long[] instances = makeInstanceIdArray(instanceList);

        Response response;
        // No non-simple instances are left to look up. With no instances at all the result is a
        // plain empty list. If every instance is simple, the empty list carries the CODUI4032W
        // warning with a count of 0.
        if (instances == null || instances.length == 0) {
            BundlingOptionBean[] items = new BundlingOptionBean[0];
            if (simpleCount == 0) {
                // if there are no instances to calculate a bundle target for
                LT.info(CLASSNAME, METHOD, "There are no instances for the given filter. Can not calculate target bundles.");
                response = generateResponse(items, items.length);
            } else {
                // if there are only simple instances to calculate a bundle target for
                SlmMessage msg = new SlmMessage("CODUI4032W", new Object[] { 0L });
                String message = RestUtils.prepareResponseText(locale, msg);
                response = generateResponse(items, items.length, message);
            }
        } else {
            // Same unboxing rule as in fetchJsonTargetInstances. It is only reached when there are
            // non-simple instances to look up.
            long userId = getUserIdFromParams(qParams);
            long reportGroupId = SlmSystem.getInstance().getComputerGroupId(userId);

            // allCount is the full list size, including simple instances, so the warning can
            // report how many instances really got options. Example: 10 instances, 3 simple, 2
            // reported shared gives 5.
            response = getBundlingOptionsForComponents(instances, reportGroupId, simpleCount,
                                                       allInstances.size());
        }

        LT.exit(CLASSNAME, METHOD);
        return response;
    }

    /**
     * Returns list of instances to exclude.<br/>
     * These instances should not be suggested as instances to be bundles.
     *
     * @return the response object that contains JSON with the data,
     * in case of error will contain a JSON with error description with proper status code
     */
    public Response fetchJsonExcludedInstances() throws SlmException {
        LT.enter(CLASSNAME, "fetchJsonExcludedInstances");

        AbstractJsonBean[] items = fetchJsonExcludedInstances(extractIds(
                qParams.getFirst("productInventoryId"), "productInventoryId"));
        Response response = generateResponse(items, items.length);

        LT.exit(CLASSNAME, "fetchJsonExcludedInstances");
        return response;
    }

    /**
     * Returns list of instances to exclude for selected releases,<br/>
     * These instances should not be suggested as instances to be bundles.
     *
     * @return the response object that contains JSON with the data,
     * in case of error will contain a JSON with error description with proper status code
     */
    public Response fetchJsonExcludedReleases() throws SlmException {
        LT.enter(CLASSNAME, "fetchJsonExcludedReleases");
        List<SoftwareInventoryInstanceLevelPanelBean> allInstances = getFilteredProductInstancesOfReleases();

        Response response = null;
        // Nothing to exclude, so the exclusion action is not called and an empty ExcludeBean list
        // is returned.
        if (allInstances == null || allInstances.isEmpty()) {
            LT.info(CLASSNAME, "fetchJsonTargetBundlesOfReleases",
                    "There are no instances for the given filter. Can not get instances list to exlcude.");
            ExcludeBean[] items = new ExcludeBean[0];
            response = generateResponse(items, items.length);
        } else {
            // Unlike the target-bundles path, simple instances are included in the exclusion
            // lookup.
            AbstractJsonBean[] items = fetchJsonExcludedInstances(makeInstanceIdArray(allInstances));
            response = generateResponse(items, items.length);
        }
        LT.exit(CLASSNAME, "fetchJsonExcludedInstances");
        return response;
    }

    public Response fetchJsonSharedInstances() throws SlmException {
        LT.enter(CLASSNAME, "fetchJsonSharedInstances");
        long prodInvId = validateIdIsLong(qParams.getFirst("productInventoryId"), "productInventoryId");
        long userId = getUserIdFromParams(qParams);
        long reportGroupId = SlmSystem.getInstance().getComputerGroupId(userId);

        BundlingOptionBean[] items = null;
        GetBundlingOptionsForSharingAction action = new GetBundlingOptionsForSharingAction();
        action.setProdInvId(prodInvId);
        action.setReportGroupId(reportGroupId);

        try {
            action.execute();
            items = action.getBundlingOptions();
        } catch (SlmException e) {
            LT.error(CLASSNAME, e);
            if ("CODDB2002E".equals(e.getErrorCode())) {
                // entity not found 
                throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
            } else {
                throw e;
            }
        }

        // items comes from the action, since a failure there leaves this method by exception.
        Response response = generateResponse(items, items.length);
        LT.exit(CLASSNAME, "fetchJsonSharedInstances");

        return response;
    }

    public Response fetchJsonCustomReleases() throws SlmException {
        LT.enter(CLASSNAME, "fetchJsonCustomReleases");
        long prodInvId = validateIdIsLong(qParams.getFirst("productInventoryId"), "productInventoryId");
        GetCustomReleasesAction action = new GetCustomReleasesAction(prodInvId);

        // Starts as an empty array so the response is an empty list if the action is never
        // reached.
        BundlingOptionBean[] items = new BundlingOptionBean[0];
        try {
            action.execute();
            items = action.getBundlingOptions();
        } catch (SlmException e) {
            LT.error(CLASSNAME, "fetchJsonCustomReleases", e);
            if ("CODDB2002E".equals(e.getErrorCode())) {
                // entity not found 
                throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
            } else {
                throw e;
            }
        }

        Response response = generateResponse(items, items.length);
        LT.exit(CLASSNAME, "fetchJsonCustomReleases");

        return response;
    }

    /**
     * Generate a list of instances to exclude
     * <br/>This method reversing the including options to a list of excluded instances.
     *
     * @param instances - ids of instances for which we want to detect the excluded instances
     * @return List of Json objects to return
     */
    @SuppressWarnings("null")
    private AbstractJsonBean[] fetchJsonExcludedInstances(long[] instances) throws SlmException {
        LT.enter(CLASSNAME, "fetchJsonExcludedInstances(long[] instances)");

        GetAllComponentsToBeExcluded action = new GetAllComponentsToBeExcluded();
        action.setProdInvIds(instances);

        try {
            action.execute();
            // Returns directly from inside the try. Only an SlmException from execute or getBeans
            // reaches the mapping below.
            return action.getBeans();
        } catch (SlmException e) {
            LT.error(CLASSNAME, "fetchJsonExcludedInstances", e);
            if ("CODDB2002E".equals(e.getErrorCode())) {
                // entity not found 
                throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
            } else {
                throw e;
            }
        }
    }

    /**
     * Generates the response for the returned softwareinv details
     *
     * @param items - JSONObjects to be sent
     * @return the response object that contains JSON with the data, in case of error will contain a
     * JSON with error description with proper status code
     * @throws SlmException 
     */

    private Response generateResponse(final AbstractJsonBean[] items, final int nmbOfAllRows)
            throws SlmException {
        // No custom message, so the JSON carries only the items and the total.
        return generateResponse(items, nmbOfAllRows, null);
    }

    /**
     * Generates the response for the returned softwareinv details
     *
     * @param items - JSONObjects to be sent
     * @param message the custom message to put into the response
     * @return the response object that contains JSON with the data, in case of error will contain a
     * JSON with error description with proper status code
     * @throws SlmException 
     */
    private Response generateResponse(final AbstractJsonBean[] items, final int nmbOfAllRows,
            String message)
            throws SlmException {
        LT.enter(CLASSNAME, "generateResponse");

        // get "start/count" parameter
        int start = getValidateIsInt(request.getParameter("start"), 0, "start");
        int count = getValidateIsInt(request.getParameter("count"), maxRowCount, "count");
        // check if we have the chance to get such result - nmbOfAllRows
        // should not be less than "start" value
        if (start > nmbOfAllRows) {
            LT.error(CLASSNAME, "generateResponse", "start Range (" + start + ") is higher than number of Rows("
                    + nmbOfAllRows);
            throw new RequestedRangeTooLargeException("CODDB2023E",
                    new Object[] { String.valueOf(start), String.valueOf(nmbOfAllRows) });
        }

        // The request's start and count are only checked above. The converter always gets 0 and
        // maxRowCount, so the items array is passed through whole.
        start = 0;
        count = maxRowCount;

        // Labels in the JSON are localized from the request's locale captured at construction.
        ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.license.mgmt.ui.softinv.SoftwareInventory", locale);
        String jsonResponse = SwInvJSONConverter.toJson(bundle, locale, start, count,
                                                        items, nmbOfAllRows, message);

        // The JSON string goes through modifyJsonResponse first, so a subclass can change the
        // entity before the headers are set.
        Response.ResponseBuilder builder = Response.ok(modifyJsonResponse(jsonResponse));
        // max-age=0 makes any cached copy stale at once, so inventory data is fetched fresh on
        // each request.
        CacheControl cc = new CacheControl();
        cc.setMaxAge(0);
        builder.cacheControl(cc);

        // Called after the cache header is set, so a subclass can add headers or replace that one.
        setAdditionalHeaders(builder);

        LT.exit(CLASSNAME, "generateResponse");
        return builder.build();
    }

    /**
     * Child classes should override this method as needed
     *
     * @param builder init response builder to amend
     */
    protected void setAdditionalHeaders(final Response.ResponseBuilder builder) {
        // stub
    }

    /**
     * Child classes should override this method as needed
     *
     * @param jsonResponse json object to be converted to json String
     * @return modified response
     */
    protected Object modifyJsonResponse(final String jsonResponse) {
        // The default keeps the converter's JSON string unchanged.
        return jsonResponse;
    }

    private SoftwareInventoryProductLevelBean[] getProducts(Date startDate, Date endDate, long rGroupsId,
            SoftwareInventoryDetailsFilters filters, Long userId) throws SlmException {
        LT.enter(CLASSNAME, "getProducts");
        GetSoftwareInventoryProductLevelAction action = new GetSoftwareInventoryProductLevelAction();

        action.setStart(startDate);
        action.setEnd(endDate);
        action.setFilters(filters);
        action.setUserId(userId);
        action.executeWithChosenIsolationLevel(1);

        SoftwareInventoryProductLevelBean[] list = action.getBeans();
        LT.debug(CLASSNAME, "getProducts", "Length of products list returned is " + list.length);

        LT.exit(CLASSNAME, "getProducts");
        return list;
    }

    private SoftwareInventoryReleaseLevelBean[] getReleases(Date startDate, Date endDate, long productId,
            long rGroupsId, SoftwareInventoryDetailsFilters filters, Long userId) throws SlmException {
        LT.enter(CLASSNAME, "getReleases");
        GetSoftwareInventoryReleaseLevelAction action = new GetSoftwareInventoryReleaseLevelAction();

        action.setStart(startDate);
        action.setEnd(endDate);
        action.setProductId(productId);
        action.setFilters(filters);
        action.setUserId(userId);
        action.executeWithChosenIsolationLevel(1);

        SoftwareInventoryReleaseLevelBean[] list = action.getBeans();
        LT.debug(CLASSNAME, "getReleases", "Length of releases list returned is " + list.length);

        LT.exit(CLASSNAME, "getReleases");
        return list;
    }

    private SoftwareInventoryInstanceLevelPanelBean[] getInstances(Date startDate, Date endDate, long productId,
            long rGroupsId, SoftwareInventoryDetailsFilters filters, Long userId) throws SlmException {
        LT.enter(CLASSNAME, "getInstances");
        GetSoftwareInventoryInstanceLevelAction action = new GetSoftwareInventoryInstanceLevelAction();

        action.setStart(startDate);
        action.setEnd(endDate);
        action.setReleaseId(productId);
        action.setFilters(filters);
        action.setUserId(userId);
        action.executeWithChosenIsolationLevel(1);

        SoftwareInventoryInstanceLevelPanelBean[] list = action.getBeans();
        LT.debug(CLASSNAME, "getInstances", "Length of instances list returned is " + list.length);

        LT.exit(CLASSNAME, "getInstances");
        return list;
    }

    private List<SoftwareInventoryInstanceLevelPanelBean> getFilteredProductInstancesOfReleases() throws SlmException {
        LT.enter(CLASSNAME, "getFilteredProductInstancesOfReleases");

        Long userId = getUserIdFromParams(qParams);
        // The start date is checked against the user id here, while fetchJsonSoftwareInventory
        // checks it against the report group id.
        Date startDate = getAndValidateStartDate(qParams.getFirst("startDate"), userId);
        Date endDate = getAndValidateEndDate(qParams.getFirst("endDate"));
        SoftwareInventoryDetailsFilters filters = formSoftwareInventoryDetailsFilters(qParams, session, locale);
        long[] releaseIds = extractIds(qParams.getFirst("releases"), "releases");

        List<SoftwareInventoryInstanceLevelPanelBean> productInstances = SwInvBundling.getFilteredProductInstancesOfReleases(
                releaseIds, startDate, endDate, userId, filters);

        LT.exit(CLASSNAME, "getFilteredProductInstancesOfReleases");
        return productInstances;
    }

    private long[] makeInstanceIdArray(List<SoftwareInventoryInstanceLevelPanelBean> filteredProductInstancesOfReleases) {
        LT.enter(CLASSNAME, "makeInstanceIdArray");
        // A null list gives a null array, which fetchJsonTargetBundlesOfReleases treats the same
        // as an empty one.
        if (filteredProductInstancesOfReleases == null) {
            LT.debug(CLASSNAME, "makeInstanceIdArray", "filteredProductInstancesOfReleases list is null");
            return null;
        }
        // Ids keep the order of the list, one per bean.
        long output[] = new long[filteredProductInstancesOfReleases.size()];
        int i = 0;
        for (SoftwareInventoryInstanceLevelPanelBean b : filteredProductInstancesOfReleases) {
            output[i++] = b.getProdInvId();
        }
        LT.exit(CLASSNAME, "makeInstanceIdArray");
        return output;
    }

    private Response getBundlingOptionsForComponents(long[] prodInvIds, long reportGroupId,
            int simpleCount, int allCount) throws SlmException {
        Response response = null;
        final int sharedCount;
        BundlingOptionBean[] items = null;

        // The branch depends on allCount, not on the array length. A caller passing one id with a
        // larger allCount goes through the multiple-components action.
        if (1 == allCount) {
            sharedCount = 0;
            try {
                GetBundlingOptionsForComponentsAction action = new GetBundlingOptionsForComponentsAction();
                action.setProdInvId(prodInvIds[0]);
                action.setReportGroupId(reportGroupId);
                action.execute();
                items = action.getBundlingOptions();
            } catch (SlmException e) {
                LT.error(CLASSNAME, e);
                if ("CODDB2002E".equals(e.getErrorCode())) {
                    // entity not found 
                    throw new EntityNotFoundException(e.getErrorCode(), new Object[] { "prodInv", prodInvIds[0] });
                } else {
                    throw e;
                }
            }
        } else {
            GetBundlingOptionsForMultipleComponentsAction action;
            try {
                action = new GetBundlingOptionsForMultipleComponentsAction();
                action.setProdInvId(prodInvIds);
                action.setReportGroupId(reportGroupId);

                action.execute();
                items = action.getBundlingOptions();
                sharedCount = action.getNumberOfSharedInstances();
            } catch (SlmException e) {
                LT.error(CLASSNAME, e);
                if ("CODDB2002E".equals(e.getErrorCode())) {
                    // entity not found 
                    throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
                } else {
                    throw e;
                }
            }
        }

        // With nothing shared and nothing simple, the plain response without a warning is
        // returned.
        if (sharedCount == 0 && simpleCount == 0) {
            response = generateResponse(items, items.length);
        } else {
            // Only reached when something was left out. Example: allCount 8, sharedCount 1,
            // simpleCount 2 reports 5 instances.
            int instanceCount = allCount - sharedCount - simpleCount;
            SlmMessage msg = new SlmMessage("CODUI4032W", new Object[] { instanceCount });
            String message = RestUtils.prepareResponseText(locale, msg);
            response = generateResponse(items, items.length, message);
        }
        return response;
    }

    private Response getBundlingOptionsForInstances(long sessionKey, boolean includeNotRelated,
            Long entitledComputerGroupId) throws SlmException {
        Response response = null;
        BundlingOptionForInstanceBean[] items = null;
        try {
            // sessionKey and entitledComputerGroupId come straight from the validated query
            // parameters.
            GetBundlingOptionsAction bundlingOptionsAction = new GetBundlingOptionsAction(sessionKey,
                    includeNotRelated, entitledComputerGroupId);
            bundlingOptionsAction.execute();
            items = bundlingOptionsAction.getOptions();
        } catch (SlmException e) {
            LT.error(CLASSNAME, e);
            if ("CODDB2002E".equals(e.getErrorCode())) {
                // entity not found 
                throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
            } else {
                throw e;
            }
        }
        response = generateResponse(items, items.length);
        return response;
    }

    /**
     * Gets bundling options in the case when the Flexpoint bundling is needed and the ids of flexpoint
     * customers are known
     * @param productMetricIds - ids of flexpoint customers
     */
    private Response getFlexpointBundlingOptionsForInstances(List<Long> productMetricIds) throws SlmException {
        Response response = null;
        FlexpointBundlingOptionBean[] items = null;

        try {
            // The ids are handed to the action as parsed from the comma-separated parameter.
            GetFlexpointBundlingOptionsAction bundlingOptionsAction = new GetFlexpointBundlingOptionsAction(
                    productMetricIds);

            bundlingOptionsAction.execute();
            items = bundlingOptionsAction.getOptions();
        } catch (SlmException e) {
            LT.error(CLASSNAME, e);
            if ("CODDB2002E".equals(e.getErrorCode())) {
                // entity not found 
                throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
            } else {
                throw e;
            }
        }
        response = generateResponse(items, items.length);
        return response;
    }

    private Response getDiscoveryTags(List<Long> prodInvIds, String term) throws SlmException {
        Response response = null;
        TagBean[] items = null;

        try {
            GetDiscoveryTagsAction action = new GetDiscoveryTagsAction(prodInvIds, term);
            action.execute();
            items = action.getTags();
        } catch (SlmException e) {
            LT.error(CLASSNAME, e);
            if ("CODDB2002E".equals(e.getErrorCode())) {
                throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
            } else {
                throw e;
            }
        }
        response = generateResponse(items, items.length);
        return response;
    }
}
