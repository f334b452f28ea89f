/*
 * Wraps the static ILMTCoreVMMan operations used by a VM manager scan import: initializing and
 * finalizing the import, handling uploaded or local manager files, merging manager data into
 * computers, recording the last imported scans, running stats and printing statistics. Every
 * wrapper that calls the core catches IBMSlmException, logs it under a short label, and rethrows
 * it as SlmException with the original as its cause. As a result, callers only see SlmException,
 * while the underlying stack trace is still kept in the log and in the cause chain.
 */
package com.ibm.license.mgmt.etl.ilmt.core;

import com.ibm.ilmt.common.util.constants.ILMTCoreImportFileNames;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.ILMTCoreVMMan;
import com.ibm.ilmt.core.dao.common.ScanningComputer;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.List;
import java.util.Map;

public class ILMTCoreVMManRunner {
	public static final String CLASSNAME = ILMTCoreVMManRunner.class.getName();
	
	public void initializeVMManScan() throws SlmException {
		try {			
			ILMTCoreVMMan.initializeVMManImport();
		} catch (IBMSlmException e) {		
			LT.error("initializeVMManScan" , e);
			throw new SlmException("It was not possible to correctly initalize VM Man Scan Import cache.", e);
		}
	}
	
	/**
	 * Passes an empty string as the extra information, so the core prints its statistics with
	 * nothing appended.
	 */
	public void printStatistics() throws SlmException {
		printStatistics("");
	}
	
	public void printStatistics(String addinfo) throws SlmException {
		try {			
			ILMTCoreVMMan.printStatistics(addinfo);
		} catch (IBMSlmException e) {		
			LT.error("printStatistics" , e);
			throw new SlmException("It was not possible to correctly print statistics for VM Man Scan Import.", e);
		}
	}
	
	public void runstats() throws SlmException {
		try {			
			ILMTCoreVMMan.runstats();
		} catch (IBMSlmException e) {		
			LT.error("runstats" , e);
			throw new SlmException("It was not possible to correctly run run stats for VM Man Scan Import.", e);
		}
	}
	
	
	public void finalizeVMManScan() throws SlmException {
		try {			
			ILMTCoreVMMan.finalizeVMManImport();
		} catch (IBMSlmException e) {		
			LT.error("finalizeVMManScan" , e);
			throw new SlmException("It was not possible to correctly finalize VM Man Scan Import.", e);
		}
	}
	
	
	/**
	 * A core failure surfaces as SlmException rather than false, so callers cannot mistake an
	 * error for "no new file".
	 */
	public boolean isAnyNewFileProcessed() throws SlmException {
		try {			
			return ILMTCoreVMMan.isAnyNewFileProcessed();
		} catch (IBMSlmException e) {		
			LT.error("isAnyNewFileProcessed" , e);
			throw new SlmException("It was not possible to correctly check if isAnyNewFileProcessed in VM Man Scan Import.", e);
		}
	}
	
	/**
	 * By default the scan directory is ILMTCoreImportFileNames.VM_MANAGERS_SCAN_FILES_PATH; the
	 * overload below lets a caller point at another directory.
	 */
	public Map<Long, List<Long>> getVmMangerIdsAndTimestamps() throws SlmException {
		return getVmMangerIdsAndTimestamps(ILMTCoreImportFileNames.VM_MANAGERS_SCAN_FILES_PATH);
	}
	
	/**
	 * The map built by the core is returned as is; this wrapper neither copies nor filters it.
	 */
	public Map<Long, List<Long>> getVmMangerIdsAndTimestamps(String dir) throws SlmException {
		try {			
			return ILMTCoreVMMan.getVmMangerIdsAndTimestamps(dir);
		} catch (IBMSlmException e) {		
			LT.error("getVmMangerIdsAndTimestamps" , e);
			throw new SlmException("It was not possible to correctly getVmMangerIdsAndTimestamps in VM Man Scan Import.", e);
		}
	}
	
	public void mergeVMManagerData(ScanningComputer computer) throws SlmException {
		try {			
			ILMTCoreVMMan.mergeVMManagerData(computer);
		} catch (IBMSlmException e) {		
			LT.error("mergeVMManagerData" , e);
			throw new SlmException("It was not possible to correctly merge VmManager data in VM Man Scan Import.", e);
		}
	}
	
	/**
	 * Logged under the label "mergeVMManagerData", the same label as the single-computer merge
	 * above, so the log label alone does not tell the two apart.
	 */
	public void mergeLocalVMManagerData() throws SlmException {
		try {			
			ILMTCoreVMMan.mergeLocalVMManagerData();
		} catch (IBMSlmException e) {		
			LT.error("mergeVMManagerData" , e);
			throw new SlmException("It was not possible to correctly merge VmManager data in VM Man Scan Import.", e);
		}
	}
	
	/**
	 * The raw content and the extension are passed to handleVMManagerFile unchanged; this wrapper
	 * does no check for null or empty content.
	 */
	public void handleVMManFile(byte[] fileContent, String fileExt) throws SlmException {
		try {			
			ILMTCoreVMMan.handleVMManagerFile(fileContent, fileExt);
		} catch (IBMSlmException e) {		
			LT.error("handleVMManFile" , e);
			throw new SlmException("It was not possible to correctly handle VmManager data file in VM Man Scan Import.", e);
		}
	}
	
	public void handleLocalVMManFiles() throws SlmException {
		try {			
			ILMTCoreVMMan.handleLocalVMManagerFiles();
		} catch (IBMSlmException e) {		
			// The log label is the core method's name, handleLocalVMManagerFiles, not this
			// wrapper's name.
			LT.error("handleLocalVMManagerFiles" , e);
			throw new SlmException("It was not possible to correctly handle VmManager data file(s) in VM Man Scan Import.", e);
		}
	}
	
	/**
	 * All three arguments go to the core unchanged; this wrapper does not validate the identifier,
	 * the filename or the hash.
	 */
	public void updateLastImportedScans(String idAndFilename, long agentId, String sha1) throws SlmException {
		try {			
			ILMTCoreVMMan.updateLastImportedScans(idAndFilename, agentId, sha1);
		} catch (IBMSlmException e) {		
			LT.error("updateLastImportedScans" , e);
			throw new SlmException("It was not possible to correctly update last imported scans in VM Man Scan Import.", e);
		}
	}
}
