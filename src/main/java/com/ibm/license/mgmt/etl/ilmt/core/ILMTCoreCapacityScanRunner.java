/*
 * Wraps the static capacity scan import calls of ILMTCoreCapacityScan (initialize, two runstats
 * variants, finalize) so that callers only deal with SlmException. Each failure is logged under
 * the method's name and rethrown as SlmException with the original exception as its cause.
 * Imported and failed file counts are read directly from CapacityScanFileHandlerAction.
 */
package com.ibm.license.mgmt.etl.ilmt.core;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.ILMTCoreCapacityScan;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.CapacityScanFileHandlerAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class ILMTCoreCapacityScanRunner {
	public static final String CLASSNAME = ILMTCoreCapacityScanRunner.class.getName();
	
	/**
	 * Each lifecycle method here follows the same pattern: it delegates to one static core call,
	 * and only IBMSlmException is caught and translated, so any other exception passes through
	 * unchanged.
	 */
	public void initializeCapacityScan() throws SlmException {
		try {			
			com.ibm.ilmt.core.ILMTCoreCapacityScan.initializeCapacityScanImport();
		} catch (IBMSlmException e) {		
			LT.error("initializeCapacityScan" , e);
			throw new SlmException("It was not possible to correctly initalize Capacity Scan Import cache.", e);
		}
	}
	
	public void runstats() throws SlmException {
		try {			
			com.ibm.ilmt.core.ILMTCoreCapacityScan.runstats();
		} catch (IBMSlmException e) {		
			LT.error("runstats" , e);
			throw new SlmException("It was not possible to correctly run run stats for Capacity Scan Import.", e);
		}
	}
	
	public void runstatsAfterEntireStep() throws SlmException {
		try {			
			com.ibm.ilmt.core.ILMTCoreCapacityScan.runstatsAfterEntireStep();
		} catch (IBMSlmException e) {		
			LT.error("runstatsAfterEntireStep" , e);
			throw new SlmException("It was not possible to correctly run run stats after entire Capacity Scan Import.", e);
		}
	}
	
	public void finalizeCapacityScan() throws SlmException {
		try {			
			com.ibm.ilmt.core.ILMTCoreCapacityScan.finalizeCapacityScanImport();
		} catch (IBMSlmException e) {		
			LT.error("finalizeCapacityScan" , e);
			throw new SlmException("It was not possible to correctly finalize Capacity Scan Import.", e);
		}
	}
	
	/**
	 * Both counters come straight from static state in CapacityScanFileHandlerAction and are not
	 * wrapped, so anything those calls throw reaches the caller as is.
	 */
	public long getNumberOfImportedFiles() throws SlmException {
		return CapacityScanFileHandlerAction.getNumberOfImportedFiles();
	}
	
	public long getNumberOfFailedFiles() throws SlmException {
		return CapacityScanFileHandlerAction.getNumberOfFailedFiles();
	}
}
