/*
 * Stand-in for the logging interface of the product's Rails host (common.logging.ILoggingService),
 * which the host implements with its Ruby loggers and hands to ILMTCore, EtlService and LT.
 * It widens com.ibm.license.mgmt.pdf.ILoggingService with the levels the Java code calls.
 */
package common.logging;

public interface ILoggingService extends com.ibm.license.mgmt.pdf.ILoggingService {

	ILoggingService getLoggingService();

	void warn(String s);

	void debug(String s);

	void trace(String s);

	boolean isInfoLevelEnabled();

	boolean isTraceLevelEnabled();

	boolean isDebugLevelEnabled();
}
