package com.ibm.license.mgmt.entities;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * How an action on one resource ended (see {@link ResourceAction}).
 */
public enum ActionStatus {

	/** the action was done */
	SUCCESS,

	/** the action could not be done; the action's error says why */
	FAILURE,

	/** nothing was done: nothing changed, or a similar resource exists already */
	SKIPPED;

	/**
	 * JAXB writes the constant names in the Status element, so renaming one changes the API
	 * output.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
}
