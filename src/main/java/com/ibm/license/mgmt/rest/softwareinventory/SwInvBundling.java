/*
 * Turns REST calls on software inventory instances into bundling and classification actions. These
 * cover confirming default bundling, reassigning instances to another product, including,
 * excluding, suppressing, sharing, custom bundling, flexpoint bundle assignment and discovery tag
 * changes. Many public operations come in two forms, one reading a servlet request and one reading
 * a parameter map; both validate the same named parameters and call a shared private helper that
 * configures an action, runs it and usually returns an empty 204 response. Operations named ForAll
 * take a sessionKey instead of explicit instance ids and run their action through
 * executeWithChosenIsolationLevel(1). Action failures are logged and mapped by error code to
 * EntityNotFoundException, BadRequestException or UnprocessableEntityException, and unknown codes
 * are rethrown unchanged; all members are static.
 */
package com.ibm.license.mgmt.rest.softwareinventory;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.beans.swclassification.UpdatedProdInvsNumberBean;
import com.ibm.license.mgmt.beans.swinv.SoftwareInventoryInstanceLevelPanelBean;
import com.ibm.license.mgmt.core.actions.bundle.AddCustomBundlingAction;
import com.ibm.license.mgmt.core.actions.bundle.AddInstanceToMultipleProductsAction;
import com.ibm.license.mgmt.core.actions.bundle.ApproveDefaultBundlingByReleasesAction;
import com.ibm.license.mgmt.core.actions.bundle.ApproveDefaultBundlingForMultipleComponentsAction;
import com.ibm.license.mgmt.core.actions.bundle.ExcludeMultipleTargetsAction;
import com.ibm.license.mgmt.core.actions.bundle.IncludeMultipleTargetsAction;
import com.ibm.license.mgmt.core.actions.bundle.RebundleInstancesAction;
import com.ibm.license.mgmt.core.actions.swclassification.AddDiscoveryTagsAction;
import com.ibm.license.mgmt.core.actions.swclassification.AssignToFlexpointBundleAction;
import com.ibm.license.mgmt.core.actions.swclassification.ChangeConfirmStatusAction;
import com.ibm.license.mgmt.core.actions.swclassification.ClearInstancesSuppressionAction;
import com.ibm.license.mgmt.core.actions.swclassification.ExcludeProductsAction;
import com.ibm.license.mgmt.core.actions.swclassification.IncludeProductsAction;
import com.ibm.license.mgmt.core.actions.swclassification.RebundleInstancesForAllAction;
import com.ibm.license.mgmt.core.actions.swclassification.RebundleInstancesWithBranchCreationAction;
import com.ibm.license.mgmt.core.actions.swclassification.RemoveDiscoveryTagsAction;
import com.ibm.license.mgmt.core.actions.swclassification.SuppressInstancesAction;
import com.ibm.license.mgmt.core.actions.swinv.GetSoftwareInventoryInstanceLevelAction;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.util.ExclusionReason;
import com.ibm.license.mgmt.util.ValidationUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.EntityNotFoundException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.UnprocessableEntityException;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class SwInvBundling extends SwInvRestUtil {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Class tag passed as the first argument to most LT logging calls in this class.
     */
    public static final String CLASSNAME = SwInvBundling.class.getName();

    /**
     * Servlet entry point for approving default bundling of explicitly listed instances;
     * parameters are parsed and validated here, before any action is built, so a malformed id list
     * fails without touching the action.
     */
    public static Response confirm(HttpServletRequest request) throws SlmException {
        LT.enter(CLASSNAME, "confirm");
        // productInventoryId is parsed into a long array; the second argument names the parameter
        // for the validation error.
        long[] ids = SwInvRestUtil.extractIds(request.getParameter("productInventoryId"), "productInventoryId");
        // updateTime is turned into the timestamp that the action receives as its update time.
        Timestamp maxUpdatedTime = getMaxUpdatedTime(request.getParameter("updateTime"));
        Long userId = getUserIdFromRequest(request);
        return confirm(ids, maxUpdatedTime, userId);
    }

    /**
     * Parameter-map twin of the request variant: same parameter names, same helper, user id read
     * from the map instead of the request.
     */
    public static Response confirm(MultivaluedMap<String, String> params) throws SlmException {
        LT.enter(CLASSNAME, "confirm");
        long[] ids = SwInvRestUtil.extractIds(params.getFirst("productInventoryId"), "productInventoryId");
        Timestamp maxUpdatedTime = getMaxUpdatedTime(params.getFirst("updateTime"));
        Long userId = getUserIdFromParams(params);
        return confirm(ids, maxUpdatedTime, userId);
    }

    /**
     * Shared by both confirm overloads. On failure the error code picks the exception: CODDB2002E
     * becomes EntityNotFoundException, CODDB3020E becomes BadRequestException, and both CODDB2102E
     * and CODDB2103E become UnprocessableEntityException. This is the wrapSlmException mapping
     * plus CODDB2103E, so changes to the common mapping must also be made here.
     */
    private static Response confirm(long[] ids, Timestamp maxUpdatedTime, Long userId) throws SlmException {
        ApproveDefaultBundlingForMultipleComponentsAction action = new ApproveDefaultBundlingForMultipleComponentsAction();
        action.setProdInvIds(ids);
        action.setUpdateTime(maxUpdatedTime);
        action.setUserId(userId);
        try {
            action.execute();
        } catch (SlmException e) {
            LT.error(CLASSNAME, "approveDefaulBundling", e);
            if ("CODDB2002E".equals(e.getErrorCode())) {
                throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
            } else if ("CODDB3020E".equals(e.getErrorCode())) {
                throw new BadRequestException(e.getErrorCode(), e.getTextParameters());
            } else if ("CODDB2102E".equals(e.getErrorCode())) {
                throw new UnprocessableEntityException(e.getErrorCode(), e.getTextParameters());
            } else if ("CODDB2103E".equals(e.getErrorCode())) {
                throw new UnprocessableEntityException(e.getErrorCode(), e.getTextParameters());
            } else {
                throw e;
            }
        }
        // Reached only when execute returned normally, because every branch of the catch throws.
        LT.exit(CLASSNAME, "confirm");
        return Response.noContent().build();
    }

    /**
     * Confirms default bundling for every release listed in releases, limited by a start/end
     * window and inventory filters built from the request with the given locale.
     */
    public static Response confirmRelease(HttpServletRequest request, Locale locale) throws SlmException {
        LT.enter(CLASSNAME, "confirmRelease");
        Long userId = getUserIdFromRequest(request);
        // The user's computer group id from SlmSystem is needed to validate startDate, so it is
        // resolved before any date parsing.
        long reportGroupId = SlmSystem.getInstance().getComputerGroupId(userId);
        Date startDate = SwInvRestUtil.getAndValidateStartDate(
                request.getParameter("startDate"),
                reportGroupId
        );
        Date endDate = SwInvRestUtil.getAndValidateEndDate(request.getParameter("endDate"));
        SoftwareInventoryDetailsFilters filters = SwInvRestUtil.formSoftwareInventoryDetailsFilters(request, locale);
        // Release ids are parsed last; a bad date or filter value is reported before a bad release
        // list.
        long[] releaseIds = SwInvRestUtil.extractIds(request.getParameter("releases"), "releases");
        return confirmRelease(reportGroupId, startDate, endDate, filters, releaseIds, userId);
    }

    /**
     * Reads the same parameters from the map; the filters here are formed from the map itself.
     */
    public static Response confirmRelease(MultivaluedMap<String, String> params, HttpServletRequest request, Locale locale) throws SlmException {
        LT.enter(CLASSNAME, "confirmRelease");
        Long userId = getUserIdFromParams(params);
        long reportGroupId = SlmSystem.getInstance().getComputerGroupId(userId);
        Date startDate = SwInvRestUtil.getAndValidateStartDate(params.getFirst("startDate"), reportGroupId);
        Date endDate = SwInvRestUtil.getAndValidateEndDate(params.getFirst("endDate"));
        SoftwareInventoryDetailsFilters filters = SwInvRestUtil.formSoftwareInventoryDetailsFilters(params);
        long[] releaseIds = SwInvRestUtil.extractIds(params.getFirst("releases"), "releases");
        return confirmRelease(reportGroupId, startDate, endDate, filters, releaseIds, userId);
    }

    /**
     * Configures ApproveDefaultBundlingByReleasesAction with releases, window, user and filters.
     * Error mapping: CODDB2002E to EntityNotFoundException with a debug note, CODIF8156E,
     * CODIF8157E, CODIF8158E and CODDB3020E to BadRequestException, CODDB2102E to
     * UnprocessableEntityException, anything else rethrown; unlike confirm, CODDB2103E is not
     * mapped here.
     */
    private static Response confirmRelease(long reportGroupId, Date startDate, Date endDate, SoftwareInventoryDetailsFilters filters,
            long[] releaseIds, Long userId) throws SlmException {
        ApproveDefaultBundlingByReleasesAction action = new ApproveDefaultBundlingByReleasesAction();
        action.setReleaseIds(releaseIds);
        action.setStart(startDate);
        action.setEnd(endDate);
        action.setUserId(userId);
        action.setFilters(filters);
        try {
            action.execute();
        } catch (SlmException e) {
            LT.error(CLASSNAME, "approveDefaultBundlingByReleases", e);
            if ("CODDB2002E".equals(e.getErrorCode())) {
                LT.debug(CLASSNAME, "approveDefaultBundlingByReleases", "Release id can not be found.");
                throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
            } else if ("CODIF8156E".equals(e.getErrorCode())
                    || "CODIF8157E".equals(e.getErrorCode())
                    || "CODIF8158E".equals(e.getErrorCode())
                    || "CODDB3020E".equals(e.getErrorCode())) {
                throw new BadRequestException(e.getErrorCode(), e.getTextParameters());
            } else if ("CODDB2102E".equals(e.getErrorCode())) {
                throw new UnprocessableEntityException(e.getErrorCode(), e.getTextParameters());
            } else {
                throw e;
            }
        }
        LT.exit(CLASSNAME, "confirmRelease");
        return Response.noContent().build();
    }

    /**
     * Confirms the instances that the action resolves from sessionKey, rather than an explicit id
     * list; confirmInstances throws on failure, so the 204 is sent only after success.
     */
    public static Response confirmForAll(MultivaluedMap<String, String> params) throws SlmException {
        LT.enter(CLASSNAME, "confirmForAll");
        // sessionKey must parse as a long; otherwise validation throws before the user id is read.
        long sessionKey = SwInvRestUtil.validateIdIsLong(params.getFirst("sessionKey"), "sessionKey");
        Long userId = getUserIdFromParams(params);
        confirmInstances(sessionKey, userId);
        LT.exit(CLASSNAME, "confirmForAll");
        return Response.noContent().build();
    }

    /**
     * Same flow as confirmForAll; only the helper differs, which sets the action's unconfirm flag.
     */
    public static Response unconfirmForAll(MultivaluedMap<String, String> params) throws SlmException {
        LT.enter(CLASSNAME, "unconfirmForAll");
        long sessionKey = SwInvRestUtil.validateIdIsLong(params.getFirst("sessionKey"), "sessionKey");
        Long userId = getUserIdFromParams(params);
        unconfirmInstances(sessionKey, userId);
        LT.exit(CLASSNAME, "unconfirmForAll");
        return Response.noContent().build();
    }

    /**
     * Moves the listed instances to productId with an optional metric taken from the request; the
     * single updateTime travels with the whole id array.
     */
    public static Response reassign(HttpServletRequest request) throws SlmException {
        LT.enter(CLASSNAME, "reassign");
        long[] instances = SwInvRestUtil.extractIds(request.getParameter("productInventoryId"), "productInventoryId");
        Timestamp maxUpdatedTime = getMaxUpdatedTime(request.getParameter("updateTime"));
        long productId = SwInvRestUtil.validateIdIsLong(request.getParameter("productId"), "productId");
        // metricId is kept as a boxed Short and forwarded as is to RebundleInstancesAction.
        Short metricId = getMetricIdFromRequest(request);
        Long userId = getUserIdFromRequest(request);
        reassignInstances(productId, instances, maxUpdatedTime, userId, metricId);
        LT.exit(CLASSNAME, "reassign");
        return Response.noContent().build();
    }

    /**
     * Parameter-map twin of the request variant, calling the same explicit-id reassignInstances
     * helper.
     */
    public static Response reassign(MultivaluedMap<String, String> params) throws SlmException {
        LT.enter(CLASSNAME, "reassign");
        long[] instances = SwInvRestUtil.extractIds(params.getFirst("productInventoryId"), "productInventoryId");
        Timestamp maxUpdatedTime = getMaxUpdatedTime(params.getFirst("updateTime"));
        long productId = SwInvRestUtil.validateIdIsLong(params.getFirst("productId"), "productId");
        Short metricId = getMetricIdFromParams(params);
        Long userId = getUserIdFromParams(params);
        reassignInstances(productId, instances, maxUpdatedTime, userId, metricId);
        LT.exit(CLASSNAME, "reassign");
        return Response.noContent().build();
    }

    /**
     * Session-wide reassignment to productId. Each flag is an integer where any nonzero value
     * means true and 0 means false, e.g. charged=1 gives true and confirm=0 gives false. The
     * preserve parameter becomes the share flag; skipInvalid comes from the caller, not from the
     * map.
     */
    public static Response reassignForAll(MultivaluedMap<String, String> params, boolean skipInvalid) throws SlmException {
        LT.enter(CLASSNAME, "reassignForAll");
        long sessionKey = SwInvRestUtil.validateIdIsLong(params.getFirst("sessionKey"), "sessionKey");
        long productId = SwInvRestUtil.validateIdIsLong(params.getFirst("productId"), "productId");
        Short metricId = getMetricIdFromParams(params);
        boolean confirm = SwInvRestUtil.getValidateIsInt(params.getFirst("confirm"), 0, "confirm") != 0;
        boolean charged = SwInvRestUtil.getValidateIsInt(params.getFirst("charged"), 0, "charged") != 0;
        boolean share = SwInvRestUtil.getValidateIsInt(params.getFirst("preserve"), 0, "preserve") != 0;
        Long userId = getUserIdFromParams(params);
        reassignInstances(productId, metricId, charged, sessionKey, confirm, userId, share, skipInvalid);
        LT.exit(CLASSNAME, "reassignForAll");
        return Response.noContent().build();
    }

    /**
     * Same parameters as reassignForAll, but routed to the helper that creates branches while
     * rebundling. metricId is unboxed into that helper's short parameter, so getMetricIdFromParams
     * must return a non-null value here or a NullPointerException is thrown before the action
     * runs.
     */
    public static Response reassignCustomForAll(MultivaluedMap<String, String> params, boolean skipInvalid) throws SlmException {
        LT.enter(CLASSNAME, "reassignCustomForAll");
        long sessionKey = SwInvRestUtil.validateIdIsLong(params.getFirst("sessionKey"), "sessionKey");
        long productId = SwInvRestUtil.validateIdIsLong(params.getFirst("productId"), "productId");
        Short metricId = getMetricIdFromParams(params);
        boolean charged = SwInvRestUtil.getValidateIsInt(params.getFirst("charged"), 0, "charged") != 0;
        boolean confirm = SwInvRestUtil.getValidateIsInt(params.getFirst("confirm"), 0, "confirm") != 0;
        boolean share = SwInvRestUtil.getValidateIsInt(params.getFirst("preserve"), 0, "preserve") != 0;
        Long userId = getUserIdFromParams(params);
        reassignInstancesWithCustomBranchesCreation(productId, metricId, sessionKey, charged, confirm, userId, share, skipInvalid);
        LT.exit(CLASSNAME, "reassignCustomForAll");
        return Response.noContent().build();
    }

    /**
     * Finds the instances of the given releases inside the date window and filters, then reassigns
     * the eligible ones to productId in a single rebundle call.
     */
    public static Response reassignReleaseInstances(HttpServletRequest request, Locale locale)
            throws SlmException, SlmException {
        LT.enter(CLASSNAME, "reassignReleaseInstances");
        Long userId = getUserIdFromRequest(request);
        long reportGroupId = SlmSystem.getInstance().getComputerGroupId(userId);
        long productId = SwInvRestUtil.validateIdIsLong(request.getParameter("productId"), "productId");
        Short metricId = getMetricIdFromRequest(request);
        Date startDate = SwInvRestUtil.getAndValidateStartDate(request.getParameter("startDate"), reportGroupId);
        Date endDate = SwInvRestUtil.getAndValidateEndDate(request.getParameter("endDate"));
        SoftwareInventoryDetailsFilters filters = SwInvRestUtil.formSoftwareInventoryDetailsFilters(request, locale);
        long[] releaseIds = SwInvRestUtil.extractIds(request.getParameter("releases"), "releases");
        return reassignReleaseInstances(productId, startDate, endDate, filters, releaseIds, userId, metricId);
    }

    /**
     * Fetches instance beans for every release, then keeps only those whose isSimple() is false,
     * collecting their ids and update times. One update time is passed for the whole batch: the
     * latest collected one, e.g. instances updated at 10:00:00 and 10:05:30 give 10:05:30. If
     * nothing is found, or every instance is simple, an info message is logged and 204 is still
     * returned with no change made.
     */
    private static Response reassignReleaseInstances(long productId, Date startDate, Date endDate, SoftwareInventoryDetailsFilters filters,
            long[] releaseIds, Long userId, Short metricId) throws SlmException {
        List<SoftwareInventoryInstanceLevelPanelBean> instanceBeans = getFilteredProductInstancesOfReleases(releaseIds, startDate, endDate, userId,
                filters);
        if (instanceBeans.size() == 0) {
            LT.info(CLASSNAME, "reassignReleaseInstances", "No instance can be reassigned from the given releases");
        } else {
            // The two lists are filled together, so ids and times stay in matching order.
            List<Timestamp> instancesUpdateTimes = new ArrayList<>();
            List<Long> instanceIds = new ArrayList<>();
            for (SoftwareInventoryInstanceLevelPanelBean b : instanceBeans) {
                // Simple instances are left out of the rebundle and only noted in debug logs.
                if (b.isSimple()) {
                    if (LT.isDebugLoggingMode()) {
                        LT.debug("The instance with ID=" + b.getProdInvId() + " and SOFTWARE_NAME=" + b.getSoftwareName()
                                + " cannot be rebundled because is SIMPLE.");
                    }
                } else {
                    instanceIds.add(b.getProdInvId());
                    // Each kept bean must carry an update time; its milliseconds are copied into a
                    // Timestamp so Collections.max compares Timestamps.
                    instancesUpdateTimes.add(new Timestamp(b.getUpdateTime().getTime()));
                }
            }
            // A non-empty bean list can still yield no ids when every bean is simple, hence the
            // second emptiness check.
            if (instanceIds.isEmpty()) {
                LT.info(CLASSNAME, "reassignReleaseInstances", "No instance can be reassigned from the given releases");
            } else {
                // The emptiness check above matters: Collections.max throws NoSuchElementException
                // on an empty collection.
                Timestamp updateTime = Collections.max(instancesUpdateTimes);
                reassignInstances(productId, CollectionUtils.toPrimitiveLongArray(instanceIds), updateTime, userId, metricId);
            }
        }

        LT.exit(CLASSNAME, "reassignReleaseInstances");
        return Response.noContent().build();

    }

    /**
     * Parameter-map twin of the request variant; filters are formed from the map, and the rest
     * matches step for step.
     */
    public static Response reassignReleaseInstances(MultivaluedMap<String, String> params, Locale locale) throws SlmException, SlmException {
        LT.enter(CLASSNAME, "reassignReleaseInstances");
        Long userId = getUserIdFromParams(params);
        long reportGroupId = SlmSystem.getInstance().getComputerGroupId(userId);
        long productId = SwInvRestUtil.validateIdIsLong(params.getFirst("productId"), "productId");
        Short metricId = getMetricIdFromParams(params);
        Date startDate = SwInvRestUtil.getAndValidateStartDate(params.getFirst("startDate"), reportGroupId);
        Date endDate = SwInvRestUtil.getAndValidateEndDate(params.getFirst("endDate"));
        SoftwareInventoryDetailsFilters filters = SwInvRestUtil.formSoftwareInventoryDetailsFilters(params);
        long[] releaseIds = SwInvRestUtil.extractIds(params.getFirst("releases"), "releases");
        return reassignReleaseInstances(productId, startDate, endDate, filters, releaseIds, userId, metricId);
    }

    /**
     * Includes the listed instances for the request's user through the shared helper.
     */
    public static Response include(HttpServletRequest request) throws SlmException {
        LT.enter(CLASSNAME, "include");
        long[] instances = SwInvRestUtil.extractIds(request.getParameter("productInventoryId"), "productInventoryId");
        Long userId = getUserIdFromRequest(request);
        return include(instances, userId);
    }

    public static Response include(MultivaluedMap<String, String> params) throws SlmException {
        long[] instances = SwInvRestUtil.extractIds(params.getFirst("productInventoryId"), "productInventoryId");
        Long userId = getUserIdFromParams(params);
        return include(instances, userId);
    }

    /**
     * Runs IncludeMultipleTargetsAction for the ids; wrapSlmException always throws, so LT.exit
     * and the 204 run only on success.
     */
    private static Response include(long[] instances, Long userId) throws SlmException {
        IncludeMultipleTargetsAction action = new IncludeMultipleTargetsAction();
        action.setProdInvIds(instances);
        action.setUserId(userId);
        try {
            action.execute();
        } catch (SlmException e) {
            LT.error(CLASSNAME, "include", e);
            wrapSlmException(e);
        }
        LT.exit(CLASSNAME, "include");
        return Response.noContent().build();
    }

    /**
     * Reads ids, comment and reason from the map and leaves all reason and comment checks to the
     * shared exclude.
     */
    public static Response exclude(MultivaluedMap<String, String> params) throws SlmException {
        LT.enter(CLASSNAME, "exclude");
        long[] instances = SwInvRestUtil.extractIds(params.getFirst("productInventoryId"), "productInventoryId");
        Long userId = getUserIdFromParams(params);
        String comment = params.getFirst("comment");
        String reason = params.getFirst("reason");
        return exclude(instances, userId, comment, reason);
    }

    public static Response exclude(HttpServletRequest request) throws SlmException {
        LT.enter(CLASSNAME, "exclude");
        long[] instances = SwInvRestUtil.extractIds(request.getParameter("productInventoryId"), "productInventoryId");
        Long userId = getUserIdFromRequest(request);
        String comment = request.getParameter("comment");
        String reason = request.getParameter("reason");
        return exclude(instances, userId, comment, reason);
    }

    /**
     * Public id-based exclusion. Checks run in order: reason must name an ExclusionReason
     * constant; the reason other needs a non-empty comment; any comment given must pass the
     * character check and be at most 254 characters. Each failure throws BadRequestException
     * CODIF2017E carrying the parameter name and its value, before any action is built.
     */
    public static Response exclude(long[] instances, Long userId, String comment, String reason) throws SlmException {
        ExclusionReason exclusionReason = null;
        try {
            // Enum.valueOf matches the exact constant name, case included, throwing
            // IllegalArgumentException for an unknown name and NullPointerException for null; both
            // leave exclusionReason null.
            exclusionReason = ExclusionReason.valueOf(reason);
        } catch (IllegalArgumentException | NullPointerException ex) {
            // unknown or missing reason is reported below as a bad request
        }
        if (exclusionReason == null) {
            LT.error(CLASSNAME, "exclude", "Not enough parameters sent to servlet: reason is not recognized");
            throw new BadRequestException("CODIF2017E", new Object[] { "reason", reason });
        } else if (reason.equals(ExclusionReason.other.name()) && (comment == null || comment.isEmpty())) {
            LT.error(CLASSNAME, "exclude", "Not enough parameters sent to servlet: reason is other thus comment is required");
            throw new BadRequestException("CODIF2017E", new Object[] { "comment", comment });
        } else if (comment != null && (ValidationUtil.containsNotAllowedCharacters(comment) || comment.length() > 254)) {
            LT.error(CLASSNAME, "exclude",
                    "Incorrect parameters sent to servlet: comment contains non allowed characters or is longer than 254 characters");
            throw new BadRequestException("CODIF2017E", new Object[] { "comment", comment });
        }
        ExcludeMultipleTargetsAction action = new ExcludeMultipleTargetsAction();
        action.setProdInvIds(instances);
        action.setComment(comment);
        // The raw reason string, not the enum, is sent to the action; by now it is known to name
        // an ExclusionReason constant.
        action.setReason(reason);
        action.setUserId(userId);
        try {
            action.execute();
        } catch (SlmException e) {
            LT.error(CLASSNAME, "exclude", e);
            wrapSlmException(e);
        }

        LT.exit(CLASSNAME, "exclude");
        return Response.noContent().build();
    }

    /**
     * Session-wide exclusion: no reason is read here, the comment reaches the action without the
     * checks of the id-based exclude, and confirm follows the nonzero rule.
     */
    public static Response excludeForAll(MultivaluedMap<String, String> params) throws SlmException {
        LT.enter(CLASSNAME, "excludeForAll");
        long sessionKey = SwInvRestUtil.validateIdIsLong(params.getFirst("sessionKey"), "sessionKey");
        Long userId = getUserIdFromParams(params);
        String comment = params.getFirst("comment");
        boolean confirm = SwInvRestUtil.getValidateIsInt(params.getFirst("confirm"), 0, "confirm") != 0;
        return exclude(sessionKey, userId, comment, confirm);
    }

    /**
     * ExcludeProductsAction takes sessionKey, confirm, comment and userId in that constructor
     * order and is run with the same isolation argument 1 as the other session-wide actions.
     */
    private static Response exclude(long sessionKey, Long userId, String comment, boolean confirm) throws SlmException {
        try {
            ExcludeProductsAction action = new ExcludeProductsAction(sessionKey, confirm, comment, userId);
            action.executeWithChosenIsolationLevel(1);
        } catch (SlmException e) {
            LT.error(CLASSNAME, "exclude", e);
            wrapSlmException(e);
        }
        LT.exit(CLASSNAME, "exclude");
        return Response.noContent().build();
    }

    /**
     * Session-wide counterpart of include; only sessionKey and the user id are read.
     */
    public static Response includeForAll(MultivaluedMap<String, String> params) throws SlmException {
        LT.enter(CLASSNAME, "includeForAll");
        long sessionKey = SwInvRestUtil.validateIdIsLong(params.getFirst("sessionKey"), "sessionKey");
        Long userId = getUserIdFromParams(params);
        return include(sessionKey, userId);
    }

    /**
     * Runs IncludeProductsAction for the session; errors are logged and translated by
     * wrapSlmException.
     */
    private static Response include(long sessionKey, Long userId) throws SlmException {
        try {
            IncludeProductsAction action = new IncludeProductsAction(sessionKey, userId);
            action.executeWithChosenIsolationLevel(1);
        } catch (SlmException e) {
            LT.error(CLASSNAME, "include", e);
            wrapSlmException(e);
        }
        return Response.noContent().build();
    }

    /**
     * Session-wide suppression; skipInvalidProdInvs is chosen by the caller and forwarded to the
     * action, while comment and confirm come from the map.
     */
    public static Response suppressForAll(MultivaluedMap<String, String> params, boolean skipInvalidProdInvs) throws SlmException {
        LT.enter(CLASSNAME, "suppressForAll");
        long sessionKey = SwInvRestUtil.validateIdIsLong(params.getFirst("sessionKey"), "sessionKey");
        Long userId = getUserIdFromParams(params);
        String comment = params.getFirst("comment");
        boolean confirm = SwInvRestUtil.getValidateIsInt(params.getFirst("confirm"), 0, "confirm") != 0;
        return suppress(sessionKey, userId, comment, confirm, skipInvalidProdInvs);
    }

    /**
     * Configures SuppressInstancesAction through setters with the session, comment, confirm flag,
     * user and skip flag before running it.
     */
    private static Response suppress(long sessionKey, Long userId, String comment, boolean confirm, boolean skipInvalidProdInvs)
            throws SlmException {
        SuppressInstancesAction action = new SuppressInstancesAction();
        action.setSessionKey(sessionKey);
        action.setComment(comment);
        action.setConfirm(confirm);
        action.setUserId(userId);
        action.setSkipInvalidProdInvs(skipInvalidProdInvs);
        try {
            action.executeWithChosenIsolationLevel(1);
        } catch (SlmException e) {
            // CODUI4037E is logged at info level with a fixed message, every other code at error
            // level; either way wrapSlmException then rethrows, and since CODUI4037E is not in its
            // mapping it reaches the caller unchanged.
            if (e.getErrorCode().equals("CODUI4037E")) {
                LT.info(CLASSNAME, "Instances from computers representing kubernetes clusters cannot be processed.");
            } else {
                LT.error(CLASSNAME, "suppress", e);
            }
            wrapSlmException(e);
        }
        return Response.noContent().build();
    }

    public static Response unsuppressForAll(MultivaluedMap<String, String> params) throws SlmException {
        LT.enter(CLASSNAME, "unsuppressForAll");
        long sessionKey = SwInvRestUtil.validateIdIsLong(params.getFirst("sessionKey"), "sessionKey");
        Long userId = getUserIdFromParams(params);
        return unsuppress(sessionKey, userId);
    }

    /**
     * Clears suppression for the session's instances through ClearInstancesSuppressionAction;
     * failures go through the common mapping.
     */
    private static Response unsuppress(long sessionKey, Long userId) throws SlmException {
        ClearInstancesSuppressionAction action = new ClearInstancesSuppressionAction();
        action.setSessionKey(sessionKey);
        action.setUserId(userId);
        try {
            action.executeWithChosenIsolationLevel(1);
        } catch (SlmException e) {
            LT.error(CLASSNAME, "unsuppress", e);
            wrapSlmException(e);
        }
        return Response.noContent().build();
    }

    /**
     * Assigns the listed instances to the flexpoint bundle bundleId; the ids are parsed as a
     * List<Long>, the form the action's constructor takes.
     */
    public static Response assignToFlexpointBundle(MultivaluedMap<String, String> params) throws SlmException {
        LT.enter(CLASSNAME, "assignToFlexpointBundle");
        long bundleId = SwInvRestUtil.validateIdIsLong(params.getFirst("bundleId"), "bundleId");
        List<Long> prodInvIds = SwInvRestUtil.extractListOfIds(params.getFirst("prodInvIds"), "prodInvIds");
        Long userId = getUserIdFromParams(params);
        assignInstancesToFlexpointBundle(bundleId, prodInvIds, userId);
        LT.exit(CLASSNAME, "assignToFlexpointBundle");
        return Response.noContent().build();
    }

    /**
     * Unlike most operations this returns 200 with a JSON body that reports how many instance ids
     * the action processed.
     */
    public static Response addDiscoveryTags(MultivaluedMap<String, String> params) throws SlmException {
        LT.enter(CLASSNAME, "addDiscoveryTags");
        List<Long> prodInvIds = SwInvRestUtil.extractListOfIds(params.getFirst("prodInvIds"), "prodInvIds");
        // Tags arrive as a String array from extractString and are copied into a List for the
        // action.
        String[] tags = SwInvRestUtil.extractString(params.getFirst("tags"), "tags");
        UpdatedProdInvsNumberBean processedInstancesBean = addTags(prodInvIds, Arrays.stream(tags)
                .collect(Collectors.toList()));
        LT.exit(CLASSNAME, "addDiscoveryTags");
        return generateResponse(processedInstancesBean);
    }

    /**
     * Tags are read straight into a list by extractListOfStrings; the response has the same JSON
     * shape as addDiscoveryTags.
     */
    public static Response removeDiscoveryTags(MultivaluedMap<String, String> params) throws SlmException {
        LT.enter(CLASSNAME, "removeDiscoveryTags");
        List<Long> prodInvIds = SwInvRestUtil.extractListOfIds(params.getFirst("prodInvIds"), "prodInvIds");
        List<String> tags = SwInvRestUtil.extractListOfStrings(params.getFirst("tags"), "tags");
        UpdatedProdInvsNumberBean processedInstancesBean = removeTags(prodInvIds, tags);
        LT.exit(CLASSNAME, "removeDiscoveryTags");
        return generateResponse(processedInstancesBean);
    }

    /**
     * Attaches one instance to several products at once: productIds go to the action as release
     * ids, and updateTime is handled as in confirm.
     */
    public static Response share(HttpServletRequest request) throws SlmException {
        LT.enter(CLASSNAME, "share");
        long prodInvId = SwInvRestUtil.validateIdIsLong(request.getParameter("productInventoryId"), "productInventoryId");
        long[] productIds = SwInvRestUtil.extractIds(request.getParameter("productIds"), "productIds");
        Timestamp maxUpdatedTime = getMaxUpdatedTime(request.getParameter("updateTime"));
        Long userId = getUserIdFromRequest(request);
        AddInstanceToMultipleProductsAction action = new AddInstanceToMultipleProductsAction();
        action.setProdInvId(prodInvId);
        action.setReleaseIds(productIds);
        action.setUpdateTime(maxUpdatedTime);
        action.setUserId(userId);
        try {
            action.execute();
        } catch (SlmException e) {
            LT.error(CLASSNAME, "share", e);
            wrapSlmException(e);
        }
        LT.exit(CLASSNAME, "share");
        return Response.noContent().build();
    }

    /**
     * Parameter-map copy of the request variant with identical action setup and error mapping;
     * keep the two in step when changing either.
     */
    public static Response share(MultivaluedMap<String, String> params) throws SlmException {
        LT.enter(CLASSNAME, "share");
        long prodInvId = SwInvRestUtil.validateIdIsLong(params.getFirst("productInventoryId"), "productInventoryId");
        long[] productIds = SwInvRestUtil.extractIds(params.getFirst("productIds"), "productIds");
        Timestamp maxUpdatedTime = getMaxUpdatedTime(params.getFirst("updateTime"));
        Long userId = getUserIdFromParams(params);
        AddInstanceToMultipleProductsAction action = new AddInstanceToMultipleProductsAction();
        action.setProdInvId(prodInvId);
        action.setReleaseIds(productIds);
        action.setUpdateTime(maxUpdatedTime);
        action.setUserId(userId);
        try {
            action.execute();
        } catch (SlmException e) {
            LT.error(CLASSNAME, "share", e);
            wrapSlmException(e);
        }
        LT.exit(CLASSNAME, "share");
        return Response.noContent().build();
    }

    /**
     * The user id is resolved here as a Long, so the call below binds to the Long overload of the
     * private helper, not the String one.
     */
    public static Response addCustomBundling(HttpServletRequest request) throws SlmException {
        final String METHOD = "addCustomBundling";
        LT.enter(CLASSNAME, "addCustomBundling");

        Long userId = getUserIdFromRequest(request);
        SwInvBundling.addCustomBundling(request.getParameter("productInventoryId"), request.getParameter("productId"),
                request.getParameter("charged"), userId);
        LT.exit(CLASSNAME, "addCustomBundling");
        return Response.noContent().build();
    }

    /**
     * Same as the request variant: raw strings plus a Long user id select the Long overload.
     */
    public static Response addCustomBundling(MultivaluedMap<String, String> params) throws SlmException {
        final String METHOD = "addCustomBundling";
        LT.enter(CLASSNAME, "addCustomBundling");

        Long userId = getUserIdFromParams(params);
        SwInvBundling.addCustomBundling(params.getFirst("productInventoryId"), params.getFirst("productId"), params.getFirst("charged"),
                userId);
        LT.exit(CLASSNAME, "addCustomBundling");
        return Response.noContent().build();
    }

    /**
     * Converts a raw user id string with SwInvRestUtil.getUserId and delegates, so id, product and
     * charged validation stay in one overload.
     */
    private static void addCustomBundling(String prodInvIdStr, String productIdStr, String chargedStr, String userIdStr) throws SlmException {
        addCustomBundling(prodInvIdStr, productIdStr, chargedStr, SwInvRestUtil.getUserId(userIdStr));
    }

    /**
     * Validates both ids as longs and reads charged with the nonzero rule before building the
     * action, so malformed input fails before any action work.
     */
    private static void addCustomBundling(String prodInvIdStr, String productIdStr, String chargedStr, Long userId) throws SlmException {

        long prodInvId = SwInvRestUtil.validateIdIsLong(prodInvIdStr, "productInventoryId");
        long productId = SwInvRestUtil.validateIdIsLong(productIdStr, "productId");
        boolean charged = SwInvRestUtil.getValidateIsInt(chargedStr, 0, "charged") != 0;
        try {
            // The action's last constructor argument is passed as null.
            AddCustomBundlingAction action = new AddCustomBundlingAction(prodInvId, productId, charged, userId, null);
            action.execute();
        } catch (SlmException e) {
            LT.error(CLASSNAME, "addCustomBundling", e);
            wrapSlmException(e);
        }
    }

    /**
     * Explicit-id rebundle used by both reassign variants and by reassignReleaseInstances:
     * productId becomes the action's bundle id, and one updateTime accompanies the whole id array.
     */
    private static void reassignInstances(long productId, long[] instances, Timestamp updateTime, Long userId, Short metricId) throws SlmException {
        LT.enter(CLASSNAME, "reassignInstances");
        RebundleInstancesAction action = new RebundleInstancesAction();
        action.setBundleId(productId);
        action.setMetricId(metricId);
        action.setProdInvIds(instances);
        action.setUpdateTime(updateTime);
        action.setUserId(userId);
        try {
            action.execute();
        } catch (SlmException e) {
            LT.error(CLASSNAME, e);
            wrapSlmException(e);
        }
        LT.exit(CLASSNAME, "reassignInstances");
    }

    /**
     * Session-wide rebundle. RebundleInstancesForAllAction takes (sessionKey, productId, metricId,
     * charged, share, confirm), an order different from this method's parameters, so match
     * arguments by name when editing.
     */
    private static void reassignInstances(long productId, Short metricId, boolean charged, long sessionKey, boolean confirm, Long userId,
            boolean share, boolean skipInvalid) throws SlmException {
        LT.enter(CLASSNAME, "reassignInstances");
        RebundleInstancesForAllAction action = new RebundleInstancesForAllAction(sessionKey, productId, metricId, charged, share, confirm);
        action.setUserId(userId);
        action.setSkipInvalidProdInvs(skipInvalid);
        try {
            action.executeWithChosenIsolationLevel(1);
        } catch (SlmException e) {
            // Same info-level handling of CODUI4037E as suppress; the exception is still rethrown
            // by wrapSlmException.
            if (e.getErrorCode().equals("CODUI4037E")) {
                LT.info(CLASSNAME, "Instances from computers representing kubernetes clusters cannot be processed.");
            } else {
                LT.error(CLASSNAME, e);
            }
            wrapSlmException(e);
        }
        LT.exit(CLASSNAME, "reassignInstances");
    }

    /**
     * Same pattern as the session-wide reassignInstances, using
     * RebundleInstancesWithBranchCreationAction with the same constructor order; here every error
     * code is logged at error level.
     */
    private static void reassignInstancesWithCustomBranchesCreation(long productId, short metricId, long sessionKey,
            boolean isCharged, boolean confirm, Long userId, boolean share, boolean skipInvalid) throws SlmException {
        LT.enter(CLASSNAME, "reassignInstancesWithCustomBranchesCreation");
        RebundleInstancesWithBranchCreationAction action = new RebundleInstancesWithBranchCreationAction(sessionKey, productId, metricId, isCharged,
                share, confirm);
        action.setUserId(userId);
        action.setSkipInvalidProdInvs(skipInvalid);
        try {
            action.executeWithChosenIsolationLevel(1);
        } catch (SlmException e) {
            LT.error(CLASSNAME, e);
            wrapSlmException(e);
        }
        LT.exit(CLASSNAME, "reassignInstancesWithCustomBranchesCreation");
    }

    /**
     * Shares ChangeConfirmStatusAction with unconfirmInstances; the only difference is that
     * setUnconfirm(true) is not called here.
     */
    private static void confirmInstances(long sessionKey, Long userId) throws SlmException {
        LT.enter(CLASSNAME, "confirmInstances");
        ChangeConfirmStatusAction action = new ChangeConfirmStatusAction();
        action.setSessionKey(sessionKey);
        action.setUserId(userId);
        try {
            action.executeWithChosenIsolationLevel(1);
        } catch (SlmException e) {
            LT.error(CLASSNAME, e);
            wrapSlmException(e);
        }
        LT.exit(CLASSNAME, "confirmInstances");
    }

    private static void unconfirmInstances(long sessionKey, Long userId) throws SlmException {
        LT.enter(CLASSNAME, "unconfirmInstances");
        ChangeConfirmStatusAction action = new ChangeConfirmStatusAction();
        action.setSessionKey(sessionKey);
        action.setUserId(userId);
        // This flag is what turns the shared action into an unconfirm.
        action.setUnconfirm(true);
        try {
            action.executeWithChosenIsolationLevel(1);
        } catch (SlmException e) {
            LT.error(CLASSNAME, e);
            wrapSlmException(e);
        }
        LT.exit(CLASSNAME, "unconfirmInstances");
    }

    /**
     * Queries each release in turn and concatenates the beans in release order, with no
     * deduplication; an empty releasesIds gives an empty list without any query. A failure on any
     * release propagates at once, so no partial list is returned.
     */
    public static List<SoftwareInventoryInstanceLevelPanelBean> getFilteredProductInstancesOfReleases(long[] releasesIds, Date startDate,
            Date endDate, Long userId, SoftwareInventoryDetailsFilters filters) throws SlmException {
        LT.enter(CLASSNAME, "getFilteredProductInstancesOfReleases");

        List<SoftwareInventoryInstanceLevelPanelBean> instanceBeansAll = new ArrayList<SoftwareInventoryInstanceLevelPanelBean>();
        for (long releaseId : releasesIds) {
            SoftwareInventoryInstanceLevelPanelBean[] instanceBeans = getSoftwareInventoryInstanceLevel(startDate, endDate, releaseId, userId,
                    filters);

            for (SoftwareInventoryInstanceLevelPanelBean b : instanceBeans) {
                if (LT.isDebugLoggingMode()) {
                    LT.debug(CLASSNAME, "getFilteredProductInstancesOfReleases", "Release id: " + releaseId + ", adding product id: " + b.getProdInvId());
                }
                instanceBeansAll.add(b);
            }
        }
        LT.exit(CLASSNAME, "getFilteredProductInstancesOfReleases");
        return instanceBeansAll;
    }

    /**
     * The productId parameter is passed to the action as its release id. CODDB2002E becomes
     * EntityNotFoundException, the three CODIF codes become BadRequestException, and anything
     * else, including CODDB3020E, is rethrown unchanged.
     */
    private static SoftwareInventoryInstanceLevelPanelBean[] getSoftwareInventoryInstanceLevel(Date start, Date end, long productId, Long userId,
            SoftwareInventoryDetailsFilters filters) throws SlmException {
        LT.enter(CLASSNAME, "getSoftwareInventoryInstanceLevel");

        GetSoftwareInventoryInstanceLevelAction action = new GetSoftwareInventoryInstanceLevelAction();
        action.setStart(start);
        action.setEnd(end);
        action.setReleaseId(productId);
        action.setUserId(userId);
        action.setFilters(filters);
        try {
            action.executeWithChosenIsolationLevel(1);
        } catch (SlmException e) {
            LT.error(CLASSNAME, "getSoftwareInventoryInstanceLevel", e);
            if ("CODDB2002E".equals(e.getErrorCode())) {
                throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
            } else if ("CODIF8156E".equals(e.getErrorCode())
                    || "CODIF8157E".equals(e.getErrorCode())
                    || "CODIF8158E".equals(e.getErrorCode())) {
                throw new BadRequestException(e.getErrorCode(), e.getTextParameters());
            } else {
                throw e;
            }
        }
        LT.exit(CLASSNAME, "getSoftwareInventoryInstanceLevel");
        // Beans are read from the action only after a successful run, since every failure branch
        // above throws.
        return action.getBeans();
    }

    /**
     * Runs AssignToFlexpointBundleAction with the ids, bundle and user; failures use the common
     * mapping.
     */
    private static void assignInstancesToFlexpointBundle(long bundleId, List<Long> prodInvIds, Long userId) throws SlmException {
        LT.enter(CLASSNAME, "assignInstancesToFlexpointBundle");
        AssignToFlexpointBundleAction action = new AssignToFlexpointBundleAction(prodInvIds);
        action.setBundleId(bundleId);
        action.setUserId(userId);
        try {
            action.executeWithChosenIsolationLevel(1);
        } catch (SlmException e) {
            LT.error(CLASSNAME, e);
            wrapSlmException(e);
        }
        LT.exit(CLASSNAME, "assignInstancesToFlexpointBundle");
    }

    /**
     * Builds the action from ids and tags, runs it, and wraps its processed-id count in a bean for
     * the JSON response.
     */
    private static UpdatedProdInvsNumberBean addTags(List<Long> prodInvIds, List<String> tags) throws SlmException {
        LT.enter(CLASSNAME, "addTags");

        AddDiscoveryTagsAction action = new AddDiscoveryTagsAction(prodInvIds, tags);
        try {
            action.executeWithChosenIsolationLevel(1);
        } catch (SlmException e) {
            LT.error(CLASSNAME, e);
            wrapSlmException(e);
        }
        LT.exit(CLASSNAME, "addTags");
        // Reached only after a successful run, because wrapSlmException always throws; the count
        // thus always comes from a completed action.
        return new UpdatedProdInvsNumberBean(action.numberOfProcessedIds());
    }

    /**
     * Mirror of addTags using RemoveDiscoveryTagsAction, returning the count the action reports.
     */
    private static UpdatedProdInvsNumberBean removeTags(List<Long> prodInvIds, List<String> tags) throws SlmException {
        LT.enter(CLASSNAME, "removeTags");
        RemoveDiscoveryTagsAction action = new RemoveDiscoveryTagsAction(prodInvIds, tags);
        try {
            action.executeWithChosenIsolationLevel(1);
        } catch (SlmException e) {
            LT.error(CLASSNAME, e);
            wrapSlmException(e);
        }
        LT.exit(CLASSNAME, "removeTags");
        return new UpdatedProdInvsNumberBean(action.numberOfProcessedIds());
    }

    /**
     * Serializes the bean through its JSON-ready map, passing null to both toJsonReadyMap and the
     * converter, and returns the string as a 200 OK body.
     */
    private static Response generateResponse(AbstractJsonBean item) {
        LT.enter(CLASSNAME, "generateResponse");
        String jsonResponse = SwInvJSONConverter.toJson(null, item.toJsonReadyMap(null));
        Response.ResponseBuilder builder = Response.ok(jsonResponse);
        LT.exit(CLASSNAME, "generateResponse");
        return builder.build();
    }

    /**
     * Common error translation: CODDB2002E to EntityNotFoundException, CODDB3020E to
     * BadRequestException, CODDB2102E to UnprocessableEntityException, anything else rethrown as
     * is. Every branch throws, so this method never returns normally and code after a catch that
     * calls it runs only on success.
     */
    private static void wrapSlmException(SlmException e) throws EntityNotFoundException, UnprocessableEntityException, SlmException {
        if ("CODDB2002E".equals(e.getErrorCode())) {
            throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
        } else if ("CODDB3020E".equals(e.getErrorCode())) {
            throw new BadRequestException(e.getErrorCode(), e.getTextParameters());
        } else if ("CODDB2102E".equals(e.getErrorCode())) {
            throw new UnprocessableEntityException(e.getErrorCode(), e.getTextParameters());
        } else {
            throw e;
        }
    }
}
