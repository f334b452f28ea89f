/*
 * An immutable value for one customized metric quantity over a period. It is created only through
 * the nested Builder, which supplies defaults for every optional field. The constructor normalizes
 * start and end to the last GMT midnight, so stored periods are always whole days.
 */
package com.ibm.license.mgmt.dao.aggregation;

import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.DateValue;

import java.util.Date;

public class AggrMetricVO {
	
	private final long productId;
	private final long metricId;
	private final long quantity;
	private final long computerGroupId;
	private final long bundleId;
	/**
	 * The Builder sets this to true and offers no setter, so every built instance reports true.
	 */
	private final boolean isCustom;
	private final Date startTime;
	private final Date endTime;
	
	private AggrMetricVO(final Builder builder) {
		this.productId = builder.productId;
		this.metricId = builder.metricId;
		this.quantity = builder.quantity;
		this.computerGroupId = builder.computerGroupId;
		this.bundleId = builder.bundleId;
		this.isCustom = builder.isCustom;
		// getTime is called on both builder dates, so they must be non-null. Any time of day is
		// dropped; for example, 14:30 GMT becomes 00:00 GMT of the same day.
		this.startTime = new DateValue(builder.startTime.getTime()).getGmtLastMidNightDate();
		this.endTime = new DateValue(builder.endTime.getTime()).getGmtLastMidNightDate();
	}
	
	public long getProductId() {
		return productId;
	}

	public long getMetricId() {
		return metricId;
	}

	public long getQuantity() {
		return quantity;
	}

	public long getComputerGroupId() {
		return computerGroupId;
	}

	public long getBundleId() {
		return bundleId;
	}

	public boolean isCustom() {
		return isCustom;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	
	@Override
	public String toString() {
		return "AggrMetricVO [productId=" + productId + ", metricId=" + metricId + ", quantity=" + quantity
				+ ", computerGroupId=" + computerGroupId + ", bundleId=" + bundleId + ", isCustom=" + isCustom
				+ ", startTime=" + startTime + ", endTime=" + endTime + "]";
	}
	
	public static class Builder {
		
		private final long productId;
		private final long metricId;
		private final long quantity;
		private long computerGroupId;
		private long bundleId;
		private boolean isCustom;
		private Date startTime;
		private Date endTime;
		
		/**
		 * Defaults give group and bundle 0 and an open-ended period: the start is the database
		 * creation day from SlmSystem, and the end is a new Date copied from the maximum GMT
		 * timestamp.
		 */
		public Builder(final long productId, final long metricId, final long quantity) {
			this.computerGroupId = 0;
			this.bundleId = 0;
			this.isCustom = true;
			this.startTime = SlmSystem.getInstance().getDbCreationDay();
			this.endTime = new Date(DBUtility.GMT_MAX_END_TIMESTAMP.getTime());
			this.productId = productId;
			this.metricId = metricId;
			this.quantity = quantity;			
		}
		
		public Builder computerGroupId(final long computerGroupId) {
			this.computerGroupId = computerGroupId;
			return this;
		}
		
		public Builder bundleId(final long bundleId) {
			this.bundleId = bundleId;
			return this;			
		}
		
		public Builder startTime(final Date startTime) {
			this.startTime = startTime;
			return this;			
		}
		
		public Builder endTime(final Date endTime) {
			this.endTime = endTime;
			return this;			
		}
		
		/**
		 * Each call creates a new instance from the builder's current values, so one builder can
		 * produce several objects.
		 */
		public AggrMetricVO build() {
			return new AggrMetricVO(this);
		}
	}
}
