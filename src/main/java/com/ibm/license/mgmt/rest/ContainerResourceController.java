/*
 * Routes a controller key string, each one a "SAM::" constant declared here, to a newly built
 * resource object and returns the Response that object's method produces. Four getResource
 * overloads split the work by what the caller supplies: the servlet request with query parameters,
 * a single string for starting ETL, query parameters with a locale code, or the key alone for ETL
 * status. Each overload may first rename the current thread to "ImportThread". It then runs its
 * switch and restores the saved name in a finally block, so the rename lasts only for the
 * dispatch. A key that matches no case in the chosen overload returns a null Response rather than
 * raising an error.
 */
package com.ibm.license.mgmt.rest;

import com.ibm.license.mgmt.rest.catalog.CatalogContainerResource;
import com.ibm.license.mgmt.rest.config.ConfigContainerResource;
import com.ibm.license.mgmt.rest.dashboard.BundlingStatusContainerResource;
import com.ibm.license.mgmt.rest.dashboard.ClientHealthStatusContainerResource;
import com.ibm.license.mgmt.rest.dashboard.LicenseUtilizationContainerResource;
import com.ibm.license.mgmt.rest.pvutableimportstatus.PvuTableImportStatusContainerResource;
import com.ibm.license.mgmt.rest.report.CustomMetricQuantityResourceContainer;
import com.ibm.license.mgmt.rest.report.EntitlementsResourceContainer;
import com.ibm.license.mgmt.rest.report.resources.PVUComputersReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.PVUFullNodeReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.PVUReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.PVUSubNodeReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.RVUComputersReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.RVUFullNodeReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.RVUSubNodeReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.VPCSubNodeReportContainerResource;
import com.ibm.license.mgmt.rest.softwareinventory.SwInvContainerResource;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 *
 * The following class executes a request for various Resources.
 *
 */
public class ContainerResourceController {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Fully qualified class name, passed as the source argument to LT.info when the locale
     * overload logs a locale string it could not turn into a Locale.
     */
    private static final String CLASS_NAME = ContainerResourceController.class.getName();

    /// Report Controllers
    public static final String LICENSE_REPORTS_CONTROLLER = "SAM::LicenseReport";
    /**
     * Keys are matched by exact, case-sensitive String equality in the switch statements below. A
     * caller must send the literal value, for example "SAM::Capacity::Pvucomputerreport";
     * "sam::capacity::pvucomputerreport" would fall to the default branch and return null.
     */
    public static final String PVUCOMPUTERREPORTS_CONTROLLER = "SAM::Capacity::Pvucomputerreport";
    /**
     * Served by both the request overload and the locale overload, each building an
     * RVUComputersReportContainerResource and calling getComputersReports on it.
     */
    public static final String RVUCOMPUTERREPORTS_CONTROLLER = "SAM::Rvucomputerreport";
    /**
     * Holds the same string as RVUCOMPUTERREPORTS_CONTROLLER, so a request carrying
     * "SAM::Rvucomputerreport" reaches the RVU case. Java rejects duplicate case labels, so the
     * two constants cannot both appear as labels in one switch.
     */
    public static final String VPCCOMPUTERREPORTS_CONTROLLER = "SAM::Rvucomputerreport";
    /**
     * The full-capacity and sub-capacity keys below are each served by both the request and locale
     * overloads, always through the node report resource's getNodesReports.
     */
    public static final String PVUFULLCAPREPORTS_CONTROLLER = "SAM::Capacity::Pvufullcapreport";
    public static final String RVUFULLCAPREPORTS_CONTROLLER = "SAM::Capacity::Rvufullcapreport";
    public static final String PVUSUBCAPREPORTS_CONTROLLER = "SAM::Capacity::Pvusubcapreport";
    public static final String RVUSUBCAPREPORTS_CONTROLLER = "SAM::Capacity::Rvusubcapreport";
    public static final String VPCSUBCAPREPORTS_CONTROLLER = "SAM::Capacity::Vpcsubcapreport";
    public static final String BUNDLINGSTATUS_CONTROLLER = "SAM::Bundlingstatus";
    /**
     * Served by both the request and locale overloads through
     * PvuTableImportStatusContainerResource.getPvuTableImportStatus.
     */
    public static final String PVUTABLEIMPORTSTATUS_CONTROLLER = "SAM::PvuTableImportStatus";
    /**
     * ConfigsGet calls getConfig and ConfigsPut calls setConfig on a ConfigContainerResource, in
     * both the request and locale overloads.
     */
    public static final String CONFIGSGET_CONTROLLER = "SAM::ConfigsGet";
    public static final String CONFIGSPUT_CONTROLLER = "SAM::ConfigsPut";
    /**
     * Despite its name, this key goes to LicenseUtilizationContainerResource.getLicenseUtilization
     * in both overloads that take query parameters.
     */
    public static final String LICENSE_CONTROLLER = "SAM::License";
    public static final String CLIENTHEALTHSTATUS_CONTROLLER = "SAM::ClientHealthStatus";
    /**
     * Only the request overload handles this key, calling rhmExport on a
     * PVUReportContainerResource. The locale overload has no case for it and returns null.
     */
    public static final String RHM_EXPORT_CONTROLLER = "SAM::RhmExport";
    /**
     * The three ReportsMetrics keys all go to PVUReportContainerResource, choosing
     * getMetricReports, recalculate or getRecalculateProgress. Each is handled in both the request
     * and locale overloads.
     */
    public static final String REPORTSMETRICS_CONTROLLER = "SAM::ReportsMetrics";
    public static final String REPORTSMETRICSRECALCULATE_CONTROLLER = "SAM::ReportsMetricsRecalculate";
    public static final String REPORTSMETRICSRECALCPROGRESS_CONTROLLER = "SAM::ReportsMetricsRecalcprogress";

    /**
     * The software inventory keys in this group are dispatched only by the request overload, each
     * to one method of SwInvContainerResource built from the request and query parameters.
     */
    public static final String SWINVENTORY_CONFIRM = "SAM::SwinventoryConfirm";
    public static final String SWINVENTORY_CONFIRM_RELEASE = "SAM::SwinventoryConfirmRelease";
    public static final String SWINVENTORY_EXCLUDE = "SAM::SwinventoryExclude";
    public static final String SWINVENTORY_INCLUDE = "SAM::SwinventoryInclude";
    public static final String SWINVENTORY_INSTANCE_TO_SHARE_CONTROLLER = "SAM::SwinventoryInstanceToShare";
    public static final String SWINVENTORY_PRODUCTS_CONTROLLER = "SAM::SwinventoryProducts";
    /**
     * The matching case reads the first "product_id" query value and passes it to getReleasesById.
     * qParams must be non-null for this key, because getFirst is called on it directly.
     */
    public static final String SWINVENTORY_PRODUCT_ID_RELEASES_CONTROLLER_CONTROLLER = "SAM::SwinventoryProductIdRelases";
    public static final String SWINVENTORY_CUSTOM_INSTANCES_CONTROLLER = "SAM::SwinventoryCustomInstances";
    public static final String SWINVENTORY_REASSIGN_CONTROLLER = "SAM::SwinventoryReassign";
    public static final String SWINVENTORY_REASSIGN_RELEASE_CONTROLLER = "SAM::SwinventoryReassignRelease";
    /**
     * The matching case passes the first "release_id" query value to getInstancesById. A missing
     * parameter yields null from getFirst, and that null is what the resource receives.
     */
    public static final String SWINVENTORY_RELEASE_ID_INSTANCES_CONTROLLER = "SAM::SwinventoryReleaseIdInstances";
    public static final String SWINVENTORY_SHARE_CONTROLLER = "SAM::SwinventoryShare";
    public static final String SWINVENTORY_TARGET_BUNDLES_OF_INSTANCES_CONTROLLER = "SAM::SwinventoryTargetBundlesOfInstances";
    public static final String SWINVENTORY_CUSTOM_CONTROLLER = "SAM::SwinventoryCustom";
    public static final String SWINVENTORY_TARGET_BUNDLES_OF_RELEASES_CONTROLLER = "SAM::SwinventoryTargetBundlesOfReleases";
    public static final String SWINVENTORY_TARGET_INSTANCES_CONTROLLER = "SAM::SwinventoryTargetInstances";
    public static final String SWINVENTORY_RELEASES_INCLUDE_EXCLUDE_CONTROLLER = "SAM::SwinventoryReleasesToIncludeExclude";
    public static final String SWINVENTORY_INSTANCES_INCLUDE_EXCLUDE_CONTROLLER = "SAM::SwinventoryInstancesToIncludeExclude";


    /**
     * The locale overload also handles these classification keys: assign to flexpoint bundle,
     * reassign, reassign custom, exclude, confirm, unconfirm, include, suppress, unsuppress and
     * the three discovery tag keys. The bundling option keys and flexpoint bundling options are
     * handled by the request overload only.
     */
    public static final String SWCLASSIFICATION_BUNDLING_OPTIONS_FOR_ALL_CONTROLLER = "SAM::SwclassificationBundlingOptionsForAll";
    public static final String SWCLASSIFICATION_ALL_BUNDLING_OPTIONS_FOR_ALL_CONTROLLER = "SAM::SwclassificationAllBundlingOptionsForAll";
    public static final String SWCLASSIFICATION_REASSIGN_CUSTOM_FOR_ALL_CONTROLLER = "SAM::SwclassificationReassignCustomForAll";
    public static final String SWCLASSIFICATION_REASSIGN_FOR_ALL_CONTROLLER = "SAM::SwclassificationReassignForAll";
    public static final String SWCLASSIFICATION_CONFIRM_FOR_ALL_CONTROLLER = "SAM::SwclassificationConfirmForAll";
    public static final String SWCLASSIFICATION_UNCONFIRM_FOR_ALL_CONTROLLER = "SAM::SwclassificationUnconfirmForAll";
    public static final String SWCLASSIFICATION_EXCLUDE_FOR_ALL_CONTROLLER = "SAM::SwclassificationExcludeForAll";
    public static final String SWCLASSIFICATION_INCLUDE_FOR_ALL_CONTROLLER = "SAM::SwclassificationIncludeForAll";
    public static final String SWCLASSIFICATION_SUPPRESS_FOR_ALL_CONTROLLER = "SAM::SwclassificationSuppressForAll";
    public static final String SWCLASSIFICATION_UNSUPPRESS_FOR_ALL_CONTROLLER = "SAM::SwclassificationUnsuppressForAll";
    public static final String SWCLASSIFICATION_FLEXPOINT_BUNDLING_OPTIONS_CONTROLLER = "SAM::SwclassificationFlexpointBundlingOptions";
    public static final String SWCLASSIFICATION_ASSIGN_TO_FLEXPOINT_BUNDLE_CONTROLLER = "SAM::SwclassificationAssignToFlexpointBundle";
    public static final String SWCLASSIFICATION_ADD_DISCOVERY_TAGS_CONTROLLER = "SAM::SwclassificationAddDiscoveryTags";
    public static final String SWCLASSIFICATION_REMOVE_DISCOVERY_TAGS_CONTROLLER = "SAM::SwclassificationRemoveDiscoveryTags";
    public static final String SWCLASSIFICATION_GET_DISCOVERY_TAGS_CONTROLLER = "SAM::SwclassificationGetDiscoveryTags";

    /**
     * Custom rules keys reuse the classification handlers. Reassign, reassign custom and suppress
     * pass true where the classification key passes false, and exclude shares the very same branch
     * with no flag. All four are served only by the request overload.
     */
    public static final String CUSTOM_RULES_REASSIGN_CUSTOM_FOR_ALL_CONTROLLER = "SAM::CustomRulesReassignCustomForAll";
    public static final String CUSTOM_RULES_REASSIGN_FOR_ALL_CONTROLLER = "SAM::CustomRulesReassignForAll";
    public static final String CUSTOM_RULES_EXCLUDE_FOR_ALL_CONTROLLER = "SAM::CustomRulesExcludeForAll";
    public static final String CUSTOM_RULES_SUPPRESS_FOR_ALL_CONTROLLER = "SAM::CustomRulesSuppressForAll";
    /**
     * Custom aggregate metric get and set go to CustomMetricQuantityResourceContainer, in both the
     * request and locale overloads.
     */
    public static final String SET_CUSTOM_QUANTITY = "SAM::SetCustomAggrMetric";
    public static final String GET_CUSTOM_QUANTITY = "SAM::GetCustomAggrMetric";
    /**
     * Entitlement set and clear go to EntitlementsResourceContainer and are handled only by the
     * request overload.
     */
    public static final String SET_ENTITLEMENT = "SAM::SetEntitlement";
    public static final String CLEAR_ENTITLEMENT = "SAM::ClearEntitlement";

    /**
     * Handled only by the (String, String) overload, which passes its string argument to
     * EtlServiceResource.postStartEtlService.
     */
    public static final String ETL_LAUNCH_CONTROLLER = "SAM::ETL_LAUNCH";
    /**
     * Handled only by the single-argument overload, which returns
     * EtlServiceResource.getImportStatus.
     */
    public static final String ETL_STATUS_CONTROLLER = "SAM::ETL_STATUS";
    /**
     * Matched only in the locale overload, where it produces the same getMetricReports call as
     * REPORTSMETRICS_CONTROLLER.
     */
    public static final String PVUREPORTS_CONTROLLER = "SAM::Pvureport";
    public static final String PVUONLYSUBCAPREPORTS_CONTROLLER = "SAM::Pvuonlysubcapreport";
    /**
     * Handled only by the request overload, which chooses between reading and writing part numbers
     * from the HTTP method of req.
     */
    public static final String CATALOG_PARTNUMBERS_CONTROLLER = "SAM::CatalogPartNumbers";
    /**
     * Thread name saved before switching to "ImportThread". It stays null until the first switch
     * and is per instance, so it is shared by every call made on the same controller object.
     */
    private String orginalThreadName = null;

    /**
     * Enables the rename only when qParams is non-null and contains the key "useRubyImportLogger".
     * The parameter's value is never read, so its mere presence is enough.
     */
    private void useRubyImportLogger(MultivaluedMap<String, String> qParams) {
        useRubyImportLogger(qParams != null && qParams.containsKey("useRubyImportLogger"));
    }

    /**
     * Saves the current thread name before replacing it, so stopRubyImportLogger can put it back.
     * With use false nothing is saved or changed.
     */
    private void useRubyImportLogger(boolean use)  {
        if (use)  {
            orginalThreadName = Thread.currentThread().getName();
            Thread.currentThread().setName("ImportThread");
        }
    }

    /**
     * Restores the saved name when one exists. The field is not cleared here, so it keeps the last
     * saved name for any later call on this instance.
     */
    private void stopRubyImportLogger()  {
            if (orginalThreadName != null)  {
                Thread.currentThread().setName(orginalThreadName);
            }
    }

    /**
     * @param controllerType The type of resource requested.
     * @param qParams        The map of query parameters
     * @return The Response object containing the requested resources(s)
     */
    public Response getResource(String controllerType, MultivaluedMap<String, String> qParams, HttpServletRequest req) {
        // The rename happens inside try, so the finally block restores the thread name whether a
        // handler returns a value, returns null or throws. A null controllerType makes the String
        // switch throw NullPointerException, and the name is still restored.
        try {
            useRubyImportLogger(qParams);
            // Stays null when controllerType matches none of the cases, and the caller receives
            // that null.
            Response response = null;

            // Each case constructs a fresh resource from req and qParams, so no resource state
            // carries over between calls on this controller.
            switch (controllerType) {
            case SWINVENTORY_CONFIRM:
                response = new SwInvContainerResource(req, qParams).confirm();
                break;

            case SWINVENTORY_CONFIRM_RELEASE:
                response = new SwInvContainerResource(req, qParams).confirmRelease();
                break;

            case SWINVENTORY_EXCLUDE:
                response = new SwInvContainerResource(req, qParams).exclude();
                break;

            case SWINVENTORY_INCLUDE:
                response = new SwInvContainerResource(req, qParams).include();
                break;

            case SWINVENTORY_INSTANCE_TO_SHARE_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getSharedInstances();
                break;

            case SWINVENTORY_CUSTOM_INSTANCES_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getCustomReleases();
                break;

            case SWINVENTORY_PRODUCTS_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getProducts();
                break;

            case SWINVENTORY_PRODUCT_ID_RELEASES_CONTROLLER_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getReleasesById(qParams.getFirst("product_id"));
                break;

            case SWINVENTORY_REASSIGN_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).reassign();
                break;

            case SWINVENTORY_REASSIGN_RELEASE_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).reassignReleaseInstances();
                break;

            case SWCLASSIFICATION_REASSIGN_FOR_ALL_CONTROLLER:
                // The classification variant passes false, and the custom rules variant below
                // passes true, to the same reassignForAll method.
                response = new SwInvContainerResource(req, qParams).reassignForAll(false);
                break;

            case CUSTOM_RULES_REASSIGN_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).reassignForAll(true);
                break;

            case SWCLASSIFICATION_REASSIGN_CUSTOM_FOR_ALL_CONTROLLER:
                // The custom reassign pair follows the same pattern: false for the classification
                // key, true for the custom rules key.
                response = new SwInvContainerResource(req, qParams).reassignCustomForAll(false);
                break;

            case CUSTOM_RULES_REASSIGN_CUSTOM_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).reassignCustomForAll(true);
                break;

            case SWCLASSIFICATION_CONFIRM_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).confirmForAll();
                break;

            case SWCLASSIFICATION_UNCONFIRM_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).unconfirmForAll();
                break;

            // Both exclude keys fall through to one call, so custom rules exclusion and
            // classification exclusion behave the same here.
            case CUSTOM_RULES_EXCLUDE_FOR_ALL_CONTROLLER:
            case SWCLASSIFICATION_EXCLUDE_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).excludeForAll();
                break;

            case SWCLASSIFICATION_INCLUDE_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).includeForAll();
                break;

            case SWCLASSIFICATION_SUPPRESS_FOR_ALL_CONTROLLER:
                // The suppress pair also differs only by its flag: false here, true for
                // CUSTOM_RULES_SUPPRESS_FOR_ALL_CONTROLLER.
                response = new SwInvContainerResource(req, qParams).suppressForAll(false);
                break;

            case CUSTOM_RULES_SUPPRESS_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).suppressForAll(true);
                break;

            case SWCLASSIFICATION_UNSUPPRESS_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).unsuppressForAll();
                break;

            case SWINVENTORY_RELEASE_ID_INSTANCES_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getInstancesById(qParams.getFirst("release_id"));
                break;

            case SWINVENTORY_SHARE_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).share();
                break;

            case SWINVENTORY_CUSTOM_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).addCustomBundling();
                break;

            case SWINVENTORY_TARGET_BUNDLES_OF_INSTANCES_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getTargetBundlesOfInstances();
                break;

            case SWINVENTORY_TARGET_BUNDLES_OF_RELEASES_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getTargetBundlesOfReleases();
                break;

            case SWINVENTORY_TARGET_INSTANCES_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getTargetInstances();
                break;

            case SWINVENTORY_RELEASES_INCLUDE_EXCLUDE_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getExcludedReleases();
                break;

            case SWINVENTORY_INSTANCES_INCLUDE_EXCLUDE_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getExcludedInstances();
                break;

            case SWCLASSIFICATION_BUNDLING_OPTIONS_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getBundlingOptionsForAll();
                break;

            case SWCLASSIFICATION_ALL_BUNDLING_OPTIONS_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getAllBundlingOptionsForAll();
                break;

            case SWCLASSIFICATION_FLEXPOINT_BUNDLING_OPTIONS_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getFlexpointBundlingOptions();
                break;

            case SWCLASSIFICATION_ASSIGN_TO_FLEXPOINT_BUNDLE_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).assignToFlexpointBundle();
                break;

            case SWCLASSIFICATION_ADD_DISCOVERY_TAGS_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).addDiscoveryTags();
                break;

            case SWCLASSIFICATION_REMOVE_DISCOVERY_TAGS_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).removeDiscoveryTags();
                break;

            case SWCLASSIFICATION_GET_DISCOVERY_TAGS_CONTROLLER:
                response = new SwInvContainerResource(req, qParams).getDiscoveryTags();
                break;

            case PVUTABLEIMPORTSTATUS_CONTROLLER:
                response = new PvuTableImportStatusContainerResource(req, qParams).getPvuTableImportStatus();
                break;

            // Report resources in this overload are built from the request, unlike the locale
            // overload, which builds them from qParams and a parsed Locale.
            case PVUCOMPUTERREPORTS_CONTROLLER:
                response = new PVUComputersReportContainerResource(req, qParams).getComputersReports();
                break;

            case RVUCOMPUTERREPORTS_CONTROLLER:
                response = new RVUComputersReportContainerResource(req, qParams).getComputersReports();
                break;

            case PVUFULLCAPREPORTS_CONTROLLER:
                response = new PVUFullNodeReportContainerResource(req, qParams).getNodesReports();
                break;

            case RVUFULLCAPREPORTS_CONTROLLER:
                response = new RVUFullNodeReportContainerResource(req, qParams).getNodesReports();
                break;

            case PVUSUBCAPREPORTS_CONTROLLER:
                response = new PVUSubNodeReportContainerResource(req, qParams).getNodesReports();
                break;

            case RVUSUBCAPREPORTS_CONTROLLER:
                response = new RVUSubNodeReportContainerResource(req, qParams).getNodesReports();
                break;

            case VPCSUBCAPREPORTS_CONTROLLER:
                response = new VPCSubNodeReportContainerResource(req, qParams).getNodesReports();
                break;

            case CONFIGSGET_CONTROLLER:
                response = new ConfigContainerResource(req, qParams).getConfig();
                break;

            case BUNDLINGSTATUS_CONTROLLER:
                response = new BundlingStatusContainerResource(req, qParams).getBundlingStatus();
                break;

            case LICENSE_CONTROLLER:
                response = new LicenseUtilizationContainerResource(req, qParams).getLicenseUtilization();
                break;

            case CLIENTHEALTHSTATUS_CONTROLLER:
                response = new ClientHealthStatusContainerResource(req, qParams).getClientHealthStatus();
                break;

            case CONFIGSPUT_CONTROLLER:
                response = new ConfigContainerResource(req, qParams).setConfig();
                break;

            case REPORTSMETRICS_CONTROLLER:
                response = new PVUReportContainerResource(req, qParams).getMetricReports();
                break;

            
            // This export is reached only through this overload. It shares the
            // PVUReportContainerResource type with the metrics keys, but each case builds its own
            // instance.
            case RHM_EXPORT_CONTROLLER:
                response = new PVUReportContainerResource(req, qParams).rhmExport();
                break;

            case REPORTSMETRICSRECALCULATE_CONTROLLER:
                response = new PVUReportContainerResource(req, qParams).recalculate();
                break;

            case REPORTSMETRICSRECALCPROGRESS_CONTROLLER:
                response = new PVUReportContainerResource(req, qParams).getRecalculateProgress();
                break;

            case CATALOG_PARTNUMBERS_CONTROLLER:
                // The HTTP method name is compared ignoring case, so "GET" selects getPartNumbers
                // and "PUT" selects setPartNumbers. Any other method, such as POST, leaves
                // response null. req must be non-null here because getMethod is called on it
                // directly.
                if (req.getMethod().equalsIgnoreCase("get")) {
                    response = new CatalogContainerResource(req, qParams).getPartNumbers();
                } else if (req.getMethod().equalsIgnoreCase("put")) {
                    response = new CatalogContainerResource(req, qParams).setPartNumbers();
                }
                break;

            case GET_CUSTOM_QUANTITY:
                response = new CustomMetricQuantityResourceContainer(req, qParams).getCustomQuantity();
                break;

            case SET_CUSTOM_QUANTITY:
                response = new CustomMetricQuantityResourceContainer(req, qParams).setCustomQuantity();
                break;

            case SET_ENTITLEMENT:
                response = new EntitlementsResourceContainer(req, qParams).setEntitlement();
                break;
                
            case CLEAR_ENTITLEMENT:
                response = new EntitlementsResourceContainer(req, qParams).clearEntitlement();
                break;
                
            // Unknown keys are not reported. The method falls through to return the null response.
            default:
                // do nothing
                break;
            }
            return response;

    } finally  {
        // Runs after the return value has been computed, so the thread carries the "ImportThread"
        // name for the whole handler call when the parameter was present.
        stopRubyImportLogger();
    }
    }

    /**
     * @param controllerType The type of resource requested.
     * @param param          The string param
     * @return The Response object containing the requested resources(s)
     */
    public Response getResource(String controllerType, String param) {
        try {
            // Always renames the thread for ETL dispatch, regardless of any parameter.
            useRubyImportLogger(true);
            Response response = null;

            switch (controllerType) {
            case ETL_LAUNCH_CONTROLLER:
                // param is forwarded unchanged. Any other controllerType in this overload returns
                // null.
                response = new EtlServiceResource().postStartEtlService(param);
                break;

            default:
                // do nothing
                break;
            }
            return response;
        } finally  {
            stopRubyImportLogger();
        }
    }

    /**
     * @param controllerType The type of resource requested.
     * @param qParams        The map of query parameters
     * @param locale         The locale code
     * @return The Response object containing the requested resources(s)
     */
    public Response getResource(String controllerType, MultivaluedMap<String, String> qParams, String locale) {
        try {
            useRubyImportLogger(qParams);

            Response response = null;

            // Locale.US is the fallback when locale is null or empty, or when the constructor
            // throws.
            Locale parsedLocale = Locale.US;
            if (locale != null && locale.length() > 0) {
                try {
                    // The whole string becomes the language argument of the Locale constructor. A
                    // value like "fr" yields a French language locale with no country, and no
                    // underscore or hyphen splitting is done.
                    parsedLocale = new Locale(locale);
                } catch (Exception e) {
                    // Logs at info level and continues with Locale.US rather than failing the
                    // request.
                    LT.info(CLASS_NAME, "getResource(String, MultivaluedMap<String, String>, String)", "Unknown type of locales passed to REST API: " + locale);
                }
            }

            // Cases here build resources from qParams and the parsed locale, without any servlet
            // request. They cover a subset of the request overload's keys, plus
            // LICENSE_REPORTS_CONTROLLER and PVUREPORTS_CONTROLLER.
            switch (controllerType) {
            
            case PVUCOMPUTERREPORTS_CONTROLLER:
                response = new PVUComputersReportContainerResource(qParams, parsedLocale).getComputersReports();
                break;

            case RVUCOMPUTERREPORTS_CONTROLLER:
                response = new RVUComputersReportContainerResource(qParams, parsedLocale).getComputersReports();
                break;

            case PVUFULLCAPREPORTS_CONTROLLER:
                response = new PVUFullNodeReportContainerResource(qParams, parsedLocale).getNodesReports();
                break;

            case RVUFULLCAPREPORTS_CONTROLLER:
                response = new RVUFullNodeReportContainerResource(qParams, parsedLocale).getNodesReports();
                break;

            // Produces the same kind of call as REPORTSMETRICS_CONTROLLER further down, so the two
            // keys are interchangeable in this overload.
            case PVUREPORTS_CONTROLLER:
                response = new PVUReportContainerResource(qParams, parsedLocale).getMetricReports();
                break;

            case PVUSUBCAPREPORTS_CONTROLLER:
                response = new PVUSubNodeReportContainerResource(qParams, parsedLocale).getNodesReports();
                break;

            case RVUSUBCAPREPORTS_CONTROLLER:
                response = new RVUSubNodeReportContainerResource(qParams, parsedLocale).getNodesReports();
                break;

            case VPCSUBCAPREPORTS_CONTROLLER:
                response = new VPCSubNodeReportContainerResource(qParams, parsedLocale).getNodesReports();
                break;

            // Matched only here, and returns the same getConfig result as CONFIGSGET_CONTROLLER.
            case LICENSE_REPORTS_CONTROLLER:
                response = new ConfigContainerResource(qParams, parsedLocale).getConfig();
                break;

            case BUNDLINGSTATUS_CONTROLLER:
                response = new BundlingStatusContainerResource(qParams, parsedLocale).getBundlingStatus();
                break;

            case LICENSE_CONTROLLER:
                response = new LicenseUtilizationContainerResource(qParams, parsedLocale).getLicenseUtilization();
                break;

            case CLIENTHEALTHSTATUS_CONTROLLER:
                response = new ClientHealthStatusContainerResource(qParams, parsedLocale).getClientHealthStatus();
                break;

            case PVUTABLEIMPORTSTATUS_CONTROLLER:
                response = new PvuTableImportStatusContainerResource(qParams, parsedLocale).getPvuTableImportStatus();
                break;

            case SWCLASSIFICATION_ASSIGN_TO_FLEXPOINT_BUNDLE_CONTROLLER:
                response = new SwInvContainerResource(qParams, parsedLocale).assignToFlexpointBundle();
                break;

            // Only the false variants of reassign and suppress are reachable here, because the
            // custom rules keys have no cases in this overload.
            case SWCLASSIFICATION_REASSIGN_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(qParams, parsedLocale).reassignForAll(false);
                break;

            case SWCLASSIFICATION_REASSIGN_CUSTOM_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(qParams, parsedLocale).reassignCustomForAll(false);
                break;
                
            case SWCLASSIFICATION_EXCLUDE_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(qParams, parsedLocale).excludeForAll();
                break;

            case SWCLASSIFICATION_CONFIRM_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(qParams, parsedLocale).confirmForAll();
                break;

            case SWCLASSIFICATION_UNCONFIRM_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(qParams, parsedLocale).unconfirmForAll();
                break;

            case SWCLASSIFICATION_INCLUDE_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(qParams, parsedLocale).includeForAll();
                break;

            case SWCLASSIFICATION_SUPPRESS_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(qParams, parsedLocale).suppressForAll(false);
                break;

            case SWCLASSIFICATION_UNSUPPRESS_FOR_ALL_CONTROLLER:
                response = new SwInvContainerResource(qParams, parsedLocale).unsuppressForAll();
                break;

            case SWCLASSIFICATION_ADD_DISCOVERY_TAGS_CONTROLLER:
                response = new SwInvContainerResource(qParams, parsedLocale).addDiscoveryTags();
                break;

            case SWCLASSIFICATION_REMOVE_DISCOVERY_TAGS_CONTROLLER:
                response = new SwInvContainerResource(qParams, parsedLocale).removeDiscoveryTags();
                break;

            case SWCLASSIFICATION_GET_DISCOVERY_TAGS_CONTROLLER:
                response = new SwInvContainerResource(qParams, parsedLocale).getDiscoveryTags();
                break;

            case CONFIGSGET_CONTROLLER:
                response = new ConfigContainerResource(qParams, parsedLocale).getConfig();
                break;

            case CONFIGSPUT_CONTROLLER:
                response = new ConfigContainerResource(qParams, parsedLocale).setConfig();
                break;

            case REPORTSMETRICS_CONTROLLER:
                response = new PVUReportContainerResource(qParams, parsedLocale).getMetricReports();
                break;

            case REPORTSMETRICSRECALCULATE_CONTROLLER:
                response = new PVUReportContainerResource(qParams, parsedLocale).recalculate();
                break;

            case REPORTSMETRICSRECALCPROGRESS_CONTROLLER:
                response = new PVUReportContainerResource(qParams, parsedLocale).getRecalculateProgress();
                break;

            case GET_CUSTOM_QUANTITY:
                response = new CustomMetricQuantityResourceContainer(qParams, parsedLocale).getCustomQuantity();
                break;

            case SET_CUSTOM_QUANTITY:
                response = new CustomMetricQuantityResourceContainer(qParams, parsedLocale).setCustomQuantity();
                break;
                
            // Keys handled only by the request overload, such as the entitlement or catalog keys,
            // land here and return null.
            default:
                // do nothing
                break;
            }
            return response;
        } finally  {
            // Restores the thread name only if the "useRubyImportLogger" check, or an earlier call
            // on this instance, saved one.
            stopRubyImportLogger();
        }
    }

    /**
     * @param controllerType The type of resource requested.
     * @return The Response object containing the requested resources(s)
     */
    public Response getResource(String controllerType) {
        try {
            // Renames the thread unconditionally, as the ETL launch overload does.
            useRubyImportLogger(true);
            Response response = null;

            switch (controllerType) {
            case ETL_STATUS_CONTROLLER:
                // Any key other than ETL_STATUS_CONTROLLER returns null from this overload.
                response = new EtlServiceResource().getImportStatus();
                break;

            default:
                // do nothing
                break;
            }
            return response;
        } finally  {
            // Puts back the name saved by useRubyImportLogger(true) once the status call completes
            // or throws.
            stopRubyImportLogger();
        }
    }
}
