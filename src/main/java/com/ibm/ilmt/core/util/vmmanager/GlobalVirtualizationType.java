package com.ibm.ilmt.core.util.vmmanager;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Virtualization technologies as the capacity scan of a guest reports them (VirtualMachineGuest,
 * HypervisorType), with the form of the guest UUIDs the technology gives its guests.
 */
public enum GlobalVirtualizationType {

	/**
	 * UUID_REGEX is a compile-time constant, so it can be used here although enum constants are
	 * created before the other static fields; a value computed at run time would still be null at
	 * this point.
	 */
	VM_WARE("VMware", GlobalVirtualizationType.UUID_REGEX),
	HYPER_V("Hyper-V", GlobalVirtualizationType.UUID_REGEX),
	KVM("KVM", GlobalVirtualizationType.UUID_REGEX),
	KVM_PPC("PowerKVM", GlobalVirtualizationType.UUID_REGEX),
	XEN("Xen", GlobalVirtualizationType.UUID_REGEX),
	NUTANIX("Nutanix AHV", GlobalVirtualizationType.UUID_REGEX),
	/** Microsoft Virtual Server: the guests report no UUID */
	MSVS("MSVS", null),
	/** HP Integrity VM: the guests report no UUID */
	INTEGRITY_VM("Integrity VM", null);

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** a UUID in lower case, 8-4-4-4-12 hexadecimal digits */
	private static final String UUID_REGEX = "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$";

	private final String name;

	private final String uuidRegex;

	private GlobalVirtualizationType(String name, String uuidRegex) {
		this.name = name;
		this.uuidRegex = uuidRegex;
	}

	/**
	 * @return the hypervisor type as the capacity scan reports it
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the pattern the lower-case guest UUID must match, null when the guests report none
	 */
	public String getUUIDRegex() {
		// The pattern takes only lower-case digits, so an upper-case UUID must be lowered before
		// it is matched.
		return uuidRegex;
	}
}
