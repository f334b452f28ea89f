package com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The processors of an oVirt host or VM:
 * &lt;cpu&gt;&lt;name&gt;Intel(R) Xeon(R)...&lt;/name&gt;&lt;topology&gt;&lt;cores&gt;8&lt;/cores&gt;&lt;sockets&gt;2&lt;/sockets&gt;&lt;threads&gt;2&lt;/threads&gt;&lt;/topology&gt;&lt;/cpu&gt;,
 * cores being those of one socket and threads those of one core.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Cpu {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	@XmlElement
	private String name;

	@XmlElement
	private Topology topology;

	public String getName() {
		return name;
	}

	public Topology getTopology() {
		return topology;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Topology {

		/**
		 * In version 4 these counts are child elements, not attributes as in version 3. Integer
		 * keeps a missing count null rather than 0.
		 */
		@XmlElement
		private Integer cores;

		@XmlElement
		private Integer sockets;

		@XmlElement
		private Integer threads;

		public Integer getCores() {
			return cores;
		}

		public Integer getSockets() {
			return sockets;
		}

		public Integer getThreads() {
			return threads;
		}
	}
}
