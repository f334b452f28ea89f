package com.ibm.ilmt.core.datacollector.dto.model;

import com.ibm.ilmt.core.datacollector.dto.resource.Parser;
import com.ibm.license.mgmt.pdf.Copyright;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The capacity report of one VM manager (vmman_scan_&lt;id&gt;_&lt;time&gt;.xml): what the VM Manager
 * data collector read from the VM manager at a time, with the result of the attempt, and what the
 * VM manager import merges into the hardware inventory. The id is the id of the VM manager
 * configuration, which the server keeps as the remote id of the VM manager.
 */
@XmlRootElement(name = "CapacityReport")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CapacityReportType", propOrder = { "virtualTechnology", "url", "login", "password",
		"sharedCredentials", "status", "comment", "clusterLayer", "hostLayer" })
public class CapacityReport {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	// A primitive field always has a value, so the validator can never find it missing; an unset
	// id is written as 0.
	@XmlAttribute(required = true)
	private long id;

	@XmlAttribute(required = true)
	private int protocolVersion;

	@XmlAttribute(required = true)
	private Source source;

	@XmlAttribute(required = true)
	private ReportType reportType;

	/** when the VM manager was read */
	@XmlAttribute(required = true)
	private Date timestamp;

	/** the text of the VirtualizationType of the VM manager */
	@XmlElement(required = true)
	private String virtualTechnology;

	@XmlElement(required = true)
	private String url;

	@XmlElement
	private String login;

	/** the password, encrypted by the collector */
	@XmlElement
	private String password;

	/** whether the credentials also serve to read the clusters */
	@XmlElement(required = true)
	private boolean sharedCredentials;

	@XmlElement(required = true)
	private Status status;

	/** the parameter of the status (an address, a configuration file name) */
	@XmlElement
	private String comment;

	@XmlElement(name = "ClusterLayer")
	private List<ClusterLayer> clusterLayer;

	/** the hosts in no cluster */
	@XmlElement(name = "HostLayer")
	private List<HostLayer> hostLayer;

	/**
	 * @return the SHA-256 hash of the report's XML without its timestamp, so that two readings of
	 *         an unchanged VM manager have the same hash
	 * @throws JAXBException when the report cannot be written as XML
	 */
	public static BigInteger sha256HashCode(CapacityReport report) throws JAXBException {
		// The timestamp is removed only while the XML is written and is restored in finally, so
		// the report keeps it even when marshalling throws.
		Date time = report.timestamp;
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		report.timestamp = null;
		try {
			// The hash covers exactly the marshaller's output. Changing the field order, the
			// indenting or the encoding changes the hash of every report.
			new Parser().marshallCapacityReport(report, xml);
		} finally {
			report.timestamp = time;
		}
		try {
			// Signum 1 reads the 32 digest bytes as an unsigned number, so the result is never
			// negative. Leading zero bytes do not show in the number.
			return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(xml.toByteArray())); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException("SHA-256 is not available", e); //$NON-NLS-1$
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}

	// Returns the Date object itself, so changing it changes the report.
	public Date getTimestampAsDate() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getVirtualTechnology() {
		return virtualTechnology;
	}

	public void setVirtualTechnology(String virtualTechnology) {
		this.virtualTechnology = virtualTechnology;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getSharedCredentials() {
		return sharedCredentials;
	}

	public void setSharedCredentials(boolean sharedCredentials) {
		this.sharedCredentials = sharedCredentials;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return the clusters (the list itself, to be added to)
	 */
	public List<ClusterLayer> getClusterLayer() {
		// Created on first use. Callers add to the returned list, so it must stay this field and
		// not a copy.
		if (clusterLayer == null) {
			clusterLayer = new ArrayList<ClusterLayer>();
		}
		return clusterLayer;
	}

	/**
	 * @return the hosts in no cluster (the list itself, to be added to)
	 */
	public List<HostLayer> getHostLayer() {
		if (hostLayer == null) {
			hostLayer = new ArrayList<HostLayer>();
		}
		return hostLayer;
	}
}
