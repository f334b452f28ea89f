/*
 * Holds the constants used to recognise disconnected scan packages: the package file name pattern,
 * the mapping from entry names inside a package to the file names used for ETL scanner input, the
 * array of supported entry names derived from that mapping, and the field labels of computer.yml.
 * Everything is static and built when the class is first loaded.
 */
package com.ibm.license.mgmt.etl.core.actions.disconnected;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides mapping between names of unzipped files in the disconnected cycle and names in the scanner inputs for ETL
 *
 */
public class SupportedScanFilesUTIL {

	@SuppressWarnings("hiding")
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	//endpoint id placeholder - used in the names of files from disconnected scanners
	public static final String REMOTE_ID_PLACEHOLDER = "%REMOTE_ID_PLACEHOLDER%";
	/**
	 * \A and \z anchor the whole name, with three groups: twelve digits, the endpoint id and the
	 * extension in all lower or all upper case.
	 */
	public static final String DISCONNECTED_OUTPUT_FILENAME_PATTERN = "\\A(\\d{12})-(.*)\\.(zip|tar\\.gz|ZIP|TAR\\.GZ)\\z";
	
	/**
	 * Built with an anonymous HashMap subclass whose initializer block adds each entry.
	 */
	public static final Map<String, String> SUPPORTED_SCAN_FILES_MAPPING = new HashMap<String, String>() {{

	    put("catalog_scan.xml", "citsearch_0_" + REMOTE_ID_PLACEHOLDER + ".xml");
	    put("capacity.zip", "cit_capacity_0_" + REMOTE_ID_PLACEHOLDER + "_tlm_hw.zip");
	    put("capacity.tar.gz", "cit_capacity_0_" + REMOTE_ID_PLACEHOLDER + "_tlm_hw.tar.gz");
	    put("isotag_scan.zip", "isotagsearch_0_" + REMOTE_ID_PLACEHOLDER + ".zip");
	    put("isotag_scan.tar.gz", "isotagsearch_0_" + REMOTE_ID_PLACEHOLDER + ".tar.gz");
	    put("slmtag_scan.zip", "slmtagsearch_0_" + REMOTE_ID_PLACEHOLDER + "_0_slmtag.zip");
	    put("slmtag_scan.tar.gz", "slmtagsearch_0_" + REMOTE_ID_PLACEHOLDER + "_0_slmtag.tar.gz");
	    // The ten vmman entries, numbered 0 to 9, exist in both zip and tar.gz form, each keeping
	    // its index in the target name.
	    put("0_vmman.zip", "vmman_scan_0_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.zip");
	    put("1_vmman.zip", "vmman_scan_1_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.zip");
	    put("2_vmman.zip", "vmman_scan_2_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.zip");
	    put("3_vmman.zip", "vmman_scan_3_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.zip");
	    put("4_vmman.zip", "vmman_scan_4_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.zip");
	    put("5_vmman.zip", "vmman_scan_5_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.zip");
	    put("6_vmman.zip", "vmman_scan_6_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.zip");
	    put("7_vmman.zip", "vmman_scan_7_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.zip");
	    put("8_vmman.zip", "vmman_scan_8_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.zip");
	    put("9_vmman.zip", "vmman_scan_9_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.zip");
	    put("0_vmman.tar.gz", "vmman_scan_0_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.tar.gz");
	    put("1_vmman.tar.gz", "vmman_scan_1_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.tar.gz");
	    put("2_vmman.tar.gz", "vmman_scan_2_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.tar.gz");
	    put("3_vmman.tar.gz", "vmman_scan_3_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.tar.gz");
	    put("4_vmman.tar.gz", "vmman_scan_4_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.tar.gz");
	    put("5_vmman.tar.gz", "vmman_scan_5_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.tar.gz");
	    put("6_vmman.tar.gz", "vmman_scan_6_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.tar.gz");
	    put("7_vmman.tar.gz", "vmman_scan_7_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.tar.gz");
	    put("8_vmman.tar.gz", "vmman_scan_8_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.tar.gz");
	    put("9_vmman.tar.gz", "vmman_scan_9_0_" + REMOTE_ID_PLACEHOLDER + "_0_vmman.tar.gz");
	    // These keys are listed so that they also appear in SUPPORTED_SCAN_FILES_ARRAY and are
	    // extracted from packages.
	    put("scanner_status.yml", "");
	    put("computer.yml", "");
	    put("package_scan.xml", "");
	    put("computer_properties.yml", "");


	}};
	
	/**
	 * Built once from the mapping keys in HashMap iteration order, which is unspecified; callers
	 * should treat it as a set of names.
	 */
	public static String[] SUPPORTED_SCAN_FILES_ARRAY = SUPPORTED_SCAN_FILES_MAPPING.keySet().stream().toArray(String[]::new);

	/**
	 * Each constant carries the label text of one computer.yml field.
	 */
	public enum ComputerYmlFields {
		ENDPOINT_ID("endpointID"),
		AGENT_VERSION("Agent Version"),
		CATALOG_VERSION("Catalog Version"),
		COMPUTER_NAME("Computer Name"),
		OPERATING_SYSTEM("Operating System"),
		DNS_NAME("DNS Name"),
		IP_ADDRESS("IP Address"),
		VMMANAGER_PRESENT("vmmanagerPresent"),
		VTECH_ENABLED_PRESENT("vtechEnabled");

		private String value;
		/**
		 * Contains the label of every constant and is filled by the static block after all
		 * constants have been constructed.
		 */
		public static Set<String> allFields;

		//collects the field names of all constants
		static {
			allFields = new HashSet<String>();
			for (ComputerYmlFields f : values()) {
				allFields.add(f.value);
			}
		}

		ComputerYmlFields(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
  
}
