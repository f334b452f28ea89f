package com.ibm.ilmt.core.util.vmmanager.model;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The virtualization hierarchy retrieved from one VM manager: its clusters and its standalone
 * hosts, with the guests on each host. The connectors build it from the top with add();
 * {@link #rebuild()} then links every host and guest to its parent and gathers the flat lists of all
 * hosts and guests, which the preprocessing walks.
 */
public class Root {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final List<Host> hosts = new ArrayList<Host>();

	private final List<Cluster> clusters = new ArrayList<Cluster>();

	/** true when the data of some hosts or guests could not be read */
	private boolean processedPartially;

	/**
	 * Derived by rebuild: these lists go stale after add or remove until rebuild runs again.
	 */
	private final List<Host> allHosts = new ArrayList<Host>();

	private final List<Guest> allGuests = new ArrayList<Guest>();

	public void add(Host host) {
		hosts.add(host);
	}

	public void add(Cluster cluster) {
		clusters.add(cluster);
	}

	public void remove(Host host) {
		hosts.remove(host);
	}

	public void remove(Cluster cluster) {
		clusters.remove(cluster);
	}

	/**
	 * @return the standalone hosts (not to be changed but through add and remove)
	 */
	public List<Host> getHosts() {
		return Collections.unmodifiableList(hosts);
	}

	/**
	 * @return the clusters (not to be changed but through add and remove)
	 */
	public List<Cluster> getClusters() {
		return Collections.unmodifiableList(clusters);
	}

	public boolean isProcessedPartially() {
		return processedPartially;
	}

	public void setProcessedPartially(boolean processedPartially) {
		this.processedPartially = processedPartially;
	}

	/**
	 * Links each host to its cluster (null for a standalone host) and each guest to its host, and
	 * gathers all hosts (those of the clusters first) and all guests, as the tree now stands.
	 */
	public void rebuild() {
		// Cleared first so that a second rebuild does not list hosts and guests twice.
		allHosts.clear();
		allGuests.clear();
		// Clustered hosts come first, so allHosts and allGuests follow the order of the clusters,
		// then the standalone hosts.
		for (Cluster cluster : clusters) {
			for (Host host : cluster.getHosts()) {
				host.setCluster(cluster);
				allHosts.add(host);
			}
		}
		for (Host host : hosts) {
			// Resets the link of a host moved out of a cluster. A host that is both in a cluster
			// and among the standalone hosts is listed twice and ends with no cluster, because
			// this loop runs last.
			host.setCluster(null);
			allHosts.add(host);
		}
		// Guests are gathered after every host link is set, in the order of allHosts.
		for (Host host : allHosts) {
			for (Guest guest : host.getVMs()) {
				guest.setHost(host);
				allGuests.add(guest);
			}
		}
	}

	/**
	 * @return all hosts, standalone and in clusters, as at the last {@link #rebuild()}
	 */
	public List<Host> getAllHosts() {
		return Collections.unmodifiableList(allHosts);
	}

	/**
	 * @return all guests, as at the last {@link #rebuild()}
	 */
	public List<Guest> getAllGuests() {
		return Collections.unmodifiableList(allGuests);
	}

	@Override
	public String toString() {
		return "Root[clusters: " + clusters + ", hosts: " + hosts + (processedPartially ? ", processed partially" : "") + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
