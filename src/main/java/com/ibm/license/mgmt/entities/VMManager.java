package com.ibm.license.mgmt.entities;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A VM manager definition (a row of sam.vm_managers) as the VM managers REST API reads and writes
 * it. The XML element names are those the JSON form uses (there in lower case). The password is
 * stored encrypted; a value sent back starting with "{encrypted}" is taken as already encrypted.
 */
@XmlType(name = "VMManagerType", propOrder = { "id", "vmManagerToolId", "vmManagerToolType", "url", "login",
		"password", "type", "status", "shareCredentials", "deleted", "protocol", "lastModified" })
public class VMManager {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	// Wrapper types are used throughout, so a value left out of a request stays null and can be
	// told apart from 0 or false.
	private Long id;

	private Long vmManagerToolId;

	/** 1 the central VM manager tool, 2 the local one */
	private Short vmManagerToolType;

	private String url;

	private String login;

	// Holds what was sent or read. A value starting with "{encrypted}" is taken as already
	// encrypted, so it must not be encrypted again.
	private String password;

	/** a VMManagerConstants.VMManagerType number */
	private Short type;

	private Short status;

	private Boolean shareCredentials;

	private Boolean deleted;

	private Short protocol;

	private Date lastModified;

	@XmlElement(name = "VMManagerId")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@XmlElement(name = "VMManagerToolId")
	public Long getVmManagerToolId() {
		return vmManagerToolId;
	}

	public void setVmManagerToolId(Long vmManagerToolId) {
		this.vmManagerToolId = vmManagerToolId;
	}

	@XmlElement(name = "VMManagerToolType")
	public Short getVmManagerToolType() {
		return vmManagerToolType;
	}

	public void setVmManagerToolType(Short vmManagerToolType) {
		this.vmManagerToolType = vmManagerToolType;
	}

	@XmlElement(name = "URL")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@XmlElement(name = "Login")
	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	@XmlElement(name = "Password")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@XmlElement(name = "Type")
	public Short getType() {
		return type;
	}

	public void setType(Short type) {
		this.type = type;
	}

	@XmlElement(name = "Status")
	public Short getStatus() {
		return status;
	}

	public void setStatus(Short status) {
		this.status = status;
	}

	@XmlElement(name = "ShareCredentials")
	public Boolean getShareCredentials() {
		return shareCredentials;
	}

	public void setShareCredentials(Boolean shareCredentials) {
		this.shareCredentials = shareCredentials;
	}

	@XmlElement(name = "Deleted")
	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	@XmlElement(name = "Protocol")
	public Short getProtocol() {
		return protocol;
	}

	public void setProtocol(Short protocol) {
		this.protocol = protocol;
	}

	// The adapter writes the same UTC text as the JSON form, so a client can send the value back
	// unchanged.
	@XmlElement(name = "LastModified")
	@XmlJavaTypeAdapter(DateAdapter.class)
	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	// VMManagerCollection.toString prints its managers; the password stays out of logs
	@Override
	public String toString() {
		// Only whether a password is set shows up. Any non-null password, even an empty one,
		// prints as asterisks.
		return "VMManager [id=" + id + ", vmManagerToolId=" + vmManagerToolId + ", vmManagerToolType="
				+ vmManagerToolType + ", url=" + url + ", login=" + login + ", password="
				+ (password == null ? null : "********") + ", type=" + type + ", status=" + status
				+ ", shareCredentials=" + shareCredentials + ", deleted=" + deleted + ", protocol=" + protocol
				+ ", lastModified=" + lastModified + "]";
	}
}
