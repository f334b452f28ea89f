/*
 * Reads a virtual machine manager scan XML file into a CapacityReport, or deletes that file,
 * finding it by a name built from a directory, a fixed prefix, the manager id and the scan
 * timestamp. Both id-based methods go through generateFileName, so reading and deleting address
 * the same file. The XML is parsed with the validation flag from the validateVMManagersData
 * setting, then checked for required fields. A failure at either step is logged and rethrown as an
 * IOException carrying only a message code.
 */
package com.ibm.ilmt.core.etl.core.actions.vmman.utils;

import com.ibm.ilmt.common.util.FileSystemUtils;
import com.ibm.ilmt.common.util.constants.ILMTCoreImportFileNames;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.ILMTCoreSettings;
import com.ibm.ilmt.core.datacollector.dto.model.CapacityReport;
import com.ibm.ilmt.core.datacollector.dto.resource.JaxbValidator;
import com.ibm.ilmt.core.datacollector.dto.resource.Parser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.xml.bind.JAXBException;

public class MergerUtils implements MergeUtilsInterface {

	protected static final String filePrefix = "vmman_scan_";
	
	
	/**
	 * The public static override, once set, applies to every instance and wins over the configured
	 * constant.
	 */
	public static String getVmManagersScanFilesPath() {
		if(vmManagerScanFilesPathsToUse != null) return vmManagerScanFilesPathsToUse;
		return ILMTCoreImportFileNames.VM_MANAGERS_SCAN_FILES_PATH;
	}

	/**
	 * Allows override of the configured scan files path.
	 */
	public static String vmManagerScanFilesPathsToUse = null;
	
	
	@Override
	public CapacityReport getCapacityReport(String fileName) throws IOException {
		CapacityReport capacityReport = null;
		byte[] bytes = FileSystemUtils.readFile(new File(fileName));

		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		Parser parser = new Parser();
		try {
			final String validateVMManagersData = "validateVMManagersData";
			String validateVmManagediniStr = ILMTCoreSettings.getInstance().getProperty(validateVMManagersData);
			// A missing setting turns validation on, and the comparison ignores case, so "TRUE"
			// validates while "false" or "yes" do not.
			boolean validateVmManagedini = validateVmManagediniStr == null || validateVmManagediniStr.toLowerCase(Locale.US).equals("true");
			capacityReport = parser.unmarshallCapacityReport(bais, validateVmManagedini);
			// Runs after unmarshalling, so a report that parses but lacks required values still
			// fails.
			JaxbValidator.validateRequiredRecursive(capacityReport);
		} catch (JAXBException e1) {
			LT.warning("MergerUtils", "getCapacityReport", "handleFiles, file name: " + fileName + e1.getMessage());
			// The parser's message reaches only the log; callers see just the code, with no cause
			// attached.
			throw new IOException("CODIF8150E");
		} catch (JaxbValidator.ValidationException e2) {
			LT.warning("MergerUtils", "getCapacityReport", "handleFiles, file name: " + fileName + e2.getMessage());
			throw new IOException("CODIF8150E"); 
		}

		return capacityReport;
	}

	@Override
	public CapacityReport getCapacityReport(Long scanTimestamp, Long vMManagerId) throws IOException {
		String fileName = generateFileName(scanTimestamp, vMManagerId);
		return getCapacityReport(fileName);
	}

	/**
	 * Parts are joined with no separator, so the path must end with one: path "/scans/", id 7 and
	 * timestamp 1000 give "/scans/vmman_scan_7_1000.xml".
	 */
	protected String generateFileName(Long scanTimestamp, Long vMManagerId) {
		StringBuilder builder = new StringBuilder();
		builder.append(getVmManagersScanFilesPath());
		builder.append(filePrefix);
		builder.append(vMManagerId);
		builder.append("_");
		builder.append(scanTimestamp);
		builder.append(".xml");
		return builder.toString();
	}

	@Override
	public void deleteScanFile(Long scanTimestamp, Long vMManagerId) {
		String fileName = generateFileName(scanTimestamp, vMManagerId);
		File file = new File(fileName);
		// The boolean result of delete is ignored, so a missing or undeletable file goes
		// unreported.
		file.delete();
	}

}
