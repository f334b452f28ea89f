/*
 * Holds, in final fields, one computer's data for reports: where it sits (component, path, VM id),
 * its name, first and last seen dates, operating system, IP, installed software, exclusion reason
 * and comment, deletion time, whether a default exclusion rule applied, and its vCPU value. A
 * computer counts as deleted exactly when its deletion time is non-null. equals and hashCode
 * compare every field except firstSeen and vCPU, so two beans that differ only in those are equal.
 * The Date fields are stored and returned as the same objects, so final fixes only the references.
 */
package com.ibm.license.mgmt.beans.report;

import java.util.Date;

/**
 * Contains information about computer which can be used in different reports.
 */
public class ReportComputerBean {
	private final String component;
	private final String path;
	private final long vmId;
	private final double vCPU;
	private final String computerName;
	/**
	 * Returned as the same Date object, so a caller that changes it changes this bean.
	 */
	private final Date lastSeen;
	private final Date firstSeen;
	private final String operatingSystem;
	private final String ip;
	private final String installedSoftware;
	private final short exclusionReason;
	private final String exclusionComment;
	private final Date computerDeletedTime; // time when computer was deleted, null if not deleted
	private final boolean defaultRuleApplied;
	
	/**
	 * Argument order differs from field order: firstSeen comes before lastSeen, deletedTime fills
	 * computerDeletedTime, and vCPU comes last.
	 */
	public ReportComputerBean(String component, String path, long vmId, String computerName,
			Date firstSeen, Date lastSeen, String operatingSystem, String ip, String installedSoftware,
			short exclusionReason, String exclusionComment, Date deletedTime, boolean defaultRuleApplied, double vCPU) {
		this.component = component;
		this.path = path;
		this.vmId = vmId;
		this.computerName = computerName;
		this.firstSeen = firstSeen;
		this.lastSeen = lastSeen;
		this.operatingSystem = operatingSystem;
		this.ip = ip;
		this.installedSoftware = installedSoftware;
		this.exclusionReason = exclusionReason;
		this.exclusionComment = exclusionComment;
		this.computerDeletedTime = deletedTime;
		this.defaultRuleApplied = defaultRuleApplied;
		this.vCPU = vCPU;
	}

	/**
	 * Returns computer's vCPU value.
	 * @return
	 */
	public double getVCPU() {
		return vCPU;
	}

	/**
	 * Returns whether default exclusion rule was applied to computer.
	 * @return
	 */
	public boolean isDefaultRuleApplied() {
		return defaultRuleApplied;
	}

	/**
	 * Returns exclusion reason of computer.
	 * @return
	 */
	public short getExclusionReason() {
		return exclusionReason;
	}

	/**
	 * Returns exclusion comment
	 * @return
	 */
	public String getExclusionComment() {
		return exclusionComment;
	}

	/**
	 * Returns time when computer was marked as deleted.
	 * @return
	 */
	public Date getComputerDeletedTime() {
		return computerDeletedTime;
	}

	/**
	 * Returns VM id of computer.
	 * @return
	 */
	public long getVmId() {
		return vmId;
	}

	/**
	 * Returns computer's name.
	 * @return
	 */
	public String getComputerName() {
		return computerName;
	}

	/**
	 * Returns date, at which computer was seen last time.
	 * @return
	 */
	public Date getLastSeen() {
		return lastSeen;
	}

	public Date getFirstSeen() {
		return firstSeen;
	}

	/**
	 * Returns computer's operating system.
	 * @return
	 */
	public String getOperatingSystem() {
		return operatingSystem;
	}

	/**
	 * Returns computer's IP.
	 * @return
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * Returns installed software (version) on given computer.
	 * @return
	 */
	public String getInstalledSoftware() {
		return installedSoftware;
	}

	public String getComponent() {
		return component;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Derived from the deletion time alone; there is no separate flag.
	 */
	public boolean isComputerDeleted() {
		return computerDeletedTime != null;
	}

	/**
	 * Follows the 31-multiplier pattern over the same fields that equals compares; null fields
	 * contribute 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((component == null) ? 0 : component.hashCode());
		result = prime * result + ((computerDeletedTime == null) ? 0 : computerDeletedTime.hashCode());
		// The sum is computed as a long and cut to its low 32 bits, so vmIds differing by a
		// multiple of 2^32, e.g. 0 and 4294967296, contribute the same value.
		result = (int) (prime * result + vmId);
		result = prime * result + ((computerName == null) ? 0 : computerName.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (defaultRuleApplied ? 1231 : 1237);
		result = prime * result + ((exclusionComment == null) ? 0 : exclusionComment.hashCode());
		// The short reason code is widened to int and added as it is.
		result = prime * result + exclusionReason;
		result = prime * result + ((installedSoftware == null) ? 0 : installedSoftware.hashCode());
		result = prime * result + ((ip == null) ? 0 : ip.hashCode());
		result = prime * result + ((lastSeen == null) ? 0 : lastSeen.hashCode());
		result = prime * result + ((operatingSystem == null) ? 0 : operatingSystem.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}

	/**
	 * Checks fields in the same order as hashCode and returns false at the first difference; a
	 * null field equals only a null field.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so subclass instances never equal a plain ReportComputerBean.
		if (getClass() != obj.getClass())
			return false;
		ReportComputerBean other = (ReportComputerBean) obj;
		if (component == null) {
			if (other.component != null)
				return false;
		} else if (!component.equals(other.component))
			return false;
		if (computerDeletedTime == null) {
			if (other.computerDeletedTime != null)
				return false;
		} else if (!computerDeletedTime.equals(other.computerDeletedTime))
			return false;
		if (vmId != other.vmId)
			return false;
		if (computerName == null) {
			if (other.computerName != null)
				return false;
		} else if (!computerName.equals(other.computerName))
			return false;
		if (defaultRuleApplied != other.defaultRuleApplied)
			return false;
		if (exclusionComment == null) {
			if (other.exclusionComment != null)
				return false;
		} else if (!exclusionComment.equals(other.exclusionComment))
			return false;
		if (exclusionReason != other.exclusionReason)
			return false;
		if (installedSoftware == null) {
			if (other.installedSoftware != null)
				return false;
		} else if (!installedSoftware.equals(other.installedSoftware))
			return false;
		if (ip == null) {
			if (other.ip != null)
				return false;
		} else if (!ip.equals(other.ip))
			return false;
		if (lastSeen == null) {
			if (other.lastSeen != null)
				return false;
		} else if (!lastSeen.equals(other.lastSeen))
			return false;
		if (operatingSystem == null) {
			if (other.operatingSystem != null)
				return false;
		} else if (!operatingSystem.equals(other.operatingSystem))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}
}
