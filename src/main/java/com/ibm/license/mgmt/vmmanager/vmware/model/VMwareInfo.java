package com.ibm.license.mgmt.vmmanager.vmware.model;

import com.ibm.ilmt.core.util.vmmanager.model.ManagerInfo;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * What a VMware vCenter (or ESXi host) tells about itself in its about information.
 */
public class VMwareInfo extends ManagerInfo {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * @param apiType VirtualCenter for a vCenter server, HostAgent for a single ESXi host
	 * @param version the product version, such as 7.0.3
	 * @param fullName the product name with version and build
	 * @param apiVersion the version of the API, such as 7.0.3.0
	 */
	public VMwareInfo(String apiType, String version, String fullName, String apiVersion) {
		// The full product name serves as the manager name and the API type as the description.
		setManagerName(fullName);
		setDescription(apiType);
		setVersion(version);
		setShortVersion(shortVersion(version));
		setApiVersion(apiVersion);
	}

	/**
	 * @return the major and minor parts of the version (7.0 for 7.0.3)
	 */
	private static String shortVersion(String version) {
		// No version gives no short version.
		if (version == null) {
			return null;
		}
		String[] parts = version.split("\\."); //$NON-NLS-1$
		return parts.length < 2 ? version : parts[0] + "." + parts[1]; //$NON-NLS-1$
	}
}
