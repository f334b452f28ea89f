/*
 * Tracks which kinds of disconnected scan files have been seen, telling them apart by file name
 * prefix, and decides whether the set is complete. updateStatus records a file, alreadyProcessed
 * asks whether a file of the same kind was already recorded, and complete combines the flags. VM
 * manager files are counted by the number before their first underscore, and only distinct numbers
 * count.
 */
package com.ibm.license.mgmt.etl.core.actions.disconnected.task;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.HashSet;
import java.util.Set;

public class DataCompletnessStatus {
    static final String COPYRIGHT = Copyright.COPYRIGHT;
  

    /**
     * Once VM manager uploads were seen or vTech is enabled, complete requires exactly this many
     * distinct VM manager package numbers.
     */
    private static final int numberOfSupportedDifferentVMManagerPackages = 10;

    private boolean vMMANUploadsPresent = false;
    private boolean vTechEnabled = false;
    private boolean anyCatalogScanPresent = false;
    private boolean anyCapacityScanPresent = false;
    private boolean anyPackageScanPresent = false;
    private boolean anySlmTagsScanPresent = false;
    private boolean anyISOTagsScanPresent = false;

    /**
     * Distinct numbers taken from the part before the first underscore of _vmman. file names; a
     * repeated number adds nothing.
     */
    private Set<Integer> presentVMManagerPackageNumbers = new HashSet<Integer>();

    public void setAnyCatalogScanPresent(boolean anyCatalogScanPresent) {
        this.anyCatalogScanPresent = anyCatalogScanPresent;
    }

    public void setAnyCapacityScanPresent(boolean anyCapacityScanPresent) {
        this.anyCapacityScanPresent = anyCapacityScanPresent;
    }

    public void setAnyPackageScanPresent(boolean anyPackageScanPresent) {
        this.anyPackageScanPresent = anyPackageScanPresent;
    }

    public void setAnySlmTagsScanPresent(boolean anySlmTagsScanPresent) {
        this.anySlmTagsScanPresent = anySlmTagsScanPresent;
    }

    public void setAnyISOTagsScanPresent(boolean anyISOTagsScanPresent) {
        this.anyISOTagsScanPresent = anyISOTagsScanPresent;
    }

    public void setVMMANUploadsPresent(boolean value) {
        this.vMMANUploadsPresent = value;
    }

    public void setVTechEnabled(boolean value) {
        this.vTechEnabled = value;
    }

    
    public boolean isAnyCatalogScanPresent() {
        return anyCatalogScanPresent;
    }

    public boolean isAnyCapacityScanPresent() {
        return anyCapacityScanPresent;
    }

    public boolean isAnyPackageScanPresent() {
        return anyPackageScanPresent;
    }

    public boolean isAnySlmTagsScanPresent() {
        return anySlmTagsScanPresent;
    }

    public boolean isAnyISOTagsScanPresent() {
        return anyISOTagsScanPresent;
    }

    /**
     * The VM manager condition applies only when uploads were seen or vTech is enabled; otherwise
     * it counts as met. SLM tag scans are not part of the check. For example, with vTech enabled
     * and 9 distinct package numbers the result is false even if every other flag is set.
     */
    public boolean complete() {
        return ((vMMANUploadsPresent || vTechEnabled)
                ? (presentVMManagerPackageNumbers.size() == numberOfSupportedDifferentVMManagerPackages) : true)
                && anyISOTagsScanPresent
                && anyPackageScanPresent
                && anyCapacityScanPresent
                && anyCatalogScanPresent;
    }
    
    /**
     * Prefixes are checked in the same order as in updateStatus, so a name matches the first kind
     * whose prefix fits. Because the catalog flag is set by any catalog file, every later catalog
     * file counts as processed.
     */
    public boolean alreadyProcessed(String fileName) {

        if (fileName.startsWith("catalog")) {
            return isAnyCatalogScanPresent();
        } else if (fileName.startsWith("capacity")) {
            return isAnyCapacityScanPresent();
        } else if (fileName.startsWith("isotag")) {
            return isAnyISOTagsScanPresent();
        } else if (fileName.startsWith("slmtag")) {
            return isAnySlmTagsScanPresent();
        } else if (fileName.contains("_vmman.")) {
            // For 3_vmman.zip the number 3 is looked up; if the text before the first underscore
            // is not an integer, NumberFormatException is thrown.
            return presentVMManagerPackageNumbers.contains(new Integer(fileName.split("_")[0]));
        } else //Unsupported file
        {
            LT.info("Unsupported file: " + fileName);
            // Unsupported names report true, as if already handled, and updateStatus leaves the
            // state unchanged for them.
            return true;
        }

    }
    
    public void updateStatus(String fileName) {
        if (fileName.startsWith("catalog")) {
            setAnyCatalogScanPresent(true);
        } else if (fileName.startsWith("capacity")) {
            setAnyCapacityScanPresent(true);
        } else if (fileName.startsWith("isotag")) {
            setAnyISOTagsScanPresent(true);
        } else if (fileName.startsWith("slmtag")) {             
            setAnySlmTagsScanPresent(true);
        } else if (fileName.contains("_vmman.")) {
            setVMMANUploadsPresent(true);
            // Adding a number that is already present leaves the set size unchanged, so duplicates
            // do not bring complete any closer.
            presentVMManagerPackageNumbers.add(new Integer(fileName.split("_")[0]));
        }        
    }
}
