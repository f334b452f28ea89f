/*
 * Routes the import's log messages to the Rails host's Ruby logger once setRailsLogger has stored
 * one, calling the Ruby method named after the level with the message as a Ruby string, and to LT
 * while the stored logger is null. One shared instance serves all callers, and the logger sits in
 * a static volatile field, so a logger set on one thread is seen by the others. Trace maps to
 * debug in both the writes and the level checks.
 */
package com.ibm.license.mgmt.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.jruby.RubyObject;
import org.jruby.javasupport.JavaUtil;
import org.jruby.runtime.builtin.IRubyObject;

import com.ibm.license.mgmt.pdf.Copyright;

import common.logging.ILoggingService;

/**
 * Logging service of the import shared with the Rails host: messages go to the host's Ruby logger
 * (set with setRailsLogger) and, while none is set, to LT.
 */
public class EtlRubySharedLoggingService implements ILoggingService {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final EtlRubySharedLoggingService INSTANCE = new EtlRubySharedLoggingService();

	private static volatile RubyObject railsLogger;

	public static EtlRubySharedLoggingService getInstance() {
		return INSTANCE;
	}

	public static void setRailsLogger(RubyObject logger) {
		railsLogger = logger;
	}

	/**
	 * Prints the stack trace into a string and writes it as one error message through the shared
	 * instance.
	 */
	public static void exception(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		INSTANCE.error(writer.toString());
	}

	/**
	 * Reads the field once so the whole call uses one logger; a null message calls the Ruby method
	 * with no argument, as the level queries info? and debug? need.
	 */
	private static IRubyObject callRailsLogger(String method, String message) {
		RubyObject logger = railsLogger;
		if (message == null) {
			return logger.callMethod(logger.getRuntime().getCurrentContext(), method);
		}
		return logger.callMethod(logger.getRuntime().getCurrentContext(), method,
				JavaUtil.convertJavaToRuby(logger.getRuntime(), message));
	}

	@Override
	public ILoggingService getLoggingService() {
		return this;
	}

	@Override
	public void error(String s) {
		if (railsLogger != null) {
			callRailsLogger("error", s);
		} else {
			LT.error(s);
		}
	}

	@Override
	public void warn(String s) {
		if (railsLogger != null) {
			callRailsLogger("warn", s);
		} else {
			LT.warning(s);
		}
	}

	@Override
	public void info(String s) {
		if (railsLogger != null) {
			callRailsLogger("info", s);
		} else {
			LT.info(s);
		}
	}

	@Override
	public void debug(String s) {
		if (railsLogger != null) {
			callRailsLogger("debug", s);
		} else {
			LT.debug(s);
		}
	}

	/** Ruby loggers have no trace level: trace messages are written at debug level. */
	@Override
	public void trace(String s) {
		debug(s);
	}

	@Override
	public boolean isInfoLevelEnabled() {
		// With no Ruby logger, info counts as on whatever LT's own level is.
		return railsLogger == null || callRailsLogger("info?", null).isTrue();
	}

	@Override
	public boolean isTraceLevelEnabled() {
		return isDebugLevelEnabled();
	}

	@Override
	public boolean isDebugLevelEnabled() {
		return railsLogger != null ? callRailsLogger("debug?", null).isTrue() : LT.isDebugLoggingMode();
	}
}
