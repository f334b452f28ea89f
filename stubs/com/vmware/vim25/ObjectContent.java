/*
 * Stand-in for the data object ObjectContent of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): an object with the values of the properties asked for (a property without a value is left out).
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's ObjectContent, this stub has no missingSet.
 */
public class ObjectContent {

	private ManagedObjectReference obj;

	private List<DynamicProperty> propSet;

	public ManagedObjectReference getObj() {
		return obj;
	}

	public void setObj(ManagedObjectReference obj) {
		this.obj = obj;
	}

	public List<DynamicProperty> getPropSet() {
		if (propSet == null) {
			propSet = new ArrayList<DynamicProperty>();
		}
		return propSet;
	}
}
