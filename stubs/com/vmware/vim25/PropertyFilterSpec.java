/*
 * Stand-in for the data object PropertyFilterSpec of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): which objects a property collector visits and which of their properties it reports.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's, this stub has no reportMissingObjectsInResults flag.
 */
public class PropertyFilterSpec {

	private List<PropertySpec> propSet;

	private List<ObjectSpec> objectSet;

	public List<PropertySpec> getPropSet() {
		if (propSet == null) {
			propSet = new ArrayList<PropertySpec>();
		}
		return propSet;
	}

	public List<ObjectSpec> getObjectSet() {
		if (objectSet == null) {
			objectSet = new ArrayList<ObjectSpec>();
		}
		return objectSet;
	}
}
