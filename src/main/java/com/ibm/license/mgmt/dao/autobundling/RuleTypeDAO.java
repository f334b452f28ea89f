package com.ibm.license.mgmt.dao.autobundling;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO class for adm.rule_type table
 *
 * No create, update, or delete method
 */
public class RuleTypeDAO extends DAO {

	/** Copyright information */
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Fields retrieved by the SQL_ALL string */
	private static final String ALL = "id, rule_id, score, display_name "; //$NON-NLS-1$

	/** Table name */
	private static final String TABLE_NAME = " adm.rule_type "; //$NON-NLS-1$


	/**
	 * Value object class used to hold rule_type data
	 */
	public static class RuleTypeVO extends PersistentVO {
		/** Identifier of the rule type */
		private long id;

		/** User friendly identifier */
		private String ruleId;

		/** The score of the rule type */
		private short score;

		/** The user friendly name of the rule type */
		private String displayName;

		/**
		 * Has no setters, so every field is fixed at construction. The id is kept in its own
		 * field.
		 */
		public RuleTypeVO(long id, String ruleId, short score, String displayName) {
			this.id = id;
			this.ruleId = ruleId;
			this.score = score;
			this.displayName = displayName;
		}

		/**
		 * Create a description for this rule type
		 */
		public String toString() {
			final StringBuilder sb = new StringBuilder("RuleTypeVO "); //$NON-NLS-1$
			sb.append("id="); //$NON-NLS-1$
			sb.append(id);
			sb.append(" ruleId=");  //$NON-NLS-1$
			sb.append(ruleId);
			sb.append(" score=");  //$NON-NLS-1$
			sb.append(score);
			sb.append(" displayName="); //$NON-NLS-1$
			sb.append(displayName);
			return sb.toString();
		}

		public long getId() {
			return id;
		}

		public String getRuleId() {
			return ruleId;
		}

		public short getScore() {
			return score;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/*** All the Rules in adm.rule_type table */
	private static final String SQL_GET_ALL_TYPES = "select " + ALL + "from " + TABLE_NAME;

	/**
	 * Gets all the Rules defined in the RuleTypes
	 * @return List of RuleTypeVO for all the rules defined in the table
	 */
	public List<RuleTypeVO> getAllRuleTypes() throws SlmException {
		// Reads every row with no filter and no ordering. The list order is whatever the database
		// returns, and an empty table gives an empty list.
		final List<RuleTypeVO> result = new ArrayList<RuleTypeVO>();
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			stmt = connection.prepareStatement(SQL_GET_ALL_TYPES);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Positions follow the ALL column order: id, rule_id, score, display_name.
				final long id = DBUtility.getLong(rs, 1);
				final String ruleId = DBUtility.getString(rs, 2);
				final short score = DBUtility.getShort(rs, 3);
				final String displayName = DBUtility.getString(rs, 4);	
				final RuleTypeVO rt = new RuleTypeVO(id, ruleId, score, displayName);
				result.add(rt);
			}
		} catch (SQLException e) {
			// Rows already read are discarded when the query fails.
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}

}
