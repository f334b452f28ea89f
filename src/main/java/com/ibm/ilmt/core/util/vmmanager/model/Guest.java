package com.ibm.ilmt.core.util.vmmanager.model;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A virtual machine running on a host of a VM manager: its UUID (extId), the number of virtual
 * processors it is given and, where collected, its host name.
 */
public class Guest {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the number of virtual processors of a guest whose VM manager does not tell it */
	public static final Integer GUEST_CPU_CORES_NOT_AVAILABLE = Integer.valueOf(0);

	private String extId;

	/**
	 * 0 stands for an unknown count, not for a guest without processors; a cpuNum never set is 0
	 * as well.
	 */
	private int cpuNum;

	private String hostname;

	/** the host the guest runs on, set by {@link Root#rebuild()} */
	private Host host;

	public String getExtId() {
		return extId;
	}

	public void setExtId(String extId) {
		this.extId = extId;
	}

	public int getCPUNum() {
		return cpuNum;
	}

	public void setCPUNum(int cpuNum) {
		this.cpuNum = cpuNum;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Host getHost() {
		return host;
	}

	/**
	 * Package-private so that only the model sets it; it stays null until Root.rebuild.
	 */
	void setHost(Host host) {
		this.host = host;
	}

	@Override
	public String toString() {
		// The host is left out, so printing a Host, which prints its guests, does not recurse.
		return "Guest[" + extId + ", CPUs: " + cpuNum + (hostname == null ? "" : ", " + hostname) + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
