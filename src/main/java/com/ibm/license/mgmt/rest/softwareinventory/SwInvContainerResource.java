package com.ibm.license.mgmt.rest.softwareinventory;

import com.ibm.license.mgmt.ui.web.ServletUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;
import com.ibm.license.mgmt.util.synchronization.CatalogRunningChecker;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The SwInvContainerResource serves the software inventory REST paths under /swinventory.
 *
 * Sub-paths are looked on the basis of Java methods with Path annotation. <br>
 * For example:
 * <ul>
 *   <li><i>/products</i> will get all products of inventory <li>
 *   <li><i>/product/1/releases</i> will get all releases of product with id 1 <li>
 *   <li><i>/release/2/instances</i> will get all instances in inventory for release with id 2 <li>
 *   <ul/>
 *
 */
@Produces(MediaType.APPLICATION_JSON)
@Path("/swinventory")
public class SwInvContainerResource {

  final static public String COPYRIGHT = Copyright.COPYRIGHT;

  /**
   * This is the class name passed to every LT log call in this resource.
   */
  final public static String CLASSNAME = SwInvContainerResource.class.getName();

  //The request query parameters
  MultivaluedMap<String,String> _params;

  //Context to get Uri info
  @Context
  private UriInfo _uriInfo;

  //Context to get HttpHeaders info
  @Context
  private HttpHeaders _httpHeaders;

  @Context
  private HttpServletRequest _request;

  @Context
  HttpServletResponse _response;

  //The Locale to use for UI strings
  Locale _locale = Locale.US;

  /**
   * Default Constructor.
   */
  public SwInvContainerResource(){
  }

  /**
   * Constructor taking the request, the http headers and the URI info.
   */
  public SwInvContainerResource(HttpServletRequest request, HttpHeaders httpHeaders, UriInfo uriInfo){
    // Setting _uriInfo makes every method choose its API branch. _params stays null and _locale
    // stays Locale.US.
    this._request = request;
    this._httpHeaders = httpHeaders;
    this._uriInfo = uriInfo;
  }


  /**
   * Constructor.
   * Called when invoked for UI (not API)
   * @param request - the http request
   * @param params - the query parameters
   */
  public SwInvContainerResource(HttpServletRequest request, MultivaluedMap<String,String> params){
    // _uriInfo stays null, so every method takes its servlet branch and reads _params.
    this._request = request;
    this._params = params;
    // This locale is used only for building error responses.
    this._locale = ServletUtil.getLocale(request, params);
  }

  /**
   * Constructor with an explicit locale.
   * @param params - the query parameters
   * @param locale - the locale to use for UI strings
   */
  public SwInvContainerResource(MultivaluedMap<String,String> params,
                                Locale locale) {
    // No request is stored. Methods that read _request, such as the locale lookups, the data
    // constructors and the compression check, need one of the other constructors.
    this._params = params;
    this._locale = locale;
  }

  /**
   * Get the products available in the inventory.
   */
  @GET
  @Path("products")
  public Response getProducts() {

    // Every inventory endpoint except the discovery-tag ones refuses with CODIF2002E while a
    // catalog import runs. The check comes first, so no data object is built and no backend call
    // is made during an import.
    if (CatalogRunningChecker.isCatalogImportRunning()) {
      // For instances created by the JAX-RS runtime, _locale stays Locale.US, because only the
      // servlet-side constructors assign it. Error text for API callers is therefore always in US
      // English.
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    SwInvDataReturn swInvDataReturn;
    // _uriInfo is null only when the instance came from a constructor that takes no UriInfo. In
    // that case the data comes from _request and _params instead of the injected JAX-RS contexts.
    if (_uriInfo == null) {
      swInvDataReturn = new SwInvDataReturn(_request, _params);
    } else {
      swInvDataReturn = new SwInvDataReturn(_uriInfo, _request, _httpHeaders);
    }
    Response response;
    try {
      // A null id asks for the top level, the full product list.
      response = swInvDataReturn.fetchJsonSoftwareInventory(null);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getProducts", se);
      // Every SlmException becomes an error response here rather than propagating. Only unchecked
      // exceptions leave the method.
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Get the releases of a product
   * @param prodId - the id string of the product giving the releases
   */
  @GET
  @Path("product/{id}/releases")
  public Response getReleasesById(@PathParam("id") String prodId) {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    SwInvDataReturn swInvDataReturn;
    if (_uriInfo == null) {
      // Constructor used when called as a servlet (not a REST API) as we get all that we need from the request
      swInvDataReturn = new SwInvDataReturn(_request, _params);
    } else {
      swInvDataReturn = new SwInvDataReturn(_uriInfo, _request, _httpHeaders);
    }
    // 'P' is a char, but adding it to a String concatenates, so product id 12 becomes "P12". The
    // same fetch with null serves /products, so this prefix is what selects the release listing. A
    // null id would yield "Pnull".
    String idstring = 'P' + prodId;
    Response response;
    try {
      response = swInvDataReturn.fetchJsonSoftwareInventory(idstring);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getReleasesById", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Get the instances for a release
   * @param relId - the id string of the release
   */
  @GET
  @Path("release/{id}/instances")
  public Response getInstancesById(@PathParam("id") String relId) {
    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    SwInvDataReturn swInvDataReturn;
    if (_uriInfo == null) {
      // Constructor used when called as a servlet (not a REST API) as we get all that we need from the request
      swInvDataReturn = new SwInvDataReturn(_request, _params);
    } else {
      swInvDataReturn = new SwInvDataReturn(_uriInfo, _request, _httpHeaders);
    }
    // Same scheme with an 'R' prefix: release 2 becomes "R2", which keeps it apart from the "P"
    // ids used for releases of a product.
    String idstring = 'R' + relId;
    Response response;
    try {
      response = swInvDataReturn.fetchJsonSoftwareInventory(idstring);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getInstancesById", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Confirms the selection. API calls hand the whole request to SwInvBundling, and servlet calls
   * pass only the parameters.
   */
  @POST
  @Path("confirm")
  public Response confirm() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;
    try {
      if (_uriInfo != null){
        response = SwInvBundling.confirm(_request);
      } else {
        response = SwInvBundling.confirm(_params);
      }
    } catch (SlmException se) {
      LT.error(CLASSNAME, "confirm", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Set a release as confirmed.
   * @return the response
   */
  @POST
  @Path("confirmRelease")
  public Response confirmRelease() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;
    try {
      if (_uriInfo != null){
        response = SwInvBundling.confirmRelease(_request, RestUtils.getLocale(_httpHeaders));
      } else {
        // The servlet path takes the request's own locale and the API path takes it from the
        // headers. Either way _locale is used only for the error response below.
        response = SwInvBundling.confirmRelease(_params, _request, _request.getLocale());
      }
    } catch (SlmException e) {
      LT.error(CLASSNAME, "confirmRelease", e);
      response = RestUtils.buildErrorResponse(e, _locale);
    }
    return response;
  }

  /**
   * Reassigns the selection. The branch test is inverted compared with confirm, but the split is
   * the same: no UriInfo means parameters.
   */
  @POST
  @Path("reassign")
  public Response reassign() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;
    try {
      if (_uriInfo == null ) {
        response = SwInvBundling.reassign(_params);
      } else {
        response = SwInvBundling.reassign(_request);
      }
    } catch (SlmException se) {
      LT.error(CLASSNAME, "reassign", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

    /**
     * Reassign release instances to a specified product.
     * @return the response
     */
    @POST
    @Path("reassignRelease")
    public Response reassignReleaseInstances() {

      if (CatalogRunningChecker.isCatalogImportRunning()) {
        return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
      }
    Response response;
    try {
      //The backend process uses the locale of the request
      Locale locale = _request.getLocale();
      // Both branches take the locale from the request, not from _locale, so _request must be set
      // even on the params path. The constructor taking only params and a locale leaves it null.
      if (_uriInfo == null) {
        response = SwInvBundling.reassignReleaseInstances(_params, locale);
      } else {
        response = SwInvBundling.reassignReleaseInstances(_request, locale);
      }
    } catch (SlmException se) {
      LT.error(CLASSNAME, "reassignReleaseInstances", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Get the list of target instances for the Custom Bundles Details.
   * @return The list of target instances that can be put in custom bundles
   */
  @GET
  @Path("targetInstances")
  public Response getTargetInstances() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    SwInvDataReturn swInvDataReturn;
    if (_uriInfo == null) {
      // Constructor used when called as a servlet (not a REST API) as we get all that we need from the request
      swInvDataReturn = new SwInvDataReturn(_request, _params);
    } else {
      swInvDataReturn = new SwInvDataReturn(_uriInfo, _request, _httpHeaders);
    }

    Response response;
    try {
      response = swInvDataReturn.fetchJsonTargetInstances();
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getTargetInstances", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }


  /**
   * Get the list of target bundles of instances for the Custom Bundles Details.
   * @return The list of target bundles of instances
   */
  @GET
  @Path("targetBundlesOfInstances")
  public Response getTargetBundlesOfInstances() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    SwInvDataReturn swInvDataReturn;
    if (_uriInfo == null) {
      // Constructor used when called as a servlet (not a REST API) as we get all that we need from the request
      swInvDataReturn = new SwInvDataReturn(_request, _params);
    } else {
      swInvDataReturn = new SwInvDataReturn(_uriInfo, _request, _httpHeaders);
    }

    Response response;
    try {
      response = swInvDataReturn.fetchJsonTargetBundles();
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getTargetBundlesOfInstances", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Get the list of target bundles of releases for the Custom Bundles Details.
   * @return The list of target bundles of releases
   */
  @GET
  @Path("targetBundlesOfReleases")
  public Response getTargetBundlesOfReleases() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    SwInvDataReturn swInvDataReturn;
    if (_uriInfo == null) {
      // Constructor used when called as a servlet (not a REST API) as we get all that we need from the request
      swInvDataReturn = new SwInvDataReturn(_request, _params);
    } else {
      swInvDataReturn = new SwInvDataReturn(_uriInfo, _request, _httpHeaders);
    }

    Response response;
    try {
      response = swInvDataReturn.fetchJsonTargetBundlesOfReleases();
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getTargetBundlesOfReleases", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Includes the selection, with the same request/parameter split as confirm.
   */
  @POST
  @Path("include")
  public Response include() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }

    Response response;
    try {
      if (_uriInfo != null){
        response = SwInvBundling.include(_request);
      } else {
        response = SwInvBundling.include(_params);
      }
    } catch (SlmException se) {
      LT.error(CLASSNAME, "include", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Excludes the selection, with the same request/parameter split as reassign.
   */
  @POST
  @Path("exclude")
  public Response exclude() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;
    try {
      if (_uriInfo == null ) {
        response = SwInvBundling.exclude(_params);
      } else {
        response = SwInvBundling.exclude(_request);
      }
    } catch (SlmException se) {
      LT.error(CLASSNAME, "exclude", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Excludes from the parameters alone. There is no request-based variant.
   */
  @POST
  @Path("excludeForAll")
  public Response excludeForAll() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;
    try {
      // Only _params is read, and only the servlet-side constructors assign it. This endpoint
      // therefore relies on an instance built with query parameters, with no API branch.
      response = SwInvBundling.excludeForAll(_params);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "excludeForAll", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Includes from the parameters alone. There is no request-based variant.
   */
  @POST
  @Path("includeForAll")
  public Response includeForAll() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }

    Response response;
    try {
      response = SwInvBundling.includeForAll(_params);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "includeForAll", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Retrieves all excluded instances
   */
  @GET
  @Path("instancesToIncludeExclude")
  public Response getExcludedInstances() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    SwInvDataReturn swInvDataReturn;
    if (_uriInfo == null) {
        // Constructor used when called as a servlet (not a REST API) as we get all that we need from the request
        swInvDataReturn = new SwInvDataReturn(_request, _params);
      } else {
        swInvDataReturn = new SwInvDataReturn(_uriInfo, _request, _httpHeaders);
      }

    Response response;
    try {
        response = swInvDataReturn.fetchJsonExcludedInstances();
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getExcludedInstances", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Retrieves all excluded releases
   */
  @GET
  @Path("releasesToIncludeExclude")
  public Response getExcludedReleases() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    SwInvDataReturn swInvDataReturn;
    if (_uriInfo == null) {
      // Constructor used when called as a servlet (not a REST API) as we get all that we need from the request
      swInvDataReturn = new SwInvDataReturn(_request, _params);
    } else {
      swInvDataReturn = new SwInvDataReturn(_uriInfo, _request, _httpHeaders);
    }

    Response response;
    try {
      response = swInvDataReturn.fetchJsonExcludedReleases();
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getExcludedReleases", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Suppress the instances
   * @param skipInvalidProdInvs - if we should skip the invalid data
   */
  @POST
  @Path("suppressForAll")
  public Response suppressForAll(boolean skipInvalidProdInvs) {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;

    try {
      // The flag is passed through unchanged. As an unannotated parameter, it is bound from the
      // request body when JAX-RS dispatches here.
      response = SwInvBundling.suppressForAll(_params, skipInvalidProdInvs);
    } catch (SlmException se) {
      // CODUI4037E is an expected refusal for instances on computers representing Kubernetes
      // clusters, so it is logged at debug level only. The client still receives the error
      // response built below.
      if (se.getErrorCode().equals("CODUI4037E")) {
        LT.debug(CLASSNAME, "suppressForAll", "Instances from computers representing kubernetes clusters cannot be processed.");
      } else {
        LT.error(CLASSNAME, "suppressForAll", se);
      }
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Remove suppress from the instances
   */
  @POST
  @Path("unsuppressForAll")
  public Response unsuppressForAll() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;
    try {
      response = SwInvBundling.unsuppressForAll(_params);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "unsuppressForAll", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Get the list of shared instances for the Share Details.
   * @return The list of shared instances
   */
  @GET
  @Path("instanceToShare")
  public Response getSharedInstances() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    SwInvDataReturn swInvDataReturn;
    if (_uriInfo == null) {
      // Constructor used when called as a servlet (not a REST API) as we get all that we need from the request
      swInvDataReturn = new SwInvDataReturn(_request, _params);
    } else {
      swInvDataReturn = new SwInvDataReturn(_uriInfo, _request, _httpHeaders);
    }

    Response response;
    try {
      response = swInvDataReturn.fetchJsonSharedInstances();
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getSharedInstances", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Get the list of custom releases.
   * @return The list of custom bundle releases, for the Bundling Details
   */
  @GET
  @Path("customReleases")
  public Response getCustomReleases() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    SwInvDataReturn swInvDataReturn;
    if (_uriInfo == null) {
      // Constructor used when called as a servlet (not a REST API) as we get all that we need from the request
      swInvDataReturn = new SwInvDataReturn(_request, _params);
    } else {
      swInvDataReturn = new SwInvDataReturn(_uriInfo, _request, _httpHeaders);
    }

    Response response;
    try {
      response = swInvDataReturn.fetchJsonCustomReleases();
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getCustomBudlingsList", se);
      // Errors from the custom-release listing are logged under this method label.
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Set a list of shared instances.
   * @return the response
   */
  @POST
  @Path("share")
  public Response share() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;
    try {
      if (_uriInfo == null) {
        response = SwInvBundling.share(_params);
      } else {
        response = SwInvBundling.share(_request);
      }
    } catch (SlmException e) {
      LT.error(CLASSNAME, "share", e);
      response = RestUtils.buildErrorResponse(e, _locale);
    }
    return response;
  }

  /**
   * Add a custom bundling.
   * @return the response
   */
  @POST
  @Path("customBundling")
  public Response addCustomBundling() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;
    try {
      if (_uriInfo == null) {
        response = SwInvBundling.addCustomBundling(_params);
      } else {
        response = SwInvBundling.addCustomBundling(_request);
      }
    } catch (SlmException e) {
      LT.error(CLASSNAME, "addCustomBundling", e);
      response = RestUtils.buildErrorResponse(e, _locale);
    }
    return response;
  }

  /**
   * Custom reassign of the instances.
   * @param skipInvalid - if we should skip the invalid data
   */
  @POST
  @Path("reassignCustomForAll")
  public Response reassignCustomForAll(boolean skipInvalid) {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;

    try {
      response = SwInvBundling.reassignCustomForAll(_params, skipInvalid);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "reassignCustomForAll", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Reassign the instances.
   * @param skipInvalid - if we should skip the invalid data
   */
  @POST
  @Path("reassignForAll")
  public Response reassignForAll(boolean skipInvalid) {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;

    try {
      response = SwInvBundling.reassignForAll(_params, skipInvalid);
    } catch (SlmException se) {
      // Same handling as suppressForAll: the Kubernetes refusal goes to debug, and every other
      // SlmException goes to error.
      if (se.getErrorCode().equals("CODUI4037E")) {
        LT.debug(CLASSNAME, "reassignForAll", "Instances from computers representing kubernetes clusters cannot be processed.");
      } else {
        LT.error(CLASSNAME, "reassignForAll", se);
      }
      response = RestUtils.buildErrorResponse(se, _locale);

    }
    return response;
  }

  /**
   * Confirm the instances.
   */
  @POST
  @Path("confirmForAll")
  public Response confirmForAll() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;

    try {
      response = SwInvBundling.confirmForAll(_params);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "confirmForAll", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Unconfirm the instances.
   */
  @POST
  @Path("unconfirmForAll")
  public Response unconfirmForAll() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response;

    try {
      response = SwInvBundling.unconfirmForAll(_params);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "unconfirmForAll", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Get the target bundle options for all.
   */
  @GET
  @Path("bundlingOptionsForAll")
  public Response getBundlingOptionsForAll() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    // This always uses the servlet-side constructor, even when _uriInfo is set.
    SwInvDataReturn swInvDataReturn = new SwInvDataReturn(_request, _params);

    Response response;
    try {
      // Passing false selects the non-"all" variant of the bundle options.
      response = swInvDataReturn.fetchJsonTargetBundleOptionsForAll(false);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getBundlingOptionsForAll", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Get all target bundle options for all, gzip-compressed when the client accepts it.
   */
  @GET
  @Path("allBundlingOptionsForAll")
  public Response getAllBundlingOptionsForAll() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    // Clients that accept gzip get SwInvCompressedDataReturn. This method differs from
    // bundlingOptionsForAll only in that choice and in passing true. Both always use the params
    // constructor, whatever _uriInfo holds.
    SwInvDataReturn swInvDataReturn = shouldResponceBeCompressed() ? new SwInvCompressedDataReturn(_request, _params)
                                                                   : new SwInvDataReturn(_request, _params);

    Response response;
    try {
      response = swInvDataReturn.fetchJsonTargetBundleOptionsForAll(true);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getAllBundlingOptionsForAll", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Get the list of target Flexpoint bundles of releases for the Flexpoint Bundles Details.
   * @return A response with the list of target Flexpoint bundles.
   */
  @GET
  @Path("flexpointBundlingOptions")
  public Response getFlexpointBundlingOptions() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }

    SwInvDataReturn swInvDataReturn = new SwInvDataReturn(_request, _params);

    Response response;
    try {
      response = swInvDataReturn.fetchJsonTargetFlexpointBundleOptions();
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getFlexpointBundlingOptions", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Assign instances to Flexpoint bundle.
   */
  @POST
  @Path("assignToFlexpointBundle")
  public Response assignToFlexpointBundle() {

    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }

    Response response;
    try {
      response = SwInvBundling.assignToFlexpointBundle(_params);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "assignToFlexpointBundle", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Adds the discovery tags described by the parameters.
   */
  @POST
  @Path("addDiscoveryTags")
  public Response addDiscoveryTags() {

    // Unlike the other endpoints, the discovery-tag endpoints have no catalog-import check and run
    // even during an import.
    Response response;
    try {
      response = SwInvBundling.addDiscoveryTags(_params);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "addDiscoveryTags", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Removes the discovery tags described by the parameters.
   */
  @POST
  @Path("removeDiscoveryTags")
  public Response removeDiscoveryTags() {

    Response response;
    try {
      response = SwInvBundling.removeDiscoveryTags(_params);
    } catch (SlmException se) {
      LT.error(CLASSNAME, "removeDiscoveryTags", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  /**
   * Lists discovery tags. Like the other tag endpoints, it is served even while a catalog import
   * runs.
   */
  @GET
  @Path("getDiscoveryTags")
  public Response getDiscoveryTags() {

    // This always uses the params constructor, so it needs _request and _params from a
    // servlet-side instance.
    SwInvDataReturn swInvDataReturn = new SwInvDataReturn(_request, _params);

    Response response;
    try {
      response = swInvDataReturn.fetchJsonDiscoveryTags();
    } catch (SlmException se) {
      LT.error(CLASSNAME, "getDiscoveryTags", se);
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    return response;
  }

  // True if any Accept-Encoding header of the request lists gzip
  private boolean shouldResponceBeCompressed() {
    // A request may carry several Accept-Encoding headers. Any single one listing gzip is enough
    // to compress.
    Enumeration<String> headers = _request.getHeaders("Accept-Encoding");
    while (headers.hasMoreElements()) {
      String header = headers.nextElement();
      if (shouldUseCompressionBasedOnHeaderValue(header)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A null header value would fail at split, but getHeaders yields only the values actually
   * present.
   */
  private boolean shouldUseCompressionBasedOnHeaderValue(String header) {
    // For example, "deflate, gzip" splits into "deflate" and " gzip", and the second trims to a
    // match. Matching is exact and case-sensitive, so "gzip;q=1.0" or "GZIP" do not count.
    Stream<String> stream = Arrays.stream(header.split(","));
    return stream.anyMatch(x -> x.trim().equals("gzip"));
  }
}
