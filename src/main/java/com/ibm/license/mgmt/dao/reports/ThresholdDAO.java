/*
 * Reads and writes threshold rows in adm.aggr_metric_thresholds, keyed by computer group, product,
 * metric type and bundle, with a nullable integer threshold. Each method takes a connection from
 * the DAO base class, prepares one statement, binds parameters in key order, executes it, turns
 * SQLException into SlmException and closes the statement. The merge text is fixed when the class
 * loads, based on isDB2() and semicolonForMSSQL(). delete only clears the threshold and leaves the
 * row, while deleteForComputerGroup removes rows. selectAll returns each row as a ThresholdVo.
 */
package com.ibm.license.mgmt.dao.reports;

import static com.ibm.license.mgmt.dao.util.transform.DBUtility.*;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ThresholdDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = ThresholdDAO.class.getName();
	
	/**
	 * The leading and trailing spaces matter because the merge and update texts concatenate this
	 * value straight after into and update without their own space.
	 */
	public static final String TABLE_NAME = " adm.aggr_metric_thresholds ";
	
	/**
	 * This column order fixes both the bind order for SQL_INSERT and the read order in selectAll.
	 */
	private static final String ALL =
		"computer_group_id,product_id, metric_type_id, bundle_id, threshold ";
	private static final String SQL_SELECT =
		" select " + ALL + " from " + TABLE_NAME;
	private static final String SQL_INSERT =
		" insert into " + TABLE_NAME + " ( " + ALL + " ) " +
		" values (?,?,?,?,?)";
	/**
	 * Ten parameters: 1–4 form the one-row source keyed by group, product, metric type and bundle,
	 * 5 is the threshold for the update branch, and 6–10 repeat all five values for the insert
	 * branch. On DB2 the source select reads from sysibm.sysdummy1. Otherwise it has no FROM
	 * clause.
	 */
	private static final String SQL_MERGE =
		" merge into" + TABLE_NAME + " at " +
		" using (" + (isDB2() ? 
				"	select ? as cgid, ? as pid, ? as mid, ? as bun from sysibm.sysdummy1 " 
				: "    select ? as cgid, ? as pid, ? as mid, ? as bun " ) +
		" ) as tmp on tmp.cgid = at.computer_group_id and tmp.pid = at.product_id " +
				"and tmp.mid = at.metric_type_id and tmp.bun = at.bundle_id " +
		" when matched then update set at.threshold = ? " +
		" when not matched then insert (computer_group_id, product_id, metric_type_id, bundle_id, threshold) " +
		" values (?,?,?,?,?)" + semicolonForMSSQL();
	/**
	 * A soft delete: the row survives with a NULL threshold, so selectAll still returns it and a
	 * later merge updates it rather than inserting.
	 */
	private static final String SQL_DELETE =
		" update" + TABLE_NAME + " set threshold = NULL " +
		" where computer_group_id = ? " +
		" and product_id = ? " +
		" and metric_type_id = ? " +
		" and bundle_id = ?";
	/**
	 * Physically removes every row of the group, including rows whose threshold was already
	 * cleared.
	 */
	private static final String SQL_DELETE_FOR_COMPUTER_GROUP = 
		" delete from " + TABLE_NAME +
		" where computer_group_id = ?";

	/**
	 * Get the data from aggr_metric_thresholds.
	 * 
	 * @return the list of all result table rows.
	 * @throws SlmException
	 */
	public List<ThresholdVo> selectAll() throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ThresholdVo> result = new ArrayList<ThresholdVo>();
		try {
			Connection connection = getConnection();
			stmt = connection.prepareStatement(SQL_SELECT);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				// The threshold is read with getOptInteger because delete can leave it NULL. The
				// other four columns are read as required values.
				result.add(new ThresholdVo(
						getLong(rs, i++),
						getLong(rs, i++),
						getShort(rs, i++),
						getLong(rs, i++),
						getOptInteger(rs, i++)
					));
			}
			// Returning inside try still runs the finally block, so the statement and result set
			// are closed.
			return result;
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "selectAll", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			close(stmt);
			close(rs);
		}
	}

	/**
	 * Create new row in aggr_metric_thresholds table.
	 * 
	 * @param computerGroupId
	 * @param productId
	 * @param metricTypeId
	 * @param bundleId
	 * @param threshold
	 * @throws SlmException
	 */
	public void insertNew(long computerGroupId, long productId, short metricTypeId, long bundleId, int threshold)
	    throws SlmException 
	{
		PreparedStatement stmt = null;
		try {
			Connection connection = getConnection();
			stmt = connection.prepareStatement(SQL_INSERT);
			int i = 1;
			// Binds in the same order as ALL: group, product, metric type, bundle, threshold.
			setLong(stmt, i++, computerGroupId);
			setLong(stmt, i++, productId);
			setShort(stmt, i++, metricTypeId);
			setLong(stmt, i++, bundleId);
			setInteger(stmt, i++, threshold);
			// Any database rejection of the row, such as a constraint violation, surfaces as
			// SlmException.
			stmt.execute();
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "insertNew", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			close(stmt);
		}
	}

	/**
	 * Inserts a row to the aggr_metric_thresholds table with the passed
	 * parameters. In case such a row already exists, updates its threshold
	 * value with the passed one.
	 * 
	 * @param computerGroupId
	 * @param productId
	 * @param metricTypeId
	 * @param bundleId
	 * @param threshold
	 * @throws SlmException
	 */
	public void mergeNew(long computerGroupId, long productId, short metricTypeId, long bundleId, int threshold)
	    throws SlmException 
	{
		PreparedStatement stmt = null;
		try {
			Connection connection = getConnection();
			stmt = connection.prepareStatement(SQL_MERGE);
			int i = 1;
			// For group 7, product 10, metric 2, bundle 3 and threshold 50, the bound values are
			// 7, 10, 2, 3, 50, 7, 10, 2, 3, 50, matching the layout of SQL_MERGE.
			setLong(stmt, i++, computerGroupId);
			setLong(stmt, i++, productId);
			setShort(stmt, i++, metricTypeId);
			setLong(stmt, i++, bundleId);
			setInteger(stmt, i++, threshold);
			setLong(stmt, i++, computerGroupId);
			setLong(stmt, i++, productId);
			setShort(stmt, i++, metricTypeId);
			setLong(stmt, i++, bundleId);
			setInteger(stmt, i++, threshold);
			stmt.execute();
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "mergeNew", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			close(stmt);
		}		
	}

	/**
	 * Delete the row from the aggr_metric_thresholds table matching the 
	 * provided input parameters. Instead of physical deletion sets
	 * the threshold value to null.
	 * 
	 * @param computerGroupId
	 * @param productId
	 * @param metricTypeId
	 * @param bundleId
	 * @throws SlmException
	 */
	public void delete(long computerGroupId, long productId, short metricTypeId, long bundleId)
		throws SlmException 
	{
		PreparedStatement stmt = null;
		try {
			Connection connection = getConnection();
			stmt = connection.prepareStatement(SQL_DELETE);
			int i = 1;
			// The order follows the where clause of SQL_DELETE. No threshold is bound because it
			// is set to a literal NULL.
			setLong(stmt, i++, computerGroupId);
			setLong(stmt, i++, productId);
			setShort(stmt, i++, metricTypeId);
			setLong(stmt, i++, bundleId);
			stmt.execute();
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "delete", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			close(stmt);
		}		
	}

	/**
	 * Deletes the all rows from the aggr_metric_thresholds table matching the 
	 * provided input computer group id parameter. 
	 * 
	 * @param computerGroupId
	 * @throws SlmException
	 */
	public void deleteForComputerGroup(long computerGroupId)
		throws SlmException 
	{
		PreparedStatement stmt = null;
		try {
			Connection connection = getConnection();
			stmt = connection.prepareStatement(SQL_DELETE_FOR_COMPUTER_GROUP);
			setLong(stmt, 1, computerGroupId);
			stmt.execute();
		} catch (SQLException e) {
			// The error is logged under the method label delete.
			LT.error(CLASS_NAME, "delete", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			close(stmt);
		}		
	}

	/**
	 * VO class represents the aggr_metric_thresholds table row.
	 */
	public class ThresholdVo {
		private Long computerGroupId;
		private Long productId;
		private Long bundleId;
		/**
		 * The only primitive field. threshold is boxed and null once delete has cleared it.
		 */
		private short metricTypeId;
		private Integer threshold;

		/**
		 * Parameter order puts metricTypeId before bundleId, following the SQL column order rather
		 * than the field order.
		 */
		public ThresholdVo(Long computerGroupId, Long productId,
				short metricTypeId, Long bundleId, Integer threshold) {
			super();
			this.computerGroupId = computerGroupId;
			this.productId = productId;
			this.metricTypeId = metricTypeId;
			this.bundleId = bundleId;
			this.threshold = threshold;
		}

		public Long getComputerGroupId() {
			return computerGroupId;
		}
		public void setComputerGroupId(Long computerGroupId) {
			this.computerGroupId = computerGroupId;
		}
		public Long getProductId() {
			return productId;
		}
		public void setProductId(Long productId) {
			this.productId = productId;
		}
		public Long getBundleId() {
			return bundleId;
		}
		public void setBundleId(Long bundleId) {
			this.bundleId = bundleId;
		}
		public short getMetricTypeId() {
			return metricTypeId;
		}
		public void setMetricTypeId(short metricTypeId) {
			this.metricTypeId = metricTypeId;
		}
		public Integer getThreshold() {
			return threshold;
		}
		public void setThreshold(Integer threshold) {
			this.threshold = threshold;
		}

		@Override
		public String toString() {
			return "ThresholdVo [computerGroupId=" + computerGroupId
					+ ", productId=" + productId + ", bundleId="
					+ bundleId + ", metricTypeId="
					+ metricTypeId + ", threshold=" + threshold + "]";
		}
	}	
}
