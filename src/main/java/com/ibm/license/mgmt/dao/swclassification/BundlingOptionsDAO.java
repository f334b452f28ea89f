/*
 * Reads bundling options (metric, release and product combinations) from branch and catalog tables
 * and turns each row into one of two immutable value objects. The two list methods build their SQL
 * by substituting a temp table name and a computer group id into fixed text, run it, and map every
 * row through getBundlingOptionsFromRS, which depends on both select lists keeping the same
 * seven-column order. The stream method instead binds a session key to a parameterized query over
 * session-keyed temp bundle ids and maps rows through getSimpleBundlingOptionFromRS. Every query
 * joins catalog tables only on rows whose valid_to equals DBUtility's maximum timestamp.
 */
package com.ibm.license.mgmt.dao.swclassification;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * DAO used to retrieve bundling options.
 *
 */
public class BundlingOptionsDAO extends DAO {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = BundlingOptionsDAO.class.getName();

	/**
	 * Literal markers replaced in the SQL text before execution; the table name and group id are
	 * spliced in as text, not bound as parameters.
	 */
	private static final String SESSION_TABLE_PLACEHOLDER = "%SESSION_TABLE%";
	private static final String COMPUTER_GROUP_ID_PLACEHOLDER = "%COMPUTER_GROUP_ID_PLACEHOLDER%";

	/**
	 * Columns must stay in the order getBundlingOptionsFromRS reads them. Because is_custom is
	 * grouped with MIN, a group where any branch has is_custom 0 yields 0, so the option counts as
	 * having a catalog relation. The left join keeps branches with no matched part number; their
	 * is_entitled comes back NULL and is later read as false.
	 */
	private static final String SQL_GET_BUNDLING_OPTIONS_FOR_BRANCHES = new StringBuilder()
			.append("   SELECT ")
			.append("   b.metric_id, ")
			.append("   MIN(release_id), ")
			.append("   st.name, ")
			.append("   str.release, ")
			.append("   is_charged, ")
			.append("   MIN(is_custom) AS is_custom, ")
			.append("   pnm.is_entitled ")
			.append(" FROM adm.branch b ")
			.append(" JOIN ").append(SESSION_TABLE_PLACEHOLDER).append(" tmp")
			.append(" ON tmp.id = b.id ")
			.append(" JOIN sam.software_title_releases_scd str ON b.release_id = str.id AND str.valid_to = ")
			.append(DBUtility.printMaxTimestamp())
			.append(" JOIN sam.software_titles_scd st ON b.product_id = st.id AND st.valid_to = ")
			.append(DBUtility.printMaxTimestamp())
			.append(" LEFT JOIN sam.part_numbers_matched pnm ON b.product_id = pnm.product_id AND b.metric_id = pnm.metric_id and pnm.computer_group_id = ")
			.append(COMPUTER_GROUP_ID_PLACEHOLDER)
			.append(" GROUP BY b.metric_id, st.name, str.release, is_charged, is_entitled ")
			.toString();

	/**
	 * Returns one row per distinct component and branch for the session's temp bundle ids of id
	 * type 1, skipping deleted branches, ordered by component id; the single marker is the session
	 * key. Column order matches getSimpleBundlingOptionFromRS.
	 */
	private static final String SQL_GET_SUM_OF_BUNDLING_OPTIONS = "   SELECT DISTINCT "
			+ "    tbi.item_id, "
			+ "    b.id, "
			+ "    b.metric_id, "
			+ "    b.product_id, "
			+ "    str.release, "
			+ "    b.is_charged "
			+ "  FROM sam.temp_bundle_ids tbi "
			+ "  JOIN adm.branch b ON "
			+ "    tbi.item_id = b.component_id AND "
			+ "    tbi.id_type = 1 AND "
			+ "    tbi.session_key = ? "
			+ "  JOIN sam.software_title_releases_scd str ON b.release_id = str.id "
			+ "    AND str.valid_to = " + DBUtility.printMaxTimestamp()
			+ " WHERE b.is_deleted = 0 "
			+ "  ORDER BY tbi.item_id ";

	/**
	 * Lists every non-component current release per product metric. is_charged and is_custom are
	 * selected as NULL, so options from this query have null charged and null hasCatalogRelation;
	 * MIN(str.id) picks one release id per metric, name, release and entitlement group.
	 */
	private static final String SQL_SELECT_ALL_BUNDLING_OPTIONS = new StringBuilder()
			.append(" WITH all_bundling_options(metric_id, release_id, product_name, release_number, is_charged, is_custom, is_entitled) AS ( ")
			.append("   SELECT DISTINCT ")
			.append("     m.id, ")
			.append("     MIN(str.id), ")
			.append("     st.name, ")
			.append("     str.release, ")
			.append("     NULL, ")
			.append("     NULL, ")
			.append("     pnm.is_entitled ")
			.append("   FROM sam.software_title_releases_scd str ")
			.append("   JOIN sam.software_title_versions_scd stv ON str.software_title_version_id = stv.id ")
			.append("     AND stv.valid_to = ").append(DBUtility.printMaxTimestamp())
			.append("   JOIN sam.software_titles_scd st ON stv.software_title_id = st.id ")
			.append("     AND st.valid_to = ").append(DBUtility.printMaxTimestamp())
			.append("   JOIN sam.products_metrics pm ON pm.product_id = stv.software_title_id ")
			.append("   JOIN sam.metrics m ON m.id = pm.metric_id ")
			.append("   LEFT JOIN sam.part_numbers_matched pnm ON pm.product_id = pnm.product_id AND pm.metric_id = pnm.metric_id and pnm.computer_group_id = ")
			.append(COMPUTER_GROUP_ID_PLACEHOLDER).append(" ")
			.append("   WHERE ")
			.append("     str.is_component = 0 AND ")
			.append("     str.valid_to = ").append(DBUtility.printMaxTimestamp())
			.append("   GROUP BY m.id, st.name, str.release, pnm.is_entitled ")
			.append(" ) ")
			.append(" SELECT metric_id, release_id, product_name, release_number, is_charged, is_custom, is_entitled ")
			.append(" FROM all_bundling_options ")
			.toString();

	/**
	 * Immutable row of the branch or all-options query. charged and hasCatalogRelation may be
	 * null; entitled is never null when built by getBundlingOptionsFromRS.
	 */
	public static class BundlingOptionsVO {
		private final long metricId;
		private final long releaseId;
		private final String productName;
		private final String releaseNumber;
		private final Boolean charged;
		private final Boolean hasCatalogRelation;
		private final Boolean entitled;

		/**
		 * The releaseName argument is stored as productName, and both queries fill it from the
		 * title name column.
		 */
		public BundlingOptionsVO(long metricId, long releaseId, String releaseName, String releaseNumber,
				Boolean charged, Boolean hasCatalogRelation, Boolean entitled) {
			super();
			this.metricId = metricId;
			this.releaseId = releaseId;
			this.productName = releaseName;
			this.releaseNumber = releaseNumber;
			this.charged = charged;
			this.hasCatalogRelation = hasCatalogRelation;
			this.entitled = entitled;
		}

		public long getMetricId() {
			return metricId;
		}

		public Boolean getCharged() {
			return charged;
		}

		public Boolean getHasCatalogRelation() {
			return hasCatalogRelation;
		}

		public long getReleaseId() {
			return releaseId;
		}

		/**
		 * Returns the productName field.
		 */
		public String getReleaseName() {
			return productName;
		}

		public String getReleaseNumber() {
			return releaseNumber;
		}

		public Boolean getEntitled() {
			return entitled;
		}

		@Override
		public String toString() {
			return "BundlingOptionsVO [metricId=" + metricId + ", releaseId=" + releaseId + ", productName="
					+ productName + ", releaseNumber=" + releaseNumber + ", charged=" + charged + ", entitled="
					+ entitled + ", hasCatalogRelation=" + hasCatalogRelation + "]";
		}
	}

	/**
	 * Immutable row of the session-keyed query, built by getSimpleBundlingOptionFromRS.
	 */
	public static class SimpleBundlingOptionVO {
		private final long componentId;
		private final long branchId;
		private final short metricId;
		private final long productId;
		private final String releaseNumber;
		private final boolean charged;

		public SimpleBundlingOptionVO(long componentId, long branchId, short metricId, long productId,
				String releaseNumber, boolean charged) {
			super();
			this.componentId = componentId;
			this.branchId = branchId;
			this.metricId = metricId;
			this.productId = productId;
			this.releaseNumber = releaseNumber;
			this.charged = charged;
		}

		public long getComponentId() {
			return componentId;
		}

		public long getBranchId() {
			return branchId;
		}

		public short getMetricId() {
			return metricId;
		}

		public long getProductId() {
			return productId;
		}

		public String getReleaseNumber() {
			return releaseNumber;
		}

		public boolean isCharged() {
			return charged;
		}

		/**
		 * Uses the same four fields as equals and leaves out componentId and branchId; the
		 * 1231/1237 constants and the xor of productId's two halves match Boolean.hashCode and
		 * Long.hashCode.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (charged ? 1231 : 1237);
			result = prime * result + metricId;
			result = prime * result + (int) (productId ^ (productId >>> 32));
			result = prime * result + ((releaseNumber == null) ? 0 : releaseNumber.hashCode());
			return result;
		}

		/**
		 * Options for different components or branches are equal when metric, product, release
		 * number and charged match, so a set holds one entry per such combination; for example
		 * metric 5, product 10, release "1.0", charged, seen for components 1 and 2, collapses to
		 * one entry. releaseNumber may be null on both sides.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SimpleBundlingOptionVO other = (SimpleBundlingOptionVO) obj;
			if (charged != other.charged)
				return false;
			if (metricId != other.metricId)
				return false;
			if (productId != other.productId)
				return false;
			if (releaseNumber == null) {
				if (other.releaseNumber != null)
					return false;
			} else if (!releaseNumber.equals(other.releaseNumber))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "SimpleBundlingOptionVO [componentId=" + componentId + ", branchId=" + branchId + ", metricId="
					+ metricId + ", productId=" + productId + ", releaseNumber=" + releaseNumber + ", charged="
					+ charged + "]";
		}

	}

	/**
	 * Binds sessionKey to the query's only marker and maps each row with
	 * getSimpleBundlingOptionFromRS; how rows are fetched and when resources close is decided by
	 * the base DAO's streamQuery.
	 */
	public Stream<SimpleBundlingOptionVO> simpleBundlingOptionsStream(long sessionKey) throws SlmException {
		return streamQuery(getConnection(), SQL_GET_SUM_OF_BUNDLING_OPTIONS,
				stmt -> DBUtility.setLong(stmt, 1, sessionKey),
				rs -> getSimpleBundlingOptionFromRS(rs));
	}

	/**
	 * Find all bundling options for branches.
	 * 
	 * @param tmpTable                  table with branches
	 * @param entitledComputerGroupId   entitlements computer group
	 * @return list of all bundling options for input branches
	 * @throws SlmException thrown when query fails
	 */
	public List<BundlingOptionsVO> findBundlingOptionsForBranches(final String tmpTable, Long entitledComputerGroupId)
			throws SlmException {

		final String methodName = "findBundlingOptionsForBranches(String tmpTable)";
		LT.enter(CLASS_NAME, methodName);

		List<BundlingOptionsVO> result = new ArrayList<BundlingOptionsVO>();

		// Both placeholders are replaced as text. A null entitledComputerGroupId becomes the word
		// null, and an equality test against NULL matches no part number row, so every option then
		// comes out not entitled.
		String sql = SQL_GET_BUNDLING_OPTIONS_FOR_BRANCHES.replaceAll(SESSION_TABLE_PLACEHOLDER, tmpTable)
			.replace(COMPUTER_GROUP_ID_PLACEHOLDER, String.valueOf(entitledComputerGroupId));

		// try-with-resources closes the result set and the statement even when reading fails.
		try (Statement stmt = getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sql)) {

			while (rs.next()) {
				// Mapping starts at column 1 and relies on the select list order.
				result.add(getBundlingOptionsFromRS(rs, 1));
			}

		} catch (SQLException e) {
			LT.error(methodName, e);
			throw SqlUtility.sqlToSlmException(e);

		}

		return result;
	}

	/**
	 * Find all bundling options.
	 * 
	 * @param entitledComputerGroupId id of computer group for entitlements
	 * @return list of all bundling options
	 * @throws SlmException thrown when query fails
	 */
	public List<BundlingOptionsVO> findAllBundlingOptions(Long entitledComputerGroupId) throws SlmException {

		final String methodName = "findAllBundlingOptions()";
		LT.enter(CLASS_NAME, methodName);

		List<BundlingOptionsVO> result = new ArrayList<BundlingOptionsVO>();

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			// Only the computer group placeholder occurs in this query; a null id gives the same
			// no-match effect as in findBundlingOptionsForBranches.
			final String sql = SQL_SELECT_ALL_BUNDLING_OPTIONS.replace(COMPUTER_GROUP_ID_PLACEHOLDER, String.valueOf(entitledComputerGroupId));

			// Scroll-insensitive, read-only cursor, though rows are only read forward here.
			pstmt = getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				result.add(getBundlingOptionsFromRS(rs, 1));
			}

		} catch (SQLException e) {
			LT.error(methodName, e);
			throw SqlUtility.sqlToSlmException(e);

		} finally {

			// Closes run even when the query throws, result set before statement.
			DBUtility.close(rs);
			DBUtility.close(pstmt);

		}

		return result;

	}

	/**
	 * Reads seven consecutive columns starting at index i, advancing i after each. is_custom is
	 * inverted into hasCatalogRelation: NULL stays null, 0 gives true, any other value such as 1
	 * gives false. A NULL is_entitled, as from an unmatched left join, becomes false.
	 */
	private BundlingOptionsVO getBundlingOptionsFromRS(ResultSet rs, int i) throws SQLException {

		final long metricId = DBUtility.getLong(rs, i++);
		final long releaseId = DBUtility.getLong(rs, i++);
		final String productName = DBUtility.getString(rs, i++);
		final String releaseNumber = DBUtility.getString(rs, i++);
		final Boolean charged = DBUtility.getOptBoolean(rs, i++);
		Short isCustom = DBUtility.getOptShort(rs, i++);
		final Boolean hasCatalogRelation = (isCustom == null) ? null : isCustom == 0;
		Boolean entitled = DBUtility.getOptBoolean(rs, i++);
		entitled = entitled == null ? false : entitled;

		return new BundlingOptionsVO(
				metricId,
				releaseId,
				productName,
				releaseNumber,
				charged,
				hasCatalogRelation,
				entitled);

	}

	private SimpleBundlingOptionVO getSimpleBundlingOptionFromRS(ResultSet rs) throws SQLException {

		int i = 1;

		final long componentId = DBUtility.getLong(rs, i++);
		final long branchId = DBUtility.getLong(rs, i++);
		// The metric id is read as a short to match the field type.
		final short metricId = DBUtility.getShort(rs, i++);
		final long productId = DBUtility.getLong(rs, i++);
		final String releaseNumber = DBUtility.getString(rs, i++);
		// charged uses the non-optional boolean reader, unlike the other mapper, because this
		// value object holds a primitive.
		final boolean charged = DBUtility.getBoolean(rs, i++);

		return new SimpleBundlingOptionVO(
				componentId,
				branchId,
				metricId,
				productId,
				releaseNumber,
				charged);
	}

}
