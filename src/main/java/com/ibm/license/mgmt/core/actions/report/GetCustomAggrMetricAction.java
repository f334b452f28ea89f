/*
 * Reads the customized periodic quantities of one product metric for a computer group and time
 * window, after checking that the user may use that group. Instances come only from the nested
 * Builder, which requires user, product and metric and supplies defaults for the rest. doAction
 * validates access, queries AggrMetricPeriodicCustomizationDAO, and maps each record to an
 * AggrMetricBean holding quantity, start and end. Callers read the result back through
 * getCustomMetrics.
 */
package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.beans.report.AggrMetricBean;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggrMetricPeriodicCustomizationDAO;
import com.ibm.license.mgmt.dao.aggregation.AggrMetricVO;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class GetCustomAggrMetricAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final long userId;
	private final long computerGroupId;
	private final long bundleId;
	private final long productId;
	private final int metricId;
	private final Date startTime;
	private final Date endTime;

	private List<AggrMetricBean> customMetrics;

	private GetCustomAggrMetricAction(Builder builder) {
		this.userId = builder.userId;
		this.computerGroupId = builder.computerGroupId;
		this.bundleId = builder.bundleId;
		this.productId = builder.productId;
		this.metricId = builder.metricId;
		this.startTime = builder.startTime;
		this.endTime = builder.endTime;
	}

	@Override
	protected void doAction() throws SlmException {
		// Validation runs before the query, so any exception it raises stops the action before
		// metric data is read.
		new UserComputerGroupValidationAction(userId, computerGroupId).executeNoTransaction();

		List<AggrMetricVO> aggrMetrics = DAOFactory.getOrCreate(AggrMetricPeriodicCustomizationDAO.class).find(
				computerGroupId, bundleId, productId, metricId, startTime, endTime);

		customMetrics = aggrMetrics.stream()
				.map(vo -> new AggrMetricBean(vo.getQuantity(), vo.getStartTime(), vo.getEndTime())).collect(
						Collectors.toList());
	}

	public List<AggrMetricBean> getCustomMetrics() {
		return customMetrics;
	}

	public static class Builder {
		private final long userId;
		private final long productId;
		private final int metricId;
		/**
		 * The constructor always replaces this initial value with the user's group from SlmSystem.
		 * Only computerGroupId() can choose a different group.
		 */
		private long computerGroupId = AggregationGroup.ALL_COMPUTERS_GROUP_ID;
		private long bundleId = 0L;
		/**
		 * These defaults are evaluated for each new Builder. Unless overridden, the window runs
		 * from the database creation day to DBUtility.GMT_MAX_END_TIMESTAMP, which is copied into
		 * a new Date.
		 */
		private Date startTime = SlmSystem.getInstance().getDbCreationDay();
		private Date endTime = new Date(DBUtility.GMT_MAX_END_TIMESTAMP.getTime());

		public Builder(long userId, long productId, int metricId) {
			this.userId = userId;
			this.productId = productId;
			this.metricId = metricId;

			this.computerGroupId = SlmSystem.getInstance().getComputerGroupId(userId);
		}

		public Builder computerGroupId(long computerGroupId) {
			this.computerGroupId = computerGroupId;
			return this;
		}

		public Builder bundleId(long bundleId) {
			this.bundleId = bundleId;
			return this;
		}

		public Builder startTime(Date startTime) {
			this.startTime = startTime;
			return this;
		}

		public Builder endTime(Date endTime) {
			this.endTime = endTime;
			return this;
		}

		public GetCustomAggrMetricAction build() {
			return new GetCustomAggrMetricAction(this);
		}
	}

}
