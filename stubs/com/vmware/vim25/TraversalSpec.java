/*
 * Stand-in for the data object TraversalSpec of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): from an object of the given type, follow the given property (such as a container view's "view") to the objects it refers to, then the nested selections.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class TraversalSpec extends SelectionSpec {

	private String type;

	private String path;

	private Boolean skip;

	private List<SelectionSpec> selectSet;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return whether the objects reached are left out of the result (only traversed further)
	 */
	public Boolean isSkip() {
		return skip;
	}

	public void setSkip(Boolean skip) {
		this.skip = skip;
	}

	public List<SelectionSpec> getSelectSet() {
		if (selectSet == null) {
			selectSet = new ArrayList<SelectionSpec>();
		}
		return selectSet;
	}
}
