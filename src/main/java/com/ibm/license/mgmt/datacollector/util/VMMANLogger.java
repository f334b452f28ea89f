package com.ibm.license.mgmt.datacollector.util;

import common.logging.ILoggingService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * This class is M&A logging service. The main responsibility of it to add a log appender to each spawned thread of execution that
 * handle every appropriate VM configuration and, thus cause of better troubleshooting. Each thread has its own fileName log file:
 * fileName_vmmconf_threadID.log.
 * In case the environment log does not have a "rolling file" log appender, additional log appender will not be added.
 */
public class VMMANLogger implements ILoggingService{

	/** The main rolling file appender name which exist in log4j2.xml in M&A environment. */
	private static final String MAIN_ROLLING_FILE_APPENDER_NAME = "RollingFile";
	/** The default maximum number of rolling files. */
	private static final int DEFAULT_ROLLING_FILES_MAX = 2;
	/** The default maximum file size. */
	private static final int DEFAULT_MAX_FILE_SIZE = 1048576;
	/** MyLogger logger instance */
	private static Logger logger = LogManager.getLogger("mylogger");
	/** MyLogger singleton instance */
	private static VMMANLogger singleton = new VMMANLogger();
	/** LoggerContext instance */
	private static LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
	/** Configuration instance */
	private static Configuration config = ctx.getConfiguration();
	/** The main rolling file appender.*/
	private static RollingFileAppender mainRollingFileAppender = getRollingFileAppender();
	/** The mapping between spawned thread names and corresponding Loggers. */
	private static Map<String, Logger> IDToLoggerMap = new ConcurrentHashMap<String, Logger>();
	/** The maximum number of rolling files. */
	private static int rollingFilesMax = getRollingFilesMax();
	/** The maximum file size. */
	private static long maxFileSize = getTriggeringPolicyMaxFileSize();

	/**
	 * Returns main rolling file appender defined in log4j2.xml.
	 *
	 * @return the rolling file appender, if any. Or null.
	 */
	private static RollingFileAppender getRollingFileAppender() {
		// The appenders can only be inspected through the log4j core Logger; any other
		// implementation means no per-thread files.
		if (logger instanceof org.apache.logging.log4j.core.Logger) {
			org.apache.logging.log4j.core.Logger coreLogger = (org.apache.logging.log4j.core.Logger) logger;
			Map<String, Appender> appendersMap = coreLogger.getAppenders();
			if (appendersMap != null) {
				// Only an appender named "RollingFile" that is attached to this logger counts; any
				// other name or type yields null.
				Appender appender = appendersMap.get(MAIN_ROLLING_FILE_APPENDER_NAME);
				if (appender instanceof RollingFileAppender)
					return (RollingFileAppender) appender;
			}
		}
		return null;
	}

	/**
	 * Private constructor of the singleton.
	 */
	private VMMANLogger() {
	}

	/**
	 * Find the maximum number of rolling files.
	 *
	 * @return the rolling files max, if there is on available. Or default.
	 */
	private static int getRollingFilesMax() {
		// This static initializer runs after mainRollingFileAppender is set, so the field
		// declaration order must be kept.
		if (mainRollingFileAppender != null) {
			RolloverStrategy mainRolloverStrategy = mainRollingFileAppender.getManager().getRolloverStrategy();
			if (mainRolloverStrategy instanceof DefaultRolloverStrategy) {
				DefaultRolloverStrategy rolloverStrategy = (DefaultRolloverStrategy) mainRolloverStrategy;
				// A max index of zero or less falls back to the default of 2 files.
				int mainRollingFilesMax = rolloverStrategy.getMaxIndex();
				if (mainRollingFilesMax > 0)
					return mainRollingFilesMax;
			}
		}
		return DEFAULT_ROLLING_FILES_MAX;
	}

	/**
	 * Find the maximum rolling file size according to triggering policy.
	 *
	 * @return the triggering policy max file size, if there is on available. Or default.
	 */
	private static long getTriggeringPolicyMaxFileSize() {
		if (mainRollingFileAppender != null) {
			TriggeringPolicy mainTriggeringPolicy = mainRollingFileAppender.getTriggeringPolicy();
			if (mainTriggeringPolicy instanceof CompositeTriggeringPolicy) {
				CompositeTriggeringPolicy compositeTriggeringPolicy = (CompositeTriggeringPolicy) mainTriggeringPolicy;
				TriggeringPolicy[] policies = compositeTriggeringPolicy.getTriggeringPolicies();
				// The size is taken only from a composite policy holding exactly one size-based
				// policy; any other setup uses the default.
				if (policies != null && policies.length == 1) {
					TriggeringPolicy policy = policies[0];
					if (policy instanceof SizeBasedTriggeringPolicy) {
						SizeBasedTriggeringPolicy triggeringPolicy = (SizeBasedTriggeringPolicy) policy;
						long mainMaxFileSize = triggeringPolicy.getMaxFileSize();
						if (mainMaxFileSize > 0)
							return mainMaxFileSize;
					}
				}
			}
		}
		// The default is 1048576 bytes, i.e. 1 MiB.
		return DEFAULT_MAX_FILE_SIZE;
	}

	/**
	 * Returns MyLogger singleton.
	 *
	 * @return the logging service
	 */
	public static ILoggingService getInstance() {
		return singleton;
	}

	/**
	 * Gets the Logging service.
	 *
	 * @return the Logging service
	 */
	public ILoggingService getLoggingService() {
		return singleton;
	}

	/**
	 * Logs an error message.
	 *
	 * @param msg
	 *            the message to log
	 */
	public void error(String msg) {
		getLogger().error(msg);
	}

	/**
	 * Logs a warning message.
	 *
	 * @param msg
	 *            the message to log
	 */
	public void warn(String msg) {
		getLogger().warn(msg);
	}

	/**
	 * Logs an info message.
	 *
	 * @param msg
	 *            the message to log
	 */
	public void info(String msg) {
		getLogger().info(msg);
	}

	/**
	 * Logs a debug message.
	 *
	 * @param msg
	 *            the message to log
	 */
	public void debug(String msg) {
		getLogger().debug(msg);
	}

	/**
	 * Logs a trace level message.
	 *
	 * @param msg
	 *            the message to log
	 */
	public void trace(String msg) {
		//VMManLogger does not support trace level, use debug level instead
		debug(msg);
	}

	/**
	 * Are info level messages being logged.
	 *
	 * @return true, if info level is enabled
	 */
	public boolean isInfoLevelEnabled() {
		return getLogger().isInfoEnabled();
	}

	/**
	 * Are trace level messages being logged.
	 *
	 * @return true, if trace level is enabled
	 */
	public boolean isTraceLevelEnabled() {
		return getLogger().isTraceEnabled();
	}

	/**
	 * Are debug level messages being logged.
	 *
	 * @return true, if debug level is enabled
	 */
	public boolean isDebugLevelEnabled() {
		return getLogger().isDebugEnabled();
	}

	/**
	 * Creates the rolling file appender with the same setup as main rolling file appender in log4j2.xml, but with given name.
	 *
	 * @param logFileName the log file name
	 * @return the appender
	 */
	private static Appender createRollingFileAppender(String logFileName) {
		final RollingFileAppender.Builder<?> b = RollingFileAppender.newBuilder();
	    b.setLayout(mainRollingFileAppender.getLayout());
	    b.withFileName(logFileName);
	    // Example: "x.log" with the default settings rolls into "x.log.1" and "x.log.2", with at
	    // most 1048576 B per file.
	    b.withFilePattern(logFileName + ".%i");
	    b.withStrategy(DefaultRolloverStrategy.newBuilder().withMax(rollingFilesMax + "").build());
	    b.withAppend(true);
	    // The size is passed as a string with the "B" unit, so the value counts bytes.
	    b.withPolicy(SizeBasedTriggeringPolicy.createPolicy(maxFileSize + " B"));
	    b.setName(logFileName);
	    b.setConfiguration(config);

	    return b.build();
	}

	/**
	 * Returns logger for current spawned thread, enabled for handling particular VM configuration.
	 * It is done by creating the log appender for appropriate VM configuration thread, only if the main hierarchy log appender exists (for M&A).
	 * @return the appropriate logger
	 */
	private Logger getLogger() {
		// Without the main rolling appender every thread shares the one "mylogger" logger.
		if (mainRollingFileAppender == null) //there is no rolling file appender
			return logger;
		String loggerName = "LMT_vmmconf_" + Thread.currentThread().getName();
		if (!(IDToLoggerMap.containsKey(loggerName))){
			try {
				long VMConfigurationID = 0L;
				// Only threads whose name parses as a long get their own file; other threads throw
				// here and are never cached, so the parse repeats on every call.
				VMConfigurationID = Long.parseLong(Thread.currentThread().getName());
				synchronized(this) {
					// The file name uses the parsed number, so a thread named "007" writes to
					// "<main file>_vmmconf_7.log" while its logger keeps the name
					// "LMT_vmmconf_007".
					Appender appender = createRollingFileAppender(mainRollingFileAppender.getFileName() + "_vmmconf_" + VMConfigurationID + ".log");
					// The appender must be started before it is added to the configuration, or it
					// will not write.
					appender.start();
					config.addAppender(appender);

					AppenderRef ref = AppenderRef.createAppenderRef(appender.getName(), null, mainRollingFileAppender.getFilter());
					AppenderRef[] refs = new AppenderRef[] { ref };
					// Additivity false keeps these messages out of the parent loggers' appenders,
					// and the level is copied from "mylogger" once, at creation.
					LoggerConfig loggerConfig = LoggerConfig.createLogger(false, logger.getLevel(),
							loggerName, "true", refs, null, config, null );
					loggerConfig.addAppender(appender, null, null);
					config.addLogger(loggerName, loggerConfig);

					// Existing loggers pick up the new logger config only after updateLoggers, so
					// this must come before the lookup below.
					ctx.updateLoggers();
					IDToLoggerMap.put(loggerName, LogManager.getLogger(loggerName));
				}
			} catch (NumberFormatException nfe) { //thread name is not a VM configuration ID
				return logger;
			}
		}
		return IDToLoggerMap.get(loggerName);
	}
}
