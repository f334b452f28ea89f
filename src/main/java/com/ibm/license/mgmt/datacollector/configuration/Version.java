/*
 * Holds the data collector's version and build number as two immutable strings. The values are set
 * once through the package-private constructor and only read afterwards.
 */
package com.ibm.license.mgmt.datacollector.configuration;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Version and build number of the data collector (properties/version.txt).
 */
public class Version {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final String version;

	private final String buildNumber;

	Version(String version, String buildNumber) {
		this.version = version;
		this.buildNumber = buildNumber;
	}

	public String getVersion() {
		return version;
	}

	public String getBuildNumber() {
		return buildNumber;
	}
}
