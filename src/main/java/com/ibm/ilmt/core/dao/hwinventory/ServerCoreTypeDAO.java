/*
 * Reads, inserts and updates rows of adm.server_coretype_rel_current keyed by node_id, through the
 * HwInventoryDAO helpers. ServerCoreTypeVO holds the node id as its oid, along with the processor
 * type id, processor name and PVU per core. Callers look a row up with findByNodeId and then
 * choose insertCoreType or updateCoreType themselves.
 */
package com.ibm.ilmt.core.dao.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The current processor type of each node (adm.server_coretype_rel_current) with its name and PVUs
 * per core.
 */
public class ServerCoreTypeDAO extends HwInventoryDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String TABLE_NAME = "adm.server_coretype_rel_current";

	private static final String SQL_FIND = "select node_id, processor_type_id, processor_name, pvu from " + TABLE_NAME
			+ " where node_id = ?";

	private static final String SQL_INSERT = "insert into " + TABLE_NAME
			+ " (node_id, processor_type_id, processor_name, pvu) values (?, ?, ?, ?)";

	private static final String SQL_UPDATE = "update " + TABLE_NAME
			+ " set processor_type_id = ?, processor_name = ?, pvu = ? where node_id = ?";

	/**
	 * A row of adm.server_coretype_rel_current; the oid is the node id.
	 */
	public static class ServerCoreTypeVO extends PersistentVO {

		private long processorTypeOid;
		private String cpuName;
		private long pvu;

		public ServerCoreTypeVO(long nodeOid, long processorTypeOid, String cpuName, long pvu) {
			// The node id becomes the oid, which SQL_INSERT and SQL_UPDATE write as node_id.
			super(nodeOid);
			this.processorTypeOid = processorTypeOid;
			this.cpuName = cpuName;
			this.pvu = pvu;
		}

		public long getProcessorTypeOid() {
			return processorTypeOid;
		}

		public String getCpuName() {
			return cpuName;
		}

		public long getPvu() {
			return pvu;
		}
	}

	private static final RowMapper<ServerCoreTypeVO> MAPPER = new RowMapper<ServerCoreTypeVO>() {
		public ServerCoreTypeVO map(ResultSet rs) throws SQLException {
			// A null pvu column becomes 0, so a loaded VO cannot tell an absent value from zero;
			// writing it back stores 0.
			Integer pvu = DBUtility.getOptInteger(rs, 4);
			return new ServerCoreTypeVO(DBUtility.getLong(rs, 1), DBUtility.getLong(rs, 2), DBUtility.getOptString(rs, 3),
					pvu == null ? 0L : pvu.longValue());
		}
	};

	/**
	 * @return the node's current processor type, null when it has none
	 */
	public ServerCoreTypeVO findByNodeId(long nodeOid) throws IBMSlmException {
		return queryFirst(SQL_FIND, MAPPER, Long.valueOf(nodeOid));
	}

	public void insertCoreType(ServerCoreTypeVO vo) throws IBMSlmException {
		// A null name is passed as a typed VARCHAR null marker.
		execute(SQL_INSERT, Long.valueOf(vo.getOid()), Long.valueOf(vo.getProcessorTypeOid()),
				vo.getCpuName() == null ? nullOf(Types.VARCHAR) : vo.getCpuName(), Long.valueOf(vo.getPvu()));
	}

	public void updateCoreType(ServerCoreTypeVO vo) throws IBMSlmException {
		// Matches on node_id only; if the node has no row nothing changes, and since the row count
		// is ignored no error is raised.
		execute(SQL_UPDATE, Long.valueOf(vo.getProcessorTypeOid()),
				vo.getCpuName() == null ? nullOf(Types.VARCHAR) : vo.getCpuName(), Long.valueOf(vo.getPvu()),
				Long.valueOf(vo.getOid()));
	}
}
