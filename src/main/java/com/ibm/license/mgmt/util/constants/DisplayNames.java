package com.ibm.license.mgmt.util.constants;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Marks the bundles of display names (DisplayNamesBundle and its locale variants): resource
 * bundles that map internal keys of constants and objects to the names shown to users.
 */
public interface DisplayNames {

	/**
	 * Like every interface field, this is implicitly public, static and final.
	 */
	String COPYRIGHT = Copyright.COPYRIGHT;
}
