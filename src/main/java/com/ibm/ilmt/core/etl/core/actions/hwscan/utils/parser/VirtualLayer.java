package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

import java.text.ParseException;

/**
 * A VirtualLayer group of a Linux on IBM Z scan: one virtualization layer above the LPAR (z/VM
 * hypervisor, z/VM CPU pool, tenant group, z/VM or KVM guest, zCX server). Level 1 is the layer on
 * the LPAR, the highest level is the guest the computer is; the layers sort by level.
 */
public class VirtualLayer extends ZLinuxLayer implements Comparable<VirtualLayer> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String LEVEL = "Level";
	public static final String TYPE = "Type";
	public static final String NAME = "Name";
	public static final String VIRTUAL_LAYER_ID = "VirtualLayerID";
	public static final String CP_CAPPED_CAPACITY = "CpCappedCapacity";
	public static final String IFL_CAPPED_CAPACITY = "IflCappedCapacity";
	public static final String ZIIP_CAPPED_CAPACITY = "ZiipCappedCapacity";
	public static final String IFL_DISPATCH_TYPE = "IflDispatchType";

	private static final String[] CAPPED_CAPACITIES = new String[] { CP_CAPPED_CAPACITY, IFL_CAPPED_CAPACITY,
			ZIIP_CAPPED_CAPACITY };

	/**
	 * The level is checked in isConsistent as a whole number, not with the capacities.
	 */
	private static final String[] SUPPORTED_ATTRIBUTES = withZLinuxCapacities(LEVEL, TYPE, NAME, VIRTUAL_LAYER_ID,
			CP_CAPPED_CAPACITY, IFL_CAPPED_CAPACITY, ZIIP_CAPPED_CAPACITY, IFL_DISPATCH_TYPE);

	public String[] getSupportedAttributes() {
		return SUPPORTED_ATTRIBUTES;
	}

	/** @return the kind of layer, e.g. z/VM-guest, KVM-guest, KVM-hypervisor, z/VM-CPU-pool, Tenant-Group, zCX-Server */
	public String getType() {
		return CapacityChecks.text(this, TYPE);
	}

	public String getName() {
		return CapacityChecks.text(this, NAME);
	}

	public String getVirtualLayerID() {
		return CapacityChecks.text(this, VIRTUAL_LAYER_ID);
	}

	/** @return the capacity limit of a CPU pool or tenant group for CPs */
	public long getCpCappedCapacity() throws ParseException {
		return getCapacity(CP_CAPPED_CAPACITY);
	}

	/** @return the capacity limit of a CPU pool or tenant group for IFLs */
	public long getIflCappedCapacity() throws ParseException {
		return getCapacity(IFL_CAPPED_CAPACITY);
	}

	/** @return the capacity limit of a CPU pool or tenant group for zIIPs */
	public long getZiipCappedCapacity() throws ParseException {
		return getCapacity(ZIIP_CAPPED_CAPACITY);
	}

	/** @return how the guest's IFLs are dispatched; 0 when they run on CPs */
	public String getIflDispatchType() {
		// The value is text, so the dispatch type 0 comes back as the string "0".
		return CapacityChecks.text(this, IFL_DISPATCH_TYPE);
	}

	/** orders the layers from the LPAR (lowest level) to the guest (highest level) */
	public int compareTo(VirtualLayer other) {
		// Layers with the same level compare equal. A level that is missing or not a number counts
		// as 0, so that layer sorts before level 1.
		return Integer.compare(getLevel(), other.getLevel());
	}

	/** the level is a whole number; the capacities, where reported, are numbers that are not negative */
	public boolean isConsistent() {
		try {
			// A missing level passes. Only a reported level that is not a whole number in int
			// range fails, e.g. 1.5 or two.
			String level = CapacityChecks.text(this, LEVEL);
			if (level != null) {
				Integer.parseInt(level);
			}
		} catch (NumberFormatException e) {
			return false;
		}
		// The capped capacities and processor counts are checked only where reported.
		return CapacityChecks.areValid(this, CAPPED_CAPACITIES) && CapacityChecks.areValid(this, ZLINUX_CAPACITIES);
	}

	/** @return the level, 0 when not reported or not a number */
	private int getLevel() {
		String level = CapacityChecks.text(this, LEVEL);
		if (level != null) {
			try {
				return Integer.parseInt(level);
			} catch (NumberFormatException e) {
				// not a level, sorts first
			}
		}
		return 0;
	}
}
