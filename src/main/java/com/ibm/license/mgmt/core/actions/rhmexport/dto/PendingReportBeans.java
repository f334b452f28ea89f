/*
 * Holds two queues shared by export threads: report beans still to export and pending requests.
 * Each queue has its own lock, so taking a bean never waits on a thread adding or taking a
 * request. Both take methods remove from the head and return null when the queue is empty.
 */
package com.ibm.license.mgmt.core.actions.rhmexport.dto;

import com.ibm.license.mgmt.beans.report.ReportBean;

import java.util.LinkedList;
import java.util.List;

public class PendingReportBeans {
	private final Object mutexForBeans = new Object();
	private LinkedList<ReportBean> beans;

	private final Object mutexForPendingRequests= new Object();
	private LinkedList<RhmPendingRequests> pendingRequests;

	public PendingReportBeans(List<ReportBean> beans) {
		// The caller's list is kept, not copied, so taking beans empties it; any List that is not
		// a LinkedList fails this cast with ClassCastException.
		this.beans = (LinkedList<ReportBean>) beans;
		this.pendingRequests = new LinkedList<RhmPendingRequests>();
	}

	public ReportBean getNextBeanToExport() {
		synchronized (mutexForBeans) {
			if (!beans.isEmpty()) {
				return beans.removeFirst();
			}
			return null;
		}
	}

	public int size() {
		synchronized (mutexForBeans) {
			return beans.size();
		}
	}

	public RhmPendingRequests getNextPendingRequest() {
		synchronized (mutexForPendingRequests) {
			if (!pendingRequests.isEmpty()) {
				return pendingRequests.removeFirst();
			}
			return null;
		}
	}

	public void addInProgressRequests(RhmPendingRequests request) {
		synchronized (mutexForPendingRequests) {
			pendingRequests.add(request);
		}
	}

	public int sizeInProgressRequests() {
		synchronized (mutexForPendingRequests) {
			return pendingRequests.size();
		}
	}
}
