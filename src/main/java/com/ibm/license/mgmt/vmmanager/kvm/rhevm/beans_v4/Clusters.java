/*
 * JAXB reads the version 4 clusters root element into this bean and adds one Cluster for each
 * cluster child, in document order.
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
 * The answer of GET /ovirt-engine/api/clusters: &lt;clusters&gt;&lt;cluster id="..."&gt;...&lt;/cluster&gt;...&lt;/clusters&gt;.
 */
@XmlRootElement(name = "clusters")
@XmlAccessorType(XmlAccessType.FIELD)
public class Clusters {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Starting with an empty list means getClusters returns an empty list, not null, when there is
	 * no cluster child. The getter returns this same list object.
	 */
	@XmlElement(name = "cluster")
	private List<Cluster> clusters = new ArrayList<Cluster>();

	public List<Cluster> getClusters() {
		return clusters;
	}
}
