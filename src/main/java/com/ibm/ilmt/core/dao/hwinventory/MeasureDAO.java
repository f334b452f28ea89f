package com.ibm.ilmt.core.dao.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.EqualsUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The measured values of the layers over time (adm.measure): for a layer (target_id, an adm.vm id)
 * and a metric (Metric), one row per period [start_time, end_time) in which the metric had the
 * quantity (and, for text metrics, the qualifier); agent_id is the agent that reported it. The
 * current period ends at {@link #END_OF_TIME}.
 */
public class MeasureDAO extends HwInventoryDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String TABLE_NAME = "adm.measure";

	/**
	 * Periods are half-open: a time equal to a period's end_time belongs to the next period, not
	 * this one.
	 */
	private static final String SQL_FIND_AT = "select id, quantity, qualifier, start_time, end_time from " + TABLE_NAME
			+ " where target_id = ? and metric_id = ? and start_time <= ? and end_time > ?";

	private static final String SQL_FIND_NEXT_START = "select min(start_time) from " + TABLE_NAME
			+ " where target_id = ? and metric_id = ? and start_time > ?";

	private static final String SQL_INSERT = "insert into " + TABLE_NAME
			+ " (target_id, metric_id, quantity, qualifier, agent_id, start_time, end_time) values (?, ?, ?, ?, ?, ?, ?)";

	private static final String SQL_SET_END = "update " + TABLE_NAME + " set end_time = ? where id = ?";

	private static final String SQL_SET_VALUE = "update " + TABLE_NAME
			+ " set quantity = ?, qualifier = ?, agent_id = ? where id = ?";

	/**
	 * The node layer is depth 0; newest start first, so queryFirst returns the latest current
	 * qualifier.
	 */
	private static final String SQL_FIND_CURRENT_NODE_QUALIFIER = "select m.qualifier from " + TABLE_NAME + " m"
			+ " join adm.vm v on v.id = m.target_id where v.node_id = ? and v.depth = 0 and m.metric_id = ?"
			+ " and m.end_time = " + DBUtility.printMaxTimestamp() + " and m.qualifier is not null order by m.start_time desc";

	private static final RowMapper<String> QUALIFIER_MAPPER = new RowMapper<String>() {
		public String map(ResultSet rs) throws SQLException {
			return DBUtility.getOptString(rs, 1);
		}
	};

	/** a period of a measured value */
	private static final class Period {
		private long oid;
		private Integer quantity;
		private String qualifier;
		private Timestamp start;
		private Timestamp end;
	}

	private static final RowMapper<Period> PERIOD_MAPPER = new RowMapper<Period>() {
		public Period map(ResultSet rs) throws SQLException {
			Period period = new Period();
			period.oid = DBUtility.getLong(rs, 1);
			period.quantity = DBUtility.getOptInteger(rs, 2);
			period.qualifier = DBUtility.getOptString(rs, 3);
			period.start = DBUtility.getGmtTimestamp(rs, 4);
			period.end = DBUtility.getGmtTimestamp(rs, 5);
			return period;
		}
	};

	private static final RowMapper<Timestamp> TIMESTAMP_MAPPER = new RowMapper<Timestamp>() {
		public Timestamp map(ResultSet rs) throws SQLException {
			return DBUtility.getGmtTimestamp(rs, 1);
		}
	};

	/**
	 * Records that the layer's metric has the value from the given time on, until the next recorded
	 * change (a scan may arrive after later ones): the period holding the time is split there, or a
	 * period is opened up to the next recorded one. An unchanged value leaves the periods as they are.
	 */
	public void setValueFrom(long targetOid, short metricId, Integer quantity, String qualifier, Long agentOid,
			Timestamp time) throws IBMSlmException {
		Object quantityParam = quantity == null ? nullOf(Types.INTEGER) : quantity;
		Object qualifierParam = qualifier == null ? nullOf(Types.VARCHAR) : qualifier;
		Object agentParam = agentOid == null ? nullOf(Types.BIGINT) : agentOid;
		Period current = queryFirst(SQL_FIND_AT, PERIOD_MAPPER, Long.valueOf(targetOid), Short.valueOf(metricId), time,
				time);
		if (current != null) {
			// The agent is not compared, so the same value reported by another agent keeps the
			// stored agent_id.
			if (EqualsUtil.areEqual(current.quantity, quantity) && EqualsUtil.areEqual(current.qualifier, qualifier)) {
				return;
			}
			// A period starting exactly at time is overwritten, since splitting it would leave the
			// empty period [time, time).
			if (current.start.equals(time)) {
				execute(SQL_SET_VALUE, quantityParam, qualifierParam, agentParam, Long.valueOf(current.oid));
			} else {
				// Splits the period at time. For example, value 4 over [10:00, END_OF_TIME) set to
				// 8 at 12:00 leaves 4 over [10:00, 12:00) and 8 over [12:00, END_OF_TIME).
				execute(SQL_SET_END, time, Long.valueOf(current.oid));
				execute(SQL_INSERT, Long.valueOf(targetOid), Short.valueOf(metricId), quantityParam, qualifierParam,
						agentParam, time, current.end);
			}
		} else {
			// No period holds time, as with a scan older than every stored one. The new period
			// ends where the next one starts, e.g. [10:00, 12:00) before a period from 12:00; its
			// value is not compared with that next period's.
			Timestamp next = queryFirst(SQL_FIND_NEXT_START, TIMESTAMP_MAPPER, Long.valueOf(targetOid),
					Short.valueOf(metricId), time);
			execute(SQL_INSERT, Long.valueOf(targetOid), Short.valueOf(metricId), quantityParam, qualifierParam,
					agentParam, time, next == null ? END_OF_TIME : next);
		}
	}

	/**
	 * @return the current qualifier of the metric on the node layer of the node, null when there is none
	 */
	public String findCurrentNodeQualifier(long nodeOid, short metricId) throws IBMSlmException {
		return queryFirst(SQL_FIND_CURRENT_NODE_QUALIFIER, QUALIFIER_MAPPER, Long.valueOf(nodeOid), Short.valueOf(metricId));
	}
}
