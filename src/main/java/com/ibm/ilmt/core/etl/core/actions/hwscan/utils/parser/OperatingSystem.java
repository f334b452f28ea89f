package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * The OperatingSystem group: the kind of operating system (Windows, Linux, AIX, SunOS, OS400...) and
 * the processor architecture it runs on (x86_64, ppc64le, s390x...).
 */
public class OperatingSystem extends HwScanXmlElement {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String TYPE = "Type";
	public static final String OS_ARCH = "OsArch";

	private static final String[] SUPPORTED_ATTRIBUTES = new String[] { TYPE, OS_ARCH };

	public String[] getSupportedAttributes() {
		return SUPPORTED_ATTRIBUTES;
	}

	public String getType() {
		// The value is only trimmed; its case stays as reported.
		return CapacityChecks.text(this, TYPE);
	}

	public String getOsArch() {
		return CapacityChecks.text(this, OS_ARCH);
	}

	/** the kind of operating system is reported */
	public boolean isConsistent() {
		// The architecture is optional; a group without it is still consistent.
		return getType() != null;
	}
}
