package com.ibm.ilmt.core.beans.csv;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Comment on the server of a row of the capacity CSV files of the audit snapshot.
 */
public enum CsvServerComment {

	/** the server's capacity is known and counted */
	NO_COMMENT,

	/** the server is known only from a virtual machine (TLM_VM_*): its capacity data is incomplete */
	INCOMPLETE,

	/** all the server's capacity is excluded from the calculation (no cores or PVUs counted) */
	ALL_EXCLUDED;

	/**
	 * In an enum the constants must come first, so this field follows them.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
}
