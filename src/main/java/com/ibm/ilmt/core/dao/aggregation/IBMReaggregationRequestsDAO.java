package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggrPendingDAO;
import com.ibm.license.mgmt.dao.aggregation.AggrPendingDAO.AggrPendingVO;
import com.ibm.license.mgmt.dao.util.Db2Options;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.DateValue;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

/**
 * The requests to aggregate products of a computer group again (adm.aggr_pending) as a
 * reaggregation takes them: the requests it works on move to adm.aggr_pending_running, so that
 * requests made meanwhile stay pending for the next run, and are removed from there when it ends.
 * Also the session table of the products a reaggregation calculates again.
 */
public class IBMReaggregationRequestsDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = IBMReaggregationRequestsDAO.class.getName();

	/**
	 * Trimmed because the names are joined into SQL text.
	 */
	private static final String PENDING_TABLE = AggrPendingDAO.TABLE_NAME.trim();

	private static final String RUNNING_TABLE = AggrPendingDAO.RUNNING_TABLE_NAME.trim();

	private static final String SQL_FIND_RUNNING = "select id, report_group_id, product_id, metric_id, start_date, end_date from "
			+ RUNNING_TABLE;

	private static final String SQL_INSERT_RUNNING = "insert into " + RUNNING_TABLE
			+ " (report_group_id, product_id, metric_id, start_date, end_date) values (?, ?, ?, ?, ?)";

	/** a request changed since it was read (widened by a new one) stays as it is */
	private static final String SQL_DELETE_PENDING = "delete from " + PENDING_TABLE
			+ " where id = ? and start_date = ? and end_date = ?";

	/**
	 * Matched on the dates read, like the delete, so a request widened since it was read is left
	 * whole.
	 */
	private static final String SQL_SHORTEN_PENDING = "update " + PENDING_TABLE
			+ " set end_date = ? where id = ? and start_date = ? and end_date = ?";

	private static final String SQL_DELETE_RUNNING = "delete from " + RUNNING_TABLE;

	private static final String SQL_DELETE_RUNNING_OF_GROUP = SQL_DELETE_RUNNING + " where report_group_id = ?";

	private static final Random RANDOM = new Random();

	/**
	 * Takes the requests of the computer groups (all groups when null) for the days from on (all
	 * days when null): the requests left running by a run that did not end, and the pending ones,
	 * which move to the running table; a pending request that starts before the day keeps its
	 * earlier days.
	 * 
	 * @return the requests taken, with their days from the day on
	 */
	public List<AggrPendingVO> takeRequests(Collection<Long> computerGroupIds, Date from) throws IBMSlmException,
			SlmException {
		final String METHOD = "takeRequests";
		Connection con = getConnection();
		List<AggrPendingVO> taken = new ArrayList<AggrPendingVO>();
		// GMT midnight starting the day of from; 15:30 GMT on a day gives 00:00 GMT of that day.
		// Null keeps every day.
		Date firstDay = from == null ? null : new DateValue(from.getTime()).getGmtLastMidNightDate();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Requests left in the running table by a run that did not end are taken again in
			// full. They are filtered by group only, not by day.
			stmt = con.prepareStatement(SQL_FIND_RUNNING);
			rs = stmt.executeQuery();
			while (rs.next()) {
				AggrPendingVO vo = new AggrPendingVO(DBUtility.getLong(rs, 3), DBUtility.getShort(rs, 4),
						DBUtility.getLong(rs, 2), DBUtility.getDate(rs, 5), DBUtility.getDate(rs, 6));
				vo.setOid(DBUtility.getLong(rs, 1));
				if (computerGroupIds == null || computerGroupIds.contains(vo.getGroupId())) {
					taken.add(vo);
				}
			}
			// Closed now because stmt and rs are reused below.
			DBUtility.close(rs);
			DBUtility.close(stmt);
			// Counted before the pending requests are added, for the log.
			int leftovers = taken.size();

			List<AggrPendingVO> pending = new ArrayList<AggrPendingVO>();
			for (AggrPendingVO vo : DAOFactory.getOrCreate(AggrPendingDAO.class).findAll(con)) {
				// A request ending before the first day stays pending untouched; one ending on the
				// first day is taken.
				if ((computerGroupIds == null || computerGroupIds.contains(vo.getGroupId()))
						&& (firstDay == null || !vo.getEndDate().before(firstDay))) {
					pending.add(vo);
				}
			}

			stmt = con.prepareStatement(SQL_INSERT_RUNNING);
			for (AggrPendingVO vo : pending) {
				// Only the days from the first day on are taken. For example, a request for the
				// 1st to the 10th with the 5th as first day runs for the 5th to the 10th and stays
				// pending for the 1st to the 4th.
				Date start = firstDay != null && vo.getStartDate().before(firstDay) ? firstDay : vo.getStartDate();
				AggrPendingVO part = new AggrPendingVO(vo.getProductId(), vo.getMetricId(), vo.getGroupId(), start,
						vo.getEndDate());
				DBUtility.setLong(stmt, 1, part.getGroupId());
				DBUtility.setLong(stmt, 2, part.getProductId());
				DBUtility.setShort(stmt, 3, part.getMetricId());
				DBUtility.setDate(stmt, 4, part.getStartDate());
				DBUtility.setDate(stmt, 5, part.getEndDate());
				stmt.executeUpdate();
				taken.add(part);
			}
			DBUtility.close(stmt);

			// The running copies are written first. A pending row is then shortened or deleted
			// only while its dates still match what was read, so a request widened meanwhile stays
			// pending and is taken again by the next run.
			for (AggrPendingVO vo : pending) {
				if (firstDay != null && vo.getStartDate().before(firstDay)) {
					stmt = con.prepareStatement(SQL_SHORTEN_PENDING);
					// The pending request now ends at the GMT midnight of the day before the first
					// day.
					DBUtility.setDate(stmt, 1, new DateValue(firstDay.getTime()).getPreviousDay().getGmtLastMidNightDate());
					DBUtility.setLong(stmt, 2, vo.getOid());
					DBUtility.setDate(stmt, 3, vo.getStartDate());
					DBUtility.setDate(stmt, 4, vo.getEndDate());
				} else {
					stmt = con.prepareStatement(SQL_DELETE_PENDING);
					DBUtility.setLong(stmt, 1, vo.getOid());
					DBUtility.setDate(stmt, 2, vo.getStartDate());
					DBUtility.setDate(stmt, 3, vo.getEndDate());
				}
				stmt.executeUpdate();
				DBUtility.close(stmt);
				// Cleared so the finally block does not close this statement a second time.
				stmt = null;
			}
			LT.debug(CLASS_NAME, METHOD, leftovers + " running and " + pending.size() + " pending requests taken");
		} catch (SQLException e) {
			LT.error(CLASS_NAME, METHOD, e);
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return taken;
	}

	/**
	 * Removes the running requests of the computer groups (of all groups when null): their run has
	 * ended.
	 */
	public void removeRunningRequests(Collection<Long> computerGroupIds) throws SlmException {
		// Null removes the running requests of every group; an empty collection removes none.
		if (computerGroupIds == null) {
			executeUpdate(SQL_DELETE_RUNNING);
			return;
		}
		for (Long groupId : computerGroupIds) {
			executeUpdate(SQL_DELETE_RUNNING_OF_GROUP, groupId);
		}
	}

	/**
	 * Creates a session table (columns id and metric_id) holding the pairs of product and metric,
	 * whose rows last until the table is dropped (the aggregation commits after each day).
	 * 
	 * @return the name of the table
	 */
	public String createProductsTable(Collection<List<Long>> productsWithMetrics) throws IBMSlmException, SlmException {
		Connection con = getConnection();
		// A random suffix gives each call its own table name in the session.
		String tableName = sessionTablePrefix() + "reaggr_products_" + Math.abs(RANDOM.nextInt(Integer.MAX_VALUE));
		PreparedStatement stmt = null;
		try {
			// Rows are preserved on commit because the aggregation commits after each day. The
			// table therefore lasts until dropProductsTable drops it.
			DBUtility.executeUpdate(createSessionTable(tableName, "( id bigint not null, metric_id bigint not null )",
					Stream.of(Db2Options.PRESERVE_ROWS).map(Db2Options::toString).toArray(String[]::new)), con);
			stmt = con.prepareStatement("insert into " + tableName + " (id, metric_id) values (?, ?)");
			for (List<Long> productWithMetric : productsWithMetrics) {
				DBUtility.setLong(stmt, 1, productWithMetric.get(0));
				DBUtility.setLong(stmt, 2, productWithMetric.get(1));
				DBUtility.addBatchUpdate(stmt);
			}
			DBUtility.sendBatchUpdate(stmt);
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "createProductsTable", e);
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
		return tableName;
	}

	public void dropProductsTable(String tableName) throws SlmException {
		SessionTmpTable.dropSessionTableByName(getConnection(), tableName);
	}
}
