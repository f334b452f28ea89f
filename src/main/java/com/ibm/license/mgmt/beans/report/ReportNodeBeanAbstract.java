package com.ibm.license.mgmt.beans.report;

/**
 * Base node data for report beans
 */
public abstract class ReportNodeBeanAbstract {

	/**
	 * All fields are final and set only in the constructor, so hashCode stays fixed while an
	 * instance sits in a hash set or map.
	 */
	private final long nodeId;
	private final long nodeTypeId;
	private final String serverName;
	private final String processor;
	private final int cores;
	private final long reportGroupId;

	/**
	 * Constructor
	 * 
	 * @param nodeId - node ID
	 * @param nodeTypeId - node technology type ID
	 * @param serverName - server name
	 * @param processor - processor type
	 * @param cores - total number of cores of included software instances
	 * @param reportGroupId - ID of Report Group
	 */
	public ReportNodeBeanAbstract(final long nodeId, final short nodeTypeId,
			final String serverName, final String processor, final int cores,
			final long reportGroupId) {
		super();
		this.nodeId = nodeId;
		// The short type ID is widened to long here, and getNodeTypeId returns it as long.
		this.nodeTypeId = nodeTypeId;
		this.serverName = serverName;
		this.processor = processor;
		this.cores = cores;
		this.reportGroupId = reportGroupId;
	}

	/**
	 * @return true if node is incomplete (server name has the incomplete VM prefix), false otherwise
	 */
	public boolean isIncomplete() {
		// A null server name counts as complete, and the prefix match is case-sensitive.
		return serverName != null &&
		serverName.startsWith("TLM_VM_");
	}
	
	/** 
	 * @return true if all software instances are excluded from license usage
	 */
	public boolean allInstancesExcluded() {
		// Only exactly zero cores means all instances are excluded; any other value, including a
		// negative one, returns false.
		return cores == 0;
	}
	
	/**
	 * @return the nodeId
	 */
	public long getNodeId() {
		return nodeId;
	}

	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}

	/**
	 * @return the processor
	 */
	public String getProcessor() {
		return processor;
	}

	/**
	 * @return the cores
	 */
	public int getCores() {
		return cores;
	}

	/**
	 * @return ID of Report Group
	 */
	public long getReportGroupId() {
		return reportGroupId;
	}

	/**
	 * @return the nodeTypeId
	 */
	public long getNodeTypeId() {
		return nodeTypeId;
	}

	/* 
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + cores;
		// Folds the 64-bit ID into an int by XORing its high and low halves, as Long.hashCode
		// does; for example, ID 5 contributes 5.
		result = prime * result + (int) (nodeId ^ (nodeId >>> 32));
		result = prime * result + (int) (nodeTypeId ^ (nodeTypeId >>> 32));
		result = prime * result + (processor == null ? 0 : processor.hashCode());
		result = prime * result + (int) (reportGroupId ^ (reportGroupId >>> 32));
		result = prime * result + (serverName == null ? 0 : serverName.hashCode());
		return result;
	}

	/* 
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Classes must match exactly, so two different subclasses with the same field values are
		// never equal. Every field hashed above must also be compared here.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ReportNodeBeanAbstract other = (ReportNodeBeanAbstract) obj;
		if (cores != other.cores) {
			return false;
		}
		if (nodeId != other.nodeId) {
			return false;
		}
		if (nodeTypeId != other.nodeTypeId) {
			return false;
		}
		if (processor == null) {
			if (other.processor != null) {
				return false;
			}
		} else if (!processor.equals(other.processor)) {
			return false;
		}
		if (reportGroupId != other.reportGroupId) {
			return false;
		}
		if (serverName == null) {
			if (other.serverName != null) {
				return false;
			}
		} else if (!serverName.equals(other.serverName)) {
			return false;
		}
		return true;
	}

}
