/*
 * JAXB reads the version 4 vms root element into this bean and adds one Vm for each vm child, in
 * document order. Each Vm then goes to HierarchyBuilderV4.addVm.
 */
package com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer of GET /ovirt-engine/api/vms: &lt;vms&gt;&lt;vm id="..."&gt;...&lt;/vm&gt;...&lt;/vms&gt;.
 */
@XmlRootElement(name = "vms")
@XmlAccessorType(XmlAccessType.FIELD)
public class Vms {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Starting with an empty list means an answer with no vm child yields an empty list, not null.
	 * getVms returns this same list object.
	 */
	@XmlElement(name = "vm")
	private List<Vm> vms = new ArrayList<Vm>();

	public List<Vm> getVms() {
		return vms;
	}
}
