package com.ibm.ilmt.core.util.vmmanager.model;

import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants.VMManagerType;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Virtualization technology of the hosts a VM manager manages, as a capacity report names it
 * (its virtual technology).
 */
public enum VirtualizationType {

	/**
	 * Each VMManagerType has one technology here; a VMManagerType added without one makes
	 * getVirtualTypeFromVMManagerType throw.
	 */
	VMWARE_V_SPHERE("VMware vSphere", VMManagerType.VMWARE_VSPHERE),
	MICROSOFT_HYPER_V("Microsoft Hyper-V", VMManagerType.MICROSOFT_HYPER_V),
	KVM_RHEV_M("KVM RHEV-M", VMManagerType.KVM_RHEV_M),
	XEN_MANAGER("Xen", VMManagerType.XEN_MANAGER);

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the type number of a VM manager whose technology is none of these (sam.vm_managers.type) */
	private static final int UNKNOWN_TYPE = 99;

	private final String text;

	private final VMManagerType managerType;

	private VirtualizationType(String text, VMManagerType managerType) {
		this.text = text;
		this.managerType = managerType;
	}

	public String getText() {
		return text;
	}

	/**
	 * @return the technology of the hosts that a VM manager of the given type manages
	 * @throws IllegalArgumentException when the type is null
	 */
	public static VirtualizationType getVirtualTypeFromVMManagerType(VMManagerType managerType) {
		for (VirtualizationType type : values()) {
			// No constant has a null managerType, so null matches none and the method throws.
			if (type.managerType == managerType) {
				return type;
			}
		}
		throw new IllegalArgumentException("No virtualization type for the VM manager type " + managerType);
	}

	/**
	 * @return the technology with the text (as a capacity report names it), null when none has it
	 */
	public static VirtualizationType getByText(String text) {
		for (VirtualizationType type : values()) {
			// The text must match exactly, case included; null matches none and gives null.
			if (type.text.equals(text)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * @return the type number of a VM manager of the technology (sam.vm_managers.type, the number of
	 *         its VMManagerType), 99 for null (a technology not known here)
	 */
	public static int toInteger(VirtualizationType type) {
		// Example: XEN_MANAGER gives 4 and null gives 99; the short number widens to int.
		return type == null ? UNKNOWN_TYPE : type.managerType.getNum();
	}
}
