/*
 * Forwards the application's log messages to the ILoggingService chosen per call: the import
 * logger when one is set and the calling thread bears the import thread's name, else the active
 * logger, which starts as a console logger. Debug and trace methods ask the chosen logger whether
 * the level is on before building the text, so a disabled level costs no formatting or stack
 * trace; error, warning and info always pass the text on and leave filtering to the logger.
 * Messages with class and method names read "Class::method message", and throwables add their
 * stack trace on a new line.
 */
package com.ibm.license.mgmt.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.ibm.license.mgmt.pdf.Copyright;

import common.logging.ILoggingService;

/**
 * Logging facade of the server, the import core and the tools. Messages go to the active
 * {@link ILoggingService} (the Rails host's logger, VMMANLogger in the data collector, ...);
 * while none is set they go to the console. Messages logged in the import core's thread go to the
 * import logger when one is set.
 */
public class LT {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Name of the thread ILMTCore runs an import in (ILMTCore.setInImportThread). */
	private static final String IMPORT_THREAD_NAME = "Import_ILMTCoreThread";

	private static final String PERFORMANCE_PREFIX = "PERFORMANCE: ";

	/** Logger of the running import, handed on to Ruby code called from an import. */
	public static ILoggingService activeRubyLoggerForImport;

	private static ILoggingService activeLogger = new ConsoleLoggingService();

	/**
	 * Only set to true, by enablePerformanceLogs; being volatile, the switch is seen by threads
	 * already logging.
	 */
	private static volatile boolean performanceLogsEnabled;

	public static void setActiveLogger(ILoggingService logger) {
		activeLogger = logger;
	}

	public static void setActiveImportLogger(ILoggingService logger) {
		activeRubyLoggerForImport = logger;
	}

	public static void enablePerformanceLogs() {
		performanceLogsEnabled = true;
	}

	public static boolean isPerformanceLogsEnabled() {
		return performanceLogsEnabled;
	}

	public static boolean isDebugLoggingMode() {
		return logger().isDebugLevelEnabled();
	}

	public static boolean isTraceLevelEnabled() {
		return logger().isTraceLevelEnabled();
	}

	/**
	 * A thread counts as the import's only by its name: import work on a thread with another name
	 * goes to the active logger.
	 */
	private static ILoggingService logger() {
		if (activeRubyLoggerForImport != null && IMPORT_THREAD_NAME.equals(Thread.currentThread().getName())) {
			return activeRubyLoggerForImport;
		}
		return activeLogger;
	}

	/**
	 * Example: ("Dao", "load", "done") gives "Dao::load done"; the message joins by string
	 * concatenation, so null shows as "null".
	 */
	private static String format(String className, String methodName, Object message) {
		return className + "::" + methodName + " " + message;
	}

	private static String withStackTrace(Object message, Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return message + System.lineSeparator() + writer;
	}

	public static void enter(String className, String methodName) {
		if (isTraceLevelEnabled()) {
			logger().trace("ENTER::" + className + "::" + methodName);
		}
	}

	public static void entry(String className, String methodName) {
		enter(className, methodName);
	}

	public static void exit(String className, String methodName) {
		if (isTraceLevelEnabled()) {
			logger().trace("EXIT::" + className + "::" + methodName);
		}
	}

	public static void enterExit(String className, String methodName) {
		enter(className, methodName);
		exit(className, methodName);
	}

	public static void error(Object message) {
		logger().error(String.valueOf(message));
	}

	public static void error(Object message, Throwable t) {
		logger().error(withStackTrace(message, t));
	}

	public static void error(String className, String message) {
		logger().error(className + " " + message);
	}

	public static void error(String className, String methodName, String message) {
		logger().error(format(className, methodName, message));
	}

	/**
	 * The throwable's toString stands as the message and its stack trace follows, e.g. "Dao::load
	 * java.io.IOException: x" and then the trace lines.
	 */
	public static void error(String className, String methodName, Throwable t) {
		logger().error(withStackTrace(format(className, methodName, t), t));
	}

	/**
	 * Goes to the active logger even on the import thread, so the message lands in the
	 * application's logs and not the import's.
	 */
	public static void errorIntoApplicationLogs(String message, Exception e) {
		activeLogger.error(withStackTrace(message, e));
	}

	public static void infoIntoApplicationLogs(String message) {
		activeLogger.info(message);
	}

	public static void warning(Object message) {
		logger().warn(String.valueOf(message));
	}

	public static void warning(String className, String message) {
		logger().warn(className + " " + message);
	}

	public static void warning(String className, String methodName, String message) {
		logger().warn(format(className, methodName, message));
	}

	public static void warning(String className, String methodName, Throwable t) {
		logger().warn(withStackTrace(format(className, methodName, t), t));
	}

	public static void info(Object message) {
		logger().info(String.valueOf(message));
	}

	public static void info(String className, String message) {
		logger().info(className + " " + message);
	}

	public static void info(String className, String methodName, String message) {
		logger().info(format(className, methodName, message));
	}

	public static void debug(Object message) {
		if (isDebugLoggingMode()) {
			logger().debug(String.valueOf(message));
		}
	}

	public static void debug(Object message, Throwable t) {
		if (isDebugLoggingMode()) {
			logger().debug(withStackTrace(message, t));
		}
	}

	public static void debug(String className, String message) {
		if (isDebugLoggingMode()) {
			logger().debug(className + " " + message);
		}
	}

	public static void debug(String className, String methodName, String message) {
		if (isDebugLoggingMode()) {
			logger().debug(format(className, methodName, message));
		}
	}

	public static void debug(String className, String methodName, Throwable t) {
		if (isDebugLoggingMode()) {
			logger().debug(withStackTrace(format(className, methodName, t), t));
		}
	}

	public static void trace(Object message) {
		if (isTraceLevelEnabled()) {
			logger().trace(String.valueOf(message));
		}
	}

	public static void trace(String className, String methodName, String message) {
		if (isTraceLevelEnabled()) {
			logger().trace(format(className, methodName, message));
		}
	}

	/**
	 * Written at info level behind the "PERFORMANCE: " prefix, so after the flag the chosen
	 * logger's info setting still applies.
	 */
	public static void performanceInfo(Object message) {
		if (performanceLogsEnabled) {
			logger().info(PERFORMANCE_PREFIX + message);
		}
	}

	public static void performanceInfo(String className, String methodName, String message) {
		performanceInfo(format(className, methodName, message));
	}

	/**
	 * The logger in force while no other is set: informational messages to standard output,
	 * warnings and errors to standard error. Debug and trace levels are on when the system
	 * property com.ibm.license.mgmt.log.level is DEBUG or TRACE.
	 */
	private static class ConsoleLoggingService implements ILoggingService {

		/**
		 * Read once when this logger is made, which happens as LT is initialised, so setting the
		 * property later changes nothing; it compares without case, e.g. "debug" turns debug on
		 * and leaves trace off.
		 */
		private final String level = System.getProperty("com.ibm.license.mgmt.log.level", "INFO");

		@Override
		public ILoggingService getLoggingService() {
			return this;
		}

		@Override
		public void error(String s) {
			// Warnings and errors go to standard error, the other levels to standard output, each
			// line starting with its level name.
			System.err.println("ERROR " + s);
		}

		@Override
		public void warn(String s) {
			System.err.println("WARNING " + s);
		}

		@Override
		public void info(String s) {
			System.out.println("INFO " + s);
		}

		@Override
		public void debug(String s) {
			System.out.println("DEBUG " + s);
		}

		@Override
		public void trace(String s) {
			System.out.println("TRACE " + s);
		}

		@Override
		public boolean isInfoLevelEnabled() {
			return true;
		}

		@Override
		public boolean isTraceLevelEnabled() {
			return "TRACE".equalsIgnoreCase(level);
		}

		@Override
		public boolean isDebugLevelEnabled() {
			// TRACE implies DEBUG, so any other value, including the default INFO, turns both off.
			return isTraceLevelEnabled() || "DEBUG".equalsIgnoreCase(level);
		}
	}
}
