/*
 * Stand-in for the data object AboutInfo of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): what the server tells about itself.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

/**
 * Lacks build, vendor, osType and other SDK fields.
 */
public class AboutInfo {

	private String fullName;

	private String version;

	private String apiType;

	private String apiVersion;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return VirtualCenter for a vCenter server, HostAgent for a single ESXi host
	 */
	public String getApiType() {
		return apiType;
	}

	public void setApiType(String apiType) {
		this.apiType = apiType;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}
}
