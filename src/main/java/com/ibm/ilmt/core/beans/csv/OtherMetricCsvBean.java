package com.ibm.ilmt.core.beans.csv;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Comparator;
import java.util.Date;

/**
 * A row of the CSV files of the metrics counted per installation (install_instances.csv,
 * pvu_warm_standby.csv, vpc_warm_standby.csv): a product at its license peak with one of its
 * instances in the inventory and the period the instance was there.
 */
public class OtherMetricCsvBean extends CapacityCsvAbstractBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Order of the rows: by product, then server, computer and the start of the instance. */
	public static final Comparator<OtherMetricCsvBean> COMPARATOR = Comparator
			.comparing(OtherMetricCsvBean::getProductName, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
			.thenComparing(OtherMetricCsvBean::getNodeName, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
			.thenComparing(OtherMetricCsvBean::getComputer, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
			.thenComparing(OtherMetricCsvBean::getProdInvStart, Comparator.nullsFirst(Comparator.<Date>naturalOrder()));

	/**
	 * COMPARATOR puts a null product name, server, computer or start first instead of throwing.
	 * Rows that agree on all four compare as equal.
	 */
	private Date prodInvStart;
	private Date prodInvEnd;
	/**
	 * Read through getMetricValue but written through setCapacityData. The two names refer to this
	 * one field.
	 */
	private int capacityData;

	/** @return when the instance appeared in the inventory */
	public Date getProdInvStart() {
		return prodInvStart;
	}

	public void setProdInvStart(Date prodInvStart) {
		this.prodInvStart = prodInvStart;
	}

	/** @return when the instance left the inventory, null while it is there */
	public Date getProdInvEnd() {
		return prodInvEnd;
	}

	public void setProdInvEnd(Date prodInvEnd) {
		this.prodInvEnd = prodInvEnd;
	}

	/** @return the license quantity of the product at its peak */
	public int getMetricValue() {
		// Reads 0 until setCapacityData is called.
		return capacityData;
	}

	/** Sets the license quantity of the product at its peak, as the aggregation gives it. */
	public void setCapacityData(int capacityData) {
		this.capacityData = capacityData;
	}
}
