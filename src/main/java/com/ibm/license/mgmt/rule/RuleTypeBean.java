/*
 * Holds one rule type's id, rule id, priority score and display name, which are set only by the
 * constructor and read through getters, with no setters. Equality and the hash code both use all
 * four fields, so the beans can serve as keys in hash collections.
 */
package com.ibm.license.mgmt.rule;

import com.ibm.license.mgmt.util.HashCodeUtil;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Objects;

/**
 *       Transfers rule type data.
 * 
 */

public class RuleTypeBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	// rule type ID
	private long id;

	// rule ID
	private String ruleId;

	// priority score of the rule type
	private short score;

	// display name of the rule type
	private String displayName;

	public RuleTypeBean(long id, String ruleId, short score,
			String displayName) {
		this.id = id;
		this.ruleId = ruleId;
		this.score = score;
		this.displayName = displayName;
	}

	// getters
	public long getId() {
		return id;
	}

	public String getRuleId() {
		return ruleId;
	}

	public short getScore() {
		return score;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o){
			return true;
		}
		if ( !(o instanceof RuleTypeBean) ) return false;
		final RuleTypeBean rtb = (RuleTypeBean) o;
		// A null ruleId matches only another null ruleId, and displayName is compared null-safely
		// as well.
		return ( ruleId == rtb.ruleId || ruleId != null && ruleId.equals(rtb.ruleId) )
				&& Objects.equals(displayName, rtb.displayName) && id == rtb.id && score == rtb.score;
	}

	@Override
	public int hashCode() {
		// Mixes in the same four fields that equals compares, so equal beans always give equal
		// hash codes.
		int seed = 23;
		seed = HashCodeUtil.hash(seed, id);
		seed = HashCodeUtil.hash(seed, ruleId);
		seed = HashCodeUtil.hash(seed, score);
		seed = HashCodeUtil.hash(seed, displayName);
		return seed;
	}

	@Override
	public String toString() {
		// The id is left out, so two beans that differ only in id print the same text.
		StringBuilder lineJustStringBuffer = new StringBuilder(
				"RuleTypeBean");
		lineJustStringBuffer.append(" ruleId=");
		lineJustStringBuffer.append(ruleId);
		lineJustStringBuffer.append(" score=");
		lineJustStringBuffer.append(score);
		lineJustStringBuffer.append(" displayName=");
		lineJustStringBuffer.append(displayName);
		return lineJustStringBuffer.toString();
	}

}
