/*
 * Stand-in for the data object PropertySpec of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): the property paths (such as "summary.hardware") to report for the objects of one type.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's PropertySpec, this stub has no "all" flag.
 */
public class PropertySpec {

	private String type;

	private List<String> pathSet;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<String> getPathSet() {
		if (pathSet == null) {
			pathSet = new ArrayList<String>();
		}
		return pathSet;
	}
}
