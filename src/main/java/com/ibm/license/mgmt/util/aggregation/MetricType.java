package com.ibm.license.mgmt.util.aggregation;

import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.license.mgmt.util.UTIL;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * An Enum representing all possible continuous metric value types that can be stored in continuous table.
 */
public enum MetricType {
    
    // id is either given explicitly or calculated from the name of the constant
    
    // aggregation type is delivered by getAggregationType and is used a lot during aggregation
    
    
    /**
     * Reserved Id for dummy aggregation windows (do not create MetricType with that id).
     */
    AUTOMATIC_BUNDLING_RESERVED_ID(		(short)-1	, null							, false	),

    /**
     * Other unit with compliance done inside GUI.
     */
    OTHER(        				(short)0	, AggregationType.OTHER		    , true	),

    /**
     * Internal other unit.
     */
    // we shall not add it to the list of continuous metric values, but we use value in order to call "AggregateMetricData" 
    // in the same way - so the metric types list is still used "transparently"
    INTERNAL_OTHER(        		(short)1	, AggregationType.OTHER			, false	),

    /**
     * PVU metric for full capacity.
     * Indicate that processor capacity full will be measured. For New MPV cals it is measured as
     * (TotalPVUs = QuantityMax * FullCap).
     */
    PVU_FULL_CAP(             (short)3	, AggregationType.PVU			, false	),

    /**
     * PVU metric for fixed sub capacity.
     * Indicate that processor capacity sub is measured. Calculated as TotalPVUs= PVUs
     */
    PVU_SUB_CAP(             (short)4	, AggregationType.PVU           , false	),

    /**
     * Internal PVU. Used by MPV Agent.
     */
    INTERNAL_PVU(         	  (short)5	, AggregationType.PVU			, true	),

    /**
     * Request value (number of subscriptions) calculated by Map On Component agent.
     */
    INTERNAL_RVU_MAPC(        (short)6	, AggregationType.RVU			, true	),

    /**
     * RVU metric for full capacity.
     * Indicate that RVU capacity full will be measured. For New MPV cals it is measured as
     * (TotalPVUs = QuantityMax * FullCap).
     */
    RVU_FULL_CAP(             (short)7	, AggregationType.RVU			, false	),

    /**
     * RVU metric for fixed sub capacity.
     * Indicate that RVU capacity sub is measured. Calculated as TotalRVUs= PVUs
     */
    RVU_SUB_CAP(             (short)8	, AggregationType.RVU			, false	),

    /**
     * Represents FlexPoint aggregation, constant added for convenience.
     */
    FLEXPOINT(            	  (short)10	, AggregationType.FLEXPOINT		, true	),

    /**
     * Ids for constants from here on come from UTIL.hashCodeImpl(name()). Renaming one of these
     * constants changes its stored id. A derived id must not equal another constant's id, since
     * lookup returns the first match in declaration order.
     */
    INSTALL(AggregationType.INSTALL_INSTANCES, true),
    VIRTUAL_PROCESSOR_CORE(AggregationType.VPC, true),

    /**
     * @deprecated do not use
     */
    SOCKET(null, false),

    /**
     * @deprecated do not use
     */
    INSTANCE(null, false),

    PVU_WARM_STANDBY(AggregationType.PVU_WARM_STANDBY, true),
    VPC_WARM_STANDBY(AggregationType.VPC_WARM_STANDBY, true),
    REGISTERED_USER(AggregationType.REGISTERED_USER, true);

    static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    /**
     * Minimal values for calculated metric.
     */
    public final static Long CALCULATED_NO_DATA = -1L;

    /**
     * Maximal values for calculated metric.
     */
    public final static Long CALCULATED_MAX_VALUE = 2147483647L;

    private final short id;

    private final AggregationType aggrType;

    /**
     * true if this metric type is always combined with other metric type of the same agregaction type.
     */
    private final boolean isDefaultForAggregationType;
    
    /**
     * Creates MetricType from ilmt MetricType constant.
     * <p>
     * Please check is method really is imported from MetricType from ilmt.
     * It may be weel assigned but now be in our MetricType!!!
     * 
     * @param ibmMetricType ilmt metric type to encode
     */
    private MetricType(com.ibm.ilmt.core.util.aggregation.MetricType ibmMetricType) {
        this.id = ibmMetricType.getId();
        this.aggrType = ibmMetricType.getAggregationType();
        this.isDefaultForAggregationType = ibmMetricType.isDefaultForAggregationType();
    }
    
    /**
     * Creates new continuous metric value type.
     * 
     * @param id metric type on (DB)
     * @param type type of aggregation in which metric is used
     * @param isDefaultForAggregationType true if this metric type shall be used by default during aggregation
     */
    private MetricType(short id, AggregationType type, boolean isDefaultForAggregationType) {
        this.id = id;
        this.aggrType = type;
        this.isDefaultForAggregationType = isDefaultForAggregationType;
    }
    
    /**
     * Creates new continuous metric value type where id is calculated from name.
     * 
     * @param type type of aggregation in which metric is used
     * @param isDefaultForAggregationType true if this metric type shall be used by default during aggregation
     */
    private MetricType(AggregationType type, boolean isDefaultForAggregationType) {
        this.aggrType = type;
        // name() is usable here because the Enum superclass constructor has already stored the
        // name before this body runs.
        this.id = UTIL.hashCodeImpl(name());
        this.isDefaultForAggregationType = isDefaultForAggregationType;
    }
    
    /**
     * 
     * @return type of aggregation that is used by this metric type.
     */
    public AggregationType getAggregationType() {
        // Null for AUTOMATIC_BUNDLING_RESERVED_ID, SOCKET and INSTANCE, so callers must allow
        // null.
        return aggrType;
    }

	/**
	 * The persisted value; explicit for the older constants and derived from the name for the
	 * rest.
	 */
	public short getId() {
		return id;
	}
	
	public boolean isDefaultForAggregationType() {
		return isDefaultForAggregationType;
	}

    /**
     * 
     * @param value persistent value for wanted metric value type.
     * @return enumeration with given valu or OTHER if such enumeration does not exist.
     */
    static public MetricType getInstanceByValue(long value) {
        // value is compared as a long, so anything outside the short range never matches. -1 finds
        // AUTOMATIC_BUNDLING_RESERVED_ID; an unmatched value silently becomes OTHER (id 0), never
        // null.
        for (MetricType  metric : MetricType.values()) {
            if (metric.getId() == value) {
                return metric;
            }
        }

        return OTHER;
    }

    /**
     * Translates values coming from old cards (with more metrics) to new ones.
     * Method actually converts some MPV metrics values. 
     * @param metricType metric type id coming from cards.
     * @return value that should be used by LMT.
     */
    static public short getInternalMetricId(MetricType metricType) {
        // Maps the capacity variants onto internal ids: 3 and 4 become 5, and 7 and 8 become 6.
        // Every other constant keeps its own id. A null argument throws NullPointerException at
        // the switch.
        switch (metricType) {
        case PVU_FULL_CAP:
        case PVU_SUB_CAP:
            return MetricType.INTERNAL_PVU.id;

        case RVU_FULL_CAP:
        case RVU_SUB_CAP:
            return MetricType.INTERNAL_RVU_MAPC.id;
            
        default:

            return metricType.id;
        }
    }
    
    /**
     * Metrics that doesn't need to be modified.
     */
    public static short[] allAggregableIBMOnlyMetircsIds = new short[] {
            VIRTUAL_PROCESSOR_CORE.id, INTERNAL_PVU.id,   PVU_FULL_CAP.id, 
            PVU_SUB_CAP.id, INTERNAL_RVU_MAPC.id,  INSTALL.id, RVU_FULL_CAP.id,
            RVU_SUB_CAP.id, FLEXPOINT.id, PVU_WARM_STANDBY.id, VPC_WARM_STANDBY.id};
    
    /**
     * Array with all metrics that can be aggregated. It shall be updated upgrading card if LMT starts using
     * new metric.
     */
    public static short[] allAggregableMetricIds = new short[] {
            VIRTUAL_PROCESSOR_CORE.id, INTERNAL_PVU.id,   PVU_FULL_CAP.id, 
            PVU_SUB_CAP.id, INTERNAL_RVU_MAPC.id,  INSTALL.id, RVU_FULL_CAP.id,
            RVU_SUB_CAP.id, OTHER.id, FLEXPOINT.id, 
            PVU_WARM_STANDBY.id, VPC_WARM_STANDBY.id};
    
    /**
     * Metric that are neccessary to support old MPV metrica that can be used by agents
     * (LMT has different metric constants.)
     */
    public static short[] aggregableSubcapacityMetricIds = new short[] {
            VIRTUAL_PROCESSOR_CORE.id, INTERNAL_PVU.id,   PVU_FULL_CAP.id, 
            PVU_SUB_CAP.id, INTERNAL_RVU_MAPC.id, RVU_FULL_CAP.id, RVU_SUB_CAP.id};
}
