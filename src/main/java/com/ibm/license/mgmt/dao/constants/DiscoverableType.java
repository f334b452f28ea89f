/*
 * Pairs each discoverable level (component, release, version and product) with its SAM type name
 * string, which getSuaName returns unchanged.
 */
package com.ibm.license.mgmt.dao.constants;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Discoverable type constants
 */
public enum DiscoverableType {
	COMPONENT("SAM::SoftwareComponent"),
	RELEASE("SAM::SoftwareTitleRelease"),
	VERSION("SAM::SoftwareTitleVersion"),
	PRODUCT("SAM::SoftwareTitle");
	
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private final String suaName;
	
	private DiscoverableType(String suaName) {
		this.suaName = suaName;
	}
	
	public String getSuaName() {
		return suaName;
	}
}
