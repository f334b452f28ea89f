/*
 * Stand-in for the fault message InvalidLocaleFaultMsg of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): the locale asked for at login is not one the server knows.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

/**
 * Has no getFaultInfo, unlike the SDK class.
 */
public class InvalidLocaleFaultMsg extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLocaleFaultMsg(String message) {
		super(message);
	}
}
