package com.ibm.ilmt.core.util.vmmanager.model;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A physical host of a VM manager: its UUID (extId), names, processors, hardware and the guests
 * running on it.
 */
public class Host {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private String extId;

	private String hostName;

	private String serialNumber;

	private int totalCores;

	private int cpuNumber;

	private String cpuDescription;

	private VirtualizationType type;

	private String vendor;

	private String model;

	/**
	 * Guests stay in the order added; duplicates are not prevented.
	 */
	private final List<Guest> vms = new ArrayList<Guest>();

	/** the cluster the host belongs to (null for a standalone host), set by {@link Root#rebuild()} */
	private Cluster cluster;

	public void add(Guest guest) {
		vms.add(guest);
	}

	public void remove(Guest guest) {
		// Guest keeps the identity equals of Object, so this removes that very object. The guest
		// keeps its link to this host, because Root.rebuild only sets the links of guests still in
		// the tree.
		vms.remove(guest);
	}

	/**
	 * @return the guests of the host (not to be changed but through add and remove)
	 */
	public List<Guest> getVMs() {
		// A read-only view; later add and remove calls show through it.
		return Collections.unmodifiableList(vms);
	}

	public String getExtId() {
		return extId;
	}

	public void setExtId(String extId) {
		this.extId = extId;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getTotalCores() {
		return totalCores;
	}

	public void setTotalCores(int totalCores) {
		this.totalCores = totalCores;
	}

	public int getCpuNumber() {
		return cpuNumber;
	}

	public void setCpuNumber(int cpuNumber) {
		this.cpuNumber = cpuNumber;
	}

	public String getCpuDescription() {
		return cpuDescription;
	}

	public void setCpuDescription(String cpuDescription) {
		this.cpuDescription = cpuDescription;
	}

	public VirtualizationType getType() {
		return type;
	}

	public void setType(VirtualizationType type) {
		this.type = type;
	}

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

	public Cluster getCluster() {
		return cluster;
	}

	/**
	 * Package-private so that only the model sets it; Root.rebuild sets it to null for a
	 * standalone host.
	 */
	void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	@Override
	public String toString() {
		// Prints every guest but not the cluster, so printing a Cluster, which prints its hosts,
		// does not recurse.
		return "Host[" + extId + ", " + hostName + ", serial: " + serialNumber + ", " + type + ", " + vendor + " " + model //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ ", CPUs: " + cpuNumber + ", cores: " + totalCores + " (" + cpuDescription + "), guests: " + vms + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
