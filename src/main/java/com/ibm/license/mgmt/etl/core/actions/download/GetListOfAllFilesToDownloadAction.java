package com.ibm.license.mgmt.etl.core.actions.download;

import com.ibm.license.mgmt.bl.download.ScanFileDownloadBO;
import com.ibm.license.mgmt.dao.dbo.ScanFileDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This class represents the SLM action to search for all files to be downloaded.
 */
public class GetListOfAllFilesToDownloadAction extends AbstractAction {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    /**
     * @uml.property name="downloadFileSuffixFilter"
     */
    private Set<String> downloadFileSuffixFilter = null;
    /**
     * @uml.property name="downloadFilePrefixFilter"
     */
    private String downloadFilePrefixFilter = null;
    /**
     * @uml.property name="downloadIntervalFilter"
     */
    private Date downloadIntervalFilter = null;
    /**
     * @uml.property name="computerIdFilter"
     */
    private Long computerIdFilter = null;
    /**
     * @uml.property name="datasourceIdFilter"
     */
    private Long datasourceIdFilter = null;
    /**
     * @uml.property name="filesToDownload"
     */
    private List<ScanFileDAO.ScanFileVo> filesToDownload;

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.license.mgmt.etl.core.actions.AbstractAction#doAction()
     */
    @Override
    protected void doAction() throws SlmException {

        // All five filters are passed through unchanged. Each is null unless its setter was called
        // before the action ran. Their meaning, including what null selects, is decided by
        // ScanFileDownloadBO.getScanFiles. The result list is replaced on every run.
        filesToDownload = ScanFileDownloadBO.getScanFiles(downloadFilePrefixFilter, downloadFileSuffixFilter,
                downloadIntervalFilter, computerIdFilter, datasourceIdFilter);
    }

    /**
     * Sets the downloadFilePrefixFilter.
     * 
     * @param downloadFilePrefixFilter
     *            The downloadFilePrefixFilter to set.
     * @uml.property name="downloadFilePrefixFilter"
     */
    public void setDownloadFilePrefixFilter(String downloadFilePrefixFilter) {
        this.downloadFilePrefixFilter = downloadFilePrefixFilter;
    }

    /**
     * Sets the downloadIntervalFilter.
     * 
     * @param downloadIntervalFilter
     *            The downloadIntervalFilter to set.
     * @uml.property name="downloadIntervalFilter"
     */
    public void setDownloadIntervalFilter(Date downloadIntervalFilter) {
        this.downloadIntervalFilter = downloadIntervalFilter;
    }

    /**
     * Sets the computerIdFilter.
     * 
     * @param computerIdFilter
     *            The computerIdFilter to set.
     * @uml.property name="computerIdFilter"
     */
    public void setComputerIdFilter(Long computerIdFilter) {
        this.computerIdFilter = computerIdFilter;
    }

    /**
     * Sets the datasourceIdFilter.
     * 
     * @param datasourceIdFilter
     *            The datasourceIdFilter to set.
     * @uml.property name="datasourceIdFilter"
     */
    public void setDatasourceIdFilter(Long datasourceIdFilter) {
        this.datasourceIdFilter = datasourceIdFilter;
    }

    /**
     * Gets back the filesToDownload.
     * 
     * @return Returns the filesToDownload.
     * @uml.property name="filesToDownload"
     */
    public List<ScanFileDAO.ScanFileVo> getFilesToDownload() {
        // Null before doAction. This is the same list the action holds, so removing entries from
        // it, as DownloadUtils.getNextFilesPackage does, changes what later calls return.
        return filesToDownload;
    }

    /**
     * Sets the downloadFileSuffixFilter.
     * 
     * @param downloadFileSuffixFilter
     *            The downloadFileSuffixFilter to set.
     * @uml.property name="downloadFileSuffixFilter"
     */
    public void setDownloadFileSuffixFilter(Set<String> downloadFileSuffixFilter) {
        // The set is kept by reference, so changes made to it before doAction runs affect the
        // query.
        this.downloadFileSuffixFilter = downloadFileSuffixFilter;
    }
}
