package com.ibm.ilmt.core.datacollector.dto.model;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A physical host in a capacity report: its UUID, name, serial number, hardware, processors
 * (sockets and cores) and guests.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostLayerType", propOrder = { "guestLayer" })
public class HostLayer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	// Required: the host's ext id. A host without one fails validation.
	@XmlAttribute(required = true)
	private String uuid;

	@XmlAttribute
	private String name;

	@XmlAttribute
	private String serialNumber;

	@XmlAttribute
	private String vendor;

	@XmlAttribute
	private String model;

	/** the processor as the VM manager describes it */
	@XmlAttribute
	private String cpuModel;

	/** processor sockets */
	@XmlAttribute(required = true)
	private int cpuCount;

	/** processor cores of all sockets */
	@XmlAttribute(required = true)
	private int coresCount;

	// Guests are the only child elements of a host; every other field is an attribute. That is why
	// propOrder lists only guestLayer.
	@XmlElement(name = "GuestLayer")
	private List<GuestLayer> guestLayer;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getCpuModel() {
		return cpuModel;
	}

	public void setCpuModel(String cpuModel) {
		this.cpuModel = cpuModel;
	}

	public int getCpuCount() {
		return cpuCount;
	}

	public void setCpuCount(int cpuCount) {
		this.cpuCount = cpuCount;
	}

	public int getCoresCount() {
		return coresCount;
	}

	public void setCoresCount(int coresCount) {
		this.coresCount = coresCount;
	}

	/**
	 * @return the guests of the host (the list itself, to be added to)
	 */
	public List<GuestLayer> getGuestLayer() {
		// Created on first use. Callers add to the returned list itself.
		if (guestLayer == null) {
			guestLayer = new ArrayList<GuestLayer>();
		}
		return guestLayer;
	}
}
