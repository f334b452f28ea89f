/*
 * Lists the metric types, each with a short id, the aggregation type it belongs to (or none), and
 * a flag marking it as the default for that type. Ids are either given explicitly or derived from
 * the constant's name through UTIL.hashCodeImpl. getInstanceByValue turns a stored id back into a
 * constant. The static id arrays and the set group metrics for other code, and AggregationType
 * reads both the default flag and aggregableSubcapacityExternalMetricIds.
 */
package com.ibm.ilmt.core.util.aggregation;

import com.ibm.license.mgmt.util.UTIL;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.EnumSet;
import java.util.Set;

public enum MetricType {

	OTHER((short) 0, AggregationType.OTHER, true), 
	INTERNAL_OTHER((short) 1, AggregationType.OTHER, false), 
	PVU_FULL_CAP((short) 3, AggregationType.PVU, false), 
	PVU_SUB_CAP((short) 4, AggregationType.PVU, false), 
	/**
	 * AggregationType.getMetricType takes the first flagged constant in declaration order, so this
	 * is the PVU default; a second flagged PVU constant placed earlier would replace it.
	 */
	INTERNAL_PVU((short) 5, AggregationType.PVU,true),
	INTERNAL_RVU_MAPC((short) 6, AggregationType.RVU,true),
	RVU_FULL_CAP((short) 7, AggregationType.RVU, false),
	RVU_SUB_CAP((short) 8, AggregationType.RVU, false), 
	PVU_WARM_STANDBY(AggregationType.PVU_WARM_STANDBY, true),
	VPC_WARM_STANDBY(AggregationType.VPC_WARM_STANDBY, true),
	FLEXPOINT((short) 10, AggregationType.FLEXPOINT, true),
	
	/*
	 * Metric types without an explicit id get one computed from the hash of their name.
	 */
	INSTALL(AggregationType.INSTALL_INSTANCES, true),

	/**
	 * With no aggregation type, these two are never picked by the aggregation-type filters in
	 * AggregationType.
	 */
	SOCKET(null, false), 
	INSTANCE(null, false), 
	VIRTUAL_PROCESSOR_CORE(AggregationType.VPC, true), 
	REGISTERED_USER(AggregationType.REGISTERED_USER,true);
	
	final static String COPYRIGHT = Copyright.COPYRIGHT;


	public static final String RVU_MAPC_TYPE = "VUE139";
	public static final Long CALCULATED_NO_DATA = -1L;
	public static final Long CALCULATED_MAX_VALUE = Long.valueOf(Integer.MAX_VALUE);
	public static final String PVU_CHARGE_UNIT_CODE_NAME = "'PROCESSOR_VALUE_UNIT'";
	public final static String RVU_CHARGE_UNIT_CODE_NAME = "'RESOURCE_VALUE_UNIT'";

	
	/**
	 * Returns the metric type with the given id, or {@link #OTHER} if none matches.
	 */
	public static MetricType getInstanceByValue(long value) {
		// Scans in declaration order and returns the first match. An id that nothing matches
		// yields OTHER, the same result as id 0.
		for (MetricType metric : values()) {
			if (metric.getId() == value)
				return metric;
		}
		return OTHER;
	}

	MetricType(short id, AggregationType type, boolean isDefaultForAggregationType) {
		this.id = id;
		this.aggrType = type;
		this.isDefaultForAggregationType = isDefaultForAggregationType;
	}
	
	MetricType(AggregationType type, boolean isDefaultForAggregationType) {
		this.aggrType = type;
		// The id follows the constant's name, so renaming a constant changes the id it is stored
		// and looked up under.
		this.id = UTIL.hashCodeImpl(name());
		this.isDefaultForAggregationType = isDefaultForAggregationType;
	}


	private final short id;
	private final AggregationType aggrType;
	private final boolean isDefaultForAggregationType;
	
	public AggregationType getAggregationType() {
		return this.aggrType;
	};

	public short getId() {
		return this.id;
	}

	public Integer getIntId() {
		return new Integer(id);
	}

	
	public boolean isDefaultForAggregationType() {
		return isDefaultForAggregationType;
	}

	/**
	 * Static initialisers run after every constant is built, so these arrays see the final ids.
	 */
	public static short[] PVUMetricIds = new short[] { INTERNAL_PVU.id, PVU_FULL_CAP.id, PVU_SUB_CAP.id };
	public static short[] RVUMetricIds = new short[] { INTERNAL_RVU_MAPC.id, RVU_FULL_CAP.id, RVU_SUB_CAP.id };
	public static short[] allAggregableMetricIds = new short[] { VIRTUAL_PROCESSOR_CORE.id, INTERNAL_PVU.id, PVU_FULL_CAP.id,
			PVU_SUB_CAP.id, INTERNAL_RVU_MAPC.id, INSTALL.id, RVU_FULL_CAP.id, RVU_SUB_CAP.id, OTHER.id, FLEXPOINT.id,
			 PVU_WARM_STANDBY.id,  VPC_WARM_STANDBY.id  };
	public static short[] slmAggregableMetricIds = new short[] { PVU_FULL_CAP.id, PVU_SUB_CAP.id, VIRTUAL_PROCESSOR_CORE.id };
	public static short[] processorRelatedMetricIds = new short[] { PVU_FULL_CAP.id, PVU_SUB_CAP.id, INTERNAL_PVU.id,
			INTERNAL_RVU_MAPC.id, RVU_FULL_CAP.id, RVU_SUB_CAP.id, VIRTUAL_PROCESSOR_CORE.id };
	/**
	 * AggregationType.getAggregableMetrics keeps only members of this set, then drops the two
	 * FULL_CAP metrics when the bundle id is above zero.
	 */
	public static Set<MetricType> aggregableSubcapacityExternalMetricIds = EnumSet.of(
             VIRTUAL_PROCESSOR_CORE, PVU_FULL_CAP, PVU_SUB_CAP, RVU_FULL_CAP, RVU_SUB_CAP);

}
