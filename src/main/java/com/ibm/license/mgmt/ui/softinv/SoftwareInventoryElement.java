package com.ibm.license.mgmt.ui.softinv;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Implementers inherit these constants, so BUNDLE_NAME is usable unqualified.
 */
public interface SoftwareInventoryElement {

	final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The name of this bundle
	 */
	final String BUNDLE_NAME = "com.ibm.license.mgmt.ui.softinv.SoftwareInventory";

}
