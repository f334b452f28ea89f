/*
 * Stand-in for the data object ManagedObjectReference of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): a reference to a managed object of the server, by type (HostSystem, VirtualMachine...) and value (its id). Like the SDK's, it has no equals of its own.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

public class ManagedObjectReference {

	private String type;

	private String value;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
