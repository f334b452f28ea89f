/*
 * Integer codes for a merge outcome: -1 unknown, 0 success, 1 failure.
 */
package com.ibm.license.mgmt.core.tools.merger;

public enum MergeStatus {
    UNKNOWN(-1), OK(0), FAIL(1);
    private final int status;
    private MergeStatus(final int status) {
        this.status = status;
    }
    
    public int status() {
        return this.status;
    }
}
