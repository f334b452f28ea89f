package com.ibm.ilmt.core.datacollector.dto.model;

import com.ibm.ilmt.core.util.vmmanager.model.VirtualizationType;
import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A guest (virtual machine) of a host in a capacity report: its UUID, host name (when collected),
 * the number of virtual processors it is given (0 when the VM manager did not tell) and the
 * virtualization technology it runs on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GuestLayerType")
public class GuestLayer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	@XmlAttribute(required = true)
	private String uuid;

	@XmlAttribute
	private String hostname;

	/**
	 * Being a primitive, vpCount is always written and always passes the required check, even when
	 * the count is not known.
	 */
	@XmlAttribute(required = true)
	private int vpCount;

	/**
	 * Required. The converter sets it from the host's type or the report's; when both are missing,
	 * validation fails.
	 */
	@XmlAttribute(required = true)
	private VirtualizationType virtualTechnology;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/** @return the virtual processors of the guest, Guest.GUEST_CPU_CORES_NOT_AVAILABLE when not known */
	public int getVpCount() {
		return vpCount;
	}

	public void setVpCount(int vpCount) {
		this.vpCount = vpCount;
	}

	public VirtualizationType getVirtualTechnology() {
		return virtualTechnology;
	}

	public void setVirtualTechnology(VirtualizationType virtualTechnology) {
		this.virtualTechnology = virtualTechnology;
	}
}
