package com.ibm.license.mgmt.etl.actions.audit.trail;

import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO.TargetType;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * One audit trail row to write (see {@link UpdateAuditTrailAction}): who did what to which
 * target, with the action's parameters param1..param8 (their meaning depends on the action type).
 * Made with its {@link Builder}.
 */
public final class AuditTrailEntry {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final long userId;
	private final long targetId;
	private final TargetType targetType;
	private final int actionType;
	private final String param1;
	private final String param2;
	private final String param3;
	private final String param4;
	private final String param5;
	private final String param6;
	private final String param7;
	/**
	 * param8 is a Short rather than a short, so null means the change concerns neither a charged
	 * nor a not charged relation.
	 */
	private final Short param8;

	/**
	 * The values are copied at build time, so later Builder calls do not change an entry that has
	 * already been built.
	 */
	private AuditTrailEntry(Builder builder) {
		this.userId = builder.userId;
		this.targetId = builder.targetId;
		this.targetType = builder.targetType;
		this.actionType = builder.actionType;
		this.param1 = builder.param1;
		this.param2 = builder.param2;
		this.param3 = builder.param3;
		this.param4 = builder.param4;
		this.param5 = builder.param5;
		this.param6 = builder.param6;
		this.param7 = builder.param7;
		this.param8 = builder.param8;
	}

	public long getUserId() {
		return userId;
	}

	public long getTargetId() {
		return targetId;
	}

	public TargetType getTargetType() {
		return targetType;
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

	/**
	 * @return 1 when the change concerns a charged relation, 2 when a not charged one, else null
	 */
	public Short getParam8() {
		return param8;
	}

	/**
	 * Collects the parts of an audit trail entry; the parameters not given stay null.
	 */
	public static final class Builder {

		/**
		 * The four required parts are fixed by the constructor. Each param call overwrites the
		 * value set before, and the last call wins.
		 */
		private final long userId;
		private final long targetId;
		private final TargetType targetType;
		private final int actionType;
		private String param1;
		private String param2;
		private String param3;
		private String param4;
		private String param5;
		private String param6;
		private String param7;
		private Short param8;

		/**
		 * @param userId
		 *            the user who made the change (-1 for the system)
		 * @param targetId
		 *            the changed object, -1 when the change is server wide
		 */
		public Builder(long userId, long targetId, TargetType targetType, int actionType) {
			// Only the target type is checked. The ids and the action type are taken as given, so
			// -1 stands for the system or a server-wide change.
			if (targetType == null) {
				throw new IllegalArgumentException("The target type of an audit trail entry is required.");
			}
			this.userId = userId;
			this.targetId = targetId;
			this.targetType = targetType;
			this.actionType = actionType;
		}

		public Builder param1(String param1) {
			this.param1 = param1;
			return this;
		}

		public Builder param2(String param2) {
			this.param2 = param2;
			return this;
		}

		public Builder param3(String param3) {
			this.param3 = param3;
			return this;
		}

		public Builder param4(String param4) {
			this.param4 = param4;
			return this;
		}

		public Builder param5(String param5) {
			this.param5 = param5;
			return this;
		}

		public Builder param6(String param6) {
			this.param6 = param6;
			return this;
		}

		public Builder param7(String param7) {
			this.param7 = param7;
			return this;
		}

		/**
		 * @param param8
		 *            1 when the change concerns a charged relation, 2 when a not charged one
		 */
		public Builder param8(Short param8) {
			this.param8 = param8;
			return this;
		}

		/**
		 * build may be called more than once. Each entry gets the parameters set so far.
		 */
		public AuditTrailEntry build() {
			return new AuditTrailEntry(this);
		}
	}
}
