package com.ibm.license.mgmt.core.actions.rhmexport.tasks;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.pdf.Copyright;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Connection to the Red Hat Marketplace metering API. Each call sends one request and gives back the
 * connection holding the answer: its response code, and its body in the input stream (or the error stream
 * for codes of 400 and more).
 */
public interface RhmConnection {

	/**
	 * Callers read the response code first. It decides whether the body is in the input stream or
	 * the error stream.
	 */
	String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Sends a JSON document (a batch of usage events, or an empty object to test the connection) to the
	 * metering API.
	 * 
	 * @throws IOException
	 *             when the API cannot be reached or does not answer in time
	 */
	HttpURLConnection sendRhmPOSTRequest(JSONObject json) throws IOException;

	/**
	 * Asks the metering API for the processing status of a batch sent before.
	 * 
	 * @param batchId
	 *            the id the API gave the batch when it received it
	 * @throws IOException
	 *             when the API cannot be reached or does not answer in time
	 */
	HttpURLConnection sendRhmGETRequest(String batchId) throws IOException;
}
