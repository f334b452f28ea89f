package com.ibm.license.mgmt.dao.slmtag;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * DAO class of the table sam.expanded_usage_icp_rels
 */
public class ExpandedUsageIcpRelDAO extends DAO {

	/** The copyright */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** The name of this class needed by LT */
	private static final String CLASSNAME = ExpandedUsageIcpRelDAO.class.getName();

	/** The name of the table */
	public static final String TABLE_NAME = "sam.expanded_usage_icp_rels";

	/**
	 * Replaced in populateForNewSlmTags by the caller's metrics table name. That name is
	 * concatenated into the SQL, not bound. The table must have an id column, and only facts whose
	 * metric id appears there get relations.
	 */
	private static final String TABLE_NAME_PLACEHOLDER = "%TABLE_NAME%";

	/** All columns of expanded_usage_icp_rels table */
	private static final String ALL = " fact_id, "
			+ " product_id, "
			+ " metric_id, "
			+ " bundle_id, "
			+ " computer_id, "
			+ " node_id ";
	/** SQL command: get all icp-fact relations */
	private static final String SQL_LOAD_ALL = " SELECT " + ALL + " FROM " + TABLE_NAME;
	/* SQL command: insert new icp-fact relation */
	private static final String SQL_INSERT = " INSERT INTO " + TABLE_NAME + " ( "
			+ " fact_id, "
			+ " product_id, "
			+ " metric_id, "
			+ " bundle_id, "
			+ " computer_id, "
			+ " node_id "
			+ " ) VALUES (?, ?, ?, ?, ?, ?) ";

	/* SQL command: get icps from all facts that has given metric and bundle and active within time period and the quantity */
	private static final String SQL_FIND_BY_METRIC_BUNDLE_AND_DATE = " SELECT "
			// id
			+ "   euir.fact_id, "
			// productId
			+ "   euir.product_id, "
			// metricId
			+ "   euir.metric_id, "
			// bundleId
			+ "   euir.bundle_id, "
			// computerId
			+ "   euir.computer_id, "
			// nodeId
			+ "   euir.node_id, "
			// quantity
			+ "   MAX(euv.value) "
			+ " FROM " + TABLE_NAME + " euir "
			+ " JOIN " + "sam.expanded_usage_values" + " euv ON euv.fact_id = euir.fact_id "
			+ " WHERE "
			+ "   euir.metric_id = ? AND "
			+ "   euir.bundle_id = ? AND "
			+ "   euv.start_time < ? AND "
			+ "   euv.end_time > ? "
			// group by: fact_id - one icp from one fact
			+ " GROUP BY euir.fact_id, euir.product_id, euir.metric_id, euir.bundle_id, euir.computer_id, euir.node_id ";

	/* SQL command: get distinct computer groups for facts that must be in report */
	private static final String SQL_FIND_COMPUTER_GROUPS_FOR_NEW = " SELECT DISTINCT"
			+ " cm.computer_group_id "
			+ " FROM " + TABLE_NAME + " euir "
			+ " JOIN " + "sam.expanded_usage_facts" + " euf ON euf.id = euir.fact_id "
			+ " JOIN " + "adm.computer_membership" + " cm ON cm.computer_id = euir.computer_id "
			+ " WHERE euf.status <> " + ExpandedUsageMatchStatus.OK.getNum();

	/** SQL command: create all icp-fact relations needed for all new SLM-tags */
	private static final String SQL_POPULATE_FOR_NEW_SLM_TAGS = " INSERT INTO " + TABLE_NAME + " ("
			+ "product_id, metric_id, bundle_id, computer_id, node_id, fact_id) "
			+ " SELECT "
			+ "   prod.id, "
			+ "   eut.metric_id, "
			+ "   eut.bundle_id, "
			+ "   comp.computer_id, "
			+ "   comp.node_id, "
			+ "   euf.id "
			+ " FROM " + "sam.expanded_usage_facts" + " euf "
			+ " JOIN " + "sam.persistent_id_mappings" + " pim ON "
			+ "   euf.persistent_id = pim.persistent_id AND "
			+ "   pim.type = " + ExpandedUsageMatchType.PRODUCT.getNum()
			+ " JOIN " + "sam.expanded_usage_types" + " eut ON eut.id = euf.type_id "
			+ " JOIN " + "sam.software_titles_persistent" + " prod ON pim.title_id = prod.id AND prod.deleted = 0 "
			+ " JOIN " + TABLE_NAME_PLACEHOLDER + " tmp ON tmp.id = eut.metric_id "
			+ " JOIN " + "ibm.computer_hw" + " comp ON comp.computer_id = euf.computer_id "
			+ " JOIN " + "adm.all_metrics" + " m ON m.id = eut.metric_id "
			+ " LEFT JOIN " + "ibm.flexpoint_bundles_details_v" + " fb ON "
			+ "   fb.bundle_id = eut.bundle_id AND "
			+ "   fb.product_id = prod.id AND "
			+ "    fb.metric_id = m.general_metric_id "
			+ " LEFT JOIN " + ExpandedUsageIcpRelDAO.TABLE_NAME + " euir ON euir.fact_id = euf.id "
			+ " WHERE "
			+ "   euf.status <> " + ExpandedUsageMatchStatus.OK.getNum() + " AND "
			+ "   eut.metric_id <> -1 AND "
			+ "   euir.fact_id IS NULL AND ( " // only facts with a matching bundle or without a bundle
			+ "     fb.id IS NOT NULL OR eut.bundle_id = " + 0L
			+ "   ) ";

	@Override
	@SuppressWarnings("cast")
	protected void doInsert(Connection con, Collection<PersistentVO> pVOs) throws SlmException {
		// One prepared statement is reused for every VO and each row is executed on its own. A VO
		// of any other type throws before its row is written.
		try (PreparedStatement stmt = con.prepareStatement(SQL_INSERT)) {
			for (PersistentVO pVO : pVOs) {
				ExpandedUsageIcpRelVO vo = null;
				if (pVO instanceof ExpandedUsageIcpRelDAO.ExpandedUsageIcpRelVO) {
					vo = (ExpandedUsageIcpRelDAO.ExpandedUsageIcpRelVO) pVO;
				} else {
					throw objectTypeIncorrectSlmException();
				}
				fillStatementFromVO(stmt, vo);
				DBUtility.executeUpdate(stmt);
			}
		} catch (SQLException e) {
			LT.error("doInsert", e);
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/**
	 * Reads six columns by position in the order of ALL, so SQL_LOAD_ALL and this method must
	 * change together. fact_id becomes the oid.
	 */
	@Override
	protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
		int i = 1;

		long factId = DBUtility.getLong(rs, i++);
		long productId = DBUtility.getLong(rs, i++);
		long metricId = DBUtility.getLong(rs, i++);
		long bundleId = DBUtility.getLong(rs, i++);
		long computerId = DBUtility.getLong(rs, i++);
		long nodeId = DBUtility.getLong(rs, i++);

		return new ExpandedUsageIcpRelVO(factId, productId, metricId, bundleId, computerId, nodeId);
	}

	/**
	 * Loads all icp-fact relations from database
	 * @return list of found icp-fact relations
	 * @throws SlmException
	 */
	public List<ExpandedUsageIcpRelVO> loadAll() throws SlmException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<ExpandedUsageIcpRelVO> result = new ArrayList<>();
		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(SQL_LOAD_ALL);
			while (rs.next()) {
				result.add((ExpandedUsageIcpRelDAO.ExpandedUsageIcpRelVO) createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * Loads all facts with given metric and bundle and at least partially overlapping time period [lastDay, nextDay].
	 *
	 * @param metricId the metric ID to get facts for
	 * @param bundleId the bundle ID to get facts for
	 * @param lastDay the last day of time period
	 * @param nextDay the first day of next time period
	 * @return list of facts fulfilling given conditions
	 * @throws SlmException
	 */
	public List<ExpandedUsageIcpVO> findByMetricBundleAndDate(long metricId, long bundleId, Date lastDay, Date nextDay) throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExpandedUsageIcpVO> result = new ArrayList<>();
		try {
			// Only the result set and statement are closed here.
			Connection con = getConnection();
			stmt = con.prepareStatement(SQL_FIND_BY_METRIC_BUNDLE_AND_DATE);
			int i = 1;
			DBUtility.setLong(stmt, i++, metricId);
			DBUtility.setLong(stmt, i++, bundleId);
			// Bind order follows the WHERE clause: start_time < nextDay, then end_time > lastDay.
			// A value counts if it starts before nextDay and ends after lastDay. Because both
			// comparisons are strict, a value that only touches either boundary is excluded. Both
			// dates are bound as GMT timestamps.
			DBUtility.setGmtTimestamp(stmt, i++, nextDay);
			DBUtility.setGmtTimestamp(stmt, i++, lastDay);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The query groups by the whole relation row and takes the largest overlapping
				// value, so each relation appears once.
				result.add(createIcpVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * Gets all distinct computer groups for problematic facts.
	 *
	 * @return problematic facts computer groups
	 * @throws SlmException
	 */
	public List<Long> getComputerGroupsForNew() throws SlmException {
		// Returns each computer group once, for computers whose facts have any status other than
		// OK. An empty list means there are no such facts.
		try (Statement stmt = getConnection().createStatement()) {
			try (ResultSet rs = stmt.executeQuery(SQL_FIND_COMPUTER_GROUPS_FOR_NEW)) {
				List<Long> result = new ArrayList<>();
				while (rs.next()) {
					result.add(DBUtility.getLong(rs, 1));
				}
				return result;
			}
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/**
	 * Calculate and insert into current table all icp-fact relations needed for all new SLM-tags.
	 *
	 * @throws SlmException
	 */
	public void populateForNewSlmTags(String metricsTable) throws SlmException {
		LT.entry(CLASSNAME, "populateForNewSlmTags");
		// Inserts relations only for facts that are not OK, have a metric id other than -1 and
		// have no relation yet. Running this again therefore adds nothing for facts already
		// handled. A fact with a bundle is taken only when a matching bundle detail exists. Facts
		// with bundle 0 are always taken.
		update(SQL_POPULATE_FOR_NEW_SLM_TAGS.replace(TABLE_NAME_PLACEHOLDER, metricsTable));
		LT.exit(CLASSNAME, "populateForNewSlmTags");
	}

	/**
	 * Creates value object of icp-fact relation.
	 * @param rs result set from DB query
	 * @return icp-fact relation
	 * @throws SQLException
	 */
	private ExpandedUsageIcpVO createIcpVOFromResultSet(ResultSet rs) throws SQLException {
		int i = 1;

		long factId = DBUtility.getLong(rs, i++);
		long productId = DBUtility.getLong(rs, i++);
		long metricId = DBUtility.getLong(rs, i++);
		long bundleId = DBUtility.getLong(rs, i++);
		long computerId = DBUtility.getLong(rs, i++);
		long nodeId = DBUtility.getLong(rs, i++);
		// The seventh column is MAX(euv.value), in thousandths like the exported VALUE.
		long quantity = DBUtility.getLong(rs, i++);

		// Rounds thousandths up to whole units. For example, 2500 gives 3, 2000 gives 2, 1 gives 1
		// and 0 gives 0.
		quantity = quantity / 1000 + (quantity % 1000 == 0 ? 0 : 1);

		return new ExpandedUsageIcpVO(factId, productId, metricId, bundleId, computerId, nodeId, quantity);
	}

	/**
	 * Bind order must match the column list of SQL_INSERT. The oid is written as fact_id.
	 */
	@Override
	protected void fillStatementFromVO(PreparedStatement stmt, PersistentVO pVo) throws SQLException {
		int i = 1;
		ExpandedUsageIcpRelVO vo = (ExpandedUsageIcpRelVO) pVo;

		DBUtility.setLong(stmt, i++, vo.getOid());
		DBUtility.setLong(stmt, i++, vo.getProductId());
		DBUtility.setLong(stmt, i++, vo.getMetricId());
		DBUtility.setLong(stmt, i++, vo.getBundleId());
		DBUtility.setLong(stmt, i++, vo.getComputerId());
		DBUtility.setLong(stmt, i++, vo.getNodeId());
	}

	/**
	 * The Class ExpandedUsageIcpRelVO - value object class for icp-fact relation for database query.
	 */
	public static class ExpandedUsageIcpRelVO extends PersistentVO {

		protected long productId;
		protected long metricId;
		protected long bundleId;
		protected long computerId;
		protected long nodeId;

		public ExpandedUsageIcpRelVO() {
		}

		/**
		 * Instantiates a new expanded usage icp VO.
		 *
		 * @param factId the fact ID
		 * @param productId the product ID
		 * @param metricId the metric ID
		 * @param bundleId the bundle ID
		 * @param computerId the computer ID
		 * @param nodeId the node ID
		 */
		public ExpandedUsageIcpRelVO(long factId, long productId, long metricId, long bundleId, long computerId, long nodeId) {
			// The fact ID is kept as the oid of PersistentVO.
			super(factId);
			this.productId = productId;
			this.metricId = metricId;
			this.bundleId = bundleId;
			this.computerId = computerId;
			this.nodeId = nodeId;
		}

		public long getProductId() {
			return productId;
		}

		public long getMetricId() {
			return metricId;
		}

		public long getBundleId() {
			return bundleId;
		}

		public long getComputerId() {
			return computerId;
		}

		public long getNodeId() {
			return nodeId;
		}

		public void setProductId(long productId) {
			this.productId = productId;
		}

		public void setMetricId(long metricId) {
			this.metricId = metricId;
		}

		public void setBundleId(long bundleId) {
			this.bundleId = bundleId;
		}

		public void setComputerId(long computerId) {
			this.computerId = computerId;
		}

		public void setNodeId(long nodeId) {
			this.nodeId = nodeId;
		}
	}

	/**
	 * The Class ExpandedUsageIcpVO - value object class for icp-fact relation for unmatched information.
	 */
	public static class ExpandedUsageIcpVO extends ExpandedUsageIcpRelVO {

		/**
		 * Whole units, already rounded up from thousandths by createIcpVOFromResultSet.
		 */
		private long quantity;

		/**
		 * Instantiates a new expanded usage icp VO.
		 *
		 * @param factId the fact ID
		 * @param productId the product ID
		 * @param metricId the metric ID
		 * @param bundleId the bundle ID
		 * @param computerId the icp computer id
		 * @param nodeId the icp node ID
		 * @param quantity the quantity
		 */
		public ExpandedUsageIcpVO(long factId, long productId, long metricId, long bundleId, long computerId, long nodeId, long quantity) {
			super(factId, productId, metricId, bundleId, computerId, nodeId);
			this.quantity = quantity;
		}

		/**
		 * Gets the quantity.
		 *
		 * @return the quantity
		 */
		public long getQuantity() {
			return quantity;
		}

		@Override
		public String toString() {
			return "ExpandedUsageIcpVO [quantity=" + quantity + ", productId=" + productId + ", metricId="
					+ metricId + ", bundleId=" + bundleId + ", computerId=" + computerId + ", nodeId=" + nodeId + ", oid=" + oid + "]";
		}
	}
}
