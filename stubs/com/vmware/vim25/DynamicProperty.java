/*
 * Stand-in for the data object DynamicProperty of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): a property path with its value (a String, Integer, Boolean, ManagedObjectReference, HostHardwareSummary or VirtualMachinePowerState here).
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

public class DynamicProperty {

	private String name;

	private Object val;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getVal() {
		return val;
	}

	public void setVal(Object val) {
		this.val = val;
	}
}
