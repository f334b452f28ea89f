package com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The processors of a RHEV-M host or VM:
 * &lt;cpu&gt;&lt;topology sockets="2" cores="8" threads="2"/&gt;&lt;name&gt;Intel(R) Xeon(R)...&lt;/name&gt;&lt;/cpu&gt;,
 * cores being those of one socket and threads those of one core.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CPU {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * This is null when the answer has no topology, so check it before reading the counts.
	 */
	@XmlElement
	private Topology topology;

	@XmlElement
	private String name;

	public Topology getTopology() {
		return topology;
	}

	public String getName() {
		return name;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Topology {

		/**
		 * These are Integer rather than int so that a missing attribute stays null instead of
		 * reading as 0.
		 */
		@XmlAttribute
		private Integer sockets;

		@XmlAttribute
		private Integer cores;

		@XmlAttribute
		private Integer threads;

		public Integer getSockets() {
			return sockets;
		}

		public Integer getCores() {
			return cores;
		}

		public Integer getThreads() {
			return threads;
		}
	}
}
