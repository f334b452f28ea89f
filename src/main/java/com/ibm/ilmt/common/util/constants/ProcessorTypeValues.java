package com.ibm.ilmt.common.util.constants;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Values used for processor types that are not found in the PVU table.
 */
public final class ProcessorTypeValues {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** PVU per core counted for a processor that is unknown or not listed in the PVU table */
	public static final Integer UNK_PVU_PER_CORE = Integer.valueOf(100);

	/**
	 * Constants only; ILMTCoreSettings falls back to UNK_PVU_PER_CORE when the PVU table has no
	 * rate.
	 */
	private ProcessorTypeValues() {
	}
}
