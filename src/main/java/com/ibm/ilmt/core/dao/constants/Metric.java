package com.ibm.ilmt.core.dao.constants;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Hardware metrics measured on the layers of a node (ibm.measure / adm.measure, column metric_id).
 * The ratio is the factor the stored quantity carries: capacities are stored in hundredths
 * (a scan value of 1.5 cores is stored as 150), flags and qualifiers are stored as they are.
 */
public enum Metric {

	/**
	 * The ids are stored in metric_id, so they must not change and are not the ordinal. 9 to 11
	 * are not taken here.
	 */
	PROCESSOR_TYPE((short) 1, 1),
	SYSTEM_MODEL((short) 2, 1),
	PROCESSOR_BRAND_STRING((short) 3, 1),
	IS_CAPPED((short) 4, 1),
	IS_SHARED_TYPE((short) 5, 1),
	/**
	 * Measured value = stored / ratio. For example, a stored 150 is an entitlement of 1.5.
	 */
	ENTITLEMENT((short) 6, 100),
	TOTAL_PROCESSORS((short) 7, 100),
	ONLINE_VP_COUNT((short) 8, 100),
	TOTAL_CORES((short) 12, 100),
	LOGICAL_PROCESSORS((short) 13, 100),
	UNLIMITED_CORES((short) 14, 100);

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final short id;

	private final int ratio;

	private Metric(short id, int ratio) {
		this.id = id;
		this.ratio = ratio;
	}

	/**
	 * @return the metric_id stored in the measure tables
	 */
	public short getId() {
		return id;
	}

	/**
	 * @return the factor between the stored quantity and the measured value
	 */
	public int getRATIO() {
		return ratio;
	}
}
