package com.ibm.ilmt.core.bl.vmman;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.ilmt.core.dao.vmman.ClusterDAO;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

/**
 * A cluster of hosts of a VM manager (adm.cluster), identified by its name within the VM manager,
 * and the hosts (nodes) that belong to it over time (adm.node_clust_rel).
 */
public class ClusterBO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final ClusterDAO.ClusterVO vo;

	public ClusterBO() {
		this(new ClusterDAO.ClusterVO());
	}

	private ClusterBO(ClusterDAO.ClusterVO vo) {
		this.vo = vo;
	}

	/**
	 * @return the cluster of the VM manager with the name, null when there is none
	 */
	public static ClusterBO findByNameAndVmManagerId(String name, long vmManagerOid) throws IBMSlmException {
		ClusterDAO.ClusterVO found = HwInventoryDAO.get(ClusterDAO.class).findByNameAndVmManagerId(name, vmManagerOid);
		return found == null ? null : new ClusterBO(found);
	}

	/**
	 * Records that the node belongs to no cluster from the time on (a standalone host).
	 */
	public static void removeNodeFromClusters(long nodeOid, Date time) throws IBMSlmException {
		// A null cluster id records the node as standalone. The time must not be null.
		HwInventoryDAO.get(ClusterDAO.class).setNodeClusterFrom(nodeOid, null, new Timestamp(time.getTime()));
	}

	/**
	 * Sets the cores of each of the clusters to the sum of the current cores of their current hosts.
	 */
	public static void updateCoresCounts(Collection<Long> clusterOids) throws IBMSlmException {
		ClusterDAO dao = HwInventoryDAO.get(ClusterDAO.class);
		for (Long clusterOid : clusterOids) {
			// Each cluster is recomputed on its own; a null id in the collection throws a
			// NullPointerException.
			dao.updateCoresCount(clusterOid.longValue());
		}
	}

	/**
	 * Stores the cluster: a new one is inserted, an existing one updated.
	 */
	public void save() throws IBMSlmException {
		ClusterDAO dao = HwInventoryDAO.get(ClusterDAO.class);
		// Whether the cluster is stored decides between update and insert, so a cluster found by
		// name is never inserted twice through this path.
		if (vo.isPersistent()) {
			dao.updateCluster(vo);
		} else {
			dao.insertCluster(vo);
		}
	}

	/**
	 * Records that the node belongs to the (stored) cluster from the time on.
	 */
	public void addNode(long nodeOid, Date time) throws IBMSlmException {
		// Uses the cluster's id, so the cluster must be saved or found first; an unsaved cluster
		// has id 0.
		HwInventoryDAO.get(ClusterDAO.class).setNodeClusterFrom(nodeOid, Long.valueOf(vo.getOid()),
				new Timestamp(time.getTime()));
	}

	/** @return the id, 0 while the cluster is not stored */
	public long getOid() {
		return vo.getOid();
	}

	public void setName(String name) {
		vo.setName(name);
	}

	public void setVmManagerId(long vmManagerOid) {
		vo.setVmManagerOid(vmManagerOid);
	}

	@Override
	public String toString() {
		return "ClusterBO [id=" + vo.getOid() + ", name=" + vo.getName() + ", vmManagerId=" + vo.getVmManagerOid() + "]";
	}
}
