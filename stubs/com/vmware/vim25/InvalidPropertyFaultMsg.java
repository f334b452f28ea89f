/*
 * Stand-in for the fault message InvalidPropertyFaultMsg of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): a property path asked for does not exist on the object type.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

/**
 * Has no getFaultInfo, unlike the SDK class.
 */
public class InvalidPropertyFaultMsg extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPropertyFaultMsg(String message) {
		super(message);
	}
}
