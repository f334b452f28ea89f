/*
 * Subclass of FiltersContainer that adds only the constant key "deleted" and no behavior.
 */
package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.pdf.Copyright;

public class VMManagerFilters extends FiltersContainer {

	static final String COPYRIGHT = Copyright.COPYRIGHT; 

	public static final String DELETED = "deleted";
}
