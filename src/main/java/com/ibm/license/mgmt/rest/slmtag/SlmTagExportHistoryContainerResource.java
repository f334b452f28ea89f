/*
 * Serves a POST endpoint that returns the export history as a ZIP file holding a single CSV entry.
 * getExportHistory reads parameters from a multipart form or the query string and authenticates
 * the caller. It then builds a filter from dates, criteria, columns, computer id and computer
 * group, and counts the matching rows. The returned ExportHistoryStreamingOutput writes the ZIP
 * only when the container streams the response, reading rows in buckets of at most
 * MAX_REQUEST_GET_SIZE. loadCsvSeparator must run before the streaming output is built, because
 * the separator is kept in an instance field and copied into it.
 */
package com.ibm.license.mgmt.rest.slmtag;

import com.ibm.license.mgmt.beans.IBean;
import com.ibm.license.mgmt.core.actions.rest.AuthenticationAction;
import com.ibm.license.mgmt.core.actions.rest.RestSUAUtils;
import com.ibm.license.mgmt.core.actions.slmtag.GetSlmTagExportHistoryAction;
import com.ibm.license.mgmt.core.actions.slmtag.GetSlmTagExportHistoryCountAction;
import com.ibm.license.mgmt.dao.slmtag.EUMExportHistoryBean;
import com.ibm.license.mgmt.dao.slmtag.SlmTagSqlColumn;
import com.ibm.license.mgmt.dao.slmtag.filters.SlmTagExportHistoryFilter;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.rest.MultivaluedHashMap;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.InvalidSessionException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.ArrayFilter;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.rest.RestUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.xml.utils.LocaleUtility;

/**
 * REST interface for SLM Tag -related data: ExportHistory
 */
@Path("/slmtag")
public class SlmTagExportHistoryContainerResource
{	
    /**
     * Copyright
     */
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = SlmTagExportHistoryContainerResource.class.getName();
	
	/**
	 * Matched as a substring of the User-Agent header, and only when no UriInfo was injected.
	 */
	private static final String USER_AGENT_OS_WINDOWS = "Windows";
	
	private static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";

	private static final String MEDIA_TYPE_APPLICATION_ZIP = "application/zip";
	
	private static final String FILE_NAME_CSV = "export_history.csv";

	/**
	 * The name of the final ZIP file
	 */
	private static final String FILE_NAME_ZIP = "csvhistory.zip";
	
	/**
	 * The maximum number of records fetched in a single bucket
	 */
	private static final int MAX_REQUEST_GET_SIZE = 100000;
	
    /**
     * Charset for every CSV byte written into the ZIP, whatever encoding the client asked for.
     */
    private static Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
	/**
	 * Fallback used when neither the headers nor RestUtils supply a charset.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * Replaced on each request by loadCsvSeparator, which always leaves a one-character value.
	 */
	private String csvSeparatorText = ",";

	private static final String DEFAULT_CSV_SEPARATOR_TEXT = ",";

	@Context UriInfo uriInfo;
	@Context HttpHeaders httpHeaders;
	@Context HttpServletRequest request;

	public SlmTagExportHistoryContainerResource() {		
		super();
	}


	@POST
	@Path("/exportHistory.zip")
	@Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
	public Response getExportHistory() {
		final String METHOD_NAME = "getExportHistory()";
		LT.enter(CLASS_NAME, METHOD_NAME);
        // Stays US unless the UriInfo branch reads a locale parameter; error responses below are
        // localized with it.
        Response response = null;
        Locale locale = Locale.US;
		try {
			MultivaluedMap<String, String> qParams = null;

			String encoding = null;
			boolean isWindows = false;
			// Multipart form fields take precedence, and the URI query parameters are used only
			// when the request is not multipart.
			qParams = this.getParametersFromPostForm(this.request);
			if (this.uriInfo != null) {
				if (qParams == null) {
					qParams = this.uriInfo.getQueryParameters();
				}
	    		encoding = RestUtils.getCharset(this.httpHeaders);
	 	    	isWindows = RestUtils.isWindows(this.httpHeaders);
	    		locale = getLocaleFromRequest(qParams);
			} else {
	    		encoding = this.request.getHeader(HttpHeaders.ACCEPT_CHARSET);
				isWindows = false;
				if (this.request.getHeader(HttpHeaders.USER_AGENT) != null && this.request.getHeader(HttpHeaders.USER_AGENT).contains(USER_AGENT_OS_WINDOWS)) {
		 	    	isWindows = true;
				}
			}
	    	if (encoding == null) {
	    		encoding = DEFAULT_ENCODING;
	    	}
			
	    	// decrypting session cookie
	    	Long userId = null;
	    	String token = qParams.getFirst("token");
	    	final byte[] session = RestSUAUtils.decryptSession(this.request.getCookies());
			final Date lastActive = RestSUAUtils.getLastVisitFromSession(session);
			// The user id is taken from the session cookie only when there is neither a token
			// parameter nor a container-authenticated principal.
			if ((token == null || token.isEmpty()) &&
			      this.request.getUserPrincipal() == null) {
				userId = RestSUAUtils.getUserIdFromSession(session);
			}
	    	AuthenticationAction.AuthenticationInfo authInfo = RestSUAUtils.authenticate(qParams, this.request.getUserPrincipal(), userId, lastActive);
	    	Long computerGroupId = authInfo.getComputerGroupId();
			if (!authInfo.isValidSession()) {
				// An invalid session yields a 200 HTML page-refresh snippet instead of an error
				// status.
				return Response.ok(RestSUAUtils.getCodeForRefreshParentPage(true), MediaType.TEXT_HTML).build();
			}
			String computerGroupIdFromRequest = qParams.getFirst("computer_group_id");
			// A non-numeric computer_id group value is ignored, which keeps the group id returned
			// by authentication.
			if (computerGroupIdFromRequest != null) {
	        	try {
	        		computerGroupId = Long.valueOf(computerGroupIdFromRequest);
	        	} catch (Exception e) {}
	        }
	    	
			this.loadCsvSeparator();
	    	// Now create filter
	    	SlmTagRestUtils apiUtils = new SlmTagRestUtils();
	    	apiUtils.fillCommonActionParams(null, qParams);
	    				
			// Check is we search for a single record
	        String computerIdFromRequest = qParams.getFirst("computer_id");
	        // A non-numeric computer_id adds no filter, so all computers allowed by the other
	        // filters are exported.
	        if (computerIdFromRequest != null) {
	        	try {
	        		Long computerId = Long.valueOf(computerIdFromRequest);
			    	SlmTagExportHistoryFilter filter = (SlmTagExportHistoryFilter)apiUtils.getLastFilter();
					filter.addFilter(new Filter(SlmTagSqlColumn.COMPUTER_ID.getSqlName(), "=", computerId, "and".toLowerCase(Locale.US)));
	        	} catch (Exception e) {}
			}
	        // Add computer group filter
	    	if (computerGroupId == null) {
	    		// If computer group id was not provided in the filter - filter with -1 so no data is returned by COMPUTER_COMPUTER_GROUPS.GROUP_ID filter
	    		computerGroupId = -1L;
	    	}
	    	// A group id of 0 adds no group restriction; any other value, including the -1
	    	// fallback, restricts rows to that single group.
	    	if (!computerGroupId.equals(0L)) {
		    	SlmTagExportHistoryFilter filter = (SlmTagExportHistoryFilter)apiUtils.getLastFilter();	    		
		    	filter.addFilter(new ArrayFilter(SlmTagSqlColumn.COMPUTER_COMPUTER_GROUPS.getSqlName(), "in", new Long[]{computerGroupId}, "and".toLowerCase(Locale.US)));
		    }
			// get size of resultset and trigger query
			GetSlmTagExportHistoryCountAction action = new GetSlmTagExportHistoryCountAction(apiUtils.getLastFilter());
			// The count is read with READ_UNCOMMITTED isolation and fixes the upper bound of the
			// rows later streamed.
			action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
						
			// The entity is written after this method returns, so the database query for the rows
			// runs during streaming, outside this try block.
			Response.ResponseBuilder builder = Response.ok(
					new ExportHistoryStreamingOutput(
							apiUtils,
							action.getCount(),
							encoding,
							locale,
							isWindows,
							this.csvSeparatorText)).type(MEDIA_TYPE_APPLICATION_ZIP).header(HEADER_CONTENT_DISPOSITION, "attachment; filename=\"" + FILE_NAME_ZIP + "\"");
			response= builder.build();
	    } catch (InvalidSessionException e) {
        	LT.error(CLASS_NAME, METHOD_NAME, e);
			return Response.ok(RestSUAUtils.getCodeForRefreshParentPage(true), MediaType.TEXT_HTML).build();
	    } catch (IOException | ServletException e) {
        	LT.error(CLASS_NAME, METHOD_NAME, e);
            response = RestUtils.buildErrorResponse(
            			new SlmException("CODDB3013E", e), locale);
	    } catch (SlmException e) {
        	LT.error(CLASS_NAME, METHOD_NAME, e);
	    	// An error has occurred
            response = RestUtils.buildErrorResponse(e, locale);
	    }    	
		LT.exit(CLASS_NAME, METHOD_NAME);
		return response;
	}
	    
	/**
	 * Returns null when the request is not multipart. Otherwise each part becomes a one-element
	 * list, and a repeated part name replaces the earlier value.
	 */
	private MultivaluedMap<String, String> getParametersFromPostForm(HttpServletRequest req) throws IOException, ServletException
	{
		MultivaluedMap<String, String> qParams = null;
		if(req.getContentType() != null
				&& req.getContentType().toLowerCase(Locale.US).startsWith("multipart")
				&& req.getParts() !=null) {
			qParams = new MultivaluedHashMap<>();
			for (Part p : req.getParts()) {
				List<String> list = new ArrayList<>();
				String content = getContent(p);
				list.add(content);
				qParams.put(p.getName(), list);
			}
		}
		return qParams;
	}

	private void loadCsvSeparator() {
		try {
			this.csvSeparatorText = SlmSystem.getInstance().getProperty("csvReportSeparator");
		} catch (NullPointerException e) {
			LT.warning("Missing system property: csvReportSeparator - it will be set to " + DEFAULT_CSV_SEPARATOR_TEXT);
		}
		// Only a single-character separator is accepted; for example, a property value of ";;" or
		// null falls back to a comma.
		if (this.csvSeparatorText == null || this.csvSeparatorText.length() != 1) {
			LT.warning("Missing or incorrect csvReportSeparator value=" 
					+ (this.csvSeparatorText == null ? "null" : this.csvSeparatorText)
					+ "will be set to " + DEFAULT_CSV_SEPARATOR_TEXT);
			this.csvSeparatorText = DEFAULT_CSV_SEPARATOR_TEXT;
		}
	}

    private String getContent(Part p) throws IOException
    {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            // InputStreamReader uses the platform default charset. readLine drops line
            // terminators, so a multi-line part value is joined without breaks.
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return sb.toString();
    }
	
	/**
	 * Extract Locale from the query parameters map. Supports two parameters: "locale" and "language".
	 * @param qParams
	 * @return
	 */
	private Locale getLocaleFromRequest(MultivaluedMap<String, String> qParams) {
		// An empty locale counts as missing. A non-empty language value is converted by
		// LocaleUtility.langToLocale, and US is the default when both are absent.
		String lang = qParams.getFirst("locale");
		if (lang ==null || lang.length() == 0) {
			lang = qParams.getFirst("language");
		}
		return lang != null && lang.length() != 0? LocaleUtility.langToLocale(lang) : Locale.US;
	}

	/**
	 * Turns the request's offset and limit into an inclusive row range, then streams that range as
	 * CSV rows into a ZIP entry.
	 */
	private static class ExportHistoryStreamingOutput implements StreamingOutput
	{
		private int 								totalCount;
		private SlmTagExportHistoryFilter 			filter;
		private int 								requestGetSize;
		private int									startPosition;
		private int									endPosition;
		private final Locale						locale;
		private final String						encoding;
		private final boolean						isWindows;
		private final String						separator;

		/**
		 * 
		 * @param apiUtils {@link SlmTagRestUtils} object with filter included
		 * @param count the total number of records
		 */
		ExportHistoryStreamingOutput(
				SlmTagRestUtils apiUtils, 
				int count, String encoding, Locale locale, boolean isWindows, String separator)
		{
			this.totalCount = count;
			this.totalCount = count;	
			this.filter = (SlmTagExportHistoryFilter)apiUtils.getLastFilter();
			this.requestGetSize = MAX_REQUEST_GET_SIZE; 
			this.encoding = encoding;
			this.locale = locale;
			this.isWindows = isWindows;
			this.separator = separator;
			startPosition = 0;
			// Positions are zero-based and inclusive; with a count of 250 the last position is
			// 249.
			endPosition = this.totalCount - 1;
			// Example: with count 250, offset 10 and limit 100, startPosition becomes 10, and
			// because 10+100-1=109 is below 249, endPosition becomes 109. An offset at or past the
			// last row is clamped to it.
			if (apiUtils.getOffset() < endPosition) {
				startPosition = apiUtils.getOffset();
			} else {
				startPosition = endPosition;
			}
			// Integer.MAX_VALUE stands for no limit, so the range then runs to the last counted
			// row.
			if (apiUtils.getLimit() != Integer.MAX_VALUE 
					&& (apiUtils.getOffset() + apiUtils.getLimit() - 1) < endPosition) {
				endPosition = apiUtils.getOffset() + apiUtils.getLimit() - 1;
			}
		}

		@Override
		public void write(OutputStream os) throws IOException
		{
			final String METHOD = "write";
			BufferedOutputStream bos = null;
			ZipOutputStream zus = null;
			GetSlmTagExportHistoryAction action = new GetSlmTagExportHistoryAction(this.filter);
			try {
				// Every beginAction is paired with finishAction in the outer finally, even when
				// writing fails.
				action.beginAction();
				try {
					int start = startPosition;
					// The first bucket ends at most requestGetSize-1 rows after start; for the
					// range 10..109 it ends at 109.
					int end = start + requestGetSize - 1 > endPosition? endPosition : start + requestGetSize - 1;
					bos = new BufferedOutputStream(os);

					// The ZipOutputStream charset applies to entry names and comments, not to the
					// CSV content.
					zus = new ZipOutputStream(bos, Charset.forName(encoding));

					ZipEntry entry = new ZipEntry(FILE_NAME_CSV);

					zus.putNextEntry(entry);
					// the header line
					SlmTagExportHistoryTranslator headers = 
							new SlmTagExportHistoryTranslator(this.locale, this.separator);
					// The header row lists localized names of the filter's query columns, joined
					// by the same separator as the data rows.
					zus.write(headers.getCSVColumnNames(this.filter.getQueryColumns()).getBytes(DEFAULT_CHARSET));
					while (start <= endPosition) {
						// Bucket sizes follow the range. For example, with positions 0..249999 the
						// loop requests 100000, 100000 and then 50000 rows.
						for (IBean bean : action.getNextBucket(end - start + 1)) {
							EUMExportHistoryBean eb = (EUMExportHistoryBean)bean;
							zus.write(eb.getCSVLine(this.isWindows, this.separator).getBytes(DEFAULT_CHARSET));
						}
						// Flushing after each bucket pushes the compressed data to the client
						// while later buckets are still being read.
						zus.flush();
						start = end + 1;
						end = end + requestGetSize > endPosition? endPosition : end + requestGetSize;   
					}
					zus.closeEntry();
					// Closing the ZIP stream also closes the buffered stream and the response
					// stream; the later bos.close is then a repeated close whose IOException is
					// ignored.
					zus.close();
				} catch (Exception e) {
					LT.error(METHOD, e);
					// StreamingOutput.write may throw only IOException or unchecked exceptions, so
					// every failure is wrapped and logged before it propagates.
					throw new IOException(e.getMessage(), e);
				} finally {
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {}
					}
				}
			} catch (Exception e) {
				LT.error(METHOD, e);
				throw new IOException(e.getMessage(), e);
			} finally {
				try {
					// A failure in finishAction is also rethrown as IOException, and it replaces
					// any exception already thrown from the try block.
					action.finishAction();
				} catch (SlmException e) {
					LT.error(METHOD, e);
					throw new IOException(e.getMessage(), e);
				}
			}
		}
	}
}
