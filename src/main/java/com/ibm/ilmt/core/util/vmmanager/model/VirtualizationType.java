package com.ibm.ilmt.core.util.vmmanager.model;

import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants.VMManagerType;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Virtualization technology of the hosts a VM manager manages, as a capacity report names it
 * (its virtual technology).
 */
public enum VirtualizationType {

	VMWARE_V_SPHERE("VMware vSphere", VMManagerType.VMWARE_VSPHERE),
	MICROSOFT_HYPER_V("Microsoft Hyper-V", VMManagerType.MICROSOFT_HYPER_V),
	KVM_RHEV_M("KVM RHEV-M", VMManagerType.KVM_RHEV_M),
	XEN_MANAGER("Xen", VMManagerType.XEN_MANAGER);

	static final String COPYRIGHT = Copyright.COPYRIGHT;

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
			if (type.managerType == managerType) {
				return type;
			}
		}
		throw new IllegalArgumentException("No virtualization type for the VM manager type " + managerType);
	}
}
