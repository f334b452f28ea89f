package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

import java.text.ParseException;

/**
 * The VirtualMachineGuest group: the computer is a guest of a hypervisor (HypervisorType, see
 * GlobalVirtualizationType) with the given UUID; on AIX a workload partition (WPAR, UUID) in a
 * resource set (RSET). Capacities are in hundredths of a core, -100 when not reported.
 */
public class VirtualMachineGuest extends HwScanXmlElement {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String HYPERVISOR_TYPE = "HypervisorType";
	public static final String UUID = "UUID";
	public static final String RSET_ID = "RsetID";
	public static final String CAPACITY_IN_CORES = "CapacityInCores";
	public static final String RSET_CPU_COUNT = "RsetCpuCount";

	private static final String[] SUPPORTED_ATTRIBUTES = new String[] { HYPERVISOR_TYPE, UUID, RSET_ID,
			CAPACITY_IN_CORES, RSET_CPU_COUNT };

	public String[] getSupportedAttributes() {
		return SUPPORTED_ATTRIBUTES;
	}

	public String getHypervisorType() {
		// The hypervisor type is only trimmed; its case stays as reported, and it is null when
		// blank.
		return CapacityChecks.text(this, HYPERVISOR_TYPE);
	}

	public String getUUID() {
		// Text, not checked in isConsistent; null when not reported or blank.
		return CapacityChecks.text(this, UUID);
	}

	public String getRsetID() {
		return CapacityChecks.text(this, RSET_ID);
	}

	/** @return the cores the guest (WPAR) can use */
	public long getCapacityInCores() throws ParseException {
		return getCapacity(CAPACITY_IN_CORES);
	}

	/** @return the cores of the resource set */
	public long getRsetCpuCount() throws ParseException {
		return getCapacity(RSET_CPU_COUNT);
	}

	/** the capacities, where reported, are numbers that are not negative */
	public boolean isConsistent() {
		// No attribute is required. A group with only a hypervisor type, or with nothing at all,
		// passes.
		return CapacityChecks.areValid(this, CAPACITY_IN_CORES, RSET_CPU_COUNT);
	}
}
