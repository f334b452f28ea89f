/*
 * Wraps the state text, which JAXB reads from the state child of a version 3 status element. The
 * version 4 Vm bean holds its status as a plain string instead.
 */
package com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The status of a RHEV-M host or VM: &lt;status&gt;&lt;state&gt;up&lt;/state&gt;&lt;/status&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Status {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	@XmlElement
	private String state;

	public String getState() {
		return state;
	}
}
