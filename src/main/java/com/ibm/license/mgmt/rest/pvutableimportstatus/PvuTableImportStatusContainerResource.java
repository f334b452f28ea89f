/*
 * Serves GET /dashboard/pvutableimportstatus and returns the current PVU table import status as
 * JSON. When JAX-RS injects UriInfo, getPvuTableImportStatus takes the query parameters from it;
 * otherwise it uses the map given to a constructor. It rejects any "format" value other than json,
 * then buildResponse runs GetPvuTableImportStatusAction and serializes the resulting bean with the
 * resource locale. Each SlmException is logged and turned into a localized error Response, so
 * callers always get a Response back.
 */
package com.ibm.license.mgmt.rest.pvutableimportstatus;

import com.ibm.license.mgmt.beans.PvuTableImportStatusBean;
import com.ibm.license.mgmt.core.actions.GetPvuTableImportStatusAction;
import com.ibm.license.mgmt.ui.util.JsonFormatter;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

	@Path("/dashboard/pvutableimportstatus")
	public class PvuTableImportStatusContainerResource {

	  public static final String COPYRIGHT = Copyright.COPYRIGHT;
	  public static final String CLASSNAME = PvuTableImportStatusContainerResource.class.getName();
	  
	  /**
	   * Injected by the container when the runtime creates the resource; if non-null, it takes
	   * precedence over qParams on each GET.
	   */
	  @Context private UriInfo _uriInfo;
	  
	  @Context private HttpHeaders _httpHeaders;
	  	@Context
		HttpServletResponse _response;
	 	/**
	 	 * Holds the query parameters; set by constructors or overwritten from _uriInfo on every
	 	 * GET, and read only for "format".
	 	 */
	 	MultivaluedMap<String, String> qParams;
	  
	  @Context
	    private HttpServletRequest _request;
	  
	  /**
	   * Used for both JSON formatting and error messages; only the request and test constructors
	   * change it from this default.
	   */
	  private Locale _locale = Locale.US;  // replace with logged-in user locale;  
 
	  
	  /**
	   * Takes the locale from the servlet request, so output follows the client's preferred
	   * language.
	   */
	  public PvuTableImportStatusContainerResource(HttpServletRequest request, MultivaluedMap<String, String> params){
	  	qParams = params;
	          _request = request;
	      _locale = request.getLocale();
	      }

	    // Constructor for testing with Locale
	    public PvuTableImportStatusContainerResource(MultivaluedMap<String, String> params, Locale locale)
	    {
	  	qParams = params;
	      _locale = locale;
	    }
	    
	    public PvuTableImportStatusContainerResource(){
	      
	  	  }

	    /**
	     * Keeps the default US locale; parameters come from uriInfo at call time.
	     */
	    public PvuTableImportStatusContainerResource(HttpServletRequest request, HttpHeaders httpHeaders, UriInfo uriInfo){
	  	  this._request= request;
	  	  this._httpHeaders = httpHeaders;
	  	  this._uriInfo = uriInfo;
	  	  
	  }
	  
	    
	  /**
	     * GET /dashboard/pvutableimportstatus                                 
	     * Retrieves the PVU Import Status information
	     * 
	     * @return - JSON-formatted status information
	     */
	    @GET
	    @Produces(MediaType.APPLICATION_JSON)
	    public Response getPvuTableImportStatus() {
	      final String METHOD = "getPvuTableImportStatus";
	      LT.enter(CLASSNAME, METHOD);
	      Response response = null;
	      try {
	      if ( _uriInfo != null ) {
	      	qParams = _uriInfo.getQueryParameters();
	      }
	      String format = qParams.getFirst("format");
	      // A missing format means JSON, and the match ignores case, so "JSON" passes while "xml"
	      // is rejected with code CODIF2017E naming the parameter and value.
	      if ( (format != null) && (format.equalsIgnoreCase("json") == false) ) {
	        LT.error(CLASSNAME, METHOD, "Invalid format '" + format + "' was received. Valid format is 'json')"); 
	        throw new BadRequestException("CODIF2017E", new Object[]{"format", format});
	      }
	      response = buildResponse();
	      } catch(SlmException se) {
	      	LT.error(CLASSNAME, METHOD, se);
	      	response = RestUtils.buildErrorResponse(se, _locale);
	      }
	      LT.exit(CLASSNAME, METHOD);
	      return response;
	    }
	    
	   
	    /**
	     * Answers the request and returns the JSON-formatted PVU Table Import Status Information.
	     *
	     * @return - JSON-formatted response.
	     * @throws SlmException 
	     */
	    private Response buildResponse() throws SlmException {
	        GetPvuTableImportStatusAction action = new GetPvuTableImportStatusAction();
	        action.execute();
	        PvuTableImportStatusBean pvuTableImportStatus = action.getPvuTableImportStatusBean();
	        Locale locale = _locale;
	        // The bean's map form is serialized with the resource locale, so locale-sensitive
	        // values follow _locale.
	        String jsonResponse = JsonFormatter.toJson(locale, pvuTableImportStatus.toJsonReadyMap(null));
	        Response.ResponseBuilder builder = Response.ok(jsonResponse);
	        return builder.build();
	     
	    }

	}
