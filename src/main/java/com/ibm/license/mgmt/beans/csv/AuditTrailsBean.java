/*
 * Holds one audit trail row as plain mutable fields that a caller fills through the setters and
 * reads back through the getters, with no checks or logic in between.
 */
package com.ibm.license.mgmt.beans.csv;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Date;

/**
 * A row of audit_trails.csv: a change a user made (sam.audit_trails), with the parameters that the
 * text of its action type is filled with.
 */
public class AuditTrailsBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private String username;
	/**
	 * Stays false until setUserDeleted is called.
	 */
	private boolean userDeleted;
	private Date actionTime;
	/**
	 * A primitive, so it reads 0 until setActionType is called; there is no unset state.
	 */
	private int actionType;
	private String param1;
	private String param2;
	private String param3;
	private String param4;
	private String param5;
	private String param6;
	private String param7;
	/**
	 * Boxed, unlike actionType, so it can be null.
	 */
	private Short param8;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isUserDeleted() {
		return userDeleted;
	}

	public void setUserDeleted(boolean userDeleted) {
		this.userDeleted = userDeleted;
	}

	/**
	 * Returns the stored Date itself, so changing it through the returned reference changes the
	 * bean.
	 */
	public Date getActionTime() {
		return actionTime;
	}

	/**
	 * Keeps the caller's Date object as it is; later changes to that object show in the bean.
	 */
	public void setActionTime(Date actionTime) {
		this.actionTime = actionTime;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public String getParam2() {
		return param2;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public String getParam3() {
		return param3;
	}

	public void setParam3(String param3) {
		this.param3 = param3;
	}

	public String getParam4() {
		return param4;
	}

	public void setParam4(String param4) {
		this.param4 = param4;
	}

	public String getParam5() {
		return param5;
	}

	public void setParam5(String param5) {
		this.param5 = param5;
	}

	public String getParam6() {
		return param6;
	}

	public void setParam6(String param6) {
		this.param6 = param6;
	}

	public String getParam7() {
		return param7;
	}

	public void setParam7(String param7) {
		this.param7 = param7;
	}

	/** @return 1 when the change made a charged relation, 2 when a not charged one, else null */
	public Short getParam8() {
		return param8;
	}

	public void setParam8(Short param8) {
		this.param8 = param8;
	}
}
