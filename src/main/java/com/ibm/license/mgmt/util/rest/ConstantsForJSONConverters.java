package com.ibm.license.mgmt.util.rest;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Common type of the JSON converters of the REST API (AbstractJSONConverter implements it);
 * the converters name their JSON keys themselves.
 */
public interface ConstantsForJSONConverters {

	/**
	 * This is the only member: the interface holds no JSON key names.
	 */
	String COPYRIGHT = Copyright.COPYRIGHT;
}
