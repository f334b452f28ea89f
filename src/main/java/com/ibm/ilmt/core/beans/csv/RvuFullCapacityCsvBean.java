package com.ibm.ilmt.core.beans.csv;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A row of rvu_full_capacity.csv: the product's RVUs at its peak and the full capacity of the server.
 */
public class RvuFullCapacityCsvBean extends CapacityCsvAbstractBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Both quantities read 0 until the aggregation sets them. A real 0 looks the same as an unset
	 * one.
	 */
	private int productRvus;
	private int nodeCpuCoreFullCap;

	/** @return the RVUs of the product at its license peak */
	public int getProductRvus() {
		return productRvus;
	}

	public void setProductRvus(int productRvus) {
		this.productRvus = productRvus;
	}

	public int getNodeCpuCoreFullCap() {
		return nodeCpuCoreFullCap;
	}

	public void setNodeCpuCoreFullCap(int nodeCpuCoreFullCap) {
		this.nodeCpuCoreFullCap = nodeCpuCoreFullCap;
	}
}
