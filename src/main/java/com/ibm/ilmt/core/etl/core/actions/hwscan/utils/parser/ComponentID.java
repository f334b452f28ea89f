package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * The ComponentID group: the machine the scanned computer runs on (manufacturer, model, machine
 * type, serial number, UUID); on Linux on IBM Z also the processors of the machine.
 */
public class ComponentID extends ZLinuxLayer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String MANUFACTURER = "Manufacturer";
	public static final String PRODUCT = "Product";
	public static final String TYPE = "Type";
	public static final String SERIAL_NUMBER = "SerialNumber";
	public static final String UUID = "UUID";

	private static final String[] SUPPORTED_ATTRIBUTES = withZLinuxCapacities(MANUFACTURER, PRODUCT, TYPE,
			SERIAL_NUMBER, UUID);

	public String[] getSupportedAttributes() {
		return SUPPORTED_ATTRIBUTES;
	}

	public String getManufacturer() {
		// Blank values come back as null, like the other text getters here.
		return CapacityChecks.text(this, MANUFACTURER);
	}

	/** @return the model of the machine */
	public String getProduct() {
		return CapacityChecks.text(this, PRODUCT);
	}

	/** @return the machine type */
	public String getType() {
		return CapacityChecks.text(this, TYPE);
	}

	public String getSerialNumber() {
		return CapacityChecks.text(this, SERIAL_NUMBER);
	}

	public String getUUID() {
		// The UUID is only trimmed; its case and format stay as reported.
		return CapacityChecks.text(this, UUID);
	}

	/** the processor counts, where reported, are numbers */
	public boolean isConsistent() {
		// Only the processor counts are checked. A group with no manufacturer, model, type, serial
		// number or UUID still passes.
		return CapacityChecks.areValid(this, ZLINUX_CAPACITIES);
	}
}
