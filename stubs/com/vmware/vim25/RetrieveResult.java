/*
 * Stand-in for the data object RetrieveResult of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): one page of objects and, when more follow, the token to ask for the next page with.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class RetrieveResult {

	private String token;

	private List<ObjectContent> objects;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public List<ObjectContent> getObjects() {
		if (objects == null) {
			objects = new ArrayList<ObjectContent>();
		}
		return objects;
	}
}
