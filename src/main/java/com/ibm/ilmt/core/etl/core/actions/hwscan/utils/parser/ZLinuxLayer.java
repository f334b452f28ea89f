package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

import java.text.ParseException;

/**
 * A group that reports the processors of a Linux on IBM Z layer (the machine in ComponentID, the
 * LPAR, a z/VM or KVM layer) by processor kind: general purpose CPs, IFLs and zIIPs, each as total,
 * shared and dedicated, and the processors of any kind. The capacities are in hundredths of a
 * processor, -100 when not reported.
 */
public abstract class ZLinuxLayer extends HwScanXmlElement {

	/**
	 * Interface-style constant, kept per class so each compiled class carries the notice.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Attribute names the capacities are read under; every name must also be in ZLINUX_CAPACITIES
	 * to be collected for every layer.
	 */
	public static final String CP_TOTAL = "CpTotal";
	public static final String CP_SHARED = "CpShared";
	public static final String CP_DEDICATED = "CpDedicated";
	public static final String IFL_TOTAL = "IflTotal";
	public static final String IFL_SHARED = "IflShared";
	public static final String IFL_DEDICATED = "IflDedicated";
	public static final String ZIIP_TOTAL = "ZiipTotal";
	public static final String ZIIP_SHARED = "ZiipShared";
	public static final String ZIIP_DEDICATED = "ZiipDedicated";
	public static final String CPU_TOTAL = "CpuTotal";
	public static final String CPU_SHARED = "CpuShared";
	public static final String CPU_DEDICATED = "CpuDedicated";
	public static final String CPU_CONFIGURED = "CpuConfigured";

	/** the processor counts every Linux on IBM Z layer may report */
	protected static final String[] ZLINUX_CAPACITIES = new String[] { CP_TOTAL, CP_SHARED, CP_DEDICATED, IFL_TOTAL,
			IFL_SHARED, IFL_DEDICATED, ZIIP_TOTAL, ZIIP_SHARED, ZIIP_DEDICATED, CPU_TOTAL, CPU_SHARED, CPU_DEDICATED,
			CPU_CONFIGURED };

	/**
	 * Hundredths of a processor: 150 means one and a half processors.
	 */
	public long getCpTotal() throws ParseException {
		return getCapacity(CP_TOTAL);
	}

	public long getCpShared() throws ParseException {
		return getCapacity(CP_SHARED);
	}

	public long getCpDedicated() throws ParseException {
		return getCapacity(CP_DEDICATED);
	}

	public long getIflTotal() throws ParseException {
		return getCapacity(IFL_TOTAL);
	}

	public long getIflShared() throws ParseException {
		return getCapacity(IFL_SHARED);
	}

	public long getIflDedicated() throws ParseException {
		return getCapacity(IFL_DEDICATED);
	}

	public long getZiipTotal() throws ParseException {
		return getCapacity(ZIIP_TOTAL);
	}

	public long getZiipShared() throws ParseException {
		return getCapacity(ZIIP_SHARED);
	}

	public long getZiipDedicated() throws ParseException {
		return getCapacity(ZIIP_DEDICATED);
	}

	public long getCpuTotal() throws ParseException {
		return getCapacity(CPU_TOTAL);
	}

	public long getCpuShared() throws ParseException {
		return getCapacity(CPU_SHARED);
	}

	public long getCpuDedicated() throws ParseException {
		return getCapacity(CPU_DEDICATED);
	}

	public long getCpuConfigured() throws ParseException {
		return getCapacity(CPU_CONFIGURED);
	}

	/**
	 * @return whether the layer has general purpose processors (CPs)
	 */
	public boolean isAnyCpConfigured() throws ParseException {
		// Only positive counts count, so a zero or negative count (such as an unreported one) is
		// no CP. Any one of the three positive is enough, for example shared CPs alone.
		return getCpTotal() > 0 || getCpShared() > 0 || getCpDedicated() > 0;
	}

	/**
	 * @return whether the layer has Integrated Facilities for Linux (IFLs)
	 */
	public boolean isAnyIflConfigured() throws ParseException {
		// Same rule as for CPs: any positive IFL count is enough.
		return getIflTotal() > 0 || getIflShared() > 0 || getIflDedicated() > 0;
	}

	/**
	 * @return the group's own attributes followed by the processor counts
	 */
	protected static String[] withZLinuxCapacities(String... attributes) {
		// The group's own attributes come first, then the 13 counts in their fixed order. Two own
		// attributes give 15 names, the counts from index 2 on.
		String[] all = new String[attributes.length + ZLINUX_CAPACITIES.length];
		System.arraycopy(attributes, 0, all, 0, attributes.length);
		System.arraycopy(ZLINUX_CAPACITIES, 0, all, attributes.length, ZLINUX_CAPACITIES.length);
		return all;
	}
}
