package com.ibm.license.mgmt.entities;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * What an update request tried to do with one resource (see {@link ResourceAction}).
 */
public enum ActionType {

	/** the resource was to be created */
	ADD,

	/** an existing resource was to be changed */
	UPDATE;

	/**
	 * JAXB writes the constant names in the Type element, so renaming one changes the API.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
}
