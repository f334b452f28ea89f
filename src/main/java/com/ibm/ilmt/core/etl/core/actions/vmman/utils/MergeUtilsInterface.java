package com.ibm.ilmt.core.etl.core.actions.vmman.utils;

import com.ibm.ilmt.core.datacollector.dto.model.CapacityReport;
import com.ibm.license.mgmt.pdf.Copyright;

import java.io.IOException;

/**
 * Reads and removes the VM manager scan files (capacity reports) that the merge of a VM manager's
 * data works on; a test may hand its own reports in.
 */
public interface MergeUtilsInterface {

	/**
	 * Interface fields are implicitly public, static and final, so every implementation shares
	 * this constant.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * @return the capacity report in the file
	 * @throws IOException when the file cannot be read or is not a valid capacity report
	 */
	CapacityReport getCapacityReport(String fileName) throws IOException;

	/**
	 * @return the capacity report of the VM manager taken at the time (seconds, as in the file name)
	 * @throws IOException when the file cannot be read or is not a valid capacity report
	 */
	CapacityReport getCapacityReport(Long scanTimestamp, Long vMManagerId) throws IOException;

	/**
	 * Removes the scan file of the VM manager taken at the time.
	 */
	void deleteScanFile(Long scanTimestamp, Long vMManagerId);
}
