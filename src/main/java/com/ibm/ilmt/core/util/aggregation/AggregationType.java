package com.ibm.ilmt.core.util.aggregation;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Determines the way in which the data has to be aggregated: a method of aggregation and a mutual exclusion group.
 */
public enum AggregationType {
	/**
	 * PVU has group 0; RVU and VPC share group 1; all other types share group 2. A null
	 * multiplicator means the type has no instance license.
	 */
	PVU(0, null), RVU(1, null), VPC(1, null),
	// types in the same group share the mutexGroup value; within a group they have to have the same
	// instanceLicenseMultiplicator
	INSTALL_INSTANCES(2, 1), PVU_WARM_STANDBY(2, 100), VPC_WARM_STANDBY(2, 1), OTHER(2, null), REGISTERED_USER(2,
			null), FLEXPOINT(2, null);

	private final Integer mutexGroup, instanceLicenseMultiplicator;

	/**
	 * Per-constant cache; each map only ever holds this constant as its key.
	 */
	private Map<AggregationType, MetricType> metricTypes = new HashMap();

	private AggregationType(Integer mutexGroup, Integer instanceLicenseMultiplicator) {
		this.mutexGroup = mutexGroup;
		this.instanceLicenseMultiplicator = instanceLicenseMultiplicator;
	}

	/**
	 * @return the mutual exclusion group of this aggregation type
	 */
	public Integer getMutexGroup() {
		return mutexGroup;
	}

	/**
	 * Returns a multiplicator if metric contains an instance license. If null, no instance
	 * license metric.
	 */
	public Integer getInstanceLicenseMultiplicator() {
		return instanceLicenseMultiplicator;
	}

	
	
    /**
     * Get the corresponding default metric type.
     * @return The corresponding metric type to this enum.
     */
     public MetricType getMetricType() {
     	// Every constant currently has a default MetricType. A type without one would make get()
     	// throw NoSuchElementException. If several are marked default, the first in declaration
     	// order wins.
     	return metricTypes.computeIfAbsent(this , x -> Stream.of(MetricType.values())
     		  .filter(y -> y.getAggregationType()==this && y.isDefaultForAggregationType())
     		  .findFirst().get());
     }

     /**
      * For example, PVU yields [PVU_FULL_CAP, PVU_SUB_CAP] and VPC yields
      * [VIRTUAL_PROCESSOR_CORE]. Types in group 2 yield an empty list.
      */
     private List<MetricType> getAggregableMetrics() {
          final List<MetricType> metrics = Stream.of(MetricType.values())
          		.filter(mt -> mt.getAggregationType() == this)
                .filter(mt -> MetricType.aggregableSubcapacityExternalMetricIds.contains(mt))
                .collect(Collectors.toList());
          return metrics;
     }

	/**
	 * Get (external) metric ids corresponding to this aggregation type. In case of bundle id>0 "FULL CAP" metrics
	 * are excluded. The metrics are returned in the declaration order of {@link MetricType}.
	 * @param bundleId
	 * @return the aggregable metrics of this type
	 */
	 public List<MetricType> getAggregableMetrics(final long bundleId) {
          List<MetricType> metrics=getAggregableMetrics();
          // Only a positive bundle id filters. For example, PVU with bundle 5 yields
          // [PVU_SUB_CAP]. Zero or a negative id keeps the full list.
          if (bundleId>0) {
            metrics=metrics.stream().filter(mt -> mt!=MetricType.PVU_FULL_CAP && mt!=MetricType.RVU_FULL_CAP).collect(Collectors.toList());
          }
          return metrics;
	 }
	
	
	
	/**
	 * REGISTERED_USER is in none of these sets.
	 */
	public static Set<AggregationType> allTypes = EnumSet.of(PVU, RVU, VPC, INSTALL_INSTANCES, OTHER, FLEXPOINT,
			PVU_WARM_STANDBY, VPC_WARM_STANDBY);

	public static Set<AggregationType> subcapTypes = EnumSet.of(PVU, RVU, VPC);

	public static Set<AggregationType> otherTypes = EnumSet.of(INSTALL_INSTANCES, OTHER, FLEXPOINT, PVU_WARM_STANDBY,
			VPC_WARM_STANDBY);



}
