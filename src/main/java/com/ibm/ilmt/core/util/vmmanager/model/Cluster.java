package com.ibm.ilmt.core.util.vmmanager.model;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A cluster of hosts of a VM manager.
 */
public class Cluster {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private String extId;

	private String name;

	private final List<Host> hosts = new ArrayList<Host>();

	public void add(Host host) {
		hosts.add(host);
	}

	public void remove(Host host) {
		// Host keeps the identity equals of Object, so this removes that very object. The host
		// keeps its cluster link, because Root.rebuild only sets the links of hosts still in the
		// tree.
		hosts.remove(host);
	}

	/**
	 * @return the hosts of the cluster (not to be changed but through add and remove)
	 */
	public List<Host> getHosts() {
		// A read-only view; later add and remove calls show through it.
		return Collections.unmodifiableList(hosts);
	}

	public String getExtId() {
		return extId;
	}

	public void setExtId(String extId) {
		this.extId = extId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "Cluster[" + extId + ", " + name + ", hosts: " + hosts + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
