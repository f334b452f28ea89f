package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.ilmt.core.util.aggregation.MetricType;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Operations on the IBM aggregation output shared by the IBM and non-IBM aggregation.
 */
public class IBMCommonAggregationUtility {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = IBMCommonAggregationUtility.class.getName();

	private static final String TABLE_PLACEHOLDER = "%TABLE_NAME%";

	private static final String SQL_DELETE_PRODUCT_METRIC =
			"delete from " + TABLE_PLACEHOLDER + " where product_id = ? and metric_type_id = ? ";

	// node details tables of a single metric have no metric column
	private static final String SQL_DELETE_PRODUCT =
			"delete from " + TABLE_PLACEHOLDER + " where product_id = ? ";

	/**
	 * Removes the given products from the aggregation output (aggregated metrics, high water mark
	 * times and node details) of every aggregation enabled computer group whose output exists. Runs
	 * in the current transaction and leaves the commit to the caller.
	 * 
	 * @param productsWithMetrics
	 *            lists of the form [productId, metricId], metricId being the metric of the product
	 *            in the catalog (sam.products_metrics)
	 * @throws IBMSlmException
	 *             when there is no transaction or a statement fails
	 */
	public static void removeProductsFromAggregationOutput(Collection<List<Long>> productsWithMetrics) throws IBMSlmException {
		final String METHOD = "removeProductsFromAggregationOutput";
		LT.enter(CLASS_NAME, METHOD);

		// [productId, metric_type_id] pairs as the aggregation output stores them
		Set<List<Long>> outputRows = new LinkedHashSet<List<Long>>();
		// Each pair is a two-element list, so the set drops a pair given twice or produced by two
		// catalog metrics. Each table then gets one delete per distinct pair.
		for (List<Long> productWithMetric : productsWithMetrics) {
			long productId = productWithMetric.get(0);
			// A subcapacity catalog metric fans out to its output metrics, so one input pair can
			// yield several output pairs.
			for (long metricTypeId : getOutputMetricIds(productWithMetric.get(1))) {
				outputRows.add(Arrays.asList(productId, metricTypeId));
			}
		}

		// With nothing to remove, no connection is taken and no group is read.
		if (outputRows.isEmpty()) {
			LT.exit(CLASS_NAME, METHOD);
			return;
		}

		try {
			Connection con = DbAccess.getConnection();

			for (AggregationGroup group : DAOFactory.getOrCreate(ComputerGroupDAO.class).getAggregationEnabledGroups()) {
				if (!group.isOutputCreated()) {
					// no output tables yet for this group: nothing to remove
					continue;
				}
				Long groupId = group.getComputerGroupId();
				int removed = 0;

				// These tables carry a metric column, so each [product, metric] pair is deleted as
				// it is.
				removed += deleteByProductAndMetric(con, IBMAggregatedMetricPvuDAO.getTableNameStatic(groupId), outputRows);
				removed += deleteByProductAndMetric(con, IBMAggregatedMetricRvuDAO.getTableNameStatic(groupId), outputRows);
				removed += deleteByProductAndMetric(con, IBMAggregatedMetricOtherDAO.getTableNameStatic(groupId), outputRows);
				removed += deleteByProductAndMetric(con, IBMAggregatedHWMTimeDAO.getTableNameStatic(groupId), outputRows);
				removed += deleteByProductAndMetric(con, IBMAggregatedNodeDetailsRvuSubDAO.getTableNameStatic(groupId), outputRows);

				// These node details tables hold a single metric each and have no metric column.
				// Only products with an output pair of that table's metric are deleted there, by
				// product alone.
				removed += deleteByProduct(con, IBMAggregatedNodeDetailsPvuSubDAO.getTableNameStatic(groupId), outputRows, MetricType.PVU_SUB_CAP);
				removed += deleteByProduct(con, IBMAggregatedNodeDetailsPvuFullDAO.getTableNameStatic(groupId), outputRows, MetricType.PVU_FULL_CAP);
				removed += deleteByProduct(con, IBMAggregatedNodeDetailsRvuFullDAO.getTableNameStatic(groupId), outputRows, MetricType.RVU_FULL_CAP);

				if (LT.isDebugLoggingMode()) {
					LT.debug(CLASS_NAME, METHOD, "Removed " + removed + " aggregation output rows of computer group " + groupId);
				}
			}
		} catch (SlmException e) {
			LT.error(CLASS_NAME, METHOD, e);
			// Keeps the error code and text parameters of the failure.
			throw new IBMSlmException(e.getErrorCode(), e.getTextParameters());
		} catch (SQLException e) {
			LT.error(CLASS_NAME, METHOD, e);
			throw SqlUtility.sqlToIBMSlmException(e);
		}

		LT.exit(CLASS_NAME, METHOD);
	}

	/**
	 * The metric ids under which the aggregation output holds a catalog metric: the internal PVU,
	 * RVU MAPC and VPC metrics are aggregated as their full and sub-capacity metrics, any other
	 * metric under its own id.
	 */
	private static Set<Long> getOutputMetricIds(long metricId) {
		Set<Long> ids = new LinkedHashSet<Long>();
		ids.add(metricId);

		// Only a metric type whose own id equals the given one, and which is the default of a
		// subcapacity aggregation type, is expanded. Any other id maps to itself alone.
		MetricType metric = MetricType.getInstanceByValue(metricId);
		if (metric.getId() == metricId && metric.isDefaultForAggregationType()
				&& AggregationType.subcapTypes.contains(metric.getAggregationType())) {
			for (MetricType outputMetric : metric.getAggregationType().getAggregableMetrics(0)) {
				ids.add((long) outputMetric.getId());
			}
		}
		return ids;
	}

	private static int deleteByProductAndMetric(Connection con, String tableName, Set<List<Long>> outputRows) throws SQLException {
		PreparedStatement stmt = null;
		try {
			// The table name goes into the SQL text because it cannot be a bound parameter;
			// product and metric stay parameters.
			stmt = con.prepareStatement(SQL_DELETE_PRODUCT_METRIC.replace(TABLE_PLACEHOLDER, tableName));
			for (List<Long> row : outputRows) {
				DBUtility.setLong(stmt, 1, row.get(0));
				DBUtility.setLong(stmt, 2, row.get(1));
				DBUtility.addBatchUpdate(stmt);
			}
			return DBUtility.sendBatchUpdate(stmt);
		} finally {
			// Only the statement is closed; the connection and its transaction stay with the
			// caller.
			DBUtility.close(stmt);
		}
	}

	private static int deleteByProduct(Connection con, String tableName, Set<List<Long>> outputRows, MetricType tableMetric) throws SQLException {
		Set<Long> productIds = new LinkedHashSet<Long>();
		for (List<Long> row : outputRows) {
			// Unboxes the stored id so the metric ids are compared by value.
			if (row.get(1).longValue() == tableMetric.getId()) {
				productIds.add(row.get(0));
			}
		}
		// No statement is prepared when no product has this table's metric.
		if (productIds.isEmpty()) {
			return 0;
		}

		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(SQL_DELETE_PRODUCT.replace(TABLE_PLACEHOLDER, tableName));
			for (Long productId : productIds) {
				DBUtility.setLong(stmt, 1, productId);
				DBUtility.addBatchUpdate(stmt);
			}
			return DBUtility.sendBatchUpdate(stmt);
		} finally {
			DBUtility.close(stmt);
		}
	}
}
