package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.util.FilterHelper;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AuditTrailsFilters;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * DAO of the audit trail (sam.audit_trails): who changed what and when. A row names the user, the
 * action type (the code the audit trail report translates), its target (a software instance, a
 * computer group or the whole server) and up to eight parameters describing the change. Rows are
 * written through the view sam.audit_trails_insert_v, which stamps the action time.
 */
public class AuditTrailsDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = AuditTrailsDAO.class.getName();

	public static final String TABLE_NAME = "sam.audit_trails";

	private static final String INSERT_VIEW_NAME = "sam.audit_trails_insert_v";

	/**
	 * Replaced by the select of a session temp table holding the ids, so a list of any size goes
	 * in as one subselect rather than one bound parameter per id.
	 */
	private static final String IDS_PLACEHOLDER = "%IDS%";

	/**
	 * What an audit trail row is about, with the database id (column target_type).
	 */
	public enum TargetType {
		/** a server wide change; target_id is -1 or the changed object */
		GLOBAL((short) 0),
		/** a software instance; target_id is adm.prod_inv.id */
		SOFTWARE_INSTANCE((short) 1),
		/** a computer group; target_id is the group id */
		COMPUTER_GROUP((short) 2);

		private final short type;

		private TargetType(short type) {
			this.type = type;
		}

		public short getType() {
			return type;
		}
	}

	/**
	 * The order here must match the twelve placeholders of SQL_INSERT and the select lists of the
	 * insert-for statements, which fill these columns by position.
	 */
	private static final String INSERT_COLUMNS =
			" ( user_id, target_id, target_type, action_type, param1, param2, param3, param4, param5, param6, param7, param8 ) ";

	/**
	 * Bound in order by insertCommon: user, target, target type, action, param1 to param7, then
	 * param8 as a short.
	 */
	private static final String SQL_INSERT =
			" INSERT INTO " + INSERT_VIEW_NAME + INSERT_COLUMNS + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * The inner query keeps the group condition's WHERE, so the outer query has none. The LEFT
	 * JOIN keeps rows whose user row is gone, with a null username.
	 */
	private static final String SQL_SELECT =
			" SELECT * FROM ( " +
			"   SELECT " +
			"     at.id, " +
			"     u.username, " +
			"     u.deleted AS user_deleted, " +
			"     at.action_time, " +
			"     at.action_type, " +
			"     at.param1, at.param2, at.param3, at.param4, at.param5, at.param6, at.param7, at.param8 " +
			"   FROM " + TABLE_NAME + " at " + withUrMSSQL() +
			"   LEFT JOIN dbo.users u " + withUrMSSQL() + " ON u.id = at.user_id " +
			"   %GROUP_CONDITION% " +
			" ) audit_trails ";

	/** The rows one computer group sees: server wide ones, its own and those of instances on its computers */
	private static final String SQL_GROUP_CONDITION =
			" WHERE at.target_type = " + TargetType.GLOBAL.getType() +
			"   OR (at.target_type = " + TargetType.COMPUTER_GROUP.getType() + " AND at.target_id = ?) " +
			"   OR (at.target_type = " + TargetType.SOFTWARE_INSTANCE.getType() + " AND EXISTS ( " +
			"     SELECT 1 FROM adm.prod_inv pi " +
			"     JOIN dbo.computer_group_memberships m ON m.computer_id = pi.computer_id " +
			"     WHERE pi.id = at.target_id AND m.computer_group_id = ? )) ";

	/** Path of an instance as written to the trail: none for unknown paths, at most 256 characters */
	private static final String SQL_PATH =
			" CASE " +
			"   WHEN fp.path IS NULL OR fp.path = '-1' THEN NULL " +
			"   WHEN " + length("fp.path") + " <= 256 THEN fp.path " +
			"   ELSE " + substring("fp.path", "1", "256") +
			" END ";

	/**
	 * Maps is_charged 1 to 1 and 0 to 2, and anything else to null, which gives the param8 codes.
	 */
	private static final String SQL_CHARGED =
			" CASE WHEN b.is_charged = 1 THEN 1 WHEN b.is_charged = 0 THEN 2 ELSE NULL END ";

	/**
	 * One row per instance: computer, component, path, the product the instance is bundled with, its
	 * metric and whether it is charged.
	 */
	private static final String SQL_INSERT_FOR_INSTANCES =
			" INSERT INTO " + INSERT_VIEW_NAME + INSERT_COLUMNS +
			" SELECT " +
			"   ?, " +
			"   pi.id, " +
			"   " + TargetType.SOFTWARE_INSTANCE.getType() + ", " +
			"   ?, " +
			"   comp.hostname, " +
			"   c.name " + concat() + " ' ' " + concat() + " c.release, " +
			SQL_PATH + ", " +
			"   CASE WHEN r.name IS NULL THEN NULL ELSE r.name " + concat() + " ' ' " + concat() + " r.release END, " +
			"   NULL, " +
			"   b.metric_id, " +
			"   NULL, " +
			SQL_CHARGED +
			" FROM adm.prod_inv pi " +
			" JOIN ibm.computer_hw comp ON comp.computer_id = pi.computer_id " +
			" JOIN sam.software_components c ON c.id = pi.component_id " +
			" LEFT JOIN adm.branch b ON b.id = pi.branch_id " +
			" LEFT JOIN sam.software_title_releases r ON r.id = b.release_id " +
			" LEFT JOIN adm.paths fp ON fp.id = pi.path_id " +
			" WHERE pi.id IN ( " + IDS_PLACEHOLDER + " ) ";

	/**
	 * One row per custom bundle (branch): its custom type, component, product, metric and whether it is
	 * charged.
	 */
	private static final String SQL_INSERT_FOR_BRANCHES =
			" INSERT INTO " + INSERT_VIEW_NAME + INSERT_COLUMNS +
			" SELECT " +
			"   ?, " +
			"   b.id, " +
			"   " + TargetType.GLOBAL.getType() + ", " +
			"   ?, " +
			"   b.is_custom, " +
			"   c.name " + concat() + " ' ' " + concat() + " c.release, " +
			"   r.name " + concat() + " ' ' " + concat() + " r.release, " +
			"   b.metric_id, " +
			"   NULL, " +
			"   NULL, " +
			"   NULL, " +
			SQL_CHARGED +
			" FROM adm.branch b " +
			" JOIN sam.software_components c ON c.id = b.component_id " +
			" JOIN sam.software_title_releases r ON r.id = b.release_id " +
			" WHERE b.id IN ( " + IDS_PLACEHOLDER + " ) ";

	/** Moves the rows of removed instances to the given remaining instance */
	private static final String SQL_MOVE_TO_INSTANCE =
			" UPDATE " + TABLE_NAME + " SET target_id = ? " +
			" WHERE target_type = " + TargetType.SOFTWARE_INSTANCE.getType() +
			"   AND target_id IN ( " + IDS_PLACEHOLDER + " ) ";

	/** Moves the rows of removed instances to the newest remaining instance of the same installation */
	private static final String SQL_MOVE_TO_REMAINING_INSTANCE =
			" MERGE INTO " + TABLE_NAME + " at USING ( " +
			"   SELECT removed.id AS old_id, MAX(remaining.id) AS new_id " +
			"   FROM adm.prod_inv removed " +
			"   JOIN adm.prod_inv remaining ON remaining.instance_hash = removed.instance_hash " +
			"     AND remaining.id NOT IN ( SELECT id FROM %TABLE% ) " +
			"   WHERE removed.id IN ( SELECT id FROM %TABLE% ) " +
			"   GROUP BY removed.id " +
			" ) tmp ON at.target_id = tmp.old_id AND at.target_type = " + TargetType.SOFTWARE_INSTANCE.getType() +
			" WHEN MATCHED THEN UPDATE SET target_id = tmp.new_id " +
			semicolonForMSSQL();

	public AuditTrailsDAO() {
		tableName = TABLE_NAME;
	}

	/**
	 * Writes one audit trail row (parameters 6 to 8 empty).
	 */
	public void insertCommon(Long userId, Long targetId, TargetType targetType, int actionType, String param1,
			String param2, String param3, String param4, String param5) throws SlmException {
		// Parameters 6 and 7 are null, and param8 is null, meaning neither charged nor not
		// charged.
		insertCommon(userId, targetId, targetType, actionType, param1, param2, param3, param4, param5, null, null,
				null);
	}

	/**
	 * Writes one audit trail row.
	 *
	 * @param param8 1 when the change concerns a charged relation, 2 when a not charged one, else null
	 */
	public void insertCommon(Long userId, Long targetId, TargetType targetType, int actionType, String param1,
			String param2, String param3, String param4, String param5, String param6, String param7, Short param8)
			throws SlmException {
		final String METHOD = "insertCommon";
		LT.debug(CLASSNAME, METHOD, "user " + userId + ", target " + targetType + " " + targetId + ", action " + actionType);
		PreparedStatement stmt = null;
		try {
			stmt = getConnection().prepareStatement(SQL_INSERT);
			int i = 1;
			DBUtility.setOptLong(stmt, i++, userId);
			DBUtility.setOptLong(stmt, i++, targetId);
			// targetType must not be null, since its type is read here.
			DBUtility.setShort(stmt, i++, targetType.getType());
			DBUtility.setInteger(stmt, i++, actionType);
			// Fills positions 5 to 11, so param8 lands at 12.
			for (String param : new String[] { param1, param2, param3, param4, param5, param6, param7 }) {
				DBUtility.setOptString(stmt, i++, param);
			}
			DBUtility.setOptShort(stmt, i++, param8);
			DBUtility.executeUpdate(stmt);
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Reads the audit trail rows a computer group sees (all rows for the group of all computers),
	 * filtered and sorted as the filters say.
	 *
	 * @param fc filters on the columns action_time, action_type, username, param1..param8; may be null
	 */
	public List<AuditTrailsVO> find(AuditTrailsFilters fc, Long computerGroupId) throws SlmException {
		final String METHOD = "find";
		LT.enter(CLASSNAME, METHOD);
		// A null group id counts as the group of all computers. Either way no group condition is
		// added and nothing is bound before the filters.
		boolean allComputers = computerGroupId == null || computerGroupId.longValue() == AggregationGroup.ALL_COMPUTERS_GROUP_ID;
		String sql = SQL_SELECT.replace("%GROUP_CONDITION%", allComputers ? "" : SQL_GROUP_CONDITION);
		List<AuditTrailsVO> result = new ArrayList<AuditTrailsVO>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The outer query has no WHERE, so filter conditions are introduced with one.
			stmt = FilterHelper.createPreparedStatement(getConnection(), sql, "WHERE", fc);
			if (!allComputers) {
				// Both placeholders of the group condition take the same id. They are the first in
				// the text, so they take positions 1 and 2.
				DBUtility.setLong(stmt, 1, computerGroupId);
				DBUtility.setLong(stmt, 2, computerGroupId);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		LT.exit(CLASSNAME, METHOD);
		return result;
	}

	/**
	 * Writes one row per software instance for an action done on them (confirmation, sharing, removal
	 * of a shared instance): computer, component, path, product with metric, charged or not.
	 */
	public void updateAuditTrailForMSIConfirmAndShare(Long userId, int opcode, Set<Long> prodInvIds)
			throws SlmException {
		insertForIds(SQL_INSERT_FOR_INSTANCES, userId, opcode, prodInvIds, "updateAuditTrailForMSIConfirmAndShare");
	}

	/**
	 * Writes a row for a custom bundle (branch) made or changed by a user.
	 */
	public void updateAuditTrailForCustomBundling(Long userId, int opcode, long bundleId) throws SlmException {
		insertForIds(SQL_INSERT_FOR_BRANCHES, userId, opcode, Collections.singleton(bundleId),
				"updateAuditTrailForCustomBundling");
	}

	/**
	 * Writes a row for each custom bundle (branch) made or changed by a user.
	 */
	public void updateAuditTrailForCustomBundling(Long userId, int opcode, List<Long> bundleIds) throws SlmException {
		insertForIds(SQL_INSERT_FOR_BRANCHES, userId, opcode, bundleIds, "updateAuditTrailForCustomBundling");
	}

	/**
	 * Keeps the history of instances about to be deleted: their rows are moved to the instance that
	 * remains.
	 */
	public void updateAuditTrailForDeletedProdInvs(long remainingProdInvId, Set<Long> deletedProdInvIds)
			throws SlmException {
		final String METHOD = "updateAuditTrailForDeletedProdInvs";
		// deletedProdInvIds must not be null. An empty set leaves the trail untouched and creates
		// no temp table.
		if (deletedProdInvIds.isEmpty()) {
			return;
		}
		Connection con = getConnection();
		PreparedStatement stmt = null;
		// The temp table holds the ids for the subselect. try-with-resources closes it on success
		// and on failure.
		try (SessionTmpTable tmpTable = new SessionTmpTable(con, deletedProdInvIds)) {
			stmt = con.prepareStatement(SQL_MOVE_TO_INSTANCE.replace(IDS_PLACEHOLDER, tmpTable.returnSelect()));
			DBUtility.setLong(stmt, 1, remainingProdInvId);
			// Only rows of target type software instance move. Group and server wide rows whose
			// target_id equals a deleted id stay.
			int moved = DBUtility.executeUpdate(stmt);
			LT.debug(CLASSNAME, METHOD, moved + " row(s) moved to instance " + remainingProdInvId);
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Keeps the history of instances about to be deleted: the rows of each instance listed (column id
	 * of the given table) are moved to the newest instance of the same installation (instance hash)
	 * that is not listed. Rows of instances with no such instance stay.
	 */
	public void updateAuditTrailForDeletedProdInvs(String prodInvIdsTable) throws SlmException {
		final String METHOD = "updateAuditTrailForDeletedProdInvs";
		// The table name is spliced into the SQL text and must have an id column. Listed instances
		// are both the ones moved and excluded as targets. For example, if 5 and 7 are listed and
		// share a hash with 9 and 12, the rows of both go to 12. A listed instance with no
		// unlisted match drops out of the join, so its rows stay.
		int moved = update(SQL_MOVE_TO_REMAINING_INSTANCE.replace("%TABLE%", prodInvIdsTable));
		LT.debug(CLASSNAME, METHOD, moved + " row(s) moved to remaining instances");
	}

	private void insertForIds(String sql, Long userId, int opcode, Collection<Long> ids, String method)
			throws SlmException {
		// Null or empty ids write no rows and create no temp table.
		if (ids == null || ids.isEmpty()) {
			return;
		}
		Connection con = getConnection();
		PreparedStatement stmt = null;
		try (SessionTmpTable tmpTable = new SessionTmpTable(con, ids)) {
			stmt = con.prepareStatement(sql.replace(IDS_PLACEHOLDER, tmpTable.returnSelect()));
			// In both insert-for statements the first two placeholders are the user and the
			// action. The user may be null.
			DBUtility.setOptLong(stmt, 1, userId);
			DBUtility.setInteger(stmt, 2, opcode);
			// One row per id that the joins find. An instance whose computer or component row is
			// missing writes nothing, and so does a branch whose component or release row is
			// missing.
			int written = DBUtility.executeUpdate(stmt);
			LT.debug(CLASSNAME, method, written + " row(s) written for action " + opcode);
		} catch (SQLException e) {
			LT.error(CLASSNAME, method, e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	@Override
	protected AuditTrailsVO createVOFromResultSet(ResultSet rs) throws SQLException {
		// Read by position, so the order must follow the select list of SQL_SELECT: id, username,
		// user_deleted, action_time, action_type, param1 to param8.
		int i = 1;
		AuditTrailsVO vo = new AuditTrailsVO();
		vo.setOid(DBUtility.getLong(rs, i++));
		// Null when the user row no longer exists, because of the LEFT JOIN.
		vo.username = DBUtility.getOptString(rs, i++);
		vo.userDeleted = DBUtility.getBoolean(rs, i++);
		vo.actionTime = DBUtility.getGmtTimestamp(rs, i++);
		vo.actionType = DBUtility.getInteger(rs, i++);
		vo.param1 = DBUtility.getOptString(rs, i++);
		vo.param2 = DBUtility.getOptString(rs, i++);
		vo.param3 = DBUtility.getOptString(rs, i++);
		vo.param4 = DBUtility.getOptString(rs, i++);
		vo.param5 = DBUtility.getOptString(rs, i++);
		vo.param6 = DBUtility.getOptString(rs, i++);
		vo.param7 = DBUtility.getOptString(rs, i++);
		// 1 for charged, 2 for not charged, null otherwise.
		vo.param8 = DBUtility.getOptShort(rs, i++);
		return vo;
	}

	/**
	 * One audit trail row as the report shows it: the user (and whether the user was deleted since),
	 * the time and type of the action and its parameters.
	 */
	public static class AuditTrailsVO extends PersistentVO {

		private String username;
		private boolean userDeleted;
		private Timestamp actionTime;
		private int actionType;
		private String param1;
		private String param2;
		private String param3;
		private String param4;
		private String param5;
		private String param6;
		private String param7;
		private Short param8;

		public String getUsername() {
			return username;
		}

		public boolean isUserDeleted() {
			return userDeleted;
		}

		public Timestamp getActionTime() {
			return actionTime;
		}

		public int getActionType() {
			return actionType;
		}

		public String getParam1() {
			return param1;
		}

		public String getParam2() {
			return param2;
		}

		public String getParam3() {
			return param3;
		}

		public String getParam4() {
			return param4;
		}

		public String getParam5() {
			return param5;
		}

		public String getParam6() {
			return param6;
		}

		public String getParam7() {
			return param7;
		}

		public Short getParam8() {
			return param8;
		}

		@Override
		public String toString() {
			return "AuditTrailsVO [oid=" + oid + ", username=" + username + ", userDeleted=" + userDeleted
					+ ", actionTime=" + actionTime + ", actionType=" + actionType + ", param1=" + param1
					+ ", param2=" + param2 + ", param3=" + param3 + ", param4=" + param4 + ", param5=" + param5
					+ ", param6=" + param6 + ", param7=" + param7 + ", param8=" + param8 + "]";
		}
	}
}
