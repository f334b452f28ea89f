package com.ibm.license.mgmt.util.zip;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Receives the trace of ZipUtility: the method being run and what it does.
 */
public interface IZipTracer {

	String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The method is the name of the ZipUtility method the message comes from.
	 */
	void trace(String method, String message);
}
