/*
 * Stand-in for the data object RetrieveOptions of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): the most objects one page of a RetrievePropertiesEx result holds (null: the server's choice).
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

public class RetrieveOptions {

	private Integer maxObjects;

	public Integer getMaxObjects() {
		return maxObjects;
	}

	public void setMaxObjects(Integer maxObjects) {
		this.maxObjects = maxObjects;
	}
}
