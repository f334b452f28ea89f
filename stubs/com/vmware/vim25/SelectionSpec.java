/*
 * Stand-in for the data object SelectionSpec of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): a named step of a property collector traversal; a plain SelectionSpec refers by name to a TraversalSpec of the same object spec.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

public class SelectionSpec {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
