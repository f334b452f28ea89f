package com.ibm.license.mgmt.datacollector.status.model;

import com.ibm.ilmt.core.datacollector.dto.model.Status;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The collection status of one VM manager configuration, kept in the status file between runs: its last
 * result, when it was last tried, read successfully and sent, the hash of the last report sent, and the
 * number of failed logins in a row.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VMStatus {

	/**
	 * Static, so it is not written to the status file. With field access every instance field is
	 * written under its own name, so renaming a field loses its value from existing files.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Name of the VM manager configuration file. */
	private String fileName;

	private Status status;

	/**
	 * A null date gives no element in the file, and an empty element reads back as null.
	 */
	@XmlJavaTypeAdapter(DateAdapter.class)
	private Date lastScanAttempt;

	@XmlJavaTypeAdapter(DateAdapter.class)
	private Date lastSuccessfullScan;

	@XmlJavaTypeAdapter(DateAdapter.class)
	private Date lastDataTransfer;

	/** Parameter of the status comment (an address, a configuration file name). */
	private String params;

	/**
	 * 0 for a new status and for a file entry without this element.
	 */
	private int failuresNumber;

	/** SHA-256 hash (decimal) of the last capacity report written. */
	private String scanHash;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Date getLastScanAttempt() {
		return lastScanAttempt;
	}

	public void setLastScanAttempt(Date lastScanAttempt) {
		this.lastScanAttempt = lastScanAttempt;
	}

	public Date getLastSuccessfullScan() {
		return lastSuccessfullScan;
	}

	public void setLastSuccessfullScan(Date lastSuccessfullScan) {
		this.lastSuccessfullScan = lastSuccessfullScan;
	}

	public Date getLastDataTransfer() {
		return lastDataTransfer;
	}

	public void setLastDataTransfer(Date lastDataTransfer) {
		this.lastDataTransfer = lastDataTransfer;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	/** Failed logins in a row. */
	public int getFailuresNumber() {
		return failuresNumber;
	}

	public void setFailuresNumber(int failuresNumber) {
		this.failuresNumber = failuresNumber;
	}

	public void incrementNumberOfFailures() {
		// Only counts up. A reset to zero goes through setFailuresNumber.
		failuresNumber++;
	}

	public String getScanHash() {
		return scanHash;
	}

	public void setScanHash(String scanHash) {
		this.scanHash = scanHash;
	}
}
