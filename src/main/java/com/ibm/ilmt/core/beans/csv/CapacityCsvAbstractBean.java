/*
 * Holds the columns that every capacity CSV row shares, in three groups: the product at its
 * license peak, the server it counts on, and the computer where the instance was found. Subclasses
 * add the metric quantities of their own file. A row is built by calling the setters in any order;
 * none of them checks its value, so object fields stay null until set and numeric fields start at
 * zero, except the two fields given other defaults below.
 */
package com.ibm.ilmt.core.beans.csv;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Date;

/**
 * A row of the ILMT CSV files of the audit snapshot: a product (in a bundle or not) at its license
 * peak, on one server, as installed on one computer of that server.
 */
public abstract class CapacityCsvAbstractBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The product and bundle columns describe the product at its peak and are the same for every
	 * computer row of that peak.
	 */
	private long productId;
	private String productName;
	private long bundleId;
	private String bundleName;
	private String publisherName;
	private String importedPartNumbers;
	private Date hwmTimestamp;
	/**
	 * Defaults to false, so only rows whose peak must be recalculated need to set it.
	 */
	private boolean recalculationNeeded;

	/**
	 * The server columns describe the machine whose capacity is counted; several computer rows can
	 * share them.
	 */
	private String nodeName;
	private String processor;
	private String processorBrandString;
	/**
	 * Starts at NO_COMMENT, so a row whose builder never sets a comment reads as a server whose
	 * capacity is known and counted. The setter stores whatever it gets, null included.
	 */
	private CsvServerComment serverComment = CsvServerComment.NO_COMMENT;
	/**
	 * Stays 0 until it is set.
	 */
	private long vmId;

	/**
	 * The computer columns describe one instance of the product on one computer of the server.
	 */
	private String computer;
	private boolean computerDeleted;
	private String computerOs;
	private String computerIpAddress;
	private String computerProductRelease;
	private String computerComponentName;
	private String computerComponentPath;
	private boolean unconfirmedProductInstance;
	private Date computerFirstSeen;
	private Date computerLastSeen;
	/**
	 * Starts at -1, the value the getter documents as not excluded, so only rows of excluded
	 * instances need setComputerReason; 0 is a real reason, not the marker.
	 */
	private short computerReason = -1;
	private String computerComment;

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	/** @return the bundle the product is counted in, 0 when it is counted alone */
	public long getBundleId() {
		return bundleId;
	}

	public void setBundleId(long bundleId) {
		this.bundleId = bundleId;
	}

	public String getBundleName() {
		return bundleName;
	}

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public void setPublisherName(String publisherName) {
		this.publisherName = publisherName;
	}

	public String getImportedPartNumbers() {
		return importedPartNumbers;
	}

	public void setImportedPartNumbers(String importedPartNumbers) {
		this.importedPartNumbers = importedPartNumbers;
	}

	/** @return the moment of the license peak */
	public Date getHwmTimestamp() {
		return hwmTimestamp;
	}

	/**
	 * Stores the caller's Date object itself, not a copy, so changing that Date later also changes
	 * this row.
	 */
	public void setHwmTimestamp(Date hwmTimestamp) {
		this.hwmTimestamp = hwmTimestamp;
	}

	public boolean isRecalculationNeeded() {
		return recalculationNeeded;
	}

	public void setRecalculationNeeded(boolean recalculationNeeded) {
		this.recalculationNeeded = recalculationNeeded;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getProcessor() {
		return processor;
	}

	public void setProcessor(String processor) {
		this.processor = processor;
	}

	public String getProcessorBrandString() {
		return processorBrandString;
	}

	public void setProcessorBrandString(String processorBrandString) {
		this.processorBrandString = processorBrandString;
	}

	public CsvServerComment getServerComment() {
		return serverComment;
	}

	public void setServerComment(CsvServerComment serverComment) {
		this.serverComment = serverComment;
	}

	/** @return the virtualization layer (adm.vm) the computer runs in */
	public long getVmId() {
		return vmId;
	}

	public void setVmId(long vmId) {
		this.vmId = vmId;
	}

	public String getComputer() {
		return computer;
	}

	public void setComputer(String computer) {
		this.computer = computer;
	}

	public boolean isComputerDeleted() {
		return computerDeleted;
	}

	public void setComputerDeleted(boolean computerDeleted) {
		this.computerDeleted = computerDeleted;
	}

	public String getComputerOs() {
		return computerOs;
	}

	public void setComputerOs(String computerOs) {
		this.computerOs = computerOs;
	}

	public String getComputerIpAddress() {
		return computerIpAddress;
	}

	public void setComputerIpAddress(String computerIpAddress) {
		this.computerIpAddress = computerIpAddress;
	}

	public String getComputerProductRelease() {
		return computerProductRelease;
	}

	public void setComputerProductRelease(String computerProductRelease) {
		this.computerProductRelease = computerProductRelease;
	}

	public String getComputerComponentName() {
		return computerComponentName;
	}

	public void setComputerComponentName(String computerComponentName) {
		this.computerComponentName = computerComponentName;
	}

	public String getComputerComponentPath() {
		return computerComponentPath;
	}

	public void setComputerComponentPath(String computerComponentPath) {
		this.computerComponentPath = computerComponentPath;
	}

	public boolean isUnconfirmedProductInstance() {
		return unconfirmedProductInstance;
	}

	public void setUnconfirmedProductInstance(boolean unconfirmedProductInstance) {
		this.unconfirmedProductInstance = unconfirmedProductInstance;
	}

	public Date getComputerFirstSeen() {
		return computerFirstSeen;
	}

	/**
	 * Like the other Date setters, this keeps the reference it is given; null is allowed and
	 * stored as it is.
	 */
	public void setComputerFirstSeen(Date computerFirstSeen) {
		this.computerFirstSeen = computerFirstSeen;
	}

	public Date getComputerLastSeen() {
		return computerLastSeen;
	}

	public void setComputerLastSeen(Date computerLastSeen) {
		this.computerLastSeen = computerLastSeen;
	}

	/** @return the reason the instance is excluded (forlmt.excluded_targets), -1 when it is not */
	public short getComputerReason() {
		return computerReason;
	}

	/**
	 * Any short value is accepted; a caller that passes -1 marks the instance as not excluded
	 * again.
	 */
	public void setComputerReason(short computerReason) {
		this.computerReason = computerReason;
	}

	/** @return the comment given with the exclusion */
	public String getComputerComment() {
		return computerComment;
	}

	public void setComputerComment(String computerComment) {
		this.computerComment = computerComment;
	}
}
