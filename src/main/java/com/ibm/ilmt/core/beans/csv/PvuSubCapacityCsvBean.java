package com.ibm.ilmt.core.beans.csv;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A row of pvu_sub_capacity.csv: the product's PVUs at its peak, the subcapacity of the server and
 * its limit, and the virtual processors of the computer.
 */
public class PvuSubCapacityCsvBean extends CapacityCsvAbstractBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Every int reads 0 until set, and a real 0 cannot be told apart from an unset one.
	 */
	private int productPvus;
	private int pvuPerCore;
	private boolean customPvuPerCore;
	private int nodeCpuCoreSubCap;
	/**
	 * The limit is kept apart from the subcapacity itself, so the row shows both values.
	 */
	private int nodeCpuCoreSubCapLimit;
	private int nodePvuSubCap;
	private int nodePvuSubCapLimit;
	/**
	 * A double, so fractional virtual processors such as 1.5 are kept. The server's quantities are
	 * whole numbers.
	 */
	private double vCPU;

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

	public int getNodeCpuCoreSubCap() {
		return nodeCpuCoreSubCap;
	}

	public void setNodeCpuCoreSubCap(int nodeCpuCoreSubCap) {
		this.nodeCpuCoreSubCap = nodeCpuCoreSubCap;
	}

	public int getNodeCpuCoreSubCapLimit() {
		return nodeCpuCoreSubCapLimit;
	}

	public void setNodeCpuCoreSubCapLimit(int nodeCpuCoreSubCapLimit) {
		this.nodeCpuCoreSubCapLimit = nodeCpuCoreSubCapLimit;
	}

	public int getNodePvuSubCap() {
		return nodePvuSubCap;
	}

	public void setNodePvuSubCap(int nodePvuSubCap) {
		this.nodePvuSubCap = nodePvuSubCap;
	}

	public int getNodePvuSubCapLimit() {
		return nodePvuSubCapLimit;
	}

	public void setNodePvuSubCapLimit(int nodePvuSubCapLimit) {
		this.nodePvuSubCapLimit = nodePvuSubCapLimit;
	}

	/** @return the virtual processors (cores) of the computer */
	public double getVCPU() {
		return vCPU;
	}

	public void setVCPU(double vCPU) {
		this.vCPU = vCPU;
	}
}
