/*
 * Holds one scored bundling option for a product instance: a target release ID, a metric ID, a
 * confidence level and a space-separated combined-rules string, all fixed at construction. Its
 * natural order puts the highest confidence first and, on a tie, the longer rules string, so
 * sorting a list of these beans leaves the preferred option at index 0.
 */
package com.ibm.license.mgmt.rule;

import com.ibm.license.mgmt.util.CompareUtil;
import com.ibm.license.mgmt.util.HashCodeUtil;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A POJO class which holds calculated confidence levels, combined-rules and new release ID, for
 * one affected product instance.
 * The {@link RuleEngineResult} class encapsulates groups of RuleConfidenceBeans for one affected product instance.
 */
public class RuleConfidenceBean implements Comparable<RuleConfidenceBean> {

    static final String COPYRIGHT = Copyright.COPYRIGHT; //$NON-NLS-1$

    private final long newReleaseId;
    private final short newMetricId;
    private final short confidenceLevel;
    private final String combinedRules;

    /**
     * The metric ID is the last argument, after the rules string, unlike the field order.
     */
    public RuleConfidenceBean(long newReleaseId, short confidenceLevel, String combinedRules, short newMetricId) {
        this.newReleaseId = newReleaseId;
        this.confidenceLevel = confidenceLevel;
        this.combinedRules = combinedRules;
        this.newMetricId = newMetricId;
    }

    /**
     * Negating CompareUtil's result reverses its order, so with an ascending comparison a bean
     * with confidence 80 sorts ahead of one with 60.
     */
    @Override
    public int compareTo(RuleConfidenceBean o) {
        // compare by confidence...
        int result = -1 * CompareUtil.compare(confidenceLevel, o.confidenceLevel);
        // On a tie, a null rules string counts as length 0, so a bean with "1 3" (length 3)
        // precedes one with null rules.
        if(result == 0) {
            // if the confidences are the same give priority to larger combined rule string:
            result = -1 * CompareUtil.compare((combinedRules != null ? combinedRules.length() : 0L), (o.combinedRules != null ? o.combinedRules.length() : 0L));
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof RuleConfidenceBean)) {
            return false;
        }
        RuleConfidenceBean bcb = (RuleConfidenceBean) o;
        // Two null rules strings count as equal; otherwise String.equals decides.
        return this.newReleaseId == bcb.newReleaseId && this.newMetricId == bcb.newMetricId && this.confidenceLevel == bcb.confidenceLevel
               && (this.combinedRules == bcb.combinedRules || this.combinedRules != null && this.combinedRules.equals(bcb.combinedRules));
    }

    @Override
    public int hashCode() {
        // The hash uses the same four fields that equals compares, so equal beans hash alike.
        int seed = 23;
        seed = HashCodeUtil.hash(seed, this.newReleaseId);
        seed = HashCodeUtil.hash(seed, this.newMetricId);
        seed = HashCodeUtil.hash(seed, this.confidenceLevel);
        seed = HashCodeUtil.hash(seed, this.combinedRules);
        return seed;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RuleConfidenceBean"); //$NON-NLS-1$
        sb.append(" newReleaseId="); //$NON-NLS-1$
        sb.append(newReleaseId);
        // A metric ID of -1 is left out of the text.
        if(newMetricId != -1) {
            sb.append(" newMetricId="); //$NON-NLS-1$
            sb.append(newMetricId);
        }
        sb.append(" confidenceLevel="); //$NON-NLS-1$
        sb.append(confidenceLevel);
        sb.append(" combinedRulesId="); //$NON-NLS-1$
        sb.append(combinedRules);
        sb.append(" guid="); //$NON-NLS-1$
        return sb.toString();
    }

    public long getNewReleaseId() {
        return newReleaseId;
    }

    public short getNewMetricId() {
        return newMetricId;
    }

    public short getConfidenceLevel() {
        return confidenceLevel;
    }

    public String getCombinedRules() {
        return combinedRules;
    }

}
