/*
 * Declares a logger that can return a service instance and log error or info text.
 */
package com.ibm.license.mgmt.pdf;

public interface ILoggingService {

	ILoggingService getLoggingService();
	
	void error(String s);
	void info(String s);
	
}
