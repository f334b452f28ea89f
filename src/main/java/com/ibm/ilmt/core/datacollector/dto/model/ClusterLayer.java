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
 * A cluster of hosts in a capacity report: the VM manager's id and name of the cluster and its hosts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClusterLayerType", propOrder = { "hostLayer" })
public class ClusterLayer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	// The id is optional; the converter copies the cluster's ext id, which may be absent. The name
	// is required, so a cluster without one fails validation.
	@XmlAttribute
	private String id;

	@XmlAttribute(required = true)
	private String name;

	@XmlElement(name = "HostLayer")
	private List<HostLayer> hostLayer;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the hosts of the cluster (the list itself, to be added to)
	 */
	public List<HostLayer> getHostLayer() {
		// Created on first use. Callers add to the returned list itself.
		if (hostLayer == null) {
			hostLayer = new ArrayList<HostLayer>();
		}
		return hostLayer;
	}
}
