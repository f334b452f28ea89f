package com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A reference from one oVirt object to another, such as
 * &lt;host href="/ovirt-engine/api/hosts/ID" id="ID"/&gt; in a VM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Link {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Only the id is mapped; the href attribute is skipped when unmarshalling.
	 */
	@XmlAttribute
	private String id;

	public String getId() {
		return id;
	}
}
