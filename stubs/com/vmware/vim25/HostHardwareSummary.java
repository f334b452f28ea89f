/*
 * Stand-in for the data object HostHardwareSummary of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): the hardware of a host: its BIOS UUID, vendor, model and processors.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

/**
 * Lacks the SDK class's memorySize, cpuMhz, numNics and numHBAs.
 */
public class HostHardwareSummary {

	private String vendor;

	private String model;

	private String uuid;

	private String cpuModel;

	private short numCpuPkgs;

	private short numCpuCores;

	private short numCpuThreads;

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCpuModel() {
		return cpuModel;
	}

	public void setCpuModel(String cpuModel) {
		this.cpuModel = cpuModel;
	}

	/**
	 * @return the number of processor packages (sockets)
	 */
	public short getNumCpuPkgs() {
		return numCpuPkgs;
	}

	public void setNumCpuPkgs(short numCpuPkgs) {
		this.numCpuPkgs = numCpuPkgs;
	}

	/**
	 * @return the number of physical cores of all packages
	 */
	public short getNumCpuCores() {
		return numCpuCores;
	}

	public void setNumCpuCores(short numCpuCores) {
		this.numCpuCores = numCpuCores;
	}

	public short getNumCpuThreads() {
		return numCpuThreads;
	}

	public void setNumCpuThreads(short numCpuThreads) {
		this.numCpuThreads = numCpuThreads;
	}
}
