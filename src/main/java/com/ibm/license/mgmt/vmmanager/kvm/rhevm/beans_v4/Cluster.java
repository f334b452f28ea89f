/*
 * JAXB fills this bean through its fields: the id from the cluster element's id attribute and the
 * name from its name child. Either one stays null when that part is absent.
 */
package com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A cluster of oVirt (an element of GET /ovirt-engine/api/clusters).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Cluster {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	@XmlAttribute
	private String id;

	@XmlElement
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
