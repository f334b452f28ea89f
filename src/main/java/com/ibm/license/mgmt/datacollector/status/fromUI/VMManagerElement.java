package com.ibm.license.mgmt.datacollector.status.fromUI;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Marks the classes that describe the state of a VM manager to the user (the status command prints it
 * with the texts the VM manager panel of the user interface uses).
 */
public interface VMManagerElement {

	/**
	 * Interface fields are implicitly public static final. There are no methods, so implementing
	 * this only marks the class.
	 */
	String COPYRIGHT = Copyright.COPYRIGHT;
}
