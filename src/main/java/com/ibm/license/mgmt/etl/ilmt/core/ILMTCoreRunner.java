/*
 * Static entry point that gives the import side one-time core initialization, shared runner
 * instances and a way to route core logging to a JRuby logger. initialize() is guarded by a static
 * flag that is set only after SlmSystem reports success and the version is printed, so a failed
 * attempt is repeated in full on the next call. The capacity scan and VM manager runners are
 * single static instances handed to every caller. printVersion(RubyObject) switches the logger and
 * the import-thread mode on only for the duration of one version print.
 */
package com.ibm.license.mgmt.etl.ilmt.core;

import com.ibm.ilmt.core.ILMTCore;
import com.ibm.ilmt.core.etl.core.actions.hwscan.ReaggregateLateHardwareDataUtils;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.EtlRubySharedLoggingService;

import java.util.Date;

import org.jruby.RubyObject;

public class ILMTCoreRunner {
	
	/**
	 * Remains false after a failed initialize, so the next call runs the whole sequence again.
	 */
	private static boolean alreadyInitalize = false;
	
	private static ILMTCoreCapacityScanRunner ILMTCoreCapacityScanRunner = new ILMTCoreCapacityScanRunner();
	
	private static ILMTCoreVMManRunner ILMTCoreVMManRunner = new ILMTCoreVMManRunner();
	
	/**
	 * Initializes internal ILMTCore once.
	 * 
	 * @throws Exception
	 */
	public static void initialize() throws Exception {
		if (alreadyInitalize)
			return;
				
		SlmSystem.enableIlmtCore();
		// Called only for its side effect; success is read from the static
		// initalizationSuccessfull flag, not from the returned instance.
		SlmSystem.getInstance();
		if (!SlmSystem.initalizationSuccessfull) {
			throw new SlmException("It was not possible to correctly initalize SlmSystem class cache.");
		}		
		printVersion();		
		alreadyInitalize = true;
	}
	
	/**
	 * Sets import logger for ilmt core
	 * @param importLogger
	 */
	public static void setupImportLogger(RubyObject importLogger) {
		EtlRubySharedLoggingService.setRailsLogger(importLogger);		
	}
	
	/**
	 * Sets import logger for ilmt core and prints version
	 * 
	 * @param importLogger - ruby import logger
	 */
	public static void printVersion(RubyObject importLogger) {
		// The logger and the import-thread mode are set just around the print and then reset, with
		// the logger cleared to null, so later core logging no longer goes to this Ruby logger.
		setupImportLogger(importLogger);
		ILMTCore.setInImportThread(true);
		printVersion();
		ILMTCore.setInImportThread(false);
		setupImportLogger(null);
	}
	
	public static void printVersion() {
		ILMTCore.printVersion();
	}
	
	/**
	 * The same instance is returned every time; the runners have no instance fields of their own,
	 * so one object serves all callers.
	 */
	public static ILMTCoreCapacityScanRunner getILMTCoreCapacityScanRunner() {
		return ILMTCoreCapacityScanRunner;
	}
	
	public static ILMTCoreVMManRunner getILMTCoreVMManRunner() {
		return ILMTCoreVMManRunner;
	}
	
	/**
	 * Delegates directly to ReaggregateLateHardwareDataUtils.getFirstToRecalculateDate with no
	 * translation or logging.
	 */
	public static Date getFirstToReaggregateDate() throws SlmException {
		return ReaggregateLateHardwareDataUtils.getFirstToRecalculateDate();
	}
}
