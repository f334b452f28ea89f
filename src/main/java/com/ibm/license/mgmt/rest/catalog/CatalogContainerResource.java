package com.ibm.license.mgmt.rest.catalog;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.core.actions.catalog.GetPartNumbersAction;
import com.ibm.license.mgmt.core.actions.catalog.SetPartNumbersAction;
import com.ibm.license.mgmt.core.actions.rest.RestSUAUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;
import com.ibm.license.mgmt.util.synchronization.CatalogRunningChecker;

import java.util.HashSet;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Handles the GET and PUT requests for the catalog service
 */
@Path("/catalog")
public class CatalogContainerResource {

  public static final String COPYRIGHT = Copyright.COPYRIGHT;

  public static final String CLASSNAME = CatalogContainerResource.class.getName();

  @Context
  private UriInfo uriInfo;

  @Context
  HttpServletResponse _response;

  /**
   * Set by the two-argument constructor, or replaced from the request's query string when uriInfo
   * is injected.
   */
  MultivaluedMap<String, String> qParams;

  private Locale _locale = Locale.US;

  /**
   * Default constructor, used by the JAX-RS runtime
   */
  public CatalogContainerResource() {
  }

  /**
   * Constructor taking the request and the query parameters directly
   * 
   * @param request the <em>HTTP servlet request</em> object
   * @param params query parameters
   */
  public CatalogContainerResource(HttpServletRequest request, MultivaluedMap<String, String> params) {
    this.qParams = params;
    // The locale is used only to build localized error responses.
    _locale = request.getLocale();
  }

  /**
   * Returns the custom part numbers set by the end user for a certain product, metric, and computer group
   * This request accepts query parameters: product-id, metric-id, computer-group-id
   * 
   * @return response to the GET request
   */
  @GET
  @Path("part-numbers")
  public Response getPartNumbers() {
    LT.enter(CLASSNAME, "getPartNumbers");
    Response response = null;
    // uriInfo is injected only when the runtime creates the resource. An instance built with the
    // two-argument constructor keeps the parameters it was given.
    if (uriInfo != null) {
      qParams = uriInfo.getQueryParameters();
    }
    // Any SlmException from validation or the action becomes an error response in the request
    // locale. Other exceptions are not caught here.
    try {
      long productId = RestSUAUtils.validateLongValue(qParams.getFirst("product-id"));
      short metricId = RestSUAUtils.validateShortValue(qParams.getFirst("metric-id"));
      long computerGroupId = RestSUAUtils.validateLongValue(qParams.getFirst("computer-group-id"));
      // validation passed, call action
      GetPartNumbersAction action = new GetPartNumbersAction(productId, metricId, computerGroupId);
      action.executeWithChosenIsolationLevel(1); // Low isolation level
      // JSON_STRING = "{ custom-part-numbers: "", part-numbers:[], matched-part-numbers:[] }"
      JSONObject json = new JSONObject();
      json.put("custom-part-numbers", action.getCustomPartNumbersText());
      json.put("part-numbers", action.getAllPartNumbers());
      json.put("matched-part-numbers", action.getMatchedPartNumbers());
      response = Response.ok(json).build();
    } catch (SlmException se) {
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    LT.exit(CLASSNAME, "getPartNumbers");
    return response;
  }

  /**
   * Sets the custom part numbers for a certain product, metric, and computer group
   * This request accepts query parameters: product-id, metric-id, computer-group-id, part-numbers
   * 
   * @return response to the PUT request
   */
  @PUT
  @Path("part-numbers")
  public Response setPartNumbers() {
    LT.enter(CLASSNAME, "setPartNumbers");
    // first check if the importCatalog is running
    if (CatalogRunningChecker.isCatalogImportRunning()) {
      return RestUtils.buildErrorResponse("CODIF2002E", _locale, null);
    }
    Response response = null;
    if (uriInfo != null) {
      qParams = uriInfo.getQueryParameters();
    }
    String partNumbers = qParams.getFirst("part-numbers");
    if (partNumbers != null) {
      // Each plus sign becomes a space before validation. For example, "P1+,P2" is checked as "P1
      // ,P2" and passes after trimming, while "P1+P2" becomes "P1 P2" and is rejected.
      partNumbers = partNumbers.replaceAll("\\+", " ");
    }
    try {
      long productId = RestSUAUtils.validateLongValue(qParams.getFirst("product-id"));
      short metricId = RestSUAUtils.validateShortValue(qParams.getFirst("metric-id"));
      long computerGroupId = RestSUAUtils.validateLongValue(qParams.getFirst("computer-group-id"));
      // A null or blank value passes validation unchanged and reaches the action as is.
      validatePartNumbers(partNumbers);
      // validation passed, call action
      SetPartNumbersAction action = new SetPartNumbersAction(productId, metricId, computerGroupId, partNumbers);
      action.execute();
      // JSON_STRING = "{ part-numbers:[], matched-part-numbers:[] }"
      JSONObject json = new JSONObject();
      json.put("part-numbers", action.getResponseAllPartNumbers());
      json.put("matched-part-numbers", action.getResponseMatchedPartNumbers());
      response = Response.ok(json).build();
    } catch (SlmException se) {
      response = RestUtils.buildErrorResponse(se, _locale);
    }
    LT.exit(CLASSNAME, "setPartNumbers");
    return response;
  }

  /**
   * Checks that every comma-separated part number consists of word characters only,
   * is at most 100 characters long and is not repeated.
   */
  private void validatePartNumbers(String partNumbers) throws BadRequestException {
    LT.enter(CLASSNAME, "validatePartNumbers");
    HashSet<String> duplicates = new HashSet<String>();
    // Null or blank input skips every check.
    if (partNumbers != null && partNumbers.trim().length() > 0) {
      // split drops trailing empty strings, so "A,B," passes, but "A,,B" fails because its empty
      // middle entry does not match \w+.
      for (String partNumber : partNumbers.split(",")) {
        // Each entry is trimmed, then must contain only letters, digits or underscores and be at
        // most 100 characters. Duplicates are compared after trimming and are case-sensitive, so
        // "A, A" is rejected but "A,a" is not. The error carries the untrimmed entry.
        if (!partNumber.trim().matches("\\w+") || partNumber.trim().length() > 100 || !duplicates.add(partNumber.trim())) {
          throw new BadRequestException("CODIF8164E", new Object[] { partNumber });
        }
      }
    }
    LT.exit(CLASSNAME, "validatePartNumbers");
  }
}
