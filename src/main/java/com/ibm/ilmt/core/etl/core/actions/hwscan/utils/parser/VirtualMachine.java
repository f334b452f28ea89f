package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

import java.text.ParseException;

/**
 * A VirtualMachine group, as older Linux on IBM Z scans report the z/VM guests above the LPAR: its
 * id, name and configured processors (hundredths, -100 when not reported).
 */
public class VirtualMachine extends HwScanXmlElement {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String VIRTUAL_MACHINE_ID = "VirtualMachineID";
	public static final String NAME = "Name";
	public static final String CPUS_CONFIGURED = "CpusConfigured";

	private static final String[] SUPPORTED_ATTRIBUTES = new String[] { VIRTUAL_MACHINE_ID, NAME, CPUS_CONFIGURED };

	public String[] getSupportedAttributes() {
		return SUPPORTED_ATTRIBUTES;
	}

	public String getVirtualMachineID() {
		return CapacityChecks.text(this, VIRTUAL_MACHINE_ID);
	}

	public String getName() {
		return CapacityChecks.text(this, NAME);
	}

	public long getCpusConfigured() throws ParseException {
		// The value is read as a capacity, so isConsistent treats a negative count as invalid.
		return getCapacity(CPUS_CONFIGURED);
	}

	/** the machine has an id and its processors, where reported, are a number */
	public boolean isConsistent() {
		// A machine without an id fails even when its processors are valid. The name is optional.
		return getVirtualMachineID() != null && CapacityChecks.areValid(this, CPUS_CONFIGURED);
	}
}
