package com.ibm.ilmt.interfaces;

import com.ibm.ilmt.core.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What the import core tells the SLM tag manager about IBM metrics and computers: which metrics it
 * aggregates, which of them SLM tags may report, and the operating system name of the computers that
 * stand for IBM Cloud Private (Kubernetes) clusters, whose SLM tags are aggregated by the cluster.
 */
public final class SlmTagInterface {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** os_name of the computers that stand for ICP clusters (ibm.computer_hw) */
	private static final List<String> ICP_COMPUTER_NAMES = Collections.unmodifiableList(Arrays.asList("k8s_cluster"));

	private SlmTagInterface() {
	}

	/**
	 * @return the ids of all metrics the import core aggregates
	 */
	public static short[] allAggregableIbmMetrics() {
		// The clone gives each caller its own array, so writing to it leaves the ids in MetricType
		// unchanged.
		return MetricType.allAggregableMetricIds.clone();
	}

	/**
	 * @return the ids of the metrics the import core aggregates from SLM tags (of ICP clusters)
	 */
	public static short[] slmAggregableIbmMetrics() {
		return MetricType.slmAggregableMetricIds.clone();
	}

	/**
	 * @return the operating system names of the computers that are ICP clusters
	 */
	public static List<String> ibmIcpComputerNames() {
		// The list is unmodifiable, so the one instance can be handed to every caller.
		return ICP_COMPUTER_NAMES;
	}
}
