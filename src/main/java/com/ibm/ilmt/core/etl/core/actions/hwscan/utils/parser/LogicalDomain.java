package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A LogicalDomains group: one logical domain (Oracle VM Server for SPARC) of the machine, with the
 * host id of the machine and its state.
 */
public class LogicalDomain extends HwScanXmlElement {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String NAME = "Name";
	public static final String HOST_ID = "HostID";
	public static final String STATE = "State";

	private static final String ACTIVE_STATE = "active";

	private static final String[] SUPPORTED_ATTRIBUTES = new String[] { NAME, HOST_ID, STATE };

	public String[] getSupportedAttributes() {
		return SUPPORTED_ATTRIBUTES;
	}

	public String getName() {
		return CapacityChecks.text(this, NAME);
	}

	public String getHostId() {
		return CapacityChecks.text(this, HOST_ID);
	}

	/** @return whether the domain is running */
	public boolean isLdomActive() {
		// A missing or blank state is not active. The match ignores case, so ACTIVE counts too.
		return ACTIVE_STATE.equalsIgnoreCase(CapacityChecks.text(this, STATE));
	}

	/** the domain has a name and the host id of its machine */
	public boolean isConsistent() {
		// The state is not checked, so a domain without one is consistent but never active.
		return getName() != null && getHostId() != null;
	}
}
