package com.ibm.ilmt.core.util.vmmanager.model;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * What a VM manager tells about itself: its product name, description, versions and the version of
 * the API the collector talks to.
 */
public class ManagerInfo {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Only apiVersion has a getter; the other fields are read by toString alone.
	 */
	private String managerName;

	private String description;

	private String version;

	private String shortVersion;

	private String apiVersion;

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public void setManagerName(String managerName) {
		this.managerName = managerName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setShortVersion(String shortVersion) {
		this.shortVersion = shortVersion;
	}

	@Override
	public String toString() {
		// Fields never set print as "null".
		return "name: " + managerName + ", description: " + description + ", version: " + version //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " (" + shortVersion + "), API version: " + apiVersion; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
