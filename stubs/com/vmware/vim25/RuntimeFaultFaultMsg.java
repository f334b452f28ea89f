/*
 * Stand-in for the fault message RuntimeFaultFaultMsg of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): a fault of the server (such as a call without a session), as the SDK's port throws it.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

/**
 * Unlike the SDK's fault, it has no getFaultInfo.
 */
public class RuntimeFaultFaultMsg extends Exception {

	private static final long serialVersionUID = 1L;

	public RuntimeFaultFaultMsg(String message) {
		super(message);
	}
}
