/*
 * Holds one host of a version 4 hosts answer, filled by JAXB through its fields.
 * HierarchyBuilderV4 reads it: the id, name and address directly, the cluster through its Link id,
 * and the cpu and hardware_information children as nested beans. Each of those is null when
 * missing, so HierarchyBuilderV4 checks it before reading further.
 */
package com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A host of oVirt (an element of GET /ovirt-engine/api/hosts), with its cluster, processors and hardware.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Host {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	@XmlAttribute
	private String id;

	@XmlElement
	private String name;

	@XmlElement
	private String address;

	/**
	 * Only the id of the referenced cluster is kept. HierarchyBuilderV4 passes it on as the host's
	 * cluster id, or null when the element is absent.
	 */
	@XmlElement
	private Link cluster;

	@XmlElement
	private Cpu cpu;

	/**
	 * The XML name differs from the field name, so it is given here, as it is for product_name
	 * below.
	 */
	@XmlElement(name = "hardware_information")
	private HardwareInformation hardwareInformation;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public Link getCluster() {
		return cluster;
	}

	public Cpu getCpu() {
		return cpu;
	}

	public HardwareInformation getHardwareInformation() {
		return hardwareInformation;
	}

	/**
	 * &lt;hardware_information&gt;&lt;manufacturer/&gt;&lt;product_name/&gt;&lt;uuid/&gt;&lt;/hardware_information&gt;,
	 * the uuid being the host's BIOS UUID.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class HardwareInformation {

		@XmlElement
		private String manufacturer;

		@XmlElement(name = "product_name")
		private String productName;

		@XmlElement
		private String uuid;

		public String getManufacturer() {
			return manufacturer;
		}

		public String getProductName() {
			return productName;
		}

		public String getUuid() {
			return uuid;
		}
	}
}
