/*
 * JAXB reads the version 4 hosts root element into this bean and adds one Host for each host
 * child, in document order.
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
 * The answer of GET /ovirt-engine/api/hosts: &lt;hosts&gt;&lt;host id="..."&gt;...&lt;/host&gt;...&lt;/hosts&gt;.
 */
@XmlRootElement(name = "hosts")
@XmlAccessorType(XmlAccessType.FIELD)
public class Hosts {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Starting with an empty list means getHosts returns an empty list, not null, when the answer
	 * has no host. The getter returns this same list object.
	 */
	@XmlElement(name = "host")
	private List<Host> hosts = new ArrayList<Host>();

	public List<Host> getHosts() {
		return hosts;
	}
}
