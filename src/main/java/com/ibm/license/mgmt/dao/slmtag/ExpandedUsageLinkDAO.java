package com.ibm.license.mgmt.dao.slmtag;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO class of the table sam.expanded_usage_links.
 */
public class ExpandedUsageLinkDAO extends DAO {

	/** The copyright. */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** The name of the table. */
	public static final String TABLE_NAME = "sam.expanded_usage_links";

	/** The name of the table. relation table between links and paths */
	public static final String REL_TABLE_NAME = "sam.expanded_usage_link_path_rels";

	/** SQL command: get all link-path relations. */
	private static final String SQL_LOAD_ALL_RELS = " SELECT link_id, path_id FROM " + REL_TABLE_NAME;

	/**
	 * Reads three columns by position: id, value hash, link value. Any query mapped through this
	 * method must select them in that order.
	 */
	@Override
	protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
		int i = 1;

		long id = DBUtility.getLong(rs, i++);
		String valueHash = DBUtility.getString(rs, i++);
		String linkValue = DBUtility.getString(rs, i++);

		return new ExpandedUsageLinkVO(id, valueHash, linkValue);
	}

	/**
	 * Creates the link path rel VO from the result set.
	 *
	 * @param rs result set from DB
	 * @return value object
	 * @throws SQLException non-wrapped SQL exception
	 */
	protected ExpandedUsageLinkPathRelVO createLinkPathRelVOFromResultSet(ResultSet rs) throws SQLException {
		// Reads the two columns in the order selected by SQL_LOAD_ALL_RELS: link_id, then path_id.
		int i = 1;
		long linkId = DBUtility.getLong(rs, i++);
		long pathId = DBUtility.getLong(rs, i++);

		return new ExpandedUsageLinkPathRelVO(linkId, pathId);
	}

	/**
	 * Loads all link-path relations from the database.
	 *
	 * @return list of link-path relations
	 * @throws SlmException
	 */
	public List<ExpandedUsageLinkPathRelVO> loadAllRels() throws SlmException {
		// The statement and result set are closed by try-with-resources. An SQLException is logged
		// and rethrown as SlmException. An empty table gives an empty list.
		try (Statement stmt = getConnection().createStatement()) {
			try (ResultSet rs = stmt.executeQuery(SQL_LOAD_ALL_RELS)) {
				List<ExpandedUsageLinkPathRelVO> result = new ArrayList<>();
				while (rs.next()) {
					result.add(createLinkPathRelVOFromResultSet(rs));
				}
				return result;
			}
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/**
	 * Link value object representing one website in database.
	 */
	public static class ExpandedUsageLinkVO extends PersistentVO {

		private final String valueHash;

		private final String linkValue;

		/**
		 * Instantiates a new DTO object for expanded usage link.
		 *
		 * @param oid the ID of database record
		 * @param valueHash the value hash
		 * @param linkValue the website address
		 */
		public ExpandedUsageLinkVO(long oid, String valueHash, String linkValue) {
			super(oid);
			this.valueHash = valueHash;
			this.linkValue = linkValue;
		}

		@Override
		public String toString() {
			return "ExpandedUsageLinkVO [valueHash=" + valueHash + ", linkValue=" + linkValue + ", oid=" + oid + "]";
		}
	}

	/**
	 * Classic relation object between website (link) and installation paths (analogically to icp-fact relation objects).
	 */
	public static class ExpandedUsageLinkPathRelVO {

		/** ID of link in database. */
		private final long linkId;

		/** ID of installation path in database. */
		private final long pathId;

		/**
		 * Instantiates a new relation VO.
		 *
		 * @param linkId ID of link in database
		 * @param pathId ID of installation path in database
		 */
		public ExpandedUsageLinkPathRelVO(long linkId, long pathId) {
			// This holder is not a PersistentVO, so it carries no oid. It holds only the two IDs.
			this.linkId = linkId;
			this.pathId = pathId;
		}


		public long getLinkId() {
			return linkId;
		}

		public long getPathId() {
			return pathId;
		}

		@Override
		public String toString() {
			return "ExpandedUsageLinkPathRelVO [linkId=" + linkId + ", pathId=" + pathId + "]";
		}
	}

}
