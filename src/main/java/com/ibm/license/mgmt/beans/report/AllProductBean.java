package com.ibm.license.mgmt.beans.report;

import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.Timestamp;

/**
 * A product instance of the audit snapshot's list of all products (AuditSnapshotDAO): the product
 * with its bundle and metric, the computer and server it is installed on, its bundling and
 * exclusion, and when it was present.
 */
public class AllProductBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** id of the product (software title) */
	private final Long productId;
	/** id of the bundle, 0 when the product is not in a bundle */
	private final Long bundleId;
	/** id of the metric */
	private final Short metricId;
	/** publisher of the product */
	private final String publisherName;
	/** part numbers imported for the product and metric */
	private final String importedPartNumbers;
	/** name of the product */
	private final String productName;
	/** name of the bundle */
	private final String bundleName;
	/** server (node) the computer runs on */
	private final String serverName;
	/** processor name of the server */
	private final String processor;
	/** host name of the computer */
	private final String computer;
	/** whether the computer is deleted */
	private final boolean computerDeleted;
	/** operating system of the computer */
	private final String os;
	/** IP address of the computer */
	private final String ip;
	/** product release the instance belongs to */
	private final String productRelease;
	/** component name and release */
	private final String componentName;
	/** installation path, -1 when not known */
	private final String path;
	/** whether the bundling of the instance is not confirmed */
	private final boolean unconfirmed;
	/** first time the computer was seen */
	private final Timestamp firstSeen;
	/** last time the computer was seen */
	private final Timestamp lastSeen;
	/** reason of the exclusion, -1 when the instance is not excluded */
	private final short exclusionReason;
	/** comment of the exclusion */
	private final String exclusionComment;
	/** processor brand string of the server */
	private final String processorBrandString;
	/** start of the instance */
	private final Timestamp startDate;
	/** end of the instance (the maximal date while it is present) */
	private final Timestamp endDate;
	/** whether the instance is charged */
	private final boolean charged;

	/**
	 * @param id id of the product instance row (adm.prod_inv), which the CSV does not show
	 */
	public AllProductBean(Long id, Long productId, Long bundleId, Short metricId, String publisherName,
			String importedPartNumbers, String productName, String bundleName, String serverName,
			String processor, String computer, boolean computerDeleted, String os, String ip,
			String productRelease, String componentName, String path, boolean unconfirmed,
			Timestamp firstSeen, Timestamp lastSeen, short exclusionReason, String exclusionComment,
			String processorBrandString, Timestamp startDate, Timestamp endDate, boolean charged) {
		// The id parameter is not kept in any field.
		this.productId = productId;
		this.bundleId = bundleId;
		this.metricId = metricId;
		this.publisherName = publisherName;
		this.importedPartNumbers = importedPartNumbers;
		this.productName = productName;
		this.bundleName = bundleName;
		this.serverName = serverName;
		this.processor = processor;
		this.computer = computer;
		this.computerDeleted = computerDeleted;
		this.os = os;
		this.ip = ip;
		this.productRelease = productRelease;
		this.componentName = componentName;
		this.path = path;
		this.unconfirmed = unconfirmed;
		this.firstSeen = firstSeen;
		this.lastSeen = lastSeen;
		this.exclusionReason = exclusionReason;
		this.exclusionComment = exclusionComment;
		this.processorBrandString = processorBrandString;
		this.startDate = startDate;
		this.endDate = endDate;
		this.charged = charged;
	}

	/**
	 * All fields are final and set only in the constructor. The getters hand out the Timestamp
	 * objects themselves, so a caller that changes one changes the bean.
	 */
	public Long getProductId() {
		return productId;
	}

	public Long getBundleId() {
		return bundleId;
	}

	public Short getMetricId() {
		return metricId;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public String getImportedPartNumbers() {
		return importedPartNumbers;
	}

	public String getProductName() {
		return productName;
	}

	public String getBundleName() {
		return bundleName;
	}

	public String getServerName() {
		return serverName;
	}

	public String getProcessor() {
		return processor;
	}

	public String getComputer() {
		return computer;
	}

	public boolean isComputerDeleted() {
		return computerDeleted;
	}

	public String getOs() {
		return os;
	}

	public String getIp() {
		return ip;
	}

	public String getProductRelease() {
		return productRelease;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getPath() {
		return path;
	}

	public boolean isUnconfirmed() {
		return unconfirmed;
	}

	public Timestamp getFirstSeen() {
		return firstSeen;
	}

	public Timestamp getLastSeen() {
		return lastSeen;
	}

	public short getExclusionReason() {
		return exclusionReason;
	}

	public String getExclusionComment() {
		return exclusionComment;
	}

	public String getProcessorBrandString() {
		return processorBrandString;
	}

	public Timestamp getStartDate() {
		return startDate;
	}

	public Timestamp getEndDate() {
		return endDate;
	}

	public boolean isCharged() {
		return charged;
	}
}
