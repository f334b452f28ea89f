/*
 * Serves the /swinstances REST resource, which lists software instances and applies bulk updates
 * to them. A GET reads the query-string filters into a RequestParametersBean and counts the
 * matches. It clamps the optional Range header to that count and returns a streaming body that
 * fetches the matches in windows and writes them as one XML document or one JSON array. A PUT
 * reads an XML or JSON body in batches of at most MAX_REQUEST_UPDATE_SIZE instances and sends each
 * batch through rebundle, confirm and exclude actions in that order. It merges the per-batch
 * Results into one response. Both paths read the injected request and headers fields, which the
 * two-argument constructor fills for callers outside JAX-RS.
 */
package com.ibm.license.mgmt.rest.swinstances;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.beans.rest.RequestParametersBean;
import com.ibm.license.mgmt.core.actions.IsImportRunningAction;
import com.ibm.license.mgmt.core.actions.bundle.ConfirmMultipleSoftwareInstancesAction;
import com.ibm.license.mgmt.core.actions.bundle.ExcludeMultipleSoftwareInstancesAction;
import com.ibm.license.mgmt.core.actions.bundle.RebundleMultipleSoftwareInstancesAction;
import com.ibm.license.mgmt.core.actions.swinv.GetSoftwareInstancesAction;
import com.ibm.license.mgmt.core.actions.swinv.GetSoftwareInstancesCountAction;
import com.ibm.license.mgmt.entities.Result;
import com.ibm.license.mgmt.entities.SoftwareInstance;
import com.ibm.license.mgmt.entities.SoftwareInstanceCollection;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.RequestedRangeTooLargeException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.Range;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

@Path("/swinstances")
public class SoftwareInstanceContainerResource {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String REQUEST_PARAM_COMPONENT_ID = "componentId";
	private static final String REQUEST_PARAM_COMPONENT_GUID = "componentGuid";
	private static final String REQUEST_PARAM_COMPONENT_NAME = "componentName";
	private static final String REQUEST_PARAM_COMPONENT_VENDOR = "componentVendor";
	private static final String REQUEST_PARAM_PRODUCT_ID = "productId";
	private static final String REQUEST_PARAM_PRODUCT_GUID = "productGuid";
	private static final String REQUEST_PARAM_PRODUCT_NAME = "productName";
	private static final String REQUEST_PARAM_PRODUCT_VENDOR = "productVendor";
	private static final String REQUEST_PARAM_CONFIRMED = "confirmed";
	private static final String REQUEST_PARAM_COMPLEX_COMPONENT = "complexComponent";
	private static final String REQUEST_PARAM_CURRENT = "onlyCurrent";	 
	
	/**
	 * Whitelist checked by getParamsFromRequest: a query parameter whose name is not listed here
	 * fails the request. "token" is accepted but is not copied into the parameters bean.
	 */
	private static final String[] ALL_PARAMS = { "token", 
		    REQUEST_PARAM_COMPONENT_ID, 
			REQUEST_PARAM_COMPONENT_GUID,
			REQUEST_PARAM_COMPONENT_NAME,
			REQUEST_PARAM_COMPONENT_VENDOR,			
			REQUEST_PARAM_PRODUCT_ID, 
			REQUEST_PARAM_PRODUCT_GUID, 
			REQUEST_PARAM_PRODUCT_NAME,
			REQUEST_PARAM_PRODUCT_VENDOR,
			REQUEST_PARAM_CONFIRMED,
			REQUEST_PARAM_COMPLEX_COMPONENT,
			REQUEST_PARAM_CURRENT };
	
	private static final String CLASS_NAME = SoftwareInstanceContainerResource.class.getName();

	private static Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
	
	/**
	 * Window size for the streaming GET outputs. Each findRange call covers start to at most start
	 * plus this value, and the next window begins one past the previous end.
	 */
	private static final int MAX_REQUEST_GET_SIZE = 100000;
	
	/**
	 * Upper bound on how many instances one PUT batch parses and passes to update before the next
	 * batch is read.
	 */
	private static final int MAX_REQUEST_UPDATE_SIZE = 50000;
	
	@Context
	private UriInfo uriInfo;

	@Context
	private HttpServletRequest request;
	
	@Context
	private HttpServletResponse response;

	@Context
	private HttpHeaders headers;
		
	/**
	 * Error responses are always built for this fixed locale, not the caller's.
	 */
	private Locale locale = Locale.US;
	
	MultivaluedMap<String,String> qParams = null;
	
	private SoftwareInstanceJSONConverter converter = new SoftwareInstanceJSONConverter();
	
	private ResultJSONConverter skipConverter = new ResultJSONConverter();
	
	public SoftwareInstanceContainerResource() {
		super();
	}
	
	/**
	 * For direct callers: the parameter map stands in for the HTTP headers, so Range, overwrite
	 * and USER_ID are looked up in it. uriInfo and response stay null on this path.
	 */
	public SoftwareInstanceContainerResource(HttpServletRequest req, MultivaluedMap<String,String> params) {
		super();
		this.request = req;
		this.headers = new HttpHeaderFromMultivaluedMap(params);
	}
	
	/**
	 * Minimal HttpHeaders adapter over a parameter map. Only getRequestHeader, getRequestHeaders
	 * and getMediaType return values, and every other accessor returns null. getRequestHeader
	 * yields null when no map was given.
	 */
	private class HttpHeaderFromMultivaluedMap implements HttpHeaders {
		MultivaluedMap<String, String> params = null;
		HttpHeaderFromMultivaluedMap(MultivaluedMap<String,String> params) {
			this.params = params;
		}
		
		@Override
		public List<Locale> getAcceptableLanguages() {
			return null;
		}

		@Override
		public List<MediaType> getAcceptableMediaTypes() {
			return null;
		}

		@Override
		public Map<String, Cookie> getCookies() {
			return null;
		}

		@Override
		public Locale getLanguage() {
			return null;
		}

		@Override
		public MediaType getMediaType() {
			return new MediaType(MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON);
		}

		@Override
		public List<String> getRequestHeader(String name) {
			return params != null? params.get(name) : null;
		}

		@Override
		public MultivaluedMap<String, String> getRequestHeaders() {
			return params;
		}
	
	}
		
	//JAX-RS framework
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response getSoftwareInstances() {
		return getSoftwareInstancesGeneric();
	} 
	
	/**
	 * Validates the Range, counts the matches, clamps the range to the count and returns a
	 * streaming body. No instance is read until the container calls write. Example with 50
	 * matches: Range 10-100 gives positions 10..49, and Range 60-70 collapses to 49..49, so the
	 * last item is returned rather than an error.
	 */
	protected Response getSoftwareInstancesGeneric() {
		Response response;
		try {
			RequestParametersBean parameters = getParamsFromRequest(request);
			Range range = RestUtils.extractRange(headers);
			if (range != null) {
				// Rejects a negative start or start > end before any database work is done.
				this.validate(range.getStart(), range.getEnd());
			}
			int totalCount = count(parameters);			
			
			// if there are no SIs to return, give an appropriate message
			if (totalCount < 1) {
				// With no matches the reply is an empty array or an empty root element, and no
				// Content-Range header is added.
				return Response.ok(new SoftwareInstanceContainerResource.DefaultEmptyOutput(headers)).build();
			}
			
			// populate startPosition and endPosition with the default values, in case that request header 'Range' is missing  
			int tempStart = 0;
			// Positions are zero-based and inclusive, so the default range covers every match.
			int tempEnd = totalCount - 1;
			
			if (range != null) {
				if (range.getStart() < tempEnd) {
					tempStart = range.getStart();
				} else {
					tempStart = tempEnd;
				}	    		
				if (range.getEnd() < tempEnd) {
					tempEnd = range.getEnd();
				}
			}
			
			// This placeholder builder is replaced in both branches below.
			Response.ResponseBuilder builder = Response.ok(new SoftwareInstanceContainerResource.DefaultEmptyOutput(headers));		
			final int startPosition = tempStart;
			final int endPosition = tempEnd;
			if (RestUtils.ifGenerateJsonResponse(headers)) {			
				builder = Response.ok(
						 new SoftwareInstancesJSONStreamingOutput(converter, 
																  parameters, 
																  startPosition, endPosition));
			} else {			
				// JAXB_FRAGMENT stops the marshaller from writing an XML declaration for each
				// element. The streaming output writes one declaration and root element itself and
				// marshals each instance inside it.
				JAXBContext context = JAXBContext.newInstance(SoftwareInstance.class);
				Marshaller marshaller = context.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

				builder = Response.ok(
						 new SoftwareInstancesXMLStreamingOutput(marshaller, 
																 parameters, 
																 startPosition, endPosition));				
			}
			
			// Content-Range reports the clamped positions and the full count, not the values the
			// client asked for.
			RestUtils.addContentRangeHeader(builder, new Range(startPosition, endPosition), totalCount);	
			
			response = builder.build();
		} catch (JAXBException e) {
			LT.error("getSoftwareInstancesGeneric", e);
			// A JAXB setup failure is reported as a bad request, keeping the original stack trace.
			SlmException se = new BadRequestException("CODDB3013E", null); //$NON-NLS-1$
			se.setStackTrace(e.getStackTrace());
			response = RestUtils.buildErrorResponse(se, locale);		
		} catch (SlmException se) {
			LT.error("getSoftwareInstancesGeneric", se);
			response = RestUtils.buildErrorResponse(se, locale);		
		} 
		return response;
	}
		
	@PUT
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public Response updateSoftwareInstancesXML(InputStream is) {		
		Response response = null;
		Result result = null;				
	
		response = Response.ok().build();
	
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// no DTDs or external entities in the request body
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLEventReader reader;
		try {
			reader = factory.createXMLEventReader(is);

			// The overwrite flag and USER_ID header are read once and apply to every batch.
			boolean overwriteAll = RestUtils.extractOverwrite(headers);
			Long userId = RestUtils.extractLongValue(headers, "USER_ID");
	
			//Read the root element and the beginning element
			SoftwareInstanceCollection.readBeginingOfXML(reader);
	
			//Read collection of SoftwareInstance
			JAXBContext context = JAXBContext.newInstance(SoftwareInstance.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();	

			List<SoftwareInstance> instances = SoftwareInstance.getInstancesFromXML(unmarshaller, reader, MAX_REQUEST_UPDATE_SIZE);
			result = update(instances, overwriteAll, userId);
			while(instances.size() > 0) {				
				instances = SoftwareInstance.getInstancesFromXML(unmarshaller, reader, MAX_REQUEST_UPDATE_SIZE);
				if(instances.size() > 0) {
					// Later batches are merged into the first batch's Result. That Result is
					// non-null here because the loop only runs after a non-empty first batch.
					result.addAll(update(instances, overwriteAll, userId).getInstances());
				}
			}		

			response = generateResponseForUpdate(result);
		} catch (XMLStreamException e) {
			LT.error(CLASS_NAME, "updateSoftwareInstancesXML", e);
			SlmException se = new BadRequestException("CODIF2017E", null); //$NON-NLS-1$
			se.setStackTrace(e.getStackTrace());			
			response = RestUtils.buildErrorResponse(se, locale);			
		} catch (JAXBException e) {
			LT.error(CLASS_NAME, "updateSoftwareInstancesXML", e);
			SlmException se = new BadRequestException("CODIF2017E", null); //$NON-NLS-1$
			se.setStackTrace(e.getStackTrace());			
			response = RestUtils.buildErrorResponse(se, locale);			
		} catch (SlmException e) {
			LT.error(CLASS_NAME, "updateSoftwareInstancesXML", e);
			response = RestUtils.buildErrorResponse(e, locale);	
		}	
			
		return response;
	}
	
	/**
	 * Returns 204 when nothing was updated, meaning a null Result or one with no instances.
	 * Otherwise the Result is sent as JSON through skipConverter when the headers ask for JSON,
	 * and as the entity itself otherwise.
	 */
	private Response generateResponseForUpdate(Result result) {
		Response response;
		if (result == null || result.getInstances().size() == 0) {
			response = Response.noContent().build();
		} else {
			Response.ResponseBuilder builder;
			if (RestUtils.ifGenerateJsonResponse(headers)) {				
				builder = Response.ok(skipConverter.beanToJSONObject(result));
			} else {			
				builder = Response.ok(result);
			}
			response = builder.build();
		}
		
		return response;
	}
	
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateSoftwareInstancesJSON(InputStream is) {
		Response response = null;
		Result result = null;
	
		response = Response.ok().build();

		try {			
			Scanner s = new Scanner(is);
			// The delimiter matches the "}, {" boundary between adjacent objects. Each token is
			// therefore one object missing its outer braces, and getInstancesFromJSON puts them
			// back.
			s.useDelimiter("\\}\\s*,\\s*\\{");

			boolean overwriteAll = RestUtils.extractOverwrite(headers);
			Long userId = RestUtils.extractLongValue(headers, "USER_ID");
			
			List<SoftwareInstance> instances = getInstancesFromJSON(s, MAX_REQUEST_UPDATE_SIZE);
			result = update(instances, overwriteAll, userId);					
			while(instances.size() > 0) {				
				instances = getInstancesFromJSON(s, MAX_REQUEST_UPDATE_SIZE);
				if(instances.size() > 0) {					
					result.addAll(update(instances, overwriteAll, userId).getInstances());
				}
			}     	
		
			response = generateResponseForUpdate(result);
		} catch (SlmException e) {
			LT.error(CLASS_NAME, "updateSoftwareInstancesJSON", e);
			response = RestUtils.buildErrorResponse(e, locale);			
		} catch (IOException e) {
			LT.error(CLASS_NAME, "updateSoftwareInstancesJSON", e);
			SlmException se = new BadRequestException("CODIF2017E", null); //$NON-NLS-1$
			se.setStackTrace(e.getStackTrace());			
			response = RestUtils.buildErrorResponse(se, locale);			
		}

		return response;
	}

	/**
	 * Body used when there is nothing to stream. The JSON or XML choice is made from the stored
	 * headers when write runs.
	 */
	private static class DefaultEmptyOutput implements StreamingOutput {
		HttpHeaders head;
		DefaultEmptyOutput(HttpHeaders head) {
			super();
			this.head = head;
		}

		public void write(OutputStream os) throws IOException {
			BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(os);			
			if (RestUtils.ifGenerateJsonResponse(this.head)) {		
				bos.write("[".getBytes(DEFAULT_CHARSET));
				bos.write("]".getBytes(DEFAULT_CHARSET));						
			} else {
				bos.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<SoftwareInstances>\n".getBytes(DEFAULT_CHARSET));  //$NON-NLS-1$

				bos.write("</SoftwareInstances>".getBytes(DEFAULT_CHARSET));
			}														        	        
	        bos.flush();
		}
        finally {
        	if(bos != null) {
        		bos.close();
        	}
        }
		}
	}
	
	/**
	 * Counts the matches for the filters. The count sets the default end position and the total in
	 * the Content-Range header.
	 */
	private static int count(RequestParametersBean params) throws SlmException {
		GetSoftwareInstancesCountAction action = new GetSoftwareInstancesCountAction(params);
		action.executeWithChosenIsolationLevel(1);
		return action.getCount();
	}
	
	
	/**
	 * Fetches the matching instances between two positions. Each streaming window calls it once.
	 */
	private static List<SoftwareInstance> findRange (int start, int end, RequestParametersBean params) throws SlmException {
		GetSoftwareInstancesAction action = new GetSoftwareInstancesAction(start, end, params);
		action.executeWithChosenIsolationLevel(1);
		return action.getInstances();
	}
		
	// returns null when there is nothing to update
	private Result update(List<SoftwareInstance> softwareInstances, boolean overwriteAll, Long userId)
			throws SlmException {
		Result result = null;
		LT.enter(CLASS_NAME, "update");		
		
		if (softwareInstances != null && !softwareInstances.isEmpty()) {
			
			result = new Result();
			
			IsImportRunningAction runningAction = new IsImportRunningAction(true);
			runningAction.executeWithChosenIsolationLevel(1);
			
			RebundleMultipleSoftwareInstancesAction rebundleAction = new RebundleMultipleSoftwareInstancesAction();
			rebundleAction.setSoftwareInstances(softwareInstances);
			rebundleAction.setResult(result);
			rebundleAction.setUserId(userId);
			rebundleAction.setOverwriteAll(overwriteAll);
			rebundleAction.execute();
			
			runningAction.executeWithChosenIsolationLevel(1);
			
			ConfirmMultipleSoftwareInstancesAction confirmAction = new ConfirmMultipleSoftwareInstancesAction();
			confirmAction.setSoftwareInstances(softwareInstances);
			confirmAction.setUserId(userId);
			confirmAction.setResult(result);
			confirmAction.setOverwriteAll(overwriteAll);
			confirmAction.execute();
						
			runningAction.executeWithChosenIsolationLevel(1);
			
			ExcludeMultipleSoftwareInstancesAction excludeAction = new ExcludeMultipleSoftwareInstancesAction(softwareInstances, overwriteAll, result, userId);
			excludeAction.execute();	
			
			LT.exit(CLASS_NAME, "update");
			return result;
		}
		
		return null;
	}
	
	/**
	 * Reads Scanner tokens until input runs out or maxCount objects are collected. The scanner is
	 * left in place for the next batch. Example: [{"a":1},{"b":2}] gives tokens [{"a":1 and
	 * "b":2}]. Stripping the bracket and adding the missing brace gives {"a":1} and {"b":2}.
	 */
	private List<SoftwareInstance> getInstancesFromJSON(Scanner scanner, int maxCount) throws IOException {
		List<SoftwareInstance> result = new ArrayList<SoftwareInstance>(maxCount);
		JSONObject jsonObject;
		String strObj;
		SoftwareInstance si;
		while (scanner.hasNext()) {
			strObj = scanner.next().trim();
			// Only the first token carries the array's opening bracket and only the last carries
			// its closing one, and both are removed before the brace checks.
			if (strObj.startsWith("[")) {
				strObj = strObj.substring(1);
			}
			if (strObj.endsWith("]")) {
				strObj = strObj.substring(0, strObj.length()-1);
			}
			if (!strObj.startsWith("{")) {
				strObj = "{" + strObj;
			}
			if (!strObj.endsWith("}")) {
				strObj = strObj + "}";
			}
			jsonObject = JSONObject.parse(strObj);			
			si = converter.jsonObjectToBean(jsonObject);
			result.add(si);
			if (result.size() >= maxCount) {
				break;
			}
		}
		return result;
	}

	/**
	 * Fails on the first query parameter not found in ALL_PARAMS. It then reads every filter as
	 * optional, passing false for each. The name and vendor filters are escaped for a LIKE match,
	 * and absent parameters go into the bean as they come back from RestUtils.
	 */
	private RequestParametersBean getParamsFromRequest(HttpServletRequest request) throws SlmException {
		Enumeration<String> enu = request.getParameterNames();
		String paramName;
		while (enu.hasMoreElements()) {
			paramName = enu.nextElement();
			boolean found = false;
			for (String param : ALL_PARAMS) {
				if (param.equals(paramName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw new BadRequestException("CODIF2017E", new Object[]{"Unknown parameter", paramName});
			}
		}
		
		
		Long componentId = RestUtils.getAndValidateIdValue(request.getParameter(REQUEST_PARAM_COMPONENT_ID), false, REQUEST_PARAM_COMPONENT_ID);
		Long productId = RestUtils.getAndValidateIdValue(request.getParameter(REQUEST_PARAM_PRODUCT_ID), false, REQUEST_PARAM_PRODUCT_ID);
		String productGuid  = RestUtils.getAndValidateStringValue(request.getParameter(REQUEST_PARAM_PRODUCT_GUID), false, REQUEST_PARAM_PRODUCT_GUID);
		String componentGuid  = RestUtils.getAndValidateStringValue(request.getParameter(REQUEST_PARAM_COMPONENT_GUID), false, REQUEST_PARAM_COMPONENT_GUID);
		Boolean confirmed = RestUtils.getAndValidateBooleanValue(request.getParameter(REQUEST_PARAM_CONFIRMED), false, REQUEST_PARAM_CONFIRMED);
		Boolean complexComponent = RestUtils.getAndValidateBooleanValue(request.getParameter(REQUEST_PARAM_COMPLEX_COMPONENT), false, REQUEST_PARAM_COMPLEX_COMPONENT);
		
		String componentName = RestUtils.getAndValidateStringValue(request.getParameter(REQUEST_PARAM_COMPONENT_NAME), false, REQUEST_PARAM_COMPONENT_NAME);
		componentName = RestUtils.getLikeEscapedString(componentName);
		
		String componentVendor = RestUtils.getAndValidateStringValue(request.getParameter(REQUEST_PARAM_COMPONENT_VENDOR), false, REQUEST_PARAM_COMPONENT_VENDOR);
		componentVendor = RestUtils.getLikeEscapedString(componentVendor);
		
		String productName = RestUtils.getAndValidateStringValue(request.getParameter(REQUEST_PARAM_PRODUCT_NAME), false, REQUEST_PARAM_PRODUCT_NAME);
		productName = RestUtils.getLikeEscapedString(productName);
		
		String productVendor = RestUtils.getAndValidateStringValue(request.getParameter(REQUEST_PARAM_PRODUCT_VENDOR), false, REQUEST_PARAM_PRODUCT_VENDOR);
		productVendor = RestUtils.getLikeEscapedString(productVendor);
		
		Boolean currentInstances = RestUtils.getAndValidateBooleanValue(request.getParameter(REQUEST_PARAM_CURRENT), false, REQUEST_PARAM_CURRENT);
		
		
		RequestParametersBean result = new RequestParametersBean(componentId, productId, confirmed, complexComponent, componentName, productName, productGuid, componentGuid, 
				componentVendor, productVendor, currentInstances);
		
		return result;
	}
	
	/**
	 * Range rules: start must not be negative and must not exceed end. For example, 5-3 fails with
	 * CODDB2021E. An end past the match count is allowed, since the caller clamps it later.
	 */
	private void validate(int start, int end) throws RequestedRangeTooLargeException, BadRequestException {
		if (start < 0) {
			BadRequestException e = new BadRequestException("CODDB2020E", new Object[]{"0"}); //$NON-NLS-1$
			LT.error(CLASS_NAME, "validate", e); 
			throw e; 
		}

		if (start > end) {
			BadRequestException e = new BadRequestException("CODDB2021E", new Object[]{String.valueOf(start), String.valueOf(end)}); 
			LT.error(CLASS_NAME, "validate", e); 
			throw e; 
		}
	}
	
	/**
	 * Writes the selected positions as one XML document. It fetches them window by window so that
	 * at most one window of instances is held in memory at a time.
	 */
	private static class SoftwareInstancesXMLStreamingOutput implements StreamingOutput {
    	private static final String CLASS_NAME = SoftwareInstancesXMLStreamingOutput.class.getName();
		private Marshaller marshaller;
		private RequestParametersBean parameters;
		private int startPosition;
		private int endPosition; 
		
		SoftwareInstancesXMLStreamingOutput(Marshaller marshaller, 
										    RequestParametersBean parameters, 
										    int startPosition, int endPosition) {
			super();
			
			this.marshaller = marshaller;							
			
			this.parameters = parameters;
			this.startPosition = startPosition;
			this.endPosition = endPosition;
		}
		
	    public void write(OutputStream os) throws IOException {
	    	BufferedOutputStream bos = null;
	        try {
	        	bos = new BufferedOutputStream(os);
	        	List<SoftwareInstance> instances = null;
	        	int start = startPosition;
	        	// Example for positions 0..250000: the windows are 0-100000, 100001-200000 and
	        	// 200001-250000, and the loop ends when start passes endPosition.
	        	int end = start + MAX_REQUEST_GET_SIZE > endPosition ? endPosition : start + MAX_REQUEST_GET_SIZE;
	        	        	
	        	bos.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<SoftwareInstances>\n".getBytes(DEFAULT_CHARSET));  //$NON-NLS-1$
	        	while (start <= endPosition) {
	        		instances = findRange(start, end, parameters);
	        		for (SoftwareInstance si : instances) {
	        			marshaller.marshal(si, bos);
	        		}
	        		// Flushing after each window sends the output so far before the next database
	        		// fetch.
	        		bos.flush();
	        		start = end + 1;
	        		end = end + MAX_REQUEST_GET_SIZE > endPosition ? endPosition : end + MAX_REQUEST_GET_SIZE;
	        	}
	        	bos.write("</SoftwareInstances>".getBytes(DEFAULT_CHARSET));   //$NON-NLS-1$
	        	bos.flush();
	    	} catch (JAXBException e) {
				LT.error(CLASS_NAME, "write", e);				
				// write may only throw IOException, so marshalling and action failures are
				// wrapped.
				throw new IOException("CODDB3013E", e); //$NON-NLS-1$
			} catch (SlmException e) {
				LT.error(CLASS_NAME, "write", e);
				throw new IOException(e.getMessage(), e);
			}
	        finally {
	        	if(bos != null) {
	        		bos.close();
	        	}
	        }
	    }
	}
	
	/**
	 * JSON counterpart of the XML streaming output, using the same windowing. It writes the
	 * instances as one array, converting each through converter.
	 */
	private static class SoftwareInstancesJSONStreamingOutput implements StreamingOutput {
    	private static final String CLASS_NAME = SoftwareInstancesJSONStreamingOutput.class.getName();
		private SoftwareInstanceJSONConverter converter;
		private RequestParametersBean parameters;
		private int startPosition;
		private int endPosition; 
		
		SoftwareInstancesJSONStreamingOutput(SoftwareInstanceJSONConverter converter, 
										 RequestParametersBean parameters, 
										 int startPosition, int endPosition) {
			super();
			this.converter = converter;
			this.parameters = parameters;
			this.startPosition = startPosition;
			this.endPosition = endPosition;
		}
		
	    public void write(OutputStream os) throws IOException {
	    	BufferedOutputStream bos = null;
	        try {
	        	bos = new BufferedOutputStream(os);
	        	List<SoftwareInstance> instances = null;
	        	int start = startPosition;
	        	int end = start + MAX_REQUEST_GET_SIZE > endPosition ? endPosition : start + MAX_REQUEST_GET_SIZE;
	        	
		        
	        	// The isFirst flag is kept across windows, so a comma comes before every element
	        	// but the first, including at window boundaries.
	        	boolean isFirst = true;
	        	
	        	bos.write("[".getBytes(DEFAULT_CHARSET));
	        	while (start <= endPosition) {
	        		instances = findRange(start, end, parameters);
	        		for (SoftwareInstance si : instances) {
	        			if (!isFirst) {
		        			bos.write(",\n".getBytes(DEFAULT_CHARSET));	        			
		        		}
	        			JSONObject jsonObj = converter.beanToJSONObject(si);
	        			bos.write(jsonObj.toString().getBytes(DEFAULT_CHARSET));
	        			isFirst = false;
	        		}
	        		bos.flush();
	        		start = end + 1;
	        		end = end + MAX_REQUEST_GET_SIZE > endPosition ? endPosition : end + MAX_REQUEST_GET_SIZE;
	    			
	        	}
	        	bos.write("]".getBytes(DEFAULT_CHARSET));
	        	bos.flush();
	    	} catch (SlmException e) {
				LT.error(CLASS_NAME, "write", e);
				// Action failures are wrapped because write may only throw IOException. The stream
				// is still closed in the finally block.
				throw new IOException(e.getMessage(), e);
			}
	        finally {
	        	if(bos != null) {
	        		bos.close();
	        	}
	        }
	    }
	}

}
