package com.ibm.ilmt.core.beans.csv;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A row of rvu_sub_capacity.csv and vpc_sub_capacity.csv: the product's RVUs (or virtual processor
 * cores) at its peak, the subcapacity of the server and its limit, and the virtual processors of
 * the computer.
 */
public class RvuSubCapacityCsvBean extends CapacityCsvAbstractBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Shared by rvu_sub_capacity.csv and vpc_sub_capacity.csv. In the latter this holds virtual
	 * processor cores, not RVUs.
	 */
	private int productRvus;
	private int nodeCpuCoreSubCap;
	private int nodeCpuCoreSubCapLimit;
	/**
	 * A double, so fractional virtual processors such as 0.5 are kept.
	 */
	private double vCPU;

	/** @return the license quantity of the product at its peak */
	public int getProductRvus() {
		return productRvus;
	}

	public void setProductRvus(int productRvus) {
		this.productRvus = productRvus;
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

	/** @return the virtual processors (cores) of the computer */
	public double getVCPU() {
		return vCPU;
	}

	public void setVCPU(double vCPU) {
		this.vCPU = vCPU;
	}
}
