/*
 * Shared name constants for imported capacity and VM manager scan files: name prefixes, accepted
 * archive extensions and relative paths built with the platform separator.
 */
package com.ibm.ilmt.common.util.constants;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ILMTCoreImportFileNames {
	
	public static final String capacityScanFilePrefix = "tlm_hw";
	public static final String capacityScanArchivePrefix = "cit_capacity_";
		
	public static final Set<String> supportedScanArchiveExtensions = new HashSet<String>() {{
        add(".zip");
        add(".tar.gz");
	}};

	public static final String vmManScanFilePrefix = "vmman_scan_";
	public static final String VM_MANAGERS_SCAN_FILES_PATH = "LMT" + File.separator + "VmManagersScanFiles" + File.separator;
	public static final String LOCAL_VM_MANAGER_SCAN_FILES_PATH = ".." + File.separator + ".." + File.separator
			+ ".." + File.separator + ".." + File.separator + "VMMAN" + File.separator + "upload";
	/**
	 * Captures four numeric groups between the prefix and the "_vmman." part, then the archive
	 * extension, zip or tar.gz.
	 */
	public static final String VMMAN_FILENAME_PATTERN = "vmman_scan_([0-9]+)_([0-9]+)_([0-9]+)_([0-9]+)_vmman.((tar.gz)|zip)";
}
