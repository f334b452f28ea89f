package com.ibm.ilmt.core.dao.vmman;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The clusters of the VM managers (adm.cluster: name, VM manager and the cores of its current hosts)
 * and the clusters the nodes (hosts) belong to over time (adm.node_clust_rel: one row per period
 * [start_time, end_time) of a node in a cluster; the current period ends at {@link #END_OF_TIME}).
 */
public class ClusterDAO extends HwInventoryDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String TABLE_NAME = "adm.cluster";

	private static final String REL_TABLE_NAME = "adm.node_clust_rel";

	/**
	 * Several clusters may share a name and VM manager; with queryFirst the lowest id is the one
	 * returned.
	 */
	private static final String SQL_FIND_BY_NAME_AND_VM_MANAGER = "select id, name, vm_manager_id from " + TABLE_NAME
			+ " where name = ? and vm_manager_id = ? order by id";

	/**
	 * cores_count starts at 0 and changes only through updateCoresCount.
	 */
	private static final String SQL_INSERT = "insert into " + TABLE_NAME
			+ " (name, vm_manager_id, cores_count) values (?, ?, 0)";

	private static final String SQL_UPDATE = "update " + TABLE_NAME + " set name = ?, vm_manager_id = ? where id = ?";

	/**
	 * Periods are half-open, [start_time, end_time). A node's periods are taken not to overlap, so
	 * at most one holds the time.
	 */
	private static final String SQL_FIND_NODE_PERIOD_AT = "select id, cluster_id, start_time, end_time from "
			+ REL_TABLE_NAME + " where node_id = ? and start_time <= ? and end_time > ?";

	private static final String SQL_FIND_NODE_NEXT_START = "select min(start_time) from " + REL_TABLE_NAME
			+ " where node_id = ? and start_time > ?";

	private static final String SQL_INSERT_NODE_PERIOD = "insert into " + REL_TABLE_NAME
			+ " (node_id, cluster_id, start_time, end_time) values (?, ?, ?, ?)";

	private static final String SQL_SET_NODE_PERIOD_END = "update " + REL_TABLE_NAME + " set end_time = ? where id = ?";

	private static final String SQL_SET_NODE_PERIOD_CLUSTER = "update " + REL_TABLE_NAME
			+ " set cluster_id = ? where id = ?";

	private static final String SQL_DELETE_NODE_PERIOD = "delete from " + REL_TABLE_NAME + " where id = ?";

	/** the cores of a cluster: the current TOTAL_CORES of the node layers of its current nodes */
	private static final String SQL_UPDATE_CORES_COUNT = "update " + TABLE_NAME + " c set cores_count = ("
			+ " select coalesce(sum(m.quantity), 0) / " + Metric.TOTAL_CORES.getRATIO() + " from " + REL_TABLE_NAME
			+ " r join adm.vm v on v.node_id = r.node_id and v.depth = 0"
			+ " join adm.measure m on m.target_id = v.id and m.metric_id = " + Metric.TOTAL_CORES.getId()
			+ " and m.end_time = " + DBUtility.printMaxTimestamp()
			+ " where r.cluster_id = c.id and r.end_time = " + DBUtility.printMaxTimestamp() + ")"
			+ " where c.id = ?";

	/**
	 * A row of adm.cluster.
	 */
	public static class ClusterVO extends PersistentVO {

		private String name;
		private long vmManagerOid;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public long getVmManagerOid() {
			return vmManagerOid;
		}

		public void setVmManagerOid(long vmManagerOid) {
			this.vmManagerOid = vmManagerOid;
		}
	}

	/** a period of a node in a cluster */
	private static final class Period {
		private long oid;
		private long clusterOid;
		private Timestamp start;
		private Timestamp end;
	}

	private static final RowMapper<ClusterVO> MAPPER = new RowMapper<ClusterVO>() {
		public ClusterVO map(ResultSet rs) throws SQLException {
			ClusterVO vo = new ClusterVO();
			vo.setOid(DBUtility.getLong(rs, 1));
			vo.setName(DBUtility.getString(rs, 2));
			vo.setVmManagerOid(DBUtility.getLong(rs, 3));
			return vo;
		}
	};

	private static final RowMapper<Period> PERIOD_MAPPER = new RowMapper<Period>() {
		public Period map(ResultSet rs) throws SQLException {
			Period period = new Period();
			period.oid = DBUtility.getLong(rs, 1);
			period.clusterOid = DBUtility.getLong(rs, 2);
			period.start = DBUtility.getGmtTimestamp(rs, 3);
			period.end = DBUtility.getGmtTimestamp(rs, 4);
			return period;
		}
	};

	private static final RowMapper<Timestamp> TIMESTAMP_MAPPER = new RowMapper<Timestamp>() {
		public Timestamp map(ResultSet rs) throws SQLException {
			return DBUtility.getGmtTimestamp(rs, 1);
		}
	};

	/**
	 * @return the cluster of the VM manager with the name, null when there is none
	 */
	public ClusterVO findByNameAndVmManagerId(String name, long vmManagerOid) throws IBMSlmException {
		return queryFirst(SQL_FIND_BY_NAME_AND_VM_MANAGER, MAPPER, name, Long.valueOf(vmManagerOid));
	}

	/**
	 * Stores a new cluster (without cores yet) and sets its id.
	 */
	public void insertCluster(ClusterVO vo) throws IBMSlmException {
		vo.setOid(insertRow(SQL_INSERT, vo.getName(), Long.valueOf(vo.getVmManagerOid())));
	}

	public void updateCluster(ClusterVO vo) throws IBMSlmException {
		execute(SQL_UPDATE, vo.getName(), Long.valueOf(vo.getVmManagerOid()), Long.valueOf(vo.getOid()));
	}

	/**
	 * Records that the node belongs to the cluster (none when clusterOid is null) from the given
	 * time on, until the node's next recorded change: the period holding the time is ended there, or
	 * given the cluster when it starts at the time, and a period in the cluster is opened up to the
	 * end of that period or to the next recorded one.
	 */
	public void setNodeClusterFrom(long nodeOid, Long clusterOid, Timestamp time) throws IBMSlmException {
		Period current = queryFirst(SQL_FIND_NODE_PERIOD_AT, PERIOD_MAPPER, Long.valueOf(nodeOid), time, time);
		Timestamp end;
		if (current != null) {
			// The node is already in that cluster at the time, so the history is left as it is.
			if (clusterOid != null && current.clusterOid == clusterOid.longValue()) {
				return;
			}
			// A period that starts exactly at the time is changed in place, or deleted for "no
			// cluster". Cutting it would leave an empty [time, time) period. Its end stays, so
			// later periods are untouched.
			if (current.start.equals(time)) {
				if (clusterOid != null) {
					execute(SQL_SET_NODE_PERIOD_CLUSTER, clusterOid, Long.valueOf(current.oid));
				} else {
					execute(SQL_DELETE_NODE_PERIOD, Long.valueOf(current.oid));
				}
				return;
			}
			// The held period is cut at the time, and the new one takes over its old end. For
			// example, [t1, END_OF_TIME) in A set to B at t2 gives [t1, t2) in A and [t2,
			// END_OF_TIME) in B.
			execute(SQL_SET_NODE_PERIOD_END, time, Long.valueOf(current.oid));
			end = current.end;
		} else {
			// No period holds the time, so the new one fills the gap up to the next recorded
			// start, or stays open to END_OF_TIME.
			Timestamp next = queryFirst(SQL_FIND_NODE_NEXT_START, TIMESTAMP_MAPPER, Long.valueOf(nodeOid), time);
			end = next == null ? END_OF_TIME : next;
		}
		// With no cluster only the cut is kept, and the node is in no cluster from the time on.
		// Adjacent periods in the same cluster are not merged.
		if (clusterOid != null) {
			execute(SQL_INSERT_NODE_PERIOD, Long.valueOf(nodeOid), clusterOid, time, end);
		}
	}

	/**
	 * Sets the cores of the cluster to the sum of the current cores of its current nodes.
	 */
	public void updateCoresCount(long clusterOid) throws IBMSlmException {
		execute(SQL_UPDATE_CORES_COUNT, Long.valueOf(clusterOid));
	}
}
