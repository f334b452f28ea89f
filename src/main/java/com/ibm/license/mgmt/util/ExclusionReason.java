package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Constants for reason of ignoring a computer.
 */
public class ExclusionReason {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Evaluation.
     */
    public final static ExclusionReason evaluation = new ExclusionReason(0, "evaluation");

    /**
     * Backup.
     */
    public final static ExclusionReason backup = new ExclusionReason(1, "backup");

    /**
     * Beta.
     */
    public final static ExclusionReason beta = new ExclusionReason(2, "beta");

    /**
     * Component.
     */
    public final static ExclusionReason component = new ExclusionReason(3, "component");

    /**
     * No licensing.
     */
    public final static ExclusionReason no_licensing = new ExclusionReason(4, "no_licensing");

    /**
     * Not compatible.
     */
    public final static ExclusionReason not_compatible = new ExclusionReason(5, "not_compatible");

    /**
     * Other.
     */
    public final static ExclusionReason other = new ExclusionReason(6, "other");
    
    /**
     * Incomplete wca.
     */
    public final static ExclusionReason incompleteWCA = new ExclusionReason(7, "incomplete_wca");    

    /**
     * Fake null value that works in the same way and all other values (for example this object has a persistent
     * representation).
     * Used during GUI and domain model operations on VMs if scheduler is used so that you can avoid null object,
     * null object could cause NPE.
     */
    public final static ExclusionReason fake_reason_vms_excluded = new ExclusionReason(99, "fake_reason_vms_excluded");

    /**
     * Fake null value that works in the same way and all other values (for example this object has a persistent
     * representation). Used to indicate that computer should not be ignored.
     */
    public final static ExclusionReason fake_reason_included = new ExclusionReason(100, "fake_reason_included");

    /**
     * Ignored for maintenance.
     */
    public final static ExclusionReason maintenance = new ExclusionReason(101, "maintenance");

    /**
     * Contains reasons in which they can be saved in database.
     * When some reason are added then remember to add it here as well.
     */
    static private final ExclusionReason[] allReasons = new ExclusionReason[] {
    ExclusionReason.evaluation,
            ExclusionReason.backup,
            ExclusionReason.beta,
            ExclusionReason.component,
            ExclusionReason.no_licensing,
            ExclusionReason.not_compatible,
            ExclusionReason.other,
            ExclusionReason.fake_reason_vms_excluded,
            ExclusionReason.fake_reason_included,
            ExclusionReason.maintenance,
            ExclusionReason.incompleteWCA};

    /**
     * Value in database.
     */
    private final int dbValue;
    /**
     * String value - value of enum.
     */
    private final String enumName;

    /**
     * Creates new instance.
     * 
     * @param dbValue value in database
     * @param enumName value of enum
     */
    private ExclusionReason(final int dbValue, final String enumName) {
        // dbValue is the sole identity: equals and hashCode compare only it, and valueOf(int)
        // matches on it, so no two constants may share a value.
        this.dbValue = dbValue;
        this.enumName = enumName;
    }

    /**
     * @return value in data base
     */
    public int intValue() {
        return dbValue;
    }

    /**
     * @return value in data base
     */
    public short shortValue() {
        // Narrowing cast; every value defined here (0 to 101) fits in a short unchanged.
        return (short) dbValue;
    }

    /**
     * @return value of enum
     */
    public String name() {
        return enumName;
    }

    /**
     * @param reasonInt reason int
     * @return reason for intValue parameter, <b>null</b> if such reason does not exist
     */
    static public ExclusionReason valueOf(final int reasonInt) {
        // Only constants listed in allReasons can be found; a value with no entry yields null, so
        // callers reading stored data must handle null.
        for (int i = 0; i < allReasons.length; i++) {
            final ExclusionReason reason = allReasons[i];

            if (reason.dbValue == reasonInt) {
                return reason;
            }
        }

        return null;
    }

    /**
     * Returns value exclusion reason object with name equals to reasonString.
     * 
     * @param reasonString reason name string
     * @return reason with name equals to reasonString, null if nothing find
     */
    static public ExclusionReason valueOf(final String reasonString) {
        // A null name gives null rather than an exception. Matching is exact and case-sensitive on
        // enumName: "incomplete_wca" finds incompleteWCA, "incompleteWCA" does not.
        if (reasonString == null) {
            return null;
        }

        for (int i = 0; i < allReasons.length; i++) {
            final ExclusionReason reason = allReasons[i];

            if (reason.enumName.equals(reasonString)) {
                return reason;
            }
        }
        return null;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Kept equal to dbValue so it agrees with equals.
        return dbValue;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ExclusionReason) {
            return (this.dbValue == ((ExclusionReason) obj).dbValue);
        }
        return false;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Returns the same string valueOf(String) accepts, so toString and valueOf round-trip.
        return name();
    }

}
