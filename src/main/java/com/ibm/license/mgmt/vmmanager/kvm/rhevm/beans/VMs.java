/*
 * JAXB reads the vms root element into this bean and adds one VM for each vm child, in document
 * order. The getter is spelled getVMs.
 */
package com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer of GET /api/vms: &lt;vms&gt;&lt;vm id="..."&gt;...&lt;/vm&gt;...&lt;/vms&gt;.
 */
@XmlRootElement(name = "vms")
@XmlAccessorType(XmlAccessType.FIELD)
public class VMs {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Starting with an empty list means an answer with no vm child yields an empty list, not null.
	 * getVMs returns this same list object.
	 */
	@XmlElement(name = "vm")
	private List<VM> vms = new ArrayList<VM>();

	public List<VM> getVMs() {
		return vms;
	}
}
