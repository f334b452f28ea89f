package com.ibm.license.mgmt.rule;

import com.ibm.license.mgmt.dao.autobundling.InventoryInstanceBean;
import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Results of Bundling Rule Engine for a single product instance include:
 * <ul><li>List of possible bundling options for the single product instance (one inventory entry)</li>
 * <li>Full details about the product instance (product inventory) passed as input to the Bundling Rule Engine</li></ul>
 * <p>For each existing bundling option the following data are stored:
 * <ul><li>calculated Confidence Level for the bundling option <tt>[0..100]</tt>
 * <li>combined Rules ids string for the bundling option - string of integer numbers connecting bundling option to rules-types
 * <li>metric ID for the bundling option
 * <li>target product-release ID (new release ID)
 * </ul>
 */
public class RuleEngineResult {
    static final String COPYRIGHT = Copyright.COPYRIGHT; //$NON-NLS-1$

    /**
     * Either a limited or a full inventory bean. Only the full bean supplies path, hostname and
     * last-modified values.
     */
    private LimitedInventoryInstanceBean iib;

    /**
     * This list is in descending order only after getBundligOptionsWithConfidence or
     * getBeanWithHighestConfidence has sorted it in place.
     */
    private ArrayList<RuleConfidenceBean> confidenceSet;
    private boolean confidenceSetModified;
    /**
     * Cached best option. It is reset whenever the set changes, and it is kept after
     * storeHighestConfidenceAndCleanConfidenceSet empties the set.
     */
    private RuleConfidenceBean highestConfidence = null;

    // filled only by RuleEngineFacade.computeTargetInstancesForRelease
    private String oldProductNameVersion;
    private String componentNameVersion;
    private short oldConfidenceLevel;
    private String oldCombinedRules;

    RuleEngineResult(LimitedInventoryInstanceBean iib) {
        this.iib = iib;
        this.confidenceSet = new ArrayList<RuleConfidenceBean>();
        this.confidenceSetModified = false;
    }

    public long getProductInventoryId() {
        return iib.getProductInventoryId();
    }

    /**
     * Method returns list of confidence levels for all target products for one input product inventory.
     * The elements of result list are sorted from higher confidence to lower confidence.
     */
    public List<RuleConfidenceBean> getBundligOptionsWithConfidence() {
        // Sorts in place and returns the internal list itself, so changes a caller makes to it
        // change this result.
        if(confidenceSet != null) {
            Collections.sort(confidenceSet);
            if(confidenceSet.size() > 0) {
                highestConfidence = confidenceSet.get(0);
            }
        }

        LT.debug(this.getClass().getName(), "getBundligOptionsWithConfidence()", "Confidence levels for branches for product inventory id:" + iib.getProductInventoryId() + " " + confidenceSet); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return confidenceSet;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BundlingResult"); //$NON-NLS-1$
        sb.append(" prodInvId="); //$NON-NLS-1$
        sb.append(iib.getProductInventoryId());
        sb.append(" confidences="); //$NON-NLS-1$
        sb.append(confidenceSet == null ? highestConfidence : confidenceSet.toString());
        return sb.toString();
    }

    public RuleConfidenceBean getBeanWithHighestConfidence() {
        // first make sure it's been computed
        if(highestConfidence == null && !confidenceSet.isEmpty()) {
            Collections.sort(confidenceSet);
            highestConfidence = confidenceSet.get(0);
        }
        return highestConfidence;
    }

    void storeHighestConfidenceAndCleanConfidenceSet() {
        // The best option must be captured before the set is cleared. Afterwards
        // getBundligOptionsWithConfidence returns an empty list, while this bean is still returned
        // as the highest.
        highestConfidence = getBeanWithHighestConfidence();
        confidenceSet.clear();
    }

    void addConfidenceLevel(RuleConfidenceBean confidenceBean) {
        // A newly added option may outrank the cached best one, so the cache is dropped.
        highestConfidence = null;
        confidenceSet.add(confidenceBean);
    }

    /**
     * Returns the live internal collection, not a copy.
     */
    Collection<RuleConfidenceBean> getConfidenceSet() {
        return confidenceSet;
    }

    void clearConfidenceSet() {
        highestConfidence = null;
        confidenceSet.clear();
    }

    public boolean isConfidenceSetModified() {
        return confidenceSetModified;
    }

    public String getOldProductNameVersion() {
        return oldProductNameVersion;
    }

    public void setOldProductNameVersion(String oldProductNameVersion) {
        this.oldProductNameVersion = oldProductNameVersion;
    }

    public String getComponentNameVersion() {
        return componentNameVersion;
    }

    public void setComponentNameVersion(String componentNameVersion) {
        this.componentNameVersion = componentNameVersion;
    }

    public short getOldConfidenceLevel() {
        return oldConfidenceLevel;
    }

    public void setOldConfidenceLevel(short oldConfidenceLevel) {
        this.oldConfidenceLevel = oldConfidenceLevel;
    }

    public String getOldCombinedRules() {
        return oldCombinedRules;
    }

    public void setOldCombinedRules(String oldCombinedRules) {
        this.oldCombinedRules = oldCombinedRules;
    }

    public long getComputerId() {
        return iib.getComputerId();
    }

    public long getComponentId() {
        return iib.getComponentId();
    }

    public long getOldProductId() {
        return iib.getOldReleaseId();
    }

    public long getOldBranchId() {
        return iib.getOldBranchId();
    }

    public short getOldMetricId() {
        return iib.getOldMetricId();
    }

    public short getOrigConfidence() {
        return iib.getOldConfidence();
    }

    /**
     * Null for a limited inventory bean. The same applies to getLastModified and getHostname.
     */
    public String getPath() {
        if(iib instanceof InventoryInstanceBean) {
            return ((InventoryInstanceBean) iib).getPath();
        }
        return null;
    }

    public Timestamp getLastModified() {
        if(iib instanceof InventoryInstanceBean) {
            return ((InventoryInstanceBean) iib).getLastModified();
        }
        return null;
    }

    public String getHostname() {
        if(iib instanceof InventoryInstanceBean) {
            return ((InventoryInstanceBean) iib).getHostname();
        }
        return null;
    }

}
