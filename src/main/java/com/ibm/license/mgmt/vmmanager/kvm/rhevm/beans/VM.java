package com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A virtual machine of RHEV-M (an element of GET /api/vms); its id is its BIOS UUID. The host is
 * given while it runs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VM {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	@XmlAttribute
	private String id;

	@XmlElement
	private String name;

	/**
	 * This is a Status element, not a plain string as in version 4.
	 */
	@XmlElement
	private Status status;

	@XmlElement
	private CPU cpu;

	/**
	 * This is null while the VM is not running, so null-check it before taking the host id.
	 */
	@XmlElement
	private Link host;

	/**
	 * This is null when the guest agent reports nothing; the fqdn is reached only through it.
	 */
	@XmlElement(name = "guest_info")
	private GuestInfo guestInfo;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Status getStatus() {
		return status;
	}

	public CPU getCpu() {
		return cpu;
	}

	public Link getHost() {
		return host;
	}

	public GuestInfo getGuestInfo() {
		return guestInfo;
	}

	/**
	 * What the guest agent reports: &lt;guest_info&gt;&lt;fqdn&gt;vm1.example.com&lt;/fqdn&gt;&lt;/guest_info&gt;.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class GuestInfo {

		@XmlElement
		private String fqdn;

		public String getFqdn() {
			return fqdn;
		}
	}
}
