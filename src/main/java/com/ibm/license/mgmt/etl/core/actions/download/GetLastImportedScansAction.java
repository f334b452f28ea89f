package com.ibm.license.mgmt.etl.core.actions.download;

import com.ibm.license.mgmt.bl.system.LastImportedScanBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.Map;

/**
 * This class represents the SLM action to get information about the last imported scans.
 */
public class GetLastImportedScansAction extends AbstractAction {

    /**
     * The copyright statement
     */
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Passed unchanged to LastImportedScanBO.findAll. It stays null unless it is set before the
     * action runs.
     */
    private String scanTypePrefixFilter = null;

    /**
     * The last imported scan information
     */
    private Map<Long, Map<String, LastImportedScanBO>> lastImportedScans = null;

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.license.mgmt.etl.core.actions.AbstractAction#doAction()
     */
    @Override
    protected void doAction() throws SlmException {
        // Replaces the map on every run. The outer key is a Long and the inner key a String, as
        // findAll returns them.
        lastImportedScans = LastImportedScanBO.findAll(scanTypePrefixFilter);
    }

    /**
     * @return the lastImportedScans
     */
    public Map<Long, Map<String, LastImportedScanBO>> getLastImportedScans() {
        // Null until doAction has run.
        return lastImportedScans;
    }

    /**
     * @param scanTypePrefixFilter
     *            the scanTypePrefixFilter to set
     */
    public void setScanTypePrefixFilter(String scanTypePrefixFilter) {
        this.scanTypePrefixFilter = scanTypePrefixFilter;
    }
}
