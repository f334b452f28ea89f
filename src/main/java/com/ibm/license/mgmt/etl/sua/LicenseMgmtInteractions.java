/*
 * Asks a local HTTP service to launch an import and reports the outcome only through log messages.
 * initiateImport sends one GET request and reads the body when the status is 200, then classifies
 * the result. A failed connection or a non-200 status is logged once as an error. An empty body is
 * logged as a missing response. A body containing the word error, in any case, is logged as a
 * failed import.
 */
package com.ibm.license.mgmt.etl.sua;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.EtlRubySharedLoggingService;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * LicenseMgmtInteractions can be used to provide services from the license management application into the SUA.
 * 
 */
public class LicenseMgmtInteractions {
	
	public static final String CLASSNAME = LicenseMgmtInteractions.class.getName();
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public LicenseMgmtInteractions(){
	}

	public void initiateImport() {
		final String METHOD = "initiateImport";
		LT.enter(CLASSNAME, METHOD);
		// This is the complete string that will call the ETL to do the import
		String request = "http://localhost:9080/ibm/sua/rest/import/launch";
		URL initiateImportURL = null;
		HttpURLConnection urlConnection = null;
		BufferedReader response = null;
		String reply;
		String asStr;
		int responseCode;
		// Caps the number of lines read from the body; each line read decrements it.
		int counter = Integer.MAX_VALUE; // counter prevents runaway process just in case
		boolean connectionError = false;
		StringBuffer readBack = new StringBuffer();
		try {
			EtlRubySharedLoggingService.getInstance().debug(CLASSNAME + "::" + METHOD +
					" request is " + request);
			initiateImportURL = new URL(request);
			urlConnection = (HttpURLConnection)initiateImportURL.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setDoOutput(true);
			// Reading the status sends the request, and a failed connection throws IOException,
			// which is handled below.
			responseCode = urlConnection.getResponseCode();
			if (responseCode == 200){
				response = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				// Lines are concatenated without separators.
				while (counter > 0 && (reply = response.readLine()) != null) {
					counter--;
					readBack.append(reply);
				}
        		response.close();
			} else {
				// Set on every failure path so that the empty-response check below does not log a
				// second error for the same problem.
				connectionError = true;
				EtlRubySharedLoggingService.getInstance().error(CLASSNAME + "::" + METHOD +
						"  ERROR: The LMT processing can not establish a connection with the LMT WAS Liberty Profile ETL. ETL processing is skipped. responseCode=" + responseCode);
			}
		} catch (MalformedURLException e) {
			connectionError = true;
			EtlRubySharedLoggingService.exception(e);
			EtlRubySharedLoggingService.getInstance().error(CLASSNAME + "::" + METHOD +
					" ERROR: MalformedURLException making request to the LMT processing in the WAS Liberty Profile environment. " + e.getMessage());
		} catch (IOException e) {
			connectionError = true;
			EtlRubySharedLoggingService.exception(e);
			EtlRubySharedLoggingService.getInstance().error(CLASSNAME + "::" + METHOD +
					" ERROR: IOException making request to the LMT processing in the WAS Liberty Profile environment. " + e.getMessage());
		}
		if (readBack.length() == 0) {
			if (!connectionError) {
				EtlRubySharedLoggingService.getInstance().error(CLASSNAME + "::" + METHOD +
						" ERROR: The LMT processing in the WAS Liberty Profile environment did not return a response.");
			}
		} else {
			asStr = readBack.toString();
			EtlRubySharedLoggingService.getInstance().debug(CLASSNAME + "" + METHOD +
					" Response from the LMT etl is : " + asStr);
			// The match ignores case and position, so a body such as 'Step 2: Error' counts as a
			// failed import.
			if (asStr.toUpperCase().indexOf("ERROR") >= 0) {
				EtlRubySharedLoggingService.getInstance().error(CLASSNAME + "::" + METHOD +
						" ERRORS encountered in LMT processing import failed one or more steps. Response is: " + asStr);
			} else {
				EtlRubySharedLoggingService.getInstance().info(CLASSNAME + "::" + METHOD +
						" LMT import processing reported no errors.  Response is: " + asStr);
			}
		}

		// Reached after the success path and after either caught exception, so this exit trace
		// pairs with the entry trace at the top.
		LT.exit(CLASSNAME, METHOD);
	}
}
