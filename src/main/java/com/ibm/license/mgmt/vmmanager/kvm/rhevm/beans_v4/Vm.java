package com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A virtual machine of oVirt (an element of GET /ovirt-engine/api/vms); its id is its BIOS UUID.
 * The host is given while it runs; the fqdn comes from the guest agent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Vm {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	@XmlAttribute
	private String id;

	@XmlElement
	private String name;

	/**
	 * In version 4 this is a plain string, unlike the Status element of version 3.
	 */
	@XmlElement
	private String status;

	@XmlElement
	private Cpu cpu;

	@XmlElement
	private Link host;

	/**
	 * In version 4 the fqdn is a direct child of vm, not nested in guest_info as in version 3. It
	 * is null when it is not reported.
	 */
	@XmlElement
	private String fqdn;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public Cpu getCpu() {
		return cpu;
	}

	public Link getHost() {
		return host;
	}

	public String getFqdn() {
		return fqdn;
	}
}
