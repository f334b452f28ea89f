package com.ibm.license.mgmt.etl.core.actions.disconnected;

import com.ibm.license.mgmt.dao.disconnected.DisconnectedComputerDAO;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Date;

/**
 * A scan package of a disconnected scanner waiting to be imported: its file name
 * (YYYYMMDDHHMM-&lt;endpoint id&gt;.zip|tar.gz), the scan time read from that name, and the
 * disconnected computer it belongs to (null when the endpoint is new). Packages sort by scan time,
 * the oldest first, so the scans of one computer are imported in the order they were taken; packages
 * of the same minute sort by file name.
 */
public class ProcessingScanInfo implements Comparable<ProcessingScanInfo> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private String fileName;

	private Date scanTime;

	private DisconnectedComputerDAO.DisconnectedComputerVO computerVO;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Date getScanTime() {
		return scanTime;
	}

	public void setScanTime(Date scanTime) {
		this.scanTime = scanTime;
	}

	/**
	 * @return the disconnected computer the package belongs to, null when it is not known yet
	 */
	public DisconnectedComputerDAO.DisconnectedComputerVO getComputerVO() {
		return computerVO;
	}

	public void setComputerVO(DisconnectedComputerDAO.DisconnectedComputerVO computerVO) {
		this.computerVO = computerVO;
	}

	@Override
	public int compareTo(ProcessingScanInfo other) {
		int result = compare(scanTime, other.scanTime);
		// Ties on scan time fall back to the file name, so two packages compare equal only when
		// both match.
		return result != 0 ? result : compare(fileName, other.fileName);
	}

	private static <T extends Comparable<T>> int compare(T a, T b) {
		if (a == null || b == null) {
			// Null sorts before any value, and two nulls compare equal. For example, a package
			// without a scan time comes before one taken at 202401010000.
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return a.compareTo(b);
	}

	@Override
	public boolean equals(Object obj) {
		// equals agrees with compareTo, so infos with the same time and file name are equal
		// whatever their computer. A sorted set keeps only one of them.
		return obj instanceof ProcessingScanInfo && compareTo((ProcessingScanInfo) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal infos hash alike.
		return (scanTime == null ? 0 : scanTime.hashCode()) * 31 + (fileName == null ? 0 : fileName.hashCode());
	}
}
