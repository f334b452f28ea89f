package com.ibm.ilmt.core.beans.csv;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A row of pvu_full_capacity.csv: the product's PVUs at its peak and the full capacity of the server.
 */
public class PvuFullCapacityCsvBean extends CapacityCsvAbstractBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Every quantity is a whole number and reads 0 until the aggregation sets it. A 0 that was set
	 * cannot be told from one that never was.
	 */
	private int productPvus;
	private int pvuPerCore;
	private boolean customPvuPerCore;
	/**
	 * The cores and PVUs of the whole server, which the product's PVUs are set against.
	 */
	private int nodeCpuCoreFullCap;
	private int nodePvuFullCap;

	/** @return the PVUs of the product at its license peak */
	public int getProductPvus() {
		return productPvus;
	}

	public void setProductPvus(int productPvus) {
		this.productPvus = productPvus;
	}

	public int getPvuPerCore() {
		return pvuPerCore;
	}

	public void setPvuPerCore(int pvuPerCore) {
		this.pvuPerCore = pvuPerCore;
	}

	/** @return whether the PVUs per core of the server were set by hand rather than taken from the PVU table */
	public boolean isCustomPvuPerCore() {
		return customPvuPerCore;
	}

	public void setCustomPvuPerCore(boolean customPvuPerCore) {
		this.customPvuPerCore = customPvuPerCore;
	}

	public int getNodeCpuCoreFullCap() {
		return nodeCpuCoreFullCap;
	}

	public void setNodeCpuCoreFullCap(int nodeCpuCoreFullCap) {
		this.nodeCpuCoreFullCap = nodeCpuCoreFullCap;
	}

	public int getNodePvuFullCap() {
		return nodePvuFullCap;
	}

	public void setNodePvuFullCap(int nodePvuFullCap) {
		this.nodePvuFullCap = nodePvuFullCap;
	}
}
