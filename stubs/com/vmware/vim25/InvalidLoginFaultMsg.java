/*
 * Stand-in for the fault message InvalidLoginFaultMsg of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): the login was refused (wrong user name or password).
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

/**
 * Has no getFaultInfo, unlike the SDK class.
 */
public class InvalidLoginFaultMsg extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLoginFaultMsg(String message) {
		super(message);
	}
}
