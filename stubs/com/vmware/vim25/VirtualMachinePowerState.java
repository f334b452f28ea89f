/*
 * Stand-in for the enumeration VirtualMachinePowerState of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): the power state of a virtual machine, by the value the server writes.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

public enum VirtualMachinePowerState {

	POWERED_OFF("poweredOff"),
	POWERED_ON("poweredOn"),
	SUSPENDED("suspended");

	private final String value;

	private VirtualMachinePowerState(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	/**
	 * @throws IllegalArgumentException for a value that is no power state
	 */
	public static VirtualMachinePowerState fromValue(String value) {
		for (VirtualMachinePowerState state : values()) {
			if (state.value.equals(value)) {
				return state;
			}
		}
		throw new IllegalArgumentException(value);
	}
}
