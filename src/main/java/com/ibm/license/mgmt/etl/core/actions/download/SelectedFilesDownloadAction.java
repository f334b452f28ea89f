/*
 * Runs a ScanFileDownloadBO over the scan files given through the setters and keeps the map of
 * names to bytes that it returns, for getResult to hand back. Call the setters before doAction,
 * because doAction reads all three fields when it runs. The prefix filter and the last-imported
 * map start as null and are passed to the BO as they are.
 */
package com.ibm.license.mgmt.etl.core.actions.download;

import com.ibm.license.mgmt.bl.download.ScanFileDownloadBO;
import com.ibm.license.mgmt.bl.system.LastImportedScanBO;
import com.ibm.license.mgmt.dao.dbo.ScanFileDAO.ScanFileVo;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;
import java.util.Map;

public class SelectedFilesDownloadAction extends AbstractAction  {
    
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    public static final String CLASSNAME = SelectedFilesDownloadAction.class.getName();

    private List<ScanFileVo> filesToDownload;
    private Map<Long, Map<String, LastImportedScanBO>> lastImportedScans = null;
    private String downloadFilePrefixFilter = null;
    private Map<String, byte[]> result = null;
    
    @Override
    public void doAction() throws SlmException {
        final String METHOD = "doAction";
        LT.debug("Enter " + CLASSNAME + "::" + METHOD);
        // A new BO is built on every run from the current filter and map, so values set between
        // two runs apply to the next run.
        ScanFileDownloadBO bo = new ScanFileDownloadBO(downloadFilePrefixFilter, lastImportedScans);
        result = bo.downloadFiles(filesToDownload);
        LT.debug("Exit " + CLASSNAME + "::" + METHOD);
    }
    
    /**
     * Returns null until doAction has finished once.
     */
    public Map<String, byte[]> getResult() {
        return result;
    }
    
    public void setDownloadFilePrefixFilter(String downloadFilePrefixFilter) {
        this.downloadFilePrefixFilter = downloadFilePrefixFilter;
    }
    
    public void setFilesToDownload(List<ScanFileVo> filesToDownload) {
        this.filesToDownload = filesToDownload;
    }
    
    public void setLastImportedScans(Map<Long, Map<String, LastImportedScanBO>> lastImportedScans) {
        this.lastImportedScans = lastImportedScans;
    }
}
