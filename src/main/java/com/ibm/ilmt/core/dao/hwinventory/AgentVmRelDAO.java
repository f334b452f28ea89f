package com.ibm.ilmt.core.dao.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * The layer each agent (computer) runs in over time (adm.agt_vm_rel): one row per period
 * [start_time, end_time) in which the agent ran in the layer vm_id; the current period ends at
 * {@link #END_OF_TIME}.
 */
public class AgentVmRelDAO extends HwInventoryDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String TABLE_NAME = "adm.agt_vm_rel";

	/**
	 * Periods are half-open: a time equal to end_time already belongs to the next period.
	 */
	private static final String SQL_FIND_AT = "select id, vm_id, start_time, end_time from " + TABLE_NAME
			+ " where agent_id = ? and start_time <= ? and end_time > ?";

	private static final String SQL_FIND_NEXT_START = "select min(start_time) from " + TABLE_NAME
			+ " where agent_id = ? and start_time > ?";

	/**
	 * A current period is one whose end_time is the maximum timestamp.
	 */
	private static final String SQL_FIND_CURRENT_AGENTS_ON_VM = "select agent_id from " + TABLE_NAME
			+ " where vm_id = ? and end_time = " + DBUtility.printMaxTimestamp() + " order by agent_id";

	private static final String SQL_INSERT = "insert into " + TABLE_NAME
			+ " (agent_id, vm_id, start_time, end_time) values (?, ?, ?, ?)";

	private static final String SQL_SET_END = "update " + TABLE_NAME + " set end_time = ? where id = ?";

	private static final String SQL_SET_VM = "update " + TABLE_NAME + " set vm_id = ? where id = ?";

	/**
	 * Only layer_name is lowered, so the suffix must be given in lower case to match.
	 */
	private static final String SQL_FIND_BY_LAYER_NAME_SUFFIX = "select r.id, r.agent_id, r.vm_id, r.start_time,"
			+ " r.end_time from " + TABLE_NAME + " r join adm.vm v on v.id = r.vm_id"
			+ " where lower(v.layer_name) like ? and r.end_time > ? order by r.start_time, r.id";

	private static final String SQL_DELETE = "delete from " + TABLE_NAME + " where id = ?";

	private static final String SQL_MOVE_LATER_PERIODS = "update " + TABLE_NAME
			+ " set vm_id = ? where agent_id = ? and vm_id = ? and start_time >= ?";

	/** a period of the agent in a layer */
	private static final class Period {
		private long oid;
		private long vmOid;
		private Timestamp start;
		private Timestamp end;
	}

	/**
	 * A row of adm.agt_vm_rel: the agent ran in the layer (vm) from the start to the end time.
	 */
	public static class AgentVmRelVO extends PersistentVO {

		private long agentOid;
		private long vmOid;
		private Timestamp startTime;
		private Timestamp endTime;

		public long getAgentOid() {
			return agentOid;
		}

		public long getVmOid() {
			return vmOid;
		}

		public Timestamp getStartTime() {
			return startTime;
		}

		public Timestamp getEndTime() {
			return endTime;
		}
	}

	private static final RowMapper<AgentVmRelVO> RELATION_MAPPER = new RowMapper<AgentVmRelVO>() {
		public AgentVmRelVO map(ResultSet rs) throws SQLException {
			AgentVmRelVO vo = new AgentVmRelVO();
			vo.setOid(DBUtility.getLong(rs, 1));
			vo.agentOid = DBUtility.getLong(rs, 2);
			vo.vmOid = DBUtility.getLong(rs, 3);
			vo.startTime = DBUtility.getGmtTimestamp(rs, 4);
			vo.endTime = DBUtility.getGmtTimestamp(rs, 5);
			return vo;
		}
	};

	private static final RowMapper<Period> PERIOD_MAPPER = new RowMapper<Period>() {
		public Period map(ResultSet rs) throws SQLException {
			Period period = new Period();
			period.oid = DBUtility.getLong(rs, 1);
			period.vmOid = DBUtility.getLong(rs, 2);
			period.start = DBUtility.getGmtTimestamp(rs, 3);
			period.end = DBUtility.getGmtTimestamp(rs, 4);
			return period;
		}
	};

	private static final RowMapper<Long> LONG_MAPPER = new RowMapper<Long>() {
		public Long map(ResultSet rs) throws SQLException {
			return DBUtility.getOptLong(rs, 1);
		}
	};

	private static final RowMapper<Timestamp> TIMESTAMP_MAPPER = new RowMapper<Timestamp>() {
		public Timestamp map(ResultSet rs) throws SQLException {
			return DBUtility.getGmtTimestamp(rs, 1);
		}
	};

	/**
	 * Records that the agent runs in the layer from the given time on, until the agent's next
	 * recorded change (a scan may arrive after later ones): the period holding the time is split
	 * there, or a period is opened up to the next recorded one.
	 */
	public void setLayerFrom(long agentOid, long vmOid, Timestamp time) throws IBMSlmException {
		// The time binds both bounds of [start_time, end_time).
		Period current = queryFirst(SQL_FIND_AT, PERIOD_MAPPER, Long.valueOf(agentOid), time, time);
		if (current != null) {
			// The agent is already in the layer, so nothing changes. Adjacent periods in the same
			// layer are never joined.
			if (current.vmOid == vmOid) {
				return;
			}
			// A period starting exactly at the time is relabelled, so no zero-length period is
			// created.
			if (current.start.equals(time)) {
				execute(SQL_SET_VM, Long.valueOf(vmOid), Long.valueOf(current.oid));
			} else {
				// Split: [t10, t50) in A with B from t30 becomes [t10, t30) in A and [t30, t50) in
				// B.
				execute(SQL_SET_END, time, Long.valueOf(current.oid));
				execute(SQL_INSERT, Long.valueOf(agentOid), Long.valueOf(vmOid), time, current.end);
			}
		} else {
			// No period holds the time, so it lies before the first period or in a gap. The new
			// period stops at the next recorded start so it never overlaps. For example, periods
			// from t40 on with a call at t20 give [t20, t40).
			Timestamp next = queryFirst(SQL_FIND_NEXT_START, TIMESTAMP_MAPPER, Long.valueOf(agentOid), time);
			execute(SQL_INSERT, Long.valueOf(agentOid), Long.valueOf(vmOid), time, next == null ? END_OF_TIME : next);
		}
	}

	/**
	 * @return the agents whose current period is in the layer
	 */
	public List<Long> findCurrentAgentIdsOnVM(long vmOid) throws IBMSlmException {
		return query(SQL_FIND_CURRENT_AGENTS_ON_VM, LONG_MAPPER, Long.valueOf(vmOid));
	}

	/**
	 * Moves the agent from one layer to another from the given time on: its period in the old layer
	 * holding the time is split there and its later periods in the old layer are given the new one.
	 */
	public void moveAgent(long agentOid, long fromVmOid, long toVmOid, Timestamp time) throws IBMSlmException {
		Period current = queryFirst(SQL_FIND_AT, PERIOD_MAPPER, Long.valueOf(agentOid), time, time);
		// A period starting exactly at the time is not split. The update below relabels it, since
		// its start_time >= time.
		if (current != null && current.vmOid == fromVmOid && current.start.before(time)) {
			execute(SQL_SET_END, time, Long.valueOf(current.oid));
			execute(SQL_INSERT, Long.valueOf(agentOid), Long.valueOf(toVmOid), time, current.end);
		}
		// This always runs. After a split, the new row already has toVmOid and the shortened one
		// starts before the time, so neither is matched.
		execute(SQL_MOVE_LATER_PERIODS, Long.valueOf(toVmOid), Long.valueOf(agentOid), Long.valueOf(fromVmOid), time);
	}

	/**
	 * @return the periods, not ended at the time, of the agents in layers whose name (in lower case)
	 *         ends with the suffix, by start time
	 */
	public List<AgentVmRelVO> findByLayerNameSuffix(String suffix, Timestamp time) throws IBMSlmException {
		// The suffix goes after "%", so a "%" or "_" inside it also acts as a wildcard.
		return query(SQL_FIND_BY_LAYER_NAME_SUFFIX, RELATION_MAPPER, "%" + suffix, time);
	}

	/**
	 * Moves the agent of the period to another layer from the given time on, to the end of the
	 * period: the period is ended at the time and a new one follows it, or, when the period does
	 * not start before the time, the new one takes its place.
	 * 
	 * @return the new period
	 */
	public AgentVmRelVO moveRelation(AgentVmRelVO relation, long vmOid, Timestamp time) throws IBMSlmException {
		AgentVmRelVO moved = new AgentVmRelVO();
		moved.agentOid = relation.agentOid;
		moved.vmOid = vmOid;
		moved.endTime = relation.endTime;
		// The given relation object is changed: its end time becomes the time. In the delete
		// branch the object keeps its old values, though its row is gone.
		if (relation.startTime.before(time)) {
			execute(SQL_SET_END, time, Long.valueOf(relation.getOid()));
			relation.endTime = time;
			moved.startTime = time;
		} else {
			execute(SQL_DELETE, Long.valueOf(relation.getOid()));
			moved.startTime = relation.startTime;
		}
		// insertRow gives the id of the new row, which becomes the oid of the returned period.
		moved.setOid(insertRow(SQL_INSERT, Long.valueOf(moved.agentOid), Long.valueOf(vmOid), moved.startTime,
				moved.endTime));
		return moved;
	}

	/**
	 * Deletes the period; a period deleted already is left alone.
	 */
	public void deleteRelation(long oid) throws IBMSlmException {
		// Deleting an id with no row removes nothing and raises no error.
		execute(SQL_DELETE, Long.valueOf(oid));
	}
}
