/*
 * Bundles a batch id with the export beans it covers, a report bean, and attempt and check counts.
 * Counts are fixed at construction, so a caller must build a new instance to change them; only the
 * batch id can be replaced later. The beans list is kept as passed, not copied.
 */
package com.ibm.license.mgmt.core.actions.rhmexport.dto;

import com.ibm.license.mgmt.beans.report.ReportBean;

import java.util.LinkedList;

public class RhmPendingRequests {

	private int attemptsCount;
	private int checkCount;
	private String batchId;
	private LinkedList<RhmExportBean> beans;
	private ReportBean productMetricBean;

	public RhmPendingRequests(String batchId, LinkedList<RhmExportBean> beans, ReportBean productMetricBean, int attemptsCount, int checkCount) {
		this.attemptsCount = attemptsCount;
		this.checkCount = checkCount;
		this.batchId = batchId;
		this.beans = beans;
		this.productMetricBean = productMetricBean;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public int getAttemptsCount() {
		return attemptsCount;
	}

	public int getCheckCount() {
		return checkCount;
	}

	public String getBatchId() {
		return batchId;
	}

	public LinkedList<RhmExportBean> getBeans() {
		return beans;
	}

	public ReportBean getProductMetricBean() {
		return productMetricBean;
	}

}
